package com.evleto.svphone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIPage;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.timeline.CLCache;
import com.evleto.svphone.timeline.EventsManager;
import com.evleto.svphone.view.CLAdapter;
import com.evleto.svphone.view.CLViewHolder;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.UICallManager;
import com.evleto.svphone.view.UIListItemListener;
import com.evleto.svphone.view.VBDialingControllerAR;

import java.util.List;

/**
 * History page hosted in a UIBase parent. It shows the call log cache with sections, removes
 * entries by swiping right, and places calls from entries, going through number resolution when
 * the current country is AR.
 */
public class UIHistory extends UIPage {

    // Debug infos
    private final static String DTAG = "UIHistory";

    // Arguments
    private final static String CALL_FROM_DETAILS = "com.evleto.svphone.UIHistory.CALL_FROM_DETAILS";

    /**
     * These are flags kept in the static mBundle below. The static onCallFromDetails methods set
     * them, and the next onResume of any instance consumes them, so a pending call survives while
     * another page is shown.
     */
    private final static String CALL_CONTACT_FROM_DETAILS = "com.evleto.svphone.UIHistory.CALL_CONTACT_FROM_DETAILS";

    // UI callManager
    private UICallManager mUICallManager;

    // Contact for repeat
    private static CLentry mCLEntryToCall = null;

    // Call contact repeat
    private static ContactsManager.CTNumber mCTNumberToCall = null;

    // Arguments bundle
    private static final Bundle mBundle = new Bundle();

    // VBCountryManager
    private VBCountryManager mVBCountryManager = null;

    // UICLDetails
    private UICLDetails mUICLDetails = null;

    // EventNotifyManager
    private EventNotifyManager mEventNotifyManager = null;

    // EventsManager
    private EventsManager mEventsManager = null;

    // Call log cache
    private CLCache mCLCache = null;

    // VBDialingControllerAR
    private HistoryDialingControllerAR mVBDialingControllerAR = null;

    // RecyclerView
    private RecyclerView mRecyclerView = null;

    // CallLogs adapter
    private CLAdapter mCLAdapter = null;

    // Item touch helper used to interact directly on call log entries
    private final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper( new ItemTouchHelper.SimpleCallback( 0 , ItemTouchHelper.RIGHT ) {
        // This is a swipe-only helper with no drag directions and RIGHT as the only swipe
        // direction. The adapter row is computed from the cache index before the entry is removed
        // through the events manager, because adapter rows include section rows.
        @Override
        public void onSwiped( final RecyclerView.ViewHolder viewHolder , int swipeDir ) {
            if ( !(viewHolder instanceof CLViewHolder) ) {
                return;
            } else {
                final CLViewHolder subViewHolder = (CLViewHolder) viewHolder;

                // Get reference to UI CL entry to remove
                final CLentry clEntry = (CLentry)subViewHolder.getTag();

                // Lookup call log entry position
                final int position = mCLCache.indexOf(clEntry);

                // -1 means the entry is no longer in the cache, so nothing is removed.
                if ( position == -1 ) {
                    Log.w(DTAG, "[BUG] request to remove unknown CL entry with swipe");
                    return;
                }

                // Compute sectioned position
                final int sectionedPosition = mCLAdapter.getSectionedPositionFromPosition(position);

                // Remove CL entry from event manager
                mEventsManager.removeCLentry(position);

                // Delete entry from adapter
                mCLAdapter.notifyItemRemoved(sectionedPosition);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Drag and drop not supported
            return false;
        }

        // This replaces the default drawing, which translates the whole item view. Only the
        // swipeable content moves, so the hint image underneath stays in place.
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if ( !(viewHolder instanceof CLViewHolder) ) {
                return;
            } else {
                final CLViewHolder subViewHolder = (CLViewHolder) viewHolder;
                final CLentry clEntry = (CLentry)subViewHolder.getTag();

                // Check if call log still in cache
                if ( !mCLCache.contains(clEntry) ) {
                    // A row whose entry has already left the cache is not drawn as swiping.
                    return;
                } else if ( actionState != ItemTouchHelper.ACTION_STATE_SWIPE ) {
                    // Idle and drag states keep the default drawing.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    return;
                } else {
                    final ImageView imageView = subViewHolder.getSwipeHint();
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    // A dX above 0 is a swipe to the right, so the hint is pinned to the start
                    // edge that the content uncovers; otherwise it is pinned to the end edge.
                    if (dX > 0) {
                        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                        params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    } else {
                        params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                    }
                    imageView.setLayoutParams(params);

                    subViewHolder.getSwipeAbleContent().setTranslationX(dX);
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if ( !(viewHolder instanceof CLViewHolder) ) {
                return;
            } else {
                final CLViewHolder subViewHolder = (CLViewHolder) viewHolder;
                // Undoes the translation applied in onChildDraw. The default clearView only resets
                // the item view, and a recycled holder would otherwise keep the offset.
                subViewHolder.getSwipeAbleContent().setTranslationX(0);
            }
        }

        // Checked when a swipe may start, so swiping is only possible while locally connected.
        @Override
        public boolean isItemViewSwipeEnabled() {
            // Allow CL swipe if we are locally connected
            return PhoneServiceBehaviorVB.isLocallyConnected();
        }
    });

    // Call logs select listener
    private final CLEntrySelectListener mCLEntrySelectListener = new CLEntrySelectListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG , "onCreate()");

        // Get context
        final Context context = getContext();

        // Get EventsManager instance
        mEventsManager = EventsManager.getInstance(context);

        // Get VBCountryManager
        mVBCountryManager = VBCountryManager.getInstance(context);

        // Get EventNotifyManager
        mEventNotifyManager = EventNotifyManager.getInstance(context);

        // Get call log cache
        if ( mCLCache == null ) {
            // The cache is fetched once and kept across onCreate calls, and the adapter is built
            // on this same cache object.
            mCLCache = mEventsManager.getCLCache();
            Log.i(DTAG, "Loading CL cache from event log manager - SZ: " + mCLCache.size() );
        } else {
            Log.i(DTAG, "Using already loaded CL cache - SZ: " + mCLCache.size() );
        }

        // Prepare CL adapter
        mCLAdapter = (mCLAdapter == null) ? new CLAdapter( mCLCache , mCLEntrySelectListener ) : mCLAdapter;

        // Prepare UICLDetails
        if (mUICLDetails == null) {
            // The parent fragment must be a UIBase.
            mUICLDetails = UIBase.Allocate(UICLDetails.class, (UIBase) this.getParentFragment());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(DTAG , "onViewCreated()");

        // Get context
        final Context context = getContext();

        // Update empty image color
        final ImageView emptyImage = (ImageView) view.findViewById(R.id.eventlist_empty_image);
        UIUtils.setDrawableColorFilter(context, emptyImage, R.color.accent);

        // Get RecyclerView instance
        mRecyclerView = (RecyclerView) view.findViewById(R.id.calllistcards);

        //LinearLayoutManager for recycler view
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Set CL adapter
        mRecyclerView.setAdapter(mCLAdapter);

        // Divider to add call type section
        final RecyclerView.ItemDecoration mItemDecoration = new HorizontalDividerItemDecoration.Builder(context)
                .marginResId(R.dimen.cl_divider_leftmagin, R.dimen.cl_divider_rightmagin)
                .visibilityProvider(mCLAdapter).build();

        // Add item decoration to recycler view
        mRecyclerView.addItemDecoration(mItemDecoration);

        // Set item touch helper
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Prepare dialing controller, also outside AR, as the country may become AR later
        mVBDialingControllerAR = new HistoryDialingControllerAR(context, mUICallManager);
    }

    @Override
    public void onResume() {
        Log.i(DTAG , "onResume()");
        super.onResume();

        // The call-logs listener is registered before sections are requested again, so the
        // resulting onEventSectionsComputed finds this page registered.
        final Context context = getContext();

        // Register VBCountryManager listener
        if ( mVBDialingControllerAR != null ) {
            VBCountryManager.registerVBDialARListener(mVBDialingControllerAR);
        }

        // Restore EventsManager callLogs listener
        mEventsManager.registerCallLogsChangeListener(mCallLogsChangeListener);

        // Ask event manager to restore section
        mEventsManager.notifySectionsComputed();

        // Define call log background color
        int clBackgroundColorResId = !mCLCache.isEmpty() ? R.color.list_bg : android.R.color.transparent ;

        // Get and set background color for call log
        clBackgroundColorResId = UIUtils.getColor(context, clBackgroundColorResId);
        // After the reassignment, the variable holds a color value, not a resource id. An empty
        // cache gets a transparent background instead of list_bg.
        mRecyclerView.setBackgroundColor(clBackgroundColorResId);

        // Check call from details action
        final boolean callContactFromDetails = mBundle.getBoolean(CALL_CONTACT_FROM_DETAILS, false);

        // If both flags are set, only the call log entry is called. The contact flag stays set and
        // is consumed on a later resume. Each flag is cleared before its call is placed.
        if ( mBundle.getBoolean(CALL_FROM_DETAILS, false) ) {
            // Reset call from details flag
            mBundle.putBoolean(CALL_FROM_DETAILS , false);

            // Place a call from call entry details
            onUIOutgoingCall(mCLEntryToCall);
        } else if ( callContactFromDetails ) {
            // Reset call contact from details flag
            mBundle.putBoolean(CALL_CONTACT_FROM_DETAILS , false);

            // Place a call contact from details
            onUIOutgoingCall(mCTNumberToCall);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG , "onDestroy()");

        // Unregister VBCountryManager listener
        if ( mVBDialingControllerAR != null ) {
            VBCountryManager.unregisterVBDialARListener(mVBDialingControllerAR);
        }

        // Remove EventsManager CallLogsChangeListener
        mEventsManager.unRegisterCallLogsChangeListener();

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        checkParentInterface(getParentFragment(), getActivity());
    }

    @Override
    public void onUIPageSelected(boolean selected) {
        // Set AR dialing controller ready state if we are in AR
        if ( mVBDialingControllerAR != null ) {
            mVBDialingControllerAR.setSelected(selected);
        }

        // Clear notifications as we are displaying the history page
        if ( !selected ) {
            // Call notifications are cleared only when the page becomes selected, while the AR
            // controller sees both states.
            return;
        } else {
            Log.i(DTAG, "Clearing notifications as UIHistory page selected");
            mEventNotifyManager.cancelCallsNotifications();
        }
    }

    /***********************************************************************************************
     * STATIC METHODS
     ***********************************************************************************************/

    public static boolean onCallFromDetails(ContactsManager.CTNumber ctNumber) {
        // Queues a call to a contact number for the next onResume. Returns false only when a
        // PhoneService exists and reports that no call is possible. The number itself is checked
        // when the call is placed.
        Log.i(DTAG , "Request to call contact from details");

        // Check service availability
        final PhoneService mPhoneService = PhoneService.getInstance();
        if ( (mPhoneService != null) && !mPhoneService.isCallPossible() ) {
            Log.i(DTAG, "VoIP service not available - Call contact from details not possible");
            return false;
        }

        // Update UIHistory static fields
        mCTNumberToCall = ctNumber;
        mBundle.putBoolean(CALL_CONTACT_FROM_DETAILS , true);
        return true;
    }

    /**
     * Queues a call to a call log entry for the next onResume. clEntry must not be null. Anonymous
     * entries, with a null or empty number, are rejected before the flag is set.
     */
    public static boolean onCallFromDetails(CLentry clEntry) {
        Log.i(DTAG , "Request to call from call details");

        // Check service availability
        final PhoneService mPhoneService = PhoneService.getInstance();
        if ( (mPhoneService != null) && !mPhoneService.isCallPossible() ) {
            Log.i(DTAG, "VoIP service not available - Call details not possible");
            return false;
        }

        final String number = clEntry.number();

        if ( (number == null) || (number.length() <= 0) ) {
            Log.i(DTAG , "Call not possible on anonymous call");
            return false;
        }

        // Update UIHistory static fields
        mCLEntryToCall = clEntry;
        mBundle.putBoolean(CALL_FROM_DETAILS , true);
        return true;
    }

    /***********************************************************************************************
     * PRIVATE METHODS
     ***********************************************************************************************/

    /**
     * This method handle outgoing call from contact matching entry
     * @param contactNumber contact number to call
     */
    private void onUIOutgoingCall( ContactsManager.CTNumber contactNumber ) {
        // In AR, the entry is set as the resolver's tag before dialing starts, so
        // onUINumberResolved can take the name from it. Elsewhere, the number is dialed as stored.
        if ( contactNumber == null ) {
            Log.i(DTAG, "Call not possible with null contact number entry");
            return;
        }

        final String ctName = contactNumber.getName();
        final String ctNumber = contactNumber.getNumber();

        // Ensure we have a valid number before use it
        if ( (ctNumber == null) || (ctNumber.length() <= 0) ) {
            Log.i(DTAG , "Call not possible on anonymous call");
            return;
        }

        // Handle AR globally and directly callback for other countries
        if ( mVBCountryManager.isCurrentCountryAR() ) {
            // Set number resolver tag to CallEntry
            mVBDialingControllerAR.setTag(contactNumber);

            // Start AR dialing
            mVBDialingControllerAR.startVBDialingAR(ctNumber);
        } else {
            onUIOutgoingCall(ctNumber, ctName);
        }
    }

    /**
     * This method handle outgoing call from call log entry
     * @param clEntry call log entry to call
     */
    private void onUIOutgoingCall( CLentry clEntry ) {
        // Same flow for a call log entry, which also becomes the resolver's tag in AR.
        if ( clEntry == null ) {
            Log.i(DTAG, "Call not possible with this call entry null");
            return;
        }

        final String ctName = clEntry.name();
        final String ctNumber = clEntry.number();

        // Ensure we have a valid number before use it
        if ( (ctNumber == null) || (ctNumber.length() <= 0) ) {
            Log.i(DTAG , "Call not possible on anonymous call");
            return;
        }

        // Handle AR globally and directly callback for other countries
        if ( mVBCountryManager.isCurrentCountryAR() ) {
            // Set number resolver tag to CallEntry
            mVBDialingControllerAR.setTag(clEntry);

            // Start AR dialing
            mVBDialingControllerAR.startVBDialingAR(ctNumber);
        } else {
            onUIOutgoingCall(ctNumber, ctName);
        }
    }

    /**
     * This method is used to place a call to the given number
     * @param toCall number to call
     */
    private void onUIOutgoingCall( String toCall, final String attName ) {
        Log.i(DTAG, "Request to call number: " + toCall);

        // Will call ui manager to place the call
        mUICallManager.onCallOutgoing(toCall, attName, false);
    }

    /**
     * Resolves the UICallManager from the activity or else from the parent fragment
     */
    private void checkParentInterface( final Fragment uiParent, final Activity activity ) {
        Log.i(DTAG, "Checking if parent implements needed interfaces");

        // Handle UICallManager
        try {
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
     * This listener is used to receive number resolution events from VBDialingControllerAR
     */
    private static class HistoryDialingControllerAR extends VBDialingControllerAR {
        /**
         * A static nested class has no access to the page, so the call manager is passed in at
         * construction.
         */
        private final UICallManager mCallManager;

        HistoryDialingControllerAR(final Context context, final UICallManager callManager) {
            super(context);
            mCallManager = callManager;
        }

        @Override
        public void onUINumberResolved(final String nr) {
            final Object cTag = getTag();
            final String ctName;

            // Stop displaying AR dialog if dismissable
            dismissBottomSheet();

            // The tag set before startVBDialingAR decides the name. Any other tag places no call,
            // although the sheet is already dismissed.
            if ( cTag instanceof ContactsManager.CTNumber ) {
                ctName = ((ContactsManager.CTNumber)cTag).getName();
                Log.i(DTAG, "Calling resolved contact Number: " + nr);
            } else if ( cTag instanceof CLentry ) {
                ctName = ((CLentry)cTag).name();
                Log.i(DTAG, "Calling resolved call entry Number: " + nr);
            } else {
                return;
            }

            // Place the call to the resolved number
            mCallManager.onCallOutgoing(nr, ctName, false);
        }

        @Override
        public void onUINumberResolvingError(final String nr) {
            // Resolution errors are only logged, and no call is placed.
            Log.i(DTAG, "Error while resolving number: " + nr);
        }
    }

    /**
     * Handles clicks on call log entries
     */
    private class CLEntrySelectListener extends UIListItemListener {

        /**
         * Clicks are ignored while the cache is empty. A tap on cl_details places a call, a tap on
         * cl_info opens the details page, and a tap on cl_avatar only logs.
         */
        @Override
        public void onClick(View v) {
            // NOOP if call logs are empty
            if (mCLCache.isEmpty()) {
                return;
            }

            // Get call log entry from view tag
            final CLentry clEntry = (CLentry)v.getTag();

            // Check click source
            switch (v.getId()) {
                case R.id.cl_avatar: {
                    Log.i(DTAG, "Request to get contact info");
                    break;
                }
                case R.id.cl_details: {
                    // Trigger call from matching call log entry
                    onUIOutgoingCall(clEntry);
                    break;
                }
                case R.id.cl_info: {
                    // Prepare and show call log entry details
                    if ( clEntry == null ) {
                        // Only this branch checks for null here; onUIOutgoingCall does its own
                        // check.
                        Log.w(DTAG, "Unable to get details of null call entry");
                        return;
                    } else {
                        UICLDetails.prepareCLDetails(clEntry);
                    }

                    final UIBase uiParent = (UIBase) getParentFragment();

                    // UIParent pageController
                    final UIBase.UIBaseController mController = (uiParent == null) ? null : uiParent.getUIBaseController();

                    // Show details page as child of parent
                    if (mController != null) {
                        mController.onUIBaseShowChild(uiParent, mUICLDetails);
                    }
                } break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long click not supported
            return false;
        }
    }

    /**
     * This listener is used to receive calls log changes
     */
    private final EventsManager.CallLogsChangeListener mCallLogsChangeListener = new EventsManager.CallLogsChangeListener() {

        @Override
        public void onCallLogsLoaded(int position, int count) {
            // Position and count are not used: the whole data set is refreshed and the background
            // is set to list_bg.
            Log.i(DTAG, "New call logs loaded - Nr: " + count);

            // Update views
            final int clBackgroundColor = UIUtils.getColor(getContext(), R.color.list_bg);
            mRecyclerView.setBackgroundColor(clBackgroundColor);
            mCLAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCallLogsFetchError() {
            Log.i(DTAG, "CallLogs fetch Failed");
        }

        @Override
        public void onCallLogsCleared() {
            Log.i(DTAG, "Call logs cleared");

            // Update views
            final int clBackgroundColor = UIUtils.getColor(getContext(), android.R.color.transparent);
            // Clearing the sections and switching to a transparent background matches the
            // empty-cache state set in onResume.
            mCLAdapter.clearSections();
            mRecyclerView.setBackgroundColor(clBackgroundColor);
        }

        @Override
        public void onCallEntryChanged(final int position) {
            // Event positions index the cache, while adapter rows include section rows, so the
            // position is converted first.
            final int sectionedPosition = mCLAdapter.getSectionedPositionFromPosition(position);
            mCLAdapter.notifyItemChanged(sectionedPosition);
        }

        @Override
        public void onEventSectionsComputed(List<EventsManager.EventSection> sections) {
            Log.i(DTAG, "Displaying computed sections");
            EventsManager.EventSection[] sectionsArray = sections.toArray(new EventsManager.EventSection[sections.size()]);
            mCLAdapter.setSections(sectionsArray);
        }
    };
}
