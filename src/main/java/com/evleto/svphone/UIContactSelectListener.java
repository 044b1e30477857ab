/*
 * Routes taps on contact list rows to a ContactCallController. Tapping the name places a call,
 * tapping the info view opens the contact's details, and tapping the avatar only logs. Each row
 * carries its CTEntry as the view tag, and onClick reads it from there. A SearchView, given at
 * construction or later through setSearchView, loses focus on every click and long click before
 * anything else happens. An empty contact list stops a click after that focus step.
 */
package com.evleto.svphone;

import android.support.v7.widget.SearchView;
import android.view.View;

import com.lanvalio.appkit.Log;
import com.evleto.svphone.view.UIListItemListener;

import java.util.List;

class UIContactSelectListener extends UIListItemListener {

  /********************************************************************************/
  /*                                     PRIVATE CONSTANTS                        */
  /********************************************************************************/

  // The Debug TAG
  private static final String DTAG = "UIContactSelectListener";

  /********************************************************************************/
  /*                                     PRIVATE VARIABLES                        */
  /********************************************************************************/

  // final ContactCallController mController
  private final ContactCallController mController;
  // final List<ContactsManager.CTEntry> mContacts
  private final List<ContactsManager.CTEntry> mContacts;

  // SearchView mSearchView reference for clearing Focus
  private SearchView mSearchView;

  /********************************************************************************/
  /*                                     PUBLIC CONSTRUCTORS                      */
  /********************************************************************************/

  UIContactSelectListener(final ContactCallController controller,
                          final List<ContactsManager.CTEntry> contacts,
                          final SearchView searchView) {
    // Store the contacts
    mContacts = contacts;
    // Get the SearchView reference
    mSearchView = searchView;
    // Store controller
    mController = controller;
  }

  /**
   * Leaves the search view null; UIContactSearch uses this form in onCreate and supplies the view
   * later in onViewCreated, once it has been inflated.
   */
  UIContactSelectListener(final ContactCallController controller,
                          final List<ContactsManager.CTEntry> contacts) {
    // Call the constructor
    this(controller, contacts, null);
  }

  /********************************************************************************/
  /*                                     PUBLIC METHODS                           */
  /********************************************************************************/

  void setSearchView(SearchView searchView) {
    mSearchView = searchView;
  }

  /********************************************************************************/
  /*                                  PRIVATE/INTERNAL PUBLIC/CALL CONTROLLER     */
  /********************************************************************************/

  @Override
  public void onClick(View v) {
    // Check SearchView
    if (mSearchView != null) {
      // This runs before the empty-list check, so focus is dropped even when the click does
      // nothing else.
      mSearchView.clearFocus();
    }
    // Check for mContacts
    if (mContacts.isEmpty()){
      // mContacts is the list reference passed in. In UIContactSearch that is the full contact
      // list, so search filtering, which swaps the adapter's list, does not change this check.
      Log.i(DTAG, "Empty contacts list - Action not possible");
      return;
    }
    // Validate the view ID
    int viewID = v.getId();
    // Get the contact entry
    ContactsManager.CTEntry entry = (ContactsManager.CTEntry) v.getTag();
    // Switch action
    switch (viewID) {
      case R.id.contact_display_name:
        // With IntContactController, this picks the entry's first number, returns to the parent
        // page, and places the call after 500 ms.
        mController.call(entry);
        break;
      case R.id.contact_info:
        Log.i(DTAG, "Request to get contact info");
        // Check the entry
        if(entry == null){
          // Only this branch guards against a row without a CTEntry tag.
          Log.w(DTAG, "Unable to get details of null contact entry");
          return;
        }
        // Get contact details
        mController.showDetails(entry);
        break;
      case R.id.contact_avatar:
        Log.i(DTAG, "Request to Modify contact");
        break;
    }
  }

  @Override
  public boolean onLongClick(View v) {
    // Hide keyboard when long click
    if (mSearchView != null) {
      mSearchView.clearFocus();
    }
    // Returning false marks the long press as unhandled, so the view still delivers the click on
    // release and onClick runs as well.
    return false;
  }
}
