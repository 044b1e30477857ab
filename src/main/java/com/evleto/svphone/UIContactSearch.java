package com.evleto.svphone;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.view.ContactsAdapter;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.UICallManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Search page that filters the contact list by display name. The contact list is static and is
 * loaded only on the first onCreate in the process. Later instances reuse it.
 */
public final class UIContactSearch extends UIBase {

  /********************************************************************************/
  /*                                     PRIVATE CONSTANTS                        */
  /********************************************************************************/

  // The Contact Calls TAG
  private static final String DTAG = "UIContactSearch";

  /********************************************************************************/
  /*                                     PRIVATE VARIABLES                        */
  /********************************************************************************/

  // UICallManager mUICallManager
  private UICallManager mUICallManager = null;
  // UIContactSelectListener mContactListener
  private UIContactSelectListener mContactListener = null;
  // SearchView mSearchView reference for clearing Focus
  private SearchView mSearchView;
  // InputMethodManager imm
  private InputMethodManager imm;

  // ContactsAdapter mContactsAdapter
  private ContactsAdapter mContactsAdapter = null;

  // List<ContactsManager.CTEntry> mContacts
  private static List<ContactsManager.CTEntry> mContacts;

  // OnTouchListener OnTouchListener
  private final View.OnTouchListener mEditTextTouchListenerHack =
          new View.OnTouchListener() {

    // A touch on the page background drops focus from the search field and hides the keyboard.
    // Returning false leaves the touch unconsumed, so it still reaches the view's other touch
    // handling.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Clear the Focus
      mSearchView.clearFocus();
      // Close the keyboard
      hideKeyboard();
      // Do not consume the event
      return false;
    }
  };

  // SearchView.OnQueryTextListener mOnQueryTextListener
  private final SearchView.OnQueryTextListener mOnQueryTextListener =
          new SearchView.OnQueryTextListener() {

    @Override
    public boolean onQueryTextSubmit(String query) {
      // Submit is consumed with no action; filtering already happens on every text change.
      return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
      // A null or empty query restores the full list. Otherwise both the query and each name are
      // lower-cased and trimmed, and names containing the query are kept in their original order.
      // For example, "  Ann" becomes "ann" and matches "Joanna".
      Log.i(DTAG, "Request to search contact matching: " + newText);
      // Check the text
      if (newText == null || newText.isEmpty()) {
        // Populate list without filter
        mContactsAdapter.setList(mContacts);
        // The adapter is only redrawn after notifyDataSetChanged; setList alone does not refresh
        // the list.
        mContactsAdapter.notifyDataSetChanged();
        // Terminate
        return true;
      }
      // Store the new string
      String searchString = newText.toLowerCase().trim();
      // Filter all the contacts
      List<ContactsManager.CTEntry> searchEntry = new ArrayList<>();
      // Iterate all elements
      for (ContactsManager.CTEntry entry : mContacts) {
        // Search in DisplayName
        String displayName = entry.getDisplayName().toLowerCase().trim();
        // Check if displayName contains
        if (!displayName.contains(searchString)) {
          continue;
        }
        // Add the entry
        searchEntry.add(entry);
      }
      // Populate list with filtered contacts
      mContactsAdapter.setList(searchEntry);
      mContactsAdapter.notifyDataSetChanged();

      return true;
    }
  };

  /********************************************************************************/
  /*                                     LIFECYCLE METHODS                        */
  /********************************************************************************/

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Initialize super-class
    super.onCreate(savedInstanceState);
    // Debug
    Log.i(DTAG, "onCreate()");
    // Get the context
    Context context = this.getContext();
    // Get the InputMethodManager
    imm = (InputMethodManager) context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
    // Get the SV Contacts Manager
    ContactsManager ctManager = ContactsManager.getInstance(context);
    // Get the contact list
    if (mContacts == null) {
      // Get initial contact list
      mContacts = ctManager.getContactsList();
    }
    // Create Controller
    IntContactController controller =
            new IntContactController(context, this, getUIBaseController(), mUICallManager);
    // Create the list listener
    mContactListener = new UIContactSelectListener(controller, mContacts);
    // Create Contacts Adapter if needed
    if (mContactsAdapter == null) {
      // Create Contacts Adapter with the contact list
      mContactsAdapter = new ContactsAdapter(mContacts, mContactListener);
    }

  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Inflate the View
    Log.i(DTAG, "onCreateView()");
    return inflater.inflate(R.layout.page_contact_search, container, false);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The search view exists only once the view is created, so it is handed to the listener here
    // rather than in onCreate. The magnifier icon is repurposed as a back button and labelled for
    // accessibility.
    Log.i(DTAG, "onViewCreated()");
    // Get the Context
    Context context = this.getContext();
    // Set the OnTouch listener
    view.setOnTouchListener(mEditTextTouchListenerHack);
    // Get the search view
    mSearchView = (SearchView) view.findViewById(R.id.contact_search);
    // Expand
    mSearchView.setIconifiedByDefault(false);
    // Hide submit button because don't need it
    mSearchView.setSubmitButtonEnabled(false);
    // Set the Acessibility label to the search mag icon
    mSearchView.findViewById(R.id.search_mag_icon).
            setContentDescription(getString(R.string.Back));
    // Add listener to mainly intercept the mag icon click
    mSearchView.findViewById(R.id.search_mag_icon).
            setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hide keyboard
        hideKeyboard();
        // Go back
        onUIBaseBackToParent();
      }
    });
    // Add the listener for typing
    mSearchView.setOnQueryTextListener(mOnQueryTextListener);
    // Set in ContactListener
    mContactListener.setSearchView(mSearchView);

    // Obtain the recycler view.
    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.contact_search_list);
    // Use a linear layout manager.
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    // Set the LayoutManager
    recyclerView.setLayoutManager(layoutManager);
    // Populate Contacts list
    recyclerView.setAdapter(mContactsAdapter);
    // Add Decoration
    recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
            .marginResId(R.dimen.list_item_divider_marginStart,
                    R.dimen.list_item_divider_marginEnd)
            .build());
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onResume()
   */
  @Override
  public void onResume() {
    Log.i(DTAG, "onResume()");
    // Resume super class
    super.onResume();
  }


  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    Log.i(DTAG, "onDestroy()");
    // Window.setStatusBarColor exists only from API 21. On leaving, the status bar is set back to
    // the status_bar colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getActivity().getWindow().
              setStatusBarColor(UIUtils.getColor(getContext(), R.color.status_bar));
    }
    // Kill
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onStop()
   */
  @Override
  public void onStop() {
    Log.i(DTAG, "onStop()");
    // Stop super class
    super.onStop();
  }

  /********************************************************************************/
  /*                                     PUBLIC METHODS                           */
  /********************************************************************************/

  /**
   Set Call manager

   @param uiCallManager
   UICallManager

   @return UIContactSearch
   */
  public UIContactSearch setCallManager(UICallManager uiCallManager) {
    // This must be called before onCreate, because the controller built there receives the call
    // manager at creation.
    mUICallManager = uiCallManager;
    return this;
  }

  /********************************************************************************/
  /*                                  PRIVATE METHODS                             */
  /********************************************************************************/

  // Hide soft inputs.
  private void hideKeyboard() {
    // Needs mSearchView, so this is only valid after onViewCreated.
    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
  }

  /********************************************************************************/
  /*                                  PRIVATE/INTERNAL PUBLIC/CALL CONTROLLER     */
  /********************************************************************************/

  /**
   The Class IntContactController is a ContactCallController that
   goes back to the parent page before placing the call.
   */
  private class IntContactController extends ContactCallController {

    /**
     The Contacts Call Controller
     */
    private IntContactController(Context context, UIBase ownerUI, UIBaseController uiBaseController,
                                 UICallManager uiCallManager) {
      super(context, ownerUI, uiBaseController, uiCallManager);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.evleto.svphone.ContactCallController#call(com.evleto.svphone
     * .ContactsManager.CTEntry)
     */
    @Override
    void call(ContactsManager.CTEntry ctEntry) {
      // Only the entry's first number is called. An entry with no numbers, or a null number list,
      // does nothing.
      Log.i(DTAG, "Request to call contact entry");
      // Get the CTNumbers
      List<ContactsManager.CTNumber> ctNumbers = getNumbers(ctEntry);
      // Check
      if (ctNumbers != null && ctNumbers.size() > 0) {
        call(ctNumbers.get(0));
      }
    }

    /*
     * (non-Javadoc)
     * @see com.evleto.svphone.ContactCallController#call(
     * com.evleto.svphone.ContactsManager.CTNumber)
     */
    @Override
    void call(final ContactsManager.CTNumber ctNumber) {
      Log.i(DTAG, "Request to call contact number");
      // Returns to the parent page first. The call is placed 500 ms later on the main thread.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          onCall(ctNumber);
        }
      }, 500);
      onUIBaseBackToParent();
    }

    /**
     * Lets the Runnable reach the base-class call. A plain call(ctNumber) there would re-enter
     * this override and post again.
     */
    private void onCall(ContactsManager.CTNumber ctNumber){
      super.call(ctNumber);
    }
  }

}
