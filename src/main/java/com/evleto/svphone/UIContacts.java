package com.evleto.svphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIPage;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.evleto.svphone.view.ContactsAdapter;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.UICallManager;

import java.util.List;

/**
 * Contacts page hosted in a UIBase parent. It lists the contacts from ContactsManager, switches
 * between the list and an empty view, and opens the search page from the FAB.
 */
public class UIContacts extends UIPage {

    // Debug infos
    private final static String TAG = "UIContacts";

    // ContactsManager
    private ContactsManager mContactsManager = null;

    // UICallManager
    private UICallManager mUICallManager = null;

    // SearchContact
    private UIContactSearch mUIContactSearch = null;

    // ContactCallController
    private ContactCallController mController = null;

    // Permissions utils
    private PermissionUtils mPermissionUtils = null;

    // Contacts recycler view
    private RecyclerView mRecyclerView = null;

    // Data container view
    private View mDataContainer = null;

    // Data empty view
    private View mDataEmpty = null;

    // Data empty image
    private ImageView mDataEmptyImage = null;

    // FAB
    private FloatingActionButton mFAB = null;

    // Contacts Adapter
    private ContactsAdapter mContactsAdapter = null;

    // Contacts List
    private List<ContactsManager.CTEntry> mContacts = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        final Context context = getContext();
        // The parent fragment must be a UIBase, and it is dereferenced below without a null check.
        final UIBase uiParent = (UIBase) getParentFragment();

        // Get PermissionUtils instance
        mPermissionUtils = PermissionUtils.getInstance(context);

        // Get ContactsManager instance
        mContactsManager = ContactsManager.getInstance(context);

        // Get contacts list
        if (mContacts == null) {
            // The null guards keep the list, controller, adapter and search page across repeated
            // onCreate calls on the same instance. The same list object is given to the select
            // listener and to the adapter.
            mContacts = mContactsManager.getContactsList();
        }

        // Call contacts controller
        if (mController == null) {
            mController = new ContactCallController(context, uiParent, uiParent.getUIBaseController(), mUICallManager);
        }

        // Contacts select listener
        final UIContactSelectListener mSelectListener = new UIContactSelectListener(mController, mContacts);

        // Contacts adapter
        if (mContactsAdapter == null) {
            // The select listener only reaches an adapter created here. An existing adapter keeps
            // the listener it was built with.
            mContactsAdapter = new ContactsAdapter(mContacts, mSelectListener);
        }

        // UIContactSearch
        if (mUIContactSearch == null) {
            mUIContactSearch = UIBase.Allocate(UIContactSearch.class, uiParent);
        }

        // Associate call manager to search ui
        mUIContactSearch.setCallManager(mUICallManager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated()");

        final Context context = getContext();

        // Get data empty view
        mDataEmpty = view.findViewById(R.id.page_contacts_data_empty);

        // Get data container view
        mDataContainer = view.findViewById(R.id.page_contacts_data_container);

        // Get data empty image
        mDataEmptyImage = (ImageView) view.findViewById(R.id.page_contacts_data_empty_info);

        // Get recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.page_contacts_data);

        //LinearLayoutManager for recycler view
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Set contacts adapter
        mRecyclerView.setAdapter(mContactsAdapter);

        // Set divider decorations
        final RecyclerView.ItemDecoration mItemDecoration = new HorizontalDividerItemDecoration.Builder(context)
                .marginResId(R.dimen.list_item_divider_marginStart, R.dimen.list_item_divider_marginEnd).build();

        // Add item decoration to recycler view
        mRecyclerView.addItemDecoration(mItemDecoration);

        // FAB
        mFAB = (FloatingActionButton) view.findViewById(R.id.page_contacts_fab);
        mFAB.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");

        super.onResume();

        // Register contacts listener
        ContactsManager.registerContactsListener(mContactsListener);

        // Restore controller
        mController.onResume();

        // Populate contacts if possible and needed
        if (mContacts.isEmpty()) {
            Log.i(TAG, "Contacts Empty trying reload...");
            // The returned list is discarded. mContacts still refers to the list taken in
            // onCreate, and the display refreshes only when onContactsLoaded arrives.
            mContactsManager.getContactsList();
        } else {
            onUIContactsLoaded();
        }

        // Display FAB if needed
        mFAB.setVisibility(mPermissionUtils.hasReadContactsGranted() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Unregister contacts listener
        ContactsManager.unRegisterContactsListener(mContactsListener);

        // Release controller
        mController.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onUIPageSelected(boolean selected) {
        // Set controller ready state
        mController.onDialingControllerSelected(selected);
    }

    @Override
    public void onUIPageScrolled(UIPage uiPage, float positionOffset, int positionOffsetPixels) {
        // Update fab scale depending on selected page
        if ( !mPermissionUtils.hasReadContactsGranted() ) {
            // Without contact read permission, the FAB keeps the visibility set in onResume.
            return;
        }

        if ( uiPage instanceof UIContacts ) {
            // The scale shrinks as this page scrolls away: an offset of 0.25 gives a scale of
            // 0.75, and 0 gives full size. A duration of 0 applies it at once on every scroll
            // callback.
            final float nextValue = 1 - positionOffset;
            mFAB.setVisibility(View.VISIBLE);
            mFAB.animate().scaleX(nextValue).scaleY(nextValue).setDuration(0).start();
        } else {
            mFAB.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop()");

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Check parent interfaces when attached
        checkParentInterface(getParentFragment(), getActivity());
    }

    /***********************************************************************************************
     * PRIVATE METHODS
     ***********************************************************************************************/

    /**
     * This callback is invoked when user request to search a contact
     */
    private void onUIContactSearch() {
        Log.i(TAG, "Request to search contact");

        // Parent UIBaseController
        final UIBase uiParent = (UIBase) getParentFragment();
        final UIBase.UIBaseController mController = (uiParent == null) ? null : uiParent.getUIBaseController();

        // Show search page as child of parent
        if (mController != null) {
            mController.onUIBaseShowChild(uiParent, mUIContactSearch);
        }
    }

    /**
     * Refreshes the contacts display once contacts are loaded
     */
    private void onUIContactsLoaded() {
        // Only reached from onResume and from the listener registered there, both after
        // onViewCreated, so the view fields are set.
        Log.i(TAG, "Refresh contacts display...");

        // Notify contacts data changed
        mContactsAdapter.notifyDataSetChanged();

        // Display empty contacts state view if permission not granted
        // Display empty contacts or data view if permission granted
        if ( !mPermissionUtils.hasReadContactsGranted() ) {
            // Permission is checked first, so a denied permission shows the denied icon even when
            // the list holds entries.
            showContactsEmpty(true);
        } else if ( (mContacts == null) || mContacts.isEmpty() ) {
            showContactsEmpty(false);
        } else {
            showContactsData();
        }
    }

    /**
     * This method is used to display contacts empty view
     * @param deniedAccess true if contacts access is not granted
     */
    private void showContactsEmpty( boolean deniedAccess ) {
        // Display contacts empty view
        mDataEmptyImage.setImageResource(deniedAccess ? R.drawable.ic_contacts_denied_24dp : R.drawable.ic_contacts_empty_24dp);
        // Before API 19, bringToFront does not re-layout or redraw the parent by itself, which is
        // why the container is explicitly laid out and invalidated.
        mDataEmpty.bringToFront();
        mDataContainer.requestLayout();
        mDataContainer.invalidate();
        mRecyclerView.setVisibility(View.INVISIBLE);
        mDataEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * This method is used to show contacts after loading
     */
    private void showContactsData() {
        // Show recycler view and translate on top
        mRecyclerView.bringToFront();
        // Same z-order change as showContactsEmpty, here with the list on top.
        mDataContainer.requestLayout();
        mDataContainer.invalidate();
        mDataEmpty.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the UICallManager from the activity or else from the parent fragment
     */
    private void checkParentInterface( final Fragment uiParent, final Activity activity ) {
        Log.i(TAG, "Checking if parent implements needed interfaces");

        // Handle UICallManager
        try {
            // The activity takes precedence over the parent fragment. Casting a null activity does
            // not throw, so it leaves mUICallManager null.
            mUICallManager = (UICallManager) activity;
        } catch (final ClassCastException e) {
            if ( uiParent == null ) {
                throw new ClassCastException(activity.toString() + " must implement UICallManager");
            } else if ( uiParent instanceof UICallManager ) {
                mUICallManager = (UICallManager) uiParent;
            } else {
                throw new ClassCastException(uiParent.toString() + " must implement UICallManager");
            }
        }
    }

    /***********************************************************************************************
     * LISTENERS
     ***********************************************************************************************/

    /**
     * Listener to receive contacts manager events
     */
    private final ContactsManager.ContactsListener mContactsListener = new ContactsManager.ContactsListener() {
        @Override
        public void onContactsLoaded() {
            Log.i(TAG, "Contacts entries loaded!");

            // Trigger contacts update
            onUIContactsLoaded();
        }

        @Override
        public void onContactsLoadError() {
        }

        @Override
        public void onContactEntryChanged(ContactsManager.CTEntry entry) {
        }

        @Override
        public void onContactNumberMatched(ContactsManager.CTNumber nr) {
        }

        @Override
        public void onContactNumberNotMatched(String nr) {
        }
    };

    /***********************************************************************************************
     * PRIVATE LISTENERS
     ***********************************************************************************************/

    /**
     * Listener to receive ui page events and manage click events
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the FAB is handled; other view ids are ignored.
            switch (v.getId()) {
                case R.id.page_contacts_fab: {
                    onUIContactSearch();
                    break;
                }
                default: {
                    // NOOP
                    break;
                }
            }
        }
    };
}
