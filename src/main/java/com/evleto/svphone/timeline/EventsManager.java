package com.evleto.svphone.timeline;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.lanvalio.appkit.Log;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.CacheDB;
import com.evleto.svphone.ContactsManager;
import com.evleto.svphone.EventNotifyManager;
import com.evleto.svphone.PhoneService;
import com.evleto.svphone.PhoneServiceBehaviorVB;
import com.evleto.svphone.VBRegistrationListener;
import com.evleto.svphone.VBRegistrationState;
import com.evleto.svphone.cloud.CloudCLEventListener;
import com.evleto.svphone.cloud.CloudCLResponse;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.telephony.VBPhoneUtils;
import com.evleto.svphone.telephony.VBRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * EventsManager (Singleton) which manages Call logs (aka Events).
 * <p/>
 * In addition, this class performs generation of timeline sections used to display Call Logs data.
 *
 */
public final class EventsManager {

    private final static String DTAG = "EventLogsManager";

    private CloudManager mCloudManager;

    private ContactsManager mContactsManager;

    private EventNotifyManager mEventNotifyManager;

    private static EventsManager instance;

    private static CallLogsChangeListener mCallLogsChangeListener;

    private Context mContext;

    private final CLCache mCLCache = new CLCache();

    private CLEventsDispatcher mCLEventsDispatcher;

    private CLEventsTask mCLEventsTask;

    private VBPhoneUtils mVBPhoneUtils;

    private final CLEventListener mCLEventListener = new CLEventListener();

    private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener() {
        @Override
        public void onVBRegistrationChanged(VBRegistration _VBRegistration, VBRegistrationState state) {
            Log.i(DTAG, "VBRegistration changed/set to " + _VBRegistration);
            VBRegistration vb = _VBRegistration;
            // A null registration falls back to the stored one. If there is none either, the
            // change is ignored.
            if (vb == null) {
                /* No VB given: query for a stored VB (if any) */
                Log.i(DTAG, "Null registration trying to get new registration");
                vb = PhoneServiceBehaviorVB.getVBRegistration(mContext);
            }
            if (vb == null) {
                return;
            }
            // Repeating the current registration does not reload the cache.
            if (mCLCache.isUsingVBRegistration(vb)) {
                Log.i(DTAG, "CL cache is already using " + vb);
                return;
            }
            mCLEventsTask.postSetVBRegistration(vb);
        }

        @Override
        public void onVBRegistrationRemoved(VBRegistration _VBRegistration) {
            Log.i(DTAG, "VBRegistration " + _VBRegistration + " removed");
            // The cache is cleared for any removed registration, whichever one the cache is using.
            mCLEventsTask.postClearCL();
        }
    };

    private final CloudCLEventListener mCloudCLEventListener = new CloudCLEventListener() {
        @Override
        public void onCLFetched(CloudCLResponse response) {
            List<CLentry> list = response.getList();
            if (list == null || list.isEmpty()) {
                Log.i(DTAG, "No new call logs in fetched data");
                return;
            }
            VBRegistration vb = response.getVBRegistration();
            // Entries are accepted only while the cache is empty or already tracks the responding
            // registration. A response for any other registration is dropped, so a late reply
            // after a switch cannot mix foreign logs into the cache.
            if (mCLCache.isEmpty() || mCLCache.isUsingVBRegistration(vb)) {
                /* fall through */
            } else {
                Log.i(DTAG, "Skipping CL entries for VBRegistration " + vb);
                return;
            }
            mCLEventsTask.postCLFetched(list);
        }

        @Override
        public void onServerAuthFailure(Object reqTag) {
            // Errors are reported only for requests tagged with the registration the cache uses.
            // Failures from a request for an earlier registration are ignored.
            if (!mCLCache.isUsingVBRegistration(reqTag)) {
                return;
            }
            Log.i(DTAG, "Server auth failure");
            if (mCallLogsChangeListener != null) {
                mCallLogsChangeListener.onCallLogsFetchError();
            }
        }

        @Override
        public void onServerTimeout(Object reqTag) {
            if (!mCLCache.isUsingVBRegistration(reqTag)) {
                return;
            }
            Log.i(DTAG, "Server timeout");
            if (mCallLogsChangeListener != null) {
                mCallLogsChangeListener.onCallLogsFetchError();
            }
        }

        @Override
        public void onServerError(Object reqTag) {
            if (!mCLCache.isUsingVBRegistration(reqTag)) {
                return;
            }
            Log.i(DTAG, "Server error");
            if (mCallLogsChangeListener != null) {
                mCallLogsChangeListener.onCallLogsFetchError();
            }
        }
    };


    private EventsManager(Context context) {
        init(context);

    }

    /**
     * Starts EventsManager to manage Call logs
     *
     * @param context application context
     */
    public static synchronized void start(Context context) {
        getInstance(context);
    }

    /**
     * Creates instance of EventsManager (Singleton)
     *
     * @param context application context
     */
    public static synchronized EventsManager getInstance(Context context) {
        // Created lazily on the first call. A context passed on later calls is ignored.
        if (instance == null) {
            instance = new EventsManager(context);
        }
        return instance;
    }

    /**
     * Initializes the EventsManager
     *
     * @param context application context
     */
    private void init(Context context) {
        Log.i(DTAG, "Initializing...");
        // Only the application context is kept, so the singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mCloudManager = CloudManager.getInstance(context);
        mEventNotifyManager = EventNotifyManager.getInstance(mContext);
        mContactsManager = ContactsManager.getInstance(mContext);
        // The dispatcher gets the main looper, while the task below gets the looper of a
        // background-priority thread.
        mCLEventsDispatcher = new CLEventsDispatcher(Looper.getMainLooper(),mCLCache);
        mVBPhoneUtils = VBPhoneUtils.getInstance(mContext);
        CacheDB.getInstance(mContext);

        HandlerThread cLHandlerThread = new HandlerThread("EventLogsManager-CLEventsHandler", Process.THREAD_PRIORITY_BACKGROUND);
        cLHandlerThread.start();
        // The task is created before any listener is registered below. Callbacks arriving right
        // after registration therefore never find mCLEventsTask null.
        mCLEventsTask = new CLEventsTask(cLHandlerThread.getLooper(), mContext, mCLCache, mCLEventsDispatcher);

        PhoneService.registerCLEventListener(mCLEventListener);
        PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
        Followme.registerCallListListener(mCLEventListener);
        CloudManager.registerCLEventListener(mCloudCLEventListener);
    }

    /**
     * Gets instance of call logs cache
     *
     * @return CLCache object
     */
    public CLCache getCLCache() {
        Log.i(DTAG, "Request to get CL cache");
        // A registration in use needs no preload, and the cache is returned as it is. Only when
        // none is in use is the stored registration tried next.
        VBRegistration vb = PhoneServiceBehaviorVB.getVBRegistration();
        if (vb != null) {
            Log.i(DTAG, "VBRegistration " + vb + " is in use - No need to preload CL cache");
            return mCLCache;
        }
        vb = PhoneServiceBehaviorVB.getVBRegistration(mContext);
        if (vb == null) {
            Log.i(DTAG, "VBRegistration empty - No need to preload CL cache");
            return mCLCache;
        }
        /* No VB in use: preload the cache from the stored VB */
        synchronized (mCLCache) {
            Log.i(DTAG, "Preload CL cache for VBRegistration " + vb);
            mCLCache.setVBRegistration(vb);
            mCLCache.setList(CLentry.listAll(vb.baseuuid()));
            mCLEventsTask.postComputeCLSections();
            mCLEventsTask.postPhonebookMatchCLEntries();
            Log.i(DTAG, "Preload CL cache SZ " + mCLCache.size());
        }
        return mCLCache;
    }

    /**
     * Gets instance of call log entry fetched by unique ID
     *
     * @param eventUuid unique id associated with call log entry
     * @return CLentry
     */
    public CLentry getCLentry(int eventUuid) {
        CLentry clentry = null;
        // Returns null for an empty cache. Otherwise it scans linearly and returns the first entry
        // with a matching uuid, or null if none matches.
        if (mCLCache.isEmpty()) {
            return null;
        }
        for (CLentry entry : mCLCache.getList()) {
            if (entry.uuid() == eventUuid) {
                clentry = entry;
                break;
            }
        }
        return clentry;
    }

    /**
     * Helper method to issue an asynchronous call logs fetch
     *
     * @param _VBRegistration voicebox for which call logs are to be fetched
     * @param remotely        indicates whether to do local or a remote fetch
     */
    private void fetchCallLogs(VBRegistration _VBRegistration, boolean remotely) {
        Log.i(DTAG, "Request to fetch call logs Remotely: " + remotely);
        if (_VBRegistration == null) {
            Log.i(DTAG, "Invalid VB for call logs fetch");
            return;
        }
        String ipAddress = _VBRegistration.getIpAddress();
        // A local fetch needs the registration's IP address; a remote fetch does not.
        if (!remotely && (ipAddress == null || ipAddress.isEmpty())) {
            Log.i(DTAG, "VB IP address not available yet - No call logs fetch");
            return;
        }
        // A remote fetch is dropped while a local connection exists.
        if (remotely && PhoneServiceBehaviorVB.isLocallyConnected()) {
            Log.i(DTAG, "Discard remote call logs fetch as VB is connected");
            return;
        }
        if (remotely) {
            Log.i(DTAG, "Fetching call logs remotely...");
        } else {
            Log.i(DTAG, "Fetching call logs locally on " + _VBRegistration.basename());
        }
        mCloudManager.fetchCallLogs(_VBRegistration, remotely);
    }

    /**
     * Fired when call entries list or timeline segments need to be recomputed.
     */
    public void notifySectionsComputed() {
        Log.i(DTAG, "Request to notify sections computed");
        if (mCLCache.isEmpty()) {
            return; // Nothing needs to be done
        }
        // If a computation is already pending or sections exist, only the "computed" notice is
        // re-dispatched. A second computation is not queued.
        if (mCLCache.isSectionsComputePending() || !mCLCache.eventsSectionsEmpty()) {
            mCLEventsDispatcher.postSectionsComputed();
            return;
        }
        mCLEventsTask.postComputeCLSections();
    }

    /**
     * Removes call entry from call logs list
     *
     * @param entry entry to be removed
     *
     * @return true if operation is successful
     */
    public boolean removeCLentry(CLentry entry) {
        // After a successful local removal, sections are recomputed. The server copy is deleted
        // only if the entry belongs to the registration in use. With no registration in use, the
        // removal stays local. Returns false when the cache did not hold the entry.
        if (mCLCache.remove(entry)) {
            mCLEventsTask.postComputeCLSections();
            VBRegistration vb = PhoneServiceBehaviorVB.getVBRegistration();
            if (vb != null && entry.belongsToBase(vb.baseuuid())) {
                mCloudManager.deleteCLentry(vb, entry);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes call entry from call logs list at the given position
     *
     * @param index position of the call log entry in the list
     *
     * @return the removed entry, or null if none was removed
     */
    public CLentry removeCLentry(int index) {
        // Same as removeCLentry(CLentry), keyed by position.
        CLentry entry = mCLCache.remove(index);
        if (entry != null) {
            mCLEventsTask.postComputeCLSections();
            VBRegistration vb = PhoneServiceBehaviorVB.getVBRegistration();
            if (vb != null && entry.belongsToBase(vb.baseuuid())) {
                mCloudManager.deleteCLentry(vb, entry);
            }
        }
        return entry;
    }

    /**
     * Registers listener for various Call log events detected or processed
     *
     * @param callLogsChangeListener listener to register
     */
    public void registerCallLogsChangeListener(CallLogsChangeListener callLogsChangeListener) {
        Log.i(DTAG, "Request to register CL events listener " + callLogsChangeListener);
        // Only one listener is kept. Registering replaces the previous one, both in the static
        // field used for fetch errors and in the dispatcher.
        mCallLogsChangeListener = callLogsChangeListener;
        mCLEventsDispatcher.registerListener(callLogsChangeListener);
    }

    /**
     * Unregisters listener
     */
    public void unRegisterCallLogsChangeListener() {
        Log.i(DTAG, "Request to unRegister CL events listener " + mCallLogsChangeListener);
        // Takes no argument and clears whichever listener is currently registered.
        mCallLogsChangeListener = null;
        mCLEventsDispatcher.unregisterListener();
    }


    /**
     * Contact match listener to do contact match based on Phone numbers
     * This listener is used to notify the user
     */
    private class ContactCallEvent implements ContactsManager.ContactsListener {

        final String event;
        final String networkName;

        /**
         * Constructs contact match listener
         *
         * @param networkName name as provided by the caller
         * @param event       incoming/missed
         */
        public ContactCallEvent(String networkName, String event) {
            this.event = event;
            this.networkName = networkName;
        }

        @Override
        public void onContactsLoaded() {
            // UNUSED
        }

        @Override
        public void onContactEntryChanged(ContactsManager.CTEntry entry) {
            // UNUSED
        }

        @Override
        public void onContactsLoadError() {
            // UNUSED
        }

        @Override
        public void onContactNumberMatched(ContactsManager.CTNumber number) {
            // Only the exact string "missed", compared case-sensitively, gives a missed-call
            // notification. A null event or any other value gives an answered-call notification.
            if ((event != null) && (event.equals("missed"))) {
                mEventNotifyManager.notifyMissedCall(number.getName());
            } else {
                mEventNotifyManager.notifyAnsweredCall(number.getName());
            }
        }

        @Override
        public void onContactNumberNotMatched(String number) {
            // Without a network name, the formatted number is shown instead. For example, a null
            // or empty name with number N shows formatNumberForDisplay(N).
            String networkName = (this.networkName == null || this.networkName.isEmpty()) ? mVBPhoneUtils.formatNumberForDisplay(number) : this.networkName;
            if ((event != null) && (event.equals("missed"))) {
                mEventNotifyManager.notifyMissedCall(networkName);
            } else {
                mEventNotifyManager.notifyAnsweredCall(networkName);
            }
        }
    }


    /**
     * Listens to Call event callbacks coming from other modules
     */
    private class CLEventListener implements com.evleto.svphone.CLEventListener {

        /**
         * Generates missed call notification
         *
         * @param name   name of the caller
         * @param number caller number
         */
        private void generateMissedCallNotification(String name, String number, boolean remotely) {
            // Notifications are issued only for remote events.
            if (!remotely) {
                return;
            }
            // If a number is available, the notification is issued after a contact lookup
            if (number != null && !number.isEmpty()) {
                ContactCallEvent contactCallEvent = new ContactCallEvent(name, "missed");
                mContactsManager.startContactMatch(number, contactCallEvent);
                return;
            } else if (name != null && !name.isEmpty() && !name.equals("Hidden")) {
                mEventNotifyManager.notifyMissedCall(name);
                return;
            }
            mEventNotifyManager.notifyMissedCall(null);
        }

        /**
         * Generates answered call notification
         *
         * @param name   name of the caller
         * @param number caller number
         */
        private void generateAnsweredCallNotification(String name, String number, boolean remotely) {
            if (!remotely) {
                return;
            }
            // If a number is available, the notification is issued after a contact lookup
            if (number != null && !number.isEmpty()) {
                ContactCallEvent contactCallEvent = new ContactCallEvent(name, "incoming");
                mContactsManager.startContactMatch(number, contactCallEvent);
                return;
            } else if (name != null && !name.isEmpty() && !name.equals("Hidden")) {
                mEventNotifyManager.notifyAnsweredCall(name);
                return;
            }
            mEventNotifyManager.notifyAnsweredCall(null);
        }

        @Override
        public void onMissedCallEvent(VBRegistration _VBRegistration, String name, String number, boolean remote) {
            Log.i(DTAG, "Missed call event from Remote: " + remote + " number: " + number + " name: " + name);
            // The notification is generated before the fetch. fetchCallLogs may still drop the
            // fetch, for example when no IP address is known or a local connection exists.
            generateMissedCallNotification(name, number, remote);
            fetchCallLogs(_VBRegistration, remote);
        }

        @Override
        public void onMissedCallEvent(VBRegistration _VBRegistration, CLentry entry, boolean remote) {
            Log.i(DTAG, "Call event " + entry + " - Remotely: " + remote);
            boolean notify = false;
            boolean cacheAble = mCLCache.isCacheAble(_VBRegistration);
            // The entry is saved and pushed into the cache only when it comes from a registration
            // other than the one in use, or when no local connection exists. Otherwise nothing is
            // saved or posted here.
            if (!_VBRegistration.equals(PhoneServiceBehaviorVB.getVBRegistration()) ||
                    !PhoneServiceBehaviorVB.isLocallyConnected()) {
                notify = true;
            }
            if (notify) {
                /* Save entry to DB */
                Log.i(DTAG, "Saving notification payload");
                CLentry.save(entry);
                // Saving happens for any registration, but the cache only takes entries that
                // isCacheAble accepts. The notification below is gated the same way.
                if (cacheAble) {
                    Log.i(DTAG, "Notifying event handler");
                    List<CLentry> list = new ArrayList<CLentry>();
                    list.add(entry);
                    mCLEventsTask.postCLFetched(list);
                }
            }
            // The caller is notified only when the cache accepts the registration, even if the
            // entry was saved above.
            if (cacheAble) {
                generateMissedCallNotification(entry.name(), entry.number(), remote);
            }
        }

        @Override
        public void onAnsweredCallEvent(VBRegistration _VBRegistration, String name, String number, boolean remote) {
            Log.i(DTAG, "Answered call event from Remote: " + remote + " number: " + number + " name: " + name);
            generateAnsweredCallNotification(name, number, remote);
            fetchCallLogs(_VBRegistration, remote);
        }

        @Override
        public void onAnsweredCallEvent(VBRegistration _VBRegistration, CLentry entry, boolean remote) {
            Log.i(DTAG, "Call event " + entry + " - Remotely: " + remote);
            boolean notify = false;
            boolean cacheAble = mCLCache.isCacheAble(_VBRegistration);
            if (!_VBRegistration.equals(PhoneServiceBehaviorVB.getVBRegistration()) ||
                    !PhoneServiceBehaviorVB.isLocallyConnected()) {
                notify = true;
            }
            if (notify) {
                /* Save entry to DB */
                Log.i(DTAG, "Saving notification payload");
                CLentry.save(entry);
                if (cacheAble) {
                    Log.i(DTAG, "Notifying event handler");
                    List<CLentry> list = new ArrayList<CLentry>();
                    list.add(entry);
                    mCLEventsTask.postCLFetched(list);
                }
            }
            if (cacheAble) {
                generateAnsweredCallNotification(entry.name(), entry.number(), remote);
            }
        }

        @Override
        public void onCallListChangedEvent(VBRegistration _VBRegistration, boolean remote) {
            Log.i(DTAG, "Call list changed event from Remote: " + remote);
            fetchCallLogs(_VBRegistration, remote);
        }
    }

    /**
     * Interface to be implemented by app modules to receive call logs events
     */
    public interface CallLogsChangeListener {

        /**
         * Notification that call logs data has been loaded.
         *
         * @param position position of the first loaded log
         * @param count    number of logs loaded
         */
        void onCallLogsLoaded(int position, int count);

        /**
         * Notification that call logs has changed
         *
         * @param position position of the changed log
         */
        void onCallEntryChanged(int position);

        /**
         * Notification that timeline sections have been built
         *
         * @param sections list of sections
         */
        void onEventSectionsComputed(List<EventSection> sections);

        /**
         * Notification that call logs have been cleared
         */
        void onCallLogsCleared();

        /**
         * Notification that call logs fetch error
         */
        void onCallLogsFetchError();
    }

    /**
     * Class which is used to build timeline sections
     */
    public static class EventSection {

        private final String title;

        private final EventSectionType mType;

        private final int firstPosition;

        /**
         * Stays 0 until setSectionedPosition is called. firstPosition is fixed at construction.
         */
        private int sectionedPosition;

        /**
         * Constructs event section
         *
         * @param first position of the section
         * @param title text
         * @param type section type
         */
        public EventSection(int first, String title, EventSectionType type) {
            this.firstPosition = first;
            this.title = title;
            this.mType = type;
        }

        /**
         * Gets text associated with this section
         *
         * @return section title
         */
        public String getTitle() {
            return title;
        }

        /**
         * gets enum value associated with the section
         *
         * @return section type
         */
        public EventSectionType getType() {
            return mType;
        }

        /**
         * Sets position of the section within call log list
         *
         * @param sectionedPosition position of the section
         */
        public void setSectionedPosition(int sectionedPosition) {
            this.sectionedPosition = sectionedPosition;
        }

        /**
         * Gets the position of the section in call logs list
         *
         * @return sectioned position
         */
        public int getSectionedPosition() {
            return sectionedPosition;
        }

        /**
         * Gets entry position associated with section
         *
         * @return first position
         */
        public int getFirstPosition() {
            return firstPosition;
        }
    }

    /**
     * Defines timeline sections
     */
    public enum EventSectionType {

        /**
         * Logs associated with current day
         */
        TODAY,

        /**
         * Logs associated with current week
         */
        THIS_WEEK,

        /**
         * Logs associated with current month
         */
        THIS_MONTH,

        /**
         * Logs associated with month but not current month
         */
        OTHER_MONTH,

        /**
         * Logs that are older than the current logs
         */
        BEFORE,

        /**
         * None of the timeline section
         */
        UNKNOWN
    }
}
