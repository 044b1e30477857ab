/*
 * Registers the app with the server and turns pushed server events into local state changes and
 * listener callbacks. getInstance must run first, because init fills the static context, managers,
 * token and dispatcher settings that every later path reads. register builds a
 * FollowmeRegistration, sends it as JSON through a Volley request, stores the returned line and
 * VoIP details in parseNetworkResponse, and then stores the base version in the response listener.
 * Push messages reach the FCMService listener, are parsed from their payload into a FollowmeEvent
 * and posted to the dispatcher. The dispatcher picks a handler by event name, drops stale
 * timestamps and notifies listeners by interface type.
 */
package com.evleto.svphone.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.GsonHttpRequest;
import com.lanvalio.appkit.http.HttpRequestManager;
import com.evleto.svphone.APPSettings;
import com.evleto.svphone.APPSettingsManager;
import com.evleto.svphone.CLEventListener;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.VBSettingsFeedback;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;

import java.util.Locale;
import java.util.Map;

/*
 * Bridge between the app and the Followme server: registers the app and dispatches
 * the events pushed by the server.
 */
public final class Followme {
    private static final String DTAG = "Followme";
    /**
     * Placeholder that register sends when the registration has no base uuid.
     */
    private static final String dummyVB =  "VoiceBridge-XXXX";
    /**
     * Placeholder that register sends when the registration has no auth key.
     */
    private static final String dummyAuthkey = "00000000-0000-0000-0000-000000000000";
    /**
     * Loaded from app settings in init and replaced in onTokenReceived; when null or empty,
     * register sends an install-based token and onServiceStarted asks for a new one.
     */
    private static String mFollowmeToken = null;
    /**
     * These statics stay null until init runs, so register and the push listener depend on
     * getInstance having been called.
     */
    private static APPSettingsManager mAPPSettingsManager;
    private static VBRegistrationManager mVBRegistrationManager;
    private static Context mContext;
    /**
     * Event names are compared exactly, and case matters, against FollowmeEvent.event in the
     * dispatcher's is...Event checks.
     */
    private static final String EVENT_CALLLOG_NOTIFY = "calllog-notify";
    private static final String EVENT_LINESTATUS_NOTIFY = "linestatus";
    private static final String EVENT_BASESTATUS_NOTIFY = "basestatus-notify";
    /**
     * Only this exact status string marks a base as online; any other value marks it as offline.
     */
    private static final String EVENT_BASESTATUS_ONLINE = "Online";
    private static final String EVENT_INCOMING_CALL_NOTIFY = "incoming-call-notify";
    private static final String EVENT_SENDLOG_NOTIFY = "send_log";

    private static final Gson mGson = GsonUtils.mGson;

    @Keep
    public final class RegistrationResponse {
        private final FollowmeLineDetails line;
        private final FollowmeBase base;

        public RegistrationResponse(FollowmeLineDetails line, FollowmeBase base){
            this.line = line;
            this.base = base;
            this.voip_on = null;
            this.voip_uuid = null;
            this.voip_server = null;
            this.voip_secure = null;
        }

        public FollowmeLineDetails getLine() {
            return line;
        }

        public FollowmeBase getBase() {
            return base;
        }

        /**
         * voip_on arrives as a string: only exactly "true" enables VoIP, so "True", "1" or a
         * missing value give false.
         */
        public boolean isVoIPEnabled(){
            return (voip_on != null && voip_on.equals("true"));
        }

        public String getVoIPUuid() {
            return voip_uuid;
        }

        public String getSecureVoipServer() {
            return voip_secure;
        }

        public String getNonSecureVoipServer() {
            return voip_server;
        }

        private final String voip_on;
        private final String voip_uuid;
        private final String voip_server;
        private final String voip_secure;
    }

    /**
     * Tag on every registration request, so register can cancel any still-pending one before it
     * sends a new request.
     */
    private static final String RegistrationReqTag = "Followme.Registration";

    /*
    Communications with Followme server.
     */
    @Keep
    private class FollowmeRegistration {
        /**
         * The device record is built here from the current build and locale, with the resolved
         * device name as its name.
         */
        public FollowmeRegistration(String token, String uuid, String version, String email, String base, String auth_key, String installedModel){
            this.token = token;
            this.appuuid = uuid;
            this.version = version;
            this.email = email;
            this.base = base;
            this.auth_key = auth_key;
            this.device = FollowmeDevice.Allocate(installedModel);
        }
        /**
         * Fixed app package identifier, sent with every registration.
         */
        private final String bundle = "com.evleto.svphone";
        private final String token; // Push token

        private final String appuuid;       // App ID
        private final String version;     // App Version
        private final String email;       // Entered email
        private final String base;        // Base uuid
        private final String auth_key;    // Voip access key / AuthKey
        private final FollowmeDevice device;
    }

    /**
     * Device description nested in the registration body; type is always "android".
     */
    @Keep
    public static class FollowmeDevice {
        FollowmeDevice(String os_version, String hw_model, String language, String name){
            this.os_version = os_version;
            this.hw_model = hw_model;
            this.language = language;
            this.name = name;
        }

        /**
         * Combines the OS release, the model and the default locale's language code with the
         * caller's name; register passes the resolved device name.
         */
        public static FollowmeDevice Allocate(String name){
            return new FollowmeDevice(Build.VERSION.RELEASE,
                    android.os.Build.MODEL, //e.g."samsung Nexus4"
                    Locale.getDefault().getLanguage(),//e.g."en"
                    name
            );
        }

        final String type = "android"; // lower case
        final String os_version;        // OS release
        final String hw_model;          // e.g. Nexus4
        final String language;          // language code, e.g. "en"
        final String name;              // Device name
    }

    /**
     * Pairs one registration body with the local VBRegistration it describes; that registration
     * may be null, and this decides whether parseNetworkResponse stores line data.
     */
    @Keep
    private class FollowmeRegisterReq {
        private final FollowmeRegistration mFReg;
        private final CloudSettings mSettings;
        private final VBRegistrationManager mVBRegistrationManager;
        private final VBRegistration mVBRegistration;
        private static final String DTAG = "FollowmeRegisterReq";
        /**
         * Runs after parseNetworkResponse succeeds; a null response means no local registration
         * was in use, so nothing is stored.
         */
        private final Response.Listener<RegistrationResponse> mResponseListener = new Response.Listener<RegistrationResponse>() {
            @Override
            public void onResponse(RegistrationResponse response) {
                Log.i(DTAG,"Registration Succeeded!");
                if (response == null)
                    return;

                FollowmeBase base = response.getBase();
                if (base == null) {
                    Log.w(DTAG, "Invalid base received");
                    return;
                }

                // The base is looked up by the uuid the server returned, not by the uuid that was
                // sent, so a reply for a base unknown locally is ignored.
                VBRegistration vbr = mVBRegistrationManager.getVBRegistration(base.getUuid());
                if (vbr == null){
                    Log.w(DTAG,"Received successful registration response from unknown base");
                    return;
                }

                // Only the version is taken here; line and VoIP data were already stored during
                // parsing.
                vbr.setVersion(base.getVersion()).save();
            }
        };

        /**
         * Failures, including the ParseError from parseNetworkResponse, are only logged; nothing
         * retries.
         */
        private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(DTAG,"Registration Error "+error);
            }
        };

        /**
         * vbRegistration may be null when register was called without one.
         */
        FollowmeRegisterReq(CloudSettings settings, VBRegistrationManager vbRegistrationManager, VBRegistration vbRegistration, FollowmeRegistration freg){
            this.mFReg = freg;
            this.mSettings = settings;
            this.mVBRegistration = vbRegistration;
            this.mVBRegistrationManager = vbRegistrationManager;
        }

        /**
         * Each call builds a new RegisterReq tagged with RegistrationReqTag, so a later register
         * cancels it if it is still pending.
         */
        protected void send() {
            new RegisterReq().send();
        }

        private class RegisterReq extends GsonHttpRequest<RegistrationResponse> {
            private RegisterReq(){
                // The body is the registration object as JSON; the queue and URL come from
                // CloudSettings, and the tag allows cancellation.
                super(RegistrationReqTag, FollowmeRegisterReq.this.mSettings.getRequestQueue(), RegistrationResponse.class, FollowmeRegisterReq.this.mSettings.getFollowmeRegisterUrl(),
                        mGson.toJson(mFReg), //Registration object cast toJson (with default format)
                        mResponseListener, mErrorListener);
            }

            /**
             * Parses the body with Gson and turns any exception into a ParseError for the error
             * listener. With a local registration, it builds a line entry and merges it into the
             * stored one; without one, it returns success with a null result.
             */
            @Override
            protected Response<RegistrationResponse> parseNetworkResponse(NetworkResponse response) {
                String json = parseNetworkResponseAsString(response);

                RegistrationResponse regResponse;
                try {
                    regResponse = mGson.fromJson(json, RegistrationResponse.class);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }

                if (mVBRegistration != null) {
                    VBLineEntry vbLineEntry;
                    String vbuuid = mVBRegistration.baseuuid();
                    FollowmeLineDetails lineDetails = regResponse.getLine();

                    // The entry is keyed by the local registration's base uuid, and the four VoIP
                    // fields are set whatever the response holds; missing values come through as
                    // null, and voip_on as false.
                    vbLineEntry = new VBLineEntry(vbuuid)
                            .setVoIPEnabled(regResponse.isVoIPEnabled())
                            .setVoIPUuid(regResponse.getVoIPUuid())
                            .setSecureVoIPServer(regResponse.getSecureVoipServer())
                            .setNonSecureVoIPServer(regResponse.getNonSecureVoipServer());

                    // Line details are optional; without them the entry carries only the VoIP
                    // settings.
                    if (lineDetails != null) {
                        vbLineEntry.setLineId(lineDetails.id())
                                .setName(lineDetails.name())
                                .setRemoteName(lineDetails.getRemoteName())
                                .setRemoteNumber(lineDetails.getRemoteNumber())
                                .setStatus(lineDetails.status())
                                .setCountry(lineDetails.getCountry())
                                .setAreaCode(lineDetails.getAreaCodes());
                    }

                    // An existing entry is updated in place, so only the first registration for a
                    // base saves a new entry.
                    VBLineEntry old = mVBRegistration.getVBLineEntry();
                    if (old != null) {
                        old.update(vbLineEntry);
                    } else {
                        vbLineEntry.save();
                    }
                } else {
                    Log.i(DTAG, "Empty VBRegistration was in use");
                    // The null result makes onResponse return early, so no base version is stored.
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }

                return Response.success(regResponse, HttpHeaderParser.parseCacheHeaders(response));
            }
        }
    }

    /**
     * Cancels pending registrations, fills gaps in the registration's values with fallbacks and
     * sends the request. With a null registration, the base uuid and auth key become the
     * placeholders and the device name becomes Build.MODEL.
     */
    public void register(VBRegistration vbRegistration){
        // mAPPSettingsManager is static and set in init, so this method relies on getInstance
        // having run.
        APPSettings APPSettings = mAPPSettingsManager.getSettings();

        // Cancel all pending registration requests
        HttpRequestManager.getInstance(mContext).getRequestQueue().cancelAll(RegistrationReqTag);

        // A null registration is allowed; each value then starts as null and falls back below.
        String vbuuid = vbRegistration != null ? vbRegistration.baseuuid() : null;
        String devname = vbRegistration != null ? vbRegistration.getDevname() : null;
        String authkey = vbRegistration != null ? vbRegistration.authkey() : null;

        // No base uuid: use a placeholder
        if (vbuuid == null || vbuuid.isEmpty())
            vbuuid = dummyVB;

        // The device name falls back in order: getDevname, then the SIP user name, then the device
        // model.
        if (devname == null || devname.isEmpty())
            devname = vbRegistration != null ? vbRegistration.sipusername(): null;
        if (devname == null || devname.isEmpty())
            devname = Build.MODEL;

        if (authkey == null || authkey.isEmpty())
            authkey = dummyAuthkey;

        // Without a push token, an install-based token is sent instead
        FollowmeRegistration followmeReg = new FollowmeRegistration(
                (mFollowmeToken!=null && !mFollowmeToken.isEmpty())?mFollowmeToken:"auth-"+APPSettings.installID(),
                APPSettings.installID(), APPSettings.getVersion(), APPSettings.email(),vbuuid, authkey, devname);

        // The original registration, possibly null, is passed along so parsing knows whether to
        // store a line entry.
        new FollowmeRegisterReq(mCloudSettings, mVBRegistrationManager, vbRegistration, followmeReg).send();
    }

    /*
        FollowMe Events communications
     */
    @Keep
    private static class FollowmeEvent {
        /**
         * Gson fills this from the push payload; base, line and call are optional in JSON, and
         * each handler requires only the parts it uses.
         */
        FollowmeEvent(String event, FollowmeBase base, CLentry call, FollowmeLineDetails line, long ts){
            this.event = event;
            this.base = base;
            this.line = line;
            this.call = call;
            this.ts = ts;
        }
        private final String event;
        private final FollowmeBase base;
        private final FollowmeLineDetails line;
        private final CLentry call;
        /**
         * Compared against the last timestamp stored for the base; an event whose ts is not
         * greater is treated as already handled.
         */
        private final long ts;
    }

    /**
     * Handler bound to a looper that routes FollowmeEvent messages by name and
     * line-details-fetched messages by code. It notifies listeners from the inherited mListeners
     * according to the interface each one implements.
     */
    final static class FollowmeEventDispatcher extends GenericEventDispatcher<GenericEventListener> {
        /**
         * Checked only for messages whose object is not a FollowmeEvent.
         */
        private static final int MSG_VBLINEDETAILS_FETCHED = 0;

        /**
         * All three are set by init; onSendLogEvent does nothing until each is non-null.
         */
        private CloudSettings mSettings = null;
        private Debug mDebug = null;
        private Context mContext;

        private FollowmeEventDispatcher(Looper looper){
            super(looper);
        }

        private FollowmeEventDispatcher setSettings(CloudSettings settings){
            this.mSettings = settings;
            return this;
        }

        private FollowmeEventDispatcher setDebug(Debug debug){
            this.mDebug = debug;
            return this;
        }

        private FollowmeEventDispatcher setContext(Context ctx){
            this.mContext = ctx;
            return this;
        }

        @Override
        public void handleMessage(android.os.Message msg){
            // Events are routed by object type whatever msg.what holds. The first matching check
            // wins, and an event that lacks a required part, such as its base, matches nothing and
            // is dropped.
            if (msg.obj instanceof  FollowmeEvent){
                FollowmeEvent event = (FollowmeEvent)msg.obj;
                if (isCLEvent(event)) {
                    onCLEvent(event);
                } else if (isBaseStatusEvent(event)) {
                    onBaseStatusEvent(event);
                } else if (isIncomingCallEvent(event)){
                    onIncomingCallEvent(event);
                } else if (isLineStatusEvent(event)){
                    onLineStatusEvent(event);
                } else if (isSendLogEvent(event)){
                    onSendLogEvent(event);
                }
                return;
            }
            // Reached only for messages that do not carry a FollowmeEvent, such as those from
            // postVBLineDetailsFetched.
            switch (msg.what) {
                case MSG_VBLINEDETAILS_FETCHED:
                    notifyLineStateListeners( (VBRegistration) msg.obj);
                    break;
            }
        }

        /*
            VBLineDetails fetched notifier
         */
        void postVBLineDetailsFetched(VBRegistration vbr){
            // Queues the registration so that handleMessage notifies line-state listeners on the
            // dispatcher's looper.
            postEvent(MSG_VBLINEDETAILS_FETCHED, vbr);
        }

        /*
            Incoming Call handlers
         */
        private boolean isIncomingCallEvent(FollowmeEvent event){
            // The base must be present because the handler looks up the registration by its uuid.
            return event != null && event.event != null && event.event.equals(EVENT_INCOMING_CALL_NOTIFY) && event.base != null;
        }

        /**
         * Looks up the registration, drops stale events, stores the new timestamp and then
         * notifies. For example, with 1000 stored, an event at 1000 is dropped, while one at 1001
         * is handled and 1001 is saved.
         */
        private void onIncomingCallEvent(FollowmeEvent event){
            Log.i(DTAG, "Incoming call event received!");
            VBRegistration vbr = mVBRegistrationManager.getVBRegistration(event.base.getUuid());
            if (vbr == null) {
                Log.w(DTAG, "Received incoming call event from unknown base: " + event.base.getUuid());
                return;
            }

            Log.i(DTAG, "Received Incoming call event timestamp: " + event.ts);
            // The same stored timestamp is shared by incoming-call, base-status, line-status and
            // call-list events, so a newer event of one kind makes older events of any kind count
            // as handled.
            if (event.ts <= vbr.getLastNotifyTimestamp()) {
                // This notification has been handled already
                Log.i(DTAG, "Incoming call event was already handled");
                return;
            }

            // Saved before listeners run, so a repeated delivery of this event is rejected even if
            // a listener fails.
            vbr.setLastNotifyTimestamp(event.ts).save();

            notifyIncomingCallListeners(vbr);
        }

        /**
         * Holds the listener list's lock while iterating and calls only listeners that implement
         * FollowmeIncomingCallEventListener.
         */
        private void notifyIncomingCallListeners(VBRegistration vbr) {
            synchronized (mListeners){
                for (GenericEventListener l : mListeners){
                    if (!(l instanceof FollowmeIncomingCallEventListener))
                        continue;
                    ((FollowmeIncomingCallEventListener) l).onIncomingCall(vbr);
                }
            }
        }

        private boolean isBaseStatusEvent(FollowmeEvent event){
            // Status must be non-null because onBaseStatusEvent calls equals on it.
            return event != null && event.event != null && event.event.equals(EVENT_BASESTATUS_NOTIFY) && event.base != null && event.base.getStatus() != null;
        }

        private void onBaseStatusEvent(FollowmeEvent event){
            Log.i(DTAG, "Base status event received!");
            VBRegistration vbr = mVBRegistrationManager.getVBRegistration(event.base.getUuid());
            if (vbr == null) {
                Log.w(DTAG, "Received base status from unknown base: " + event.base.getUuid());
                return;
            }

            Log.i(DTAG, "Received Base status timestamp: " + event.ts);
            if (event.ts <= vbr.getLastNotifyTimestamp()) {
                // This notification has been handled already
                Log.i(DTAG, "Base status Notify was already handled");
                return;
            }

            vbr.setLastNotifyTimestamp(event.ts).save();
            // "Online" means online; "online", "Offline" or any other value means offline.
            boolean isBaseOnline = event.base.getStatus().equals(EVENT_BASESTATUS_ONLINE);
            vbr.setIsOnline(isBaseOnline).save();
            notifyBaseStatusListeners(vbr, isBaseOnline);
        }

        private void notifyBaseStatusListeners(VBRegistration vbr, boolean isOnline){
            synchronized (mListeners){
                for (GenericEventListener l : mListeners){
                    // FollowmeEventListener extends FollowmeBaseStatusListener, so line-status
                    // listeners also receive these base status events.
                    if (!(l instanceof FollowmeBaseStatusListener))
                        continue;
                    ((FollowmeBaseStatusListener)l).onBaseStatusEvent(vbr, isOnline);
                }
            }
        }

        /*
            Line status event handlers
         */
        private boolean isLineStatusEvent(FollowmeEvent event){
            // Both base and line must be present, because the handler copies line fields into the
            // registration.
            return event != null && event.event != null && event.event.equals(EVENT_LINESTATUS_NOTIFY) && event.base != null && event.line != null;
        }

        private void onLineStatusEvent(FollowmeEvent event){
            Log.i(DTAG, "Line status event received!");
            VBRegistration vbr = mVBRegistrationManager.getVBRegistration(event.base.getUuid());
            if (vbr == null) {
                Log.w(DTAG, "Received line status from unknown base: " + event.base.getUuid());
                return;
            }

            Log.i(DTAG, "Received Line status timestamp: " + event.ts);
            if (event.ts <= vbr.getLastNotifyTimestamp()){
                // This notification has been handled already
                Log.i(DTAG, "Line status Notify was already handled");
                return;
            }

            FollowmeLineDetails lineDetails = event.line;
            // The line fields and the new timestamp are saved in one chain, after the staleness
            // check.
            vbr.setLineStatus(lineDetails.status())
                    .setLineRemoteName(lineDetails.getRemoteName())
                    .setLineRemoteNumber(lineDetails.getRemoteNumber())
                    .updateAreaCodes(lineDetails.getAreaCodes())
                    .setLastNotifyTimestamp(event.ts)
                    .save();

            // The same notifier serves the fetched-line-details path through
            // MSG_VBLINEDETAILS_FETCHED.
            notifyLineStateListeners(vbr);
        }

        private void notifyLineStateListeners(VBRegistration vbr){
            synchronized (mListeners){
                for (GenericEventListener l : mListeners){
                    // Only FollowmeEventListener instances are called; plain base-status listeners
                    // do not receive line changes.
                    if (!(l instanceof FollowmeEventListener))
                        continue;
                    ((FollowmeEventListener)l).onLineStatusChanged(vbr);
                }
            }
        }

        /*
            CL handlers
         */
        private boolean isCLEvent(FollowmeEvent event) {
            // Only the base is required; the call entry is optional.
            return event != null && event.event != null && event.event.equals(EVENT_CALLLOG_NOTIFY) && event.base != null;
        }

        /**
         * After the staleness check, a call entry is classified as missed, answered or a plain
         * list change.
         */
        private void onCLEvent(FollowmeEvent event){
            Log.i(DTAG,"Call list changed received from Followme Server");
            VBRegistration vbr = mVBRegistrationManager.getVBRegistration(event.base.getUuid());
            if (vbr == null) {
                Log.w(DTAG, "Received CL changed from unknown base: " + event.base.getUuid());
                return;
            }

            Log.i(DTAG, "Received CL timestamp: " + event.ts);
            if (event.ts <= vbr.getLastNotifyTimestamp()) {
                // This notification has been handled already
                Log.i(DTAG, "CL Notify was already handled");
                return;
            }

            vbr.setLastNotifyTimestamp(event.ts).save();

            // With no call detail, listeners are only told that the list changed.
            if (event.call == null) {
                notifyCallListChangedListeners(vbr);
                return;
            }

            // Tags the entry with the event's base uuid and parses its timestamp before any
            // listener sees it.
            event.call.setVBUUID(event.base.getUuid());
            event.call.parseTimestamp();

            // Missed is checked before incoming, so an entry that is both is reported as missed; a
            // null type always falls through to a list change.
            if (event.call.type() != null && event.call.isMissed())
                notifyMissedCallListeners(vbr, event.call);
            else if (event.call.type() != null && event.call.isIncoming())
                notifyAnsweredCallListeners(vbr, event.call);
            else
                notifyCallListChangedListeners(vbr);
        }

        /**
         * Every CLEventListener gets the entry, with the flag set to true.
         */
        private void notifyMissedCallListeners(VBRegistration vbr, CLentry entry){
            synchronized (mListeners) {
                for (GenericEventListener l : mListeners) {
                    if (!(l instanceof CLEventListener))
                        continue;
                    ((CLEventListener) l).onMissedCallEvent(vbr, entry, true);
                }
            }
        }

        /**
         * Called both when no call detail arrives and when the call type is neither missed nor
         * incoming.
         */
        private void notifyCallListChangedListeners(VBRegistration vbr){
            synchronized (mListeners){
                for (GenericEventListener l: mListeners){
                    if (!(l instanceof CLEventListener))
                        continue;
                    ((CLEventListener) l).onCallListChangedEvent(vbr, true);
                }
            }
        }

        /**
         * Used for incoming calls that were not missed.
         */
        private void notifyAnsweredCallListeners(VBRegistration vbr, CLentry entry){
            synchronized (mListeners){
                for (GenericEventListener l : mListeners){
                    if (!(l instanceof CLEventListener))
                        continue;
                    ((CLEventListener)l).onAnsweredCallEvent(vbr, entry, true);
                }
            }
        }

        // send log handlers
        private boolean isSendLogEvent(FollowmeEvent event){
            // Unlike the other checks, this one needs no base; putting the constant first makes a
            // null event name give false.
            return (event != null && EVENT_SENDLOG_NOTIFY.equals(event.event));
        }

        /**
         * Needs the settings, debug and context set by init; after that it sends the feedback at
         * most once per newer timestamp.
         */
        private void onSendLogEvent(FollowmeEvent event) {
            Log.i(DTAG, "Send Log event received!");
            if (mSettings == null){
                Log.i(DTAG, "Settings not yet initialized...");
                return;
            }
            if (mDebug == null){
                Log.i(DTAG, "Debug not yet initialized...");
                return;
            }
            if (mContext == null){
                Log.i(DTAG, "Context not yet initialized...");
                return;
            }

            // Uses its own timestamp in CloudSettings, separate from the per-base notify
            // timestamp, so log requests don't interfere with base events.
            if (event.ts <= mSettings.getSendLogTimestamp()){
                // Timestamp of the log requests have been already handled
                Log.i(DTAG, "Send log event seems to be already handle...");
                return;
            }
            // The timestamp is stored before the feedback is sent, so a repeated request is
            // skipped.
            mSettings.setSendLogTimestamp(event.ts);
            VBSettingsFeedback.sendFeedback(mContext);
        }
    }

    /**
     * Static callback set registered with FCMService in init; it reads the statics that init
     * fills.
     */
    private static final FCMServiceListener mFollowmeReceiverListener = new FCMServiceListener() {
        @Override
        public void onTokenReceived(String token) {
            // Caches the token and persists it for later runs; registration is not repeated here,
            // so a new token takes effect on the next register call.
            mFollowmeToken = token;
            mAPPSettingsManager.getSettings().setFollowmeToken(mFollowmeToken);
        }

        @Override
        public void onServiceStarted() {
            Log.i(DTAG, "Followme Receiver service started");
            // No token yet: ask for one
            if (mFollowmeToken == null || mFollowmeToken.isEmpty()){
                Log.i(DTAG, "Followme Token unset - request token");
                FCMService.retrieveToken();
            }
        }

        @Override
        public void onServiceStopped() { }

        @Override
        public void onMessageReceived(Map<String, String> data){
            // The event JSON is expected under the "payload" key; other keys are ignored.
            String json = data.get("payload");
            if (json == null || json.isEmpty()) {
                Log.w(DTAG, "Received invalid event from Followme Server");
                return;
            }

            FollowmeEvent event;
            event = mGson.fromJson(json, FollowmeEvent.class);
            if (event == null){
                Log.w(DTAG, "Received null event from Followme Server");
                return;
            }

            // The code -1 is never checked, because handleMessage routes FollowmeEvent objects by
            // type.
            mEventDispatcher.postEvent(-1, event);
        }
    };

    /**
     * Created at class load and bound to the main looper, so event handling and listener callbacks
     * run on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private static final FollowmeEventDispatcher mEventDispatcher = new FollowmeEventDispatcher(Looper.getMainLooper());

    // Singleton
    private static Followme instance;
    /**
     * The first call creates and initializes the singleton; later calls return it and ignore their
     * context.
     */
    public static synchronized Followme getInstance(Context context) {
        if (instance == null) {
            instance = new Followme(context, Log.getCaller());
        }
        return instance;
    }

    /**
     * Per-instance, unlike the other shared state; register and fetchVBLineDetails read it.
     */
    private CloudSettings mCloudSettings;
    private Followme(Context context, String caller){
        init(context, caller);
    }

    /**
     * The order matters: the context comes first because the managers need it. The stored token is
     * loaded before the listener is registered, so onServiceStarted sees it. The listener is
     * registered before the service starts, so its start callback has a receiver.
     */
    private void init(Context context, String caller){
        Log.i(DTAG, "Initializing from " + caller + " ...");

        // The application context is kept so the static field does not hold an activity.
        mContext = context.getApplicationContext();
        mVBRegistrationManager = VBRegistrationManager.getInstance(mContext);
        mAPPSettingsManager = APPSettingsManager.getInstance(mContext);
        mFollowmeToken = mAPPSettingsManager.getSettings().getFollowmeToken();

        mCloudSettings = CloudSettings.getInstance(mContext);

        mEventDispatcher.setContext(mContext)
                        .setSettings(mCloudSettings)
                        .setDebug(Debug.getInstance(context));

        FCMService.registerEventListener(mFollowmeReceiverListener);

        if (FCMService.isStarted() == false){
            Log.i(DTAG, "Starting Followme receiver Service");
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(mContext, FCMService.class);
            mContext.startService(i);
        } else {
            Log.i(DTAG, "Followme receiver service is running...");
        }
        Log.i(DTAG, "Init end!");
    }

    /**
     * Returns false only for a null registration; true means the request was sent, not that it
     * succeeded. The dispatcher is handed to the request.
     */
    public boolean fetchVBLineDetails(VBRegistration vbRegistration) {
        Log.i(DTAG, "Request to fetch Line Info for "  + vbRegistration);
        if (vbRegistration == null) {
            Log.i(DTAG, "Null VBRegistration supplied");
            return false;
        }

        new FollowmeLineDetailsReq(mCloudSettings, mEventDispatcher, vbRegistration).send();
        return true;
    }

    /*
     Register and Unregister for followme event handling
     */
    public static void registerFollowmeEventListener(FollowmeEventListener l){
        // Every register method adds to the same dispatcher list, so a listener that implements
        // several interfaces receives each matching event kind, whichever method added it.
        mEventDispatcher.register(l);
    }

    public static void unregisterFollowmeEventListener(FollowmeEventListener l){
        mEventDispatcher.unregister(l);
    }

    /*
        CL Listener registration
     */
    public static void registerCallListListener(CLEventListener l) {
        Log.i(DTAG, "Registering call list event listener " + l);
        // Listeners added here receive missed, answered and list-changed call events.
        mEventDispatcher.register(l);
    }

    public static void unregisterCallListListener(CLEventListener l){
        Log.i(DTAG, "Un-registering call list event listener " + l);
        mEventDispatcher.unregister(l);
    }

    /*
        Base Status listener registration
     */
    public static void registerBaseStatusListener(FollowmeBaseStatusListener l){
        Log.i(DTAG, "Registering base status event listener " + l);
        // Because FollowmeEventListener extends this interface, listeners added through
        // registerFollowmeEventListener also get these callbacks.
        mEventDispatcher.register(l);
    }

    public static void unregisterBaseStatusListener(FollowmeBaseStatusListener l){
        Log.i(DTAG, "Unregister base status event listener " + l);
        mEventDispatcher.unregister(l);
    }

    public static void registerIncomingCallListener(FollowmeIncomingCallEventListener l){
        Log.i(DTAG, "Registering Incoming call event listener " + l);
        // Called only for incoming-call events that pass the per-base timestamp check.
        mEventDispatcher.register(l);
    }

    public static void unregisterIncomingCallListener(FollowmeIncomingCallEventListener l){
        Log.i(DTAG, "Unregister Incoming call event listener " + l);
        mEventDispatcher.unregister(l);
    }
}
