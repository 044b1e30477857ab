/*
 * Registers a VoIP account for the phone service, using stored VB registrations, network changes,
 * VoIP callbacks and Followme events. Each network or VoIP callback runs loadVBRegistration, which
 * picks a registration from the current Wi-Fi SSID, and then startVoIPAccountRegister, which
 * builds a local or remote VoIPAccount. On home Wi-Fi a bound VBSRVResolver service looks up the
 * base IP on a background thread. Its result reaches the main thread through the static
 * EventDispatcher, which can trigger a new REGISTER. The selected registration and account live in
 * static fields that static queries such as isConnected read. The dispatcher also runs delayed
 * retries and sends state changes to VBRegistrationListeners.
 */
package com.evleto.svphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.jbsip.PhoneServiceBehavior;
import com.lanvalio.jbsip.VoIPAccount;
import com.lanvalio.jbsip.VoIPClientEv;
import com.lanvalio.jbsip.VoIPNotifyLine;
import com.evleto.svphone.VBSRVResolver.VBSRVResolverResult;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.cloud.FollowmeEventListener;
import com.evleto.svphone.cloud.FollowmeIncomingCallEventListener;
import com.evleto.svphone.telephony.VBCountry;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.telephony.VBRegistrationManagerListener;
import com.evleto.svphone.telephony.VBRegistrationParam;
import com.evleto.svphone.telephony.VBRegistrations;
import com.evleto.svphone.timeline.EventsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The constructor attaches each new instance to the static dispatcher, so delayed callbacks always
 * reach the most recently constructed instance, even after an earlier one is destroyed.
 */
public class PhoneServiceBehaviorVB extends PhoneServiceBehavior {
    private static final String DTAG = "PhoneServiceBehaviorVB";

    private final VBRegistrationManagerListener mVBRegistrationManagerListener = new VBRegistrationManagerListener() {
        // Only SSID, PSTN line and Followme mode changes are acted on. Any other parameter reaches
        // the switch and is only logged.
        @Override
        public void onVBParametersChanged(VBRegistration reg, VBRegistrationParam param) {
            Log.i(DTAG, "VBRegistration param changed: " + param);
            switch (param) {
                case PARAM_WIFI_SSIDS: {
                    handleVBRegistrationSSIDChanged();
                    break;
                }
                case PARAM_LINE_PSTN: {
                    handleVBRegistrationLineChanged(reg);
                    break;
                }
                case PARAM_FOLLOWME_MODE: {
                    handleVBRegistrationFollowmeChanged();
                    break;
                }
            }
        }

        @Override
        public void onVBRegistrationRemoved(VBRegistration reg) {
            Log.i(DTAG, "VBRegistration removed: " + reg);

            // Unbind all services and stop VoIPService
            mEventDispatcher.cancelScheduledChecks().cancelVBSRVResult();
            mVoIPAccount = null;
            updateVBRegistration(null);
            unBindAllServices();

            // The removal notice is posted before the reload, and both go to the same main-looper
            // queue. Listeners therefore see the removal before any state posted by
            // loadVBRegistrationAndRegister. The reload passes true for network availability
            // without checking it.
            mEventDispatcher.postVBRegistrationRemoved(reg);
            loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), true);
        }

        @Override
        public void onVBDevicesChanged(VBRegistration reg) {
            Log.i(DTAG, "VBDevices changed for " + reg);
        }

        @Override
        public void onVBDeviceRemoved(VBRegistration reg, VBDevice device) {
            Log.i(DTAG, "VBDevice device removed: " + device);
        }
    };

    // Allows to resolve via SRV if needed only when needed
    private boolean mVBSRVResolverBound = false;
    /**
     * mVBSRVResolverBound holds the result of bindService and is only changed inside the
     * synchronized bind and unbind methods. On connection a VBSRV_MSG_START request is sent whose
     * replyTo is mVBSRVMsgReceiver, so the answer arrives on VBSRVReceiverHandler's background
     * thread, not on the main thread.
     */
    private final ServiceConnection mVBSRVResolverConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(DTAG, "VBSRVResolver connected - Starting resolution");

            Messenger receiver = new Messenger(service);
            Message msg = Message.obtain(null, VBSRVResolver.VBSRV_MSG_START, 0, 0);
            msg.replyTo = mVBSRVMsgReceiver;
            try {
                receiver.send(msg);
            } catch (RemoteException e) {
                Log.w(DTAG, "Error while trying to start resolution");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(DTAG, "VBResolver Service disconnected");
        }
    };

    // Listens to Followme events
    private final FollowmeIncomingCallEventListener mFollowmeIncomingCallListener = new FollowmeIncomingCallEventListener() {
        // A direct Followme event is handled as the first stage (isMainQuery false). The
        // dispatcher later repeats it as the second stage.
        @Override
        public void onIncomingCall(VBRegistration reg) {
            handleFollowmeIncomingCallEvent(reg, false);
        }
    };
    private final FollowmeEventListener mFollowmeEventListener = new FollowmeEventListener() {
        // Line status events are only logged and base online/offline events are ignored.
        @Override
        public void onLineStatusChanged(VBRegistration reg) {
            handleFollowmeLineStatusChanged(reg);
        }

        @Override
        public void onBaseStatusEvent(VBRegistration reg, boolean isOnline) {
        }
    };

    /**
     * Holds the three flags loadVBRegistration found for the selected registration. The register
     * ladder uses them to choose between always-remote, local and remote REGISTER, and to decide
     * whether to start resolution.
     */
    private static class VoIPRegisterParams {
        private final boolean isHomeWifi;
        private final boolean hasDeviceUsingRemoteVoIP;
        private final boolean hasDeviceUsingRemoteVoIPAlways;

        private VoIPRegisterParams(boolean isHomeWifi, boolean remoteVoIP, boolean remoteVoIPAlways) {
            this.isHomeWifi = isHomeWifi;
            this.hasDeviceUsingRemoteVoIP = remoteVoIP;
            this.hasDeviceUsingRemoteVoIPAlways = remoteVoIPAlways;
        }
    }

    /**
     * These fields are static, so static queries such as isConnected and getVBRegistration can
     * read them without an instance. Every instance shares one selection and one account.
     */
    private static VBRegistration mVBRegistration = null;
    private static VoIPAccount mVoIPAccount = null;
    /**
     * Bound to the main looper, so every dispatched handler runs on the main thread, whichever
     * thread posted the message.
     */
    private static final EventDispatcher mEventDispatcher = new EventDispatcher(Looper.getMainLooper());

    // Debug manager to log VoiceBridge debug info
    private Debug mDebug = Debug.getInstance(mContext);

    // Current app settings and network controller
    private final APPSettings mSettings = APPSettingsManager.getInstance(mContext).getSettings();
    private final NetworkController mNetworkController = NetworkController.getInstance(mContext);

    private final Followme mFollowme;
    private final VBRegistrationManager mVBRegistrationManager;
    private final VBCountryManager mVBCountryManager;
    private final CloudManager mCloudManager;

    private final VBRegistrations mVBRegistrations;
    /**
     * Messenger around mVBSRVReceiverHandler. It is given to the resolver as replyTo so results
     * come back to the low-priority thread.
     */
    private Messenger mVBSRVMsgReceiver = null;
    private Intent mVBSRVResolverIntent = null;

    /**
     * Every post method for a timer or resolver kind first removes pending messages of the same
     * kind. At most one is then queued per kind, and posting again restarts its delay.
     * Not-configured and removal notices are not deduplicated, and state notices are deduplicated
     * only when immediate.
     */
    private static class EventDispatcher extends GenericEventDispatcher<GenericEventListener> {
        private static final int MSG_VBREGISTRATION_EMPTY = 0;
        private static final int MSG_VBREGISTRATION_REMOVED = 1;
        private static final int MSG_VBREGISTRATION_STATE = 2;
        private static final int MSG_VBREGISTRATION_RESOLVED = 3;
        private static final int MSG_NETWORK_DISCONNECTED = 30;
        private static final int MSG_RESET_TRANSPORT_ERROR = 31;
        private static final int MSG_REGISTERING_NETWORK_CONNECTED = 32;
        private static final int MSG_FOLLOWME_INCOMING = 33;
        private static final int MSG_FOLLOWME_INCOMING_FALLBACK = 34;

        private PhoneServiceBehaviorVB mBehavior = null;

        private EventDispatcher(Looper looper) {
            super(looper);
        }

        private EventDispatcher setPhoneServiceBehavior(PhoneServiceBehaviorVB behavior) {
            mBehavior = behavior;
            return this;
        }

        /**
         * Example: a call with 10000 ms, then another 3 s later, leaves one message, which runs 10
         * s after the second call.
         */
        private EventDispatcher postHandleNetworkDisconnected(long runAfterMs) {
            removeMessages(MSG_NETWORK_DISCONNECTED);
            postEvent(MSG_NETWORK_DISCONNECTED, runAfterMs);
            return this;
        }

        private EventDispatcher cancelHandleNetworkDisconnected() {
            removeMessages(MSG_NETWORK_DISCONNECTED);
            return this;
        }

        private EventDispatcher postResetTransportError(long runAfterMs) {
            removeMessages(MSG_RESET_TRANSPORT_ERROR);
            postEvent(MSG_RESET_TRANSPORT_ERROR, runAfterMs);
            return this;
        }

        private EventDispatcher cancelResetTransportError() {
            removeMessages(MSG_RESET_TRANSPORT_ERROR);
            return this;
        }

        private EventDispatcher postRegisteringOnNetworkConnected(long runAfterMs) {
            removeMessages(MSG_REGISTERING_NETWORK_CONNECTED);
            postEvent(MSG_REGISTERING_NETWORK_CONNECTED, runAfterMs);
            return this;
        }

        private EventDispatcher cancelRegisteringOnNetworkConnected() {
            removeMessages(MSG_REGISTERING_NETWORK_CONNECTED);
            return this;
        }

        private EventDispatcher postFollowmeIncomingCallFallback(long runAfterMs) {
            removeMessages(MSG_FOLLOWME_INCOMING_FALLBACK);
            postEvent(MSG_FOLLOWME_INCOMING_FALLBACK, runAfterMs);
            return this;
        }

        private EventDispatcher cancelFollowmeIncomingCallFallback() {
            removeMessages(MSG_FOLLOWME_INCOMING_FALLBACK);
            return this;
        }

        private EventDispatcher postFollowmeIncomingCall(VBRegistration reg, long runAfterMs) {
            removeMessages(MSG_FOLLOWME_INCOMING);
            postEvent(MSG_FOLLOWME_INCOMING, reg, runAfterMs);
            return this;
        }

        private EventDispatcher cancelFollowmeIncomingCall() {
            removeMessages(MSG_FOLLOWME_INCOMING);
            return this;
        }

        private EventDispatcher postVBSRVResult(VBSRVResolverResult result) {
            removeMessages(MSG_VBREGISTRATION_RESOLVED);
            postEvent(MSG_VBREGISTRATION_RESOLVED, result);
            return this;
        }

        private EventDispatcher cancelVBSRVResult() {
            removeMessages(MSG_VBREGISTRATION_RESOLVED);
            return this;
        }

        /**
         * Clears the five timer kinds but not queued state, empty, removal or resolver-result
         * messages. Callers that must also drop a pending resolver result chain cancelVBSRVResult.
         */
        private EventDispatcher cancelScheduledChecks() {
            removeMessages(MSG_NETWORK_DISCONNECTED);
            removeMessages(MSG_RESET_TRANSPORT_ERROR);
            removeMessages(MSG_REGISTERING_NETWORK_CONNECTED);
            removeMessages(MSG_FOLLOWME_INCOMING);
            removeMessages(MSG_FOLLOWME_INCOMING_FALLBACK);
            return this;
        }

        private EventDispatcher postNotConfigured() {
            postEvent(MSG_VBREGISTRATION_EMPTY);
            return this;
        }

        private EventDispatcher postVBRegistrationRemoved(VBRegistration reg) {
            postEvent(MSG_VBREGISTRATION_REMOVED, reg);
            return this;
        }

        /**
         * Example from handleVoIPAccountRegisterFail: CONNECTION_FAILED is posted at 0 ms and
         * CONNECTING at 1000 ms, so listeners see the failure and then connecting a second later.
         * Any immediate state posted within that second removes the delayed CONNECTING as well.
         */
        private EventDispatcher postVBRegistrationState(VBRegistration reg, VBRegistrationState state, long runAfterMs) {
            VBRegistrationData data = new VBRegistrationData(reg, state);

            // An immediate state cancels the pending ones, so only the last is handled; a delayed
            // state follows the pending ones.
            if (runAfterMs == 0) {
                removeMessages(MSG_VBREGISTRATION_STATE);
            }
            postEvent(MSG_VBREGISTRATION_STATE, data, runAfterMs);
            return this;
        }

        private EventDispatcher postVBRegistrationState(VBRegistration reg, VBRegistrationState state) {
            return postVBRegistrationState(reg, state, 0);
        }

        private void onNotConfigured() {
            // Only listeners that implement VBRegistrationListener are notified, and they receive
            // a null registration with NOT_CONFIGURED.
            for (GenericEventListener listener : mListeners) {
                if (!(listener instanceof VBRegistrationListener)) {
                    continue;
                }

                VBRegistrationListener vbListener = (VBRegistrationListener) listener;
                vbListener.onVBRegistrationChanged(null, VBRegistrationState.NOT_CONFIGURED);
            }
        }

        private void onVBRegistrationRemoved(VBRegistration reg) {
            for (GenericEventListener listener : mListeners) {
                if (!(listener instanceof VBRegistrationListener)) {
                    continue;
                }

                VBRegistrationListener vbListener = (VBRegistrationListener) listener;
                vbListener.onVBRegistrationRemoved(reg);
            }
        }

        private void onVBRegistrationState(VBRegistrationData data) {
            VBRegistration reg = data.reg;
            // The state travels as Object inside VBRegistrationData, and only VBRegistrationState
            // values are posted, so the cast holds.
            VBRegistrationState state = (VBRegistrationState) data.state;

            for (GenericEventListener listener : mListeners) {
                if (!(listener instanceof VBRegistrationListener)) {
                    continue;
                }

                VBRegistrationListener vbListener = (VBRegistrationListener) listener;
                vbListener.onVBRegistrationChanged(reg, state);
            }
        }

        private void onHandleNetworkDisconnected() {
            // Timer events are dropped while no behavior is attached. This guard repeats in each
            // handler that calls back into the behavior.
            if (mBehavior == null) {
                return;
            }

            mBehavior.handleNetworkDisconnected();
        }

        private void onResetTransportError() {
            if (mBehavior == null) {
                return;
            }

            mBehavior.handleVoIPAccountResetTransportErrorFallback();
        }

        private void onRegisteringOnNetworkConnected() {
            if (mBehavior == null) {
                return;
            }

            mBehavior.handleRegisteringOnNetworkConnected();
        }

        private void onFollowmeIncomingCall(VBRegistration reg) {
            if (mBehavior == null) {
                return;
            }

            // A delayed incoming-call event returns as the second stage (isMainQuery true), so
            // this time it can reset the transport instead of rescheduling.
            mBehavior.handleFollowmeIncomingCallEvent(reg, true);
        }

        private void onFollowmeIncomingCallFallback() {
            if (mBehavior == null) {
                return;
            }

            mBehavior.handleFollowmeIncomingCallEventFallback();
        }

        private void onVBSRVResult(VBSRVResolverResult result) {
            if (mBehavior == null) {
                return;
            }

            mBehavior.handleVBSRVResult(result);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message kinds not listed in the switch fall through and are ignored.
            switch (msg.what) {
                case MSG_VBREGISTRATION_EMPTY:
                    onNotConfigured();
                    break;

                case MSG_VBREGISTRATION_REMOVED:
                    onVBRegistrationRemoved((VBRegistration) msg.obj);
                    break;

                case MSG_VBREGISTRATION_STATE:
                    onVBRegistrationState((VBRegistrationData) msg.obj);
                    break;

                case MSG_VBREGISTRATION_RESOLVED:
                    onVBSRVResult((VBSRVResolverResult) msg.obj);
                    break;

                case MSG_NETWORK_DISCONNECTED:
                    onHandleNetworkDisconnected();
                    break;

                case MSG_RESET_TRANSPORT_ERROR:
                    onResetTransportError();
                    break;

                case MSG_REGISTERING_NETWORK_CONNECTED:
                    onRegisteringOnNetworkConnected();
                    break;

                case MSG_FOLLOWME_INCOMING:
                    onFollowmeIncomingCall((VBRegistration) msg.obj);
                    break;

                case MSG_FOLLOWME_INCOMING_FALLBACK:
                    onFollowmeIncomingCallFallback();
                    break;
            }
        }

        /**
         * Bundles a registration with its state so both fit in a single Message.obj.
         */
        private static class VBRegistrationData {
            final VBRegistration reg;
            final Object state;

            private VBRegistrationData(VBRegistration reg, Object state) {
                this.reg = reg;
                this.state = state;
            }

            private VBRegistrationData(VBRegistration reg) {
                this.reg = reg;
                this.state = null;
            }
        }
    }

    // Very low priority thread for VBR resolver Handler
    private final VBSRVReceiverHandler mVBSRVReceiverHandler;

    /**
     * Runs on the background HandlerThread built in the constructor. It keeps its own copy of the
     * selected registration, which updateVBRegistration sets, so it can filter replies without
     * reading the outer fields.
     */
    private static class VBSRVReceiverHandler extends Handler {
        private EventDispatcher mDispatcher = null;
        private VBRegistration mVBRegistration = null;

        VBSRVReceiverHandler(Looper looper, EventDispatcher dispatcher) {
            super(looper);
            mDispatcher = dispatcher;
        }

        VBSRVReceiverHandler setVBRegistration(VBRegistration reg) {
            mVBRegistration = reg;
            return this;
        }

        @Override
        public void handleMessage(Message msg) {
            // Resolution done message from the resolver
            if (msg.what != VBSRVResolver.VBSRV_MSG_RESULT) {
                Log.w(DTAG, "Received unknown message: " + msg.what);
                return;
            }

            VBSRVResolverResult result = VBSRVResolver.unmarshalMsg(msg);
            if (result == null) {
                Log.w(DTAG, "Received null object as VBResolverResult");
                return;
            }

            // The field is read once into a local variable, so the name check and the IP update
            // below use the same registration even if the main thread changes it meanwhile.
            final VBRegistration reg = mVBRegistration;
            final String registrationName = (reg == null) ? null : reg.basename();
            // A result is dropped when its name differs from the current basename, or when no
            // registration is set, because registrationName is then null and equals(null) is
            // false. This discards results for a registration that was replaced after the
            // resolution started.
            if (!result.name().equals(registrationName)) {
                Log.i(DTAG, "VB Resolver result skipped: " + result);
                return;
            }
            Log.i(DTAG, "Configured " + result.name() + " Resolved - IP address: " + result.ipaddr());

            // The IP is saved here on the background thread, before the main thread receives the
            // result through handleVBSRVResult.
            reg.setIpAddress(result.ipaddr()).save();
            mDispatcher.postVBSRVResult(result);
        }
    }


    public PhoneServiceBehaviorVB(Context context, PhoneService service) {
        super(context, service);

        // The dispatcher is static, so this replaces whatever behavior an earlier instance had
        // attached.
        mEventDispatcher.setPhoneServiceBehavior(this);

        mFollowme = Followme.getInstance(mContext);
        Followme.registerIncomingCallListener(mFollowmeIncomingCallListener);
        Followme.registerFollowmeEventListener(mFollowmeEventListener);

        // Register to change/remove VBRegistrations
        mVBRegistrationManager = VBRegistrationManager.getInstance(mContext);
        mVBRegistrations = mVBRegistrationManager.getRegistrations();
        VBRegistrationManager.registerVBRegistrationChangeListener(mVBRegistrationManagerListener);

        // The SRV Resolver intent
        mVBSRVResolverIntent = new Intent(mContext, VBSRVResolver.class);

        // Very low priority thread for VBSRV resolver Handler
        HandlerThread vbResolverThread = new HandlerThread(PhoneServiceBehaviorVB.DTAG + "VBSRVReceiverHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        vbResolverThread.start();
        mVBSRVReceiverHandler = new VBSRVReceiverHandler(vbResolverThread.getLooper(), mEventDispatcher);
        mVBSRVMsgReceiver = new Messenger(mVBSRVReceiverHandler);

        mVBCountryManager = VBCountryManager.getInstance(mContext);
        mCloudManager = CloudManager.getInstance(mContext);
        EventsManager.start(mContext);
    }

    @Override
    public void onEnterForeground() {
        Log.i(DTAG, "Enter Foreground");
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        // Teardown cancels timers, unbinds the resolver and detaches all listeners, then quits the
        // resolver looper. Replies sent to mVBSRVMsgReceiver after that are not handled.
        mEventDispatcher.cancelScheduledChecks();
        unbindVBSRVResolver();
        Followme.unregisterIncomingCallListener(mFollowmeIncomingCallListener);
        Followme.unregisterFollowmeEventListener(mFollowmeEventListener);
        VBRegistrationManager.unregisterVBRegistrationChangeListener(mVBRegistrationManagerListener);
        mVBSRVReceiverHandler.getLooper().quit();
    }

    @Override
    public void onPhoneServiceBooted() {
        // At boot the real network availability is passed, unlike most other reload calls here,
        // which pass true.
        loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), mNetworkController.networkAvailable());
    }

    @Override
    public void onNetworkConnected(String ssid) {
        final boolean isBooting = mPhoneService.isBooting();
        final boolean isRegistrationsEmpty = mVBRegistrations.isEmpty();

        Log.i(DTAG, "Network now available - SSID: " + ssid);
        Log.i(DTAG, "PhoneService Booting        : " + isBooting);
        Log.i(DTAG, "Registrations Empty         : " + isRegistrationsEmpty);

        // While booting, registration is left to the path run by onPhoneServiceBooted.
        if (isBooting) {
            Log.i(DTAG, "The service is booting - Waiting before starting REG...");
            return;
        }

        if (isRegistrationsEmpty) {
            Log.i(DTAG, "Network available but not configured - Waiting for valid config");
            mEventDispatcher.postNotConfigured();
            return;
        }

        // loadVBRegistration first clears the current selection. It then selects the first
        // registration whose SSIDs contain ssid or that has a remote-VoIP device.
        final VoIPRegisterParams params = loadVBRegistration(ssid, true);
        if (mVBRegistration == null || params == null) {
            Log.i(DTAG, "No known VBRegistration is currently usable");

            unbindVBSRVResolver();
            // No usable registration: an empty or null SSID reports NO_WIFI, and any other SSID
            // reports WRONG_WIFI, since a network is up but does not match.
            if (ssid == null || ssid.isEmpty()) {
                mEventDispatcher.postVBRegistrationState(null, VBRegistrationState.NO_WIFI);
            } else {
                mEventDispatcher.postVBRegistrationState(null, VBRegistrationState.WRONG_WIFI);
            }
            return;
        }

        final String ipaddress = mVBRegistration.getIpAddress();

        // With no account yet, the ladder matches loadVBRegistrationAndRegister. Example: on home
        // Wi-Fi without always-remote and without a stored IP, no branch registers, so CONNECTING
        // is posted. The resolver bound below then triggers REGISTER through handleVBSRVResult
        // once the IP is known.
        if (mVoIPAccount == null) {
            if (params.hasDeviceUsingRemoteVoIP && params.hasDeviceUsingRemoteVoIPAlways) {
                Log.i(DTAG, "Start REGISTER to remote VoIP server - (always)");
                startVoIPAccountRegister();
            } else if (params.isHomeWifi && ipaddress != null && !ipaddress.isEmpty()) {
                Log.i(DTAG, "Start REGISTER as VBRegistration IP is known - (locally)");
                startVoIPAccountRegister();
            } else if (!params.isHomeWifi) {
                Log.i(DTAG, "Start REGISTER to remote VoIP server");
                startVoIPAccountRegister();
            } else {
                mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTING);
            }

            // If »DeviceRemoteVoIPAlways« is enabled, it is not necessary to enable SRV Resolver
            // as local registration is not enabled
            if (params.isHomeWifi && !params.hasDeviceUsingRemoteVoIPAlways) {
                // Resolution is needed only for local registration, so it is skipped off home
                // Wi-Fi and when the remote connection is always used.
                Log.i(DTAG, "Resolving - First Register attempt on " + mVBRegistration.basename());
                bindVBSRVResolver(); // Asynchronously call REGISTER again if IP has changed
            }
            return;
        }

        // Check the current state and see if we need to restart the registration
        final VoIPClientEv regState = mVoIPAccount.getRegState();
        Log.i(DTAG, "Current VoIPAccount state: " + regState);

        // A network change for an existing account re-registers when the home Wi-Fi state and
        // whether the account uses the stored IP as its domain disagree. Other registration states
        // skip the switch and go straight to the resolver step.
        switch (regState) {
            case REGISTERED:
            case REGISTERING:
            case REGISTER_FAIL:
                if (params.isHomeWifi && !mVoIPAccount.usesDomain(ipaddress)) {
                    Log.i(DTAG, "Switched to home network - Sending new REG");
                    startVoIPAccountRegister();
                } else if (!params.isHomeWifi && mVoIPAccount.usesDomain(ipaddress)) {
                    Log.i(DTAG, "Switched to external network - Sending new REG");
                    startVoIPAccountRegister();
                } else {
                    Log.i(DTAG, "Network becomes available while still in state " + regState);
                    // A REGISTER still in progress gets 5 s to finish before
                    // handleRegisteringOnNetworkConnected checks it. In any other case the
                    // transport is reset at once.
                    if (mVoIPAccount.isRegistering()) {
                        mEventDispatcher.postRegisteringOnNetworkConnected(5000);
                    } else {
                        mPhoneService.resetTransportVoIPAccount(mVoIPAccount);
                    }
                }
                break;
        }

        // Try resolving
        if (params.isHomeWifi && !params.hasDeviceUsingRemoteVoIPAlways) {
            Log.i(DTAG, "Network available - Start resolving " + mVBRegistration.basename());
            bindVBSRVResolver(); // Asynchronously call REGISTER again if IP has changed
        }
    }

    /**
     * Runs 5 s after a network connection found the account still registering. The transport is
     * reset only when the network is up, the account still exists, and it is neither registered
     * nor in a call on a local registration.
     */
    private void handleRegisteringOnNetworkConnected() {
        Log.i(DTAG, "Network Connected earlier - Checking " + mVoIPAccount);
        if (!mNetworkController.networkAvailable()) {
            Log.i(DTAG, "Network no longer available - Skipping...");
        } else if (mVoIPAccount == null) {
            Log.i(DTAG, "VoIPAccount null now - Skipping...");
        } else if (mVoIPAccount.isInCall() && isLocallyConnected()) {
            Log.i(DTAG, "Already In call state - Skipping...");
        } else if (mVoIPAccount.isRegistered()) {
            Log.i(DTAG, "Already registered - Skipping...");
        } else {
            Log.i(DTAG, "Sending Reset transport...");
            mPhoneService.resetTransportVoIPAccount(mVoIPAccount);
        }
    }

    @Override
    public void onNetworkDisconnected() {
        // The 10 s delay gives a short outage time to recover before anything is torn down. Each
        // new disconnect restarts the delay.
        Log.i(DTAG, "onNetworkDisconnected()");
        // Wait for a few seconds before stopping all services
        mEventDispatcher.postHandleNetworkDisconnected(10000);
    }

    private void handleNetworkDisconnected() {
        // If the network came back within the delay, the current registration and account stay as
        // they are.
        if (mNetworkController.networkAvailable()) {
            // Still connected after delay - Do nothing
            Log.i(DTAG, "Network now available - Skip all services stop...");
            return;
        }

        Log.i(DTAG, "Network still not available - Stopping all services...");

        mEventDispatcher.cancelScheduledChecks().cancelVBSRVResult();
        unBindAllServices();
        mVBSRVReceiverHandler.setVBRegistration(null);

        // The old registration is kept so the NO_NETWORK notice can name the registration that was
        // in use.
        final VBRegistration reg = mVBRegistration;
        updateVBRegistration(null);
        mVoIPAccount = null;

        mEventDispatcher.postVBRegistrationState(reg, VBRegistrationState.NO_NETWORK);
    }

    @Override
    public synchronized void onVoIPServiceExit() {
        Log.i(DTAG, "onVoIPServiceExit() - NATIVE part");
    }

    @Override
    public void onVoIPServiceDisconnected() {
        Log.i(DTAG, "onVoIPServiceDisconnected() - JAVA part");

        // Losing the Java side of the VoIP service drops the account and selection. A fresh load
        // then runs if a network is up. Otherwise listeners get NO_NETWORK.
        mEventDispatcher.cancelScheduledChecks();
        unBindAllServices();

        final VBRegistration reg = mVBRegistration;
        updateVBRegistration(null);
        mVoIPAccount = null;

        final boolean networkAvailable = mNetworkController.networkAvailable();
        if (networkAvailable) {
            Log.i(DTAG, "Network Available - Restart VoIPService...");
            mEventDispatcher.postVBRegistrationState(reg, VBRegistrationState.CONNECTING);
            loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), true);
        } else {
            Log.i(DTAG, "No network available - Stop and reset...");
            mEventDispatcher.postVBRegistrationState(reg, VBRegistrationState.NO_NETWORK);
        }
    }

    @Override
    public void onVoIPAccountCallEvent(VoIPAccount account, VoIPClientEv state) {
        // The stored account follows whatever account the service reports. When a call clears, the
        // selected registration's line goes back to idle.
        mVoIPAccount = account;
        Log.i(DTAG, "New call event " + mVoIPAccount);
        if (state == VoIPClientEv.CALLCLEARED && mVBRegistration != null) {
            mVBRegistration.setLineStatusIdle();
        }
    }

    @Override
    public void onVoIPAccountRegisterEvent(VoIPAccount account, VoIPClientEv state) {
        // Register callbacks also replace the stored account. On REGISTERED the resolver is
        // released first because resolution is no longer needed.
        mVoIPAccount = account;
        switch (state) {
            case REGISTERED:
                unbindVBSRVResolver();
                handleVoIPAccountRegistered();
                break;
            case REGISTERING:
                handleVoIPAccountRegistering();
                break;
            case REGISTER_FAIL:
                handleVoIPAccountRegisterFail();
                break;
        }
    }

    @Override
    public void onVoIPAccountResetTransportError(VoIPAccount account) {
        Log.i(DTAG, "Reset transport Error on: " + account);
        mVoIPAccount = account;
        // The retry waits 1 s. Repeated errors within that second restart the timer, so only one
        // retry is queued.
        mEventDispatcher.postResetTransportError(1000);
    }

    private void handleVoIPAccountResetTransportErrorFallback() {
        // Retries stop when the network is gone or no account is left. The retry can itself report
        // another error, which schedules the next attempt.
        if (!mNetworkController.networkAvailable()) {
            Log.i(DTAG, "Network not available - Cancel RESET Transport retry");
            return;
        }

        if (mVoIPAccount != null) {
            Log.i(DTAG, "Previous RESET Transport failed - Retrying...");
            mPhoneService.resetTransportVoIPAccount(mVoIPAccount);
        } else {
            Log.i(DTAG, "Null VoIPAccount - Cancel reset transport");
        }
    }

    @Override
    public void onVoIPAccountRemovedNotify(VoIPAccount account) {
        Log.i(DTAG, "VBRegistration Removed from another device");

        // The manager listener is detached during the removal below. Its removal callback would
        // otherwise run the same teardown and reload a second time if the manager reports this
        // removal.
        final VBRegistration reg = mVBRegistration;
        updateVBRegistration(null);
        mVoIPAccount = null;
        unBindAllServices();

        // Remove the current VBRegistration but notify the listener after retrieving the new one
        // so that the listener can directly restart the UI if needed
        VBRegistrationManager.unregisterVBRegistrationChangeListener(mVBRegistrationManagerListener);
        {
            mVBRegistrationManager.removeVBRegistration(reg);
            mEventDispatcher.postVBRegistrationRemoved(reg);
            loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), true);
        }
        VBRegistrationManager.registerVBRegistrationChangeListener(mVBRegistrationManagerListener);
    }

    @Override
    public void onVoIPAccountLineStatusNotify(VoIPAccount account, VoIPNotifyLine line) {
        // Country updates are ignored while no registration is selected.
        if (mVBRegistration == null) {
            return;
        }

        final String newCountry = line.getLineCountry();
        final String currentCountry = mVBRegistration.basecountry();
        // A null, empty or "UND" line country counts as undefined. The country manager is then
        // aligned to the registration's stored country, and that country is sent to the cloud.
        if (newCountry == null || newCountry.isEmpty() || newCountry.equals("UND")) {
            Log.i(DTAG, "Setup VB Line Country as not defined");
            if (!mVBCountryManager.isCurrentCountry(currentCountry)) {
                mVBCountryManager.setCurrentVBCountry(currentCountry);
            }
            mCloudManager.sendUpdateCountryCode(mVBRegistration);
        } else if (!newCountry.equals(currentCountry)) {
            Log.i(DTAG, "VBRegistration Country updating to " + newCountry);

            // Important - Update country before setting it to VBCountryManager (»setCurrentVBCountry«)
            mVBRegistration.setBaseCountry(line.getLineCountry()).save();
            updateCountryParameters();
        }
    }

    /**
     * Outgoing calls are intercepted only while registered remotely, with false returned
     * otherwise. When intercepted, a call-back request with a "dial=" parameter goes to the remote
     * username. Example: an empty number gives "dial=0", and "+33 1" gives "dial=%2B33%201" after
     * Uri.encode.
     */
    @Override
    public boolean onOutgoingVoIPAccountCall(VoIPAccount account, String number) {
        // Check if we are remote connected
        if (!isRemotelyConnected()) {
            return false;
        }

        // If we are registered remotely, ask for call back
        mPhoneService.getVoIPServiceManager().outgoingVoIPAccountCall(mVoIPAccount, mVBRegistration.getVBRemoteUsername(),
                "dial=" + ((number == null || number.isEmpty()) ? 0 : Uri.encode(number)));
        return true;
    }

    /**
     * Listeners join the static dispatcher, so they are shared with every instance, and their
     * callbacks run on the main thread.
     */
    public static void registerVBRegistrationListener(VBRegistrationListener listener) {
        Log.i(DTAG, "Request to register VBRegistration listener");
        mEventDispatcher.register(listener);
    }

    public static void unregisterVBRegistrationListener(VBRegistrationListener listener) {
        Log.i(DTAG, "Request to unregister VBRegistration listener");
        mEventDispatcher.unregister(listener);
    }

    /**
     * With an account, the state is CONNECTED only when registered and CONNECTING otherwise.
     * Without one, the checks run in order: no network, no registrations, no SSID, and finally an
     * SSID that matches none of the stored registrations. Example: network up, registrations
     * stored, SSID "Cafe" and wifiAvailable reports none of their SSIDs, so the result is
     * WRONG_WIFI.
     */
    VBRegistrationState getVBRegistrationState() {
        if (mVoIPAccount != null) {
            if (mVoIPAccount.isRegistered()) {
                Log.i(DTAG, "VBRegistration state: connected");
                return VBRegistrationState.CONNECTED;
            } else {
                return VBRegistrationState.CONNECTING;
            }
        } else {
            final String SSID = mNetworkController.getWifiSSID();
            if (!mNetworkController.networkAvailable()) {
                Log.i(DTAG, "VBRegistration STATE: no network");
                return VBRegistrationState.NO_NETWORK;
            } else if (mVBRegistrations.isEmpty()) {
                Log.i(DTAG, "VBRegistration state: Not configured");
                return VBRegistrationState.NOT_CONFIGURED;
            } else if (SSID == null || SSID.isEmpty()) {
                Log.i(DTAG, "VBRegistration state: No wifi");
                return VBRegistrationState.NO_WIFI;
            } else {
                final List<String> ssids = new ArrayList<>();
                for (VBRegistration reg : mVBRegistrations) {
                    ssids.addAll(reg.ssids());
                }

                if (!mNetworkController.wifiAvailable(ssids)) {
                    Log.i(DTAG, "VBRegistration state: Wrong wifi");
                    return VBRegistrationState.WRONG_WIFI;
                } else {
                    return VBRegistrationState.DISCONNECTED;
                }
            }
        }
    }

    public static VBRegistration getVBRegistration() {
        return mVBRegistration;
    }

    /**
     * When nothing is selected, the first stored registration is returned without being selected,
     * so static callers still get a registration to show.
     */
    public static VBRegistration getVBRegistration(Context context) {
        if (mVBRegistration != null) {
            return mVBRegistration;
        } else if (VBRegistrationManager.getInstance(context).registrationsEmpty()) {
            return null;
        } else {
            return VBRegistrationManager.getInstance(context).getRegistrations().get(0);
        }
    }

    public void setVBRegistration(VBRegistration registration) {
        // The change listener is detached while the registrations are updated, so the resulting
        // parameter callbacks do not start a reload that would compete with this forced selection.
        VBRegistrationManager.unregisterVBRegistrationChangeListener(mVBRegistrationManagerListener);
        mVBRegistrationManager.updateRegistrations(registration);

        // The registration's own country is read and, if non-empty, pushed to the country manager
        // after the selection is applied.
        final String oldCountry = registration.basecountry();
        Log.i(DTAG, "VBRegistration forced with " + registration);
        updateVBRegistration(registration);
        if (oldCountry != null && !oldCountry.isEmpty()) {
            mVBCountryManager.setCurrentVBCountry(oldCountry);
        }

        setDebugVBRegistration(registration);
        mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTING);
        VBRegistrationManager.registerVBRegistrationChangeListener(mVBRegistrationManagerListener);

        // Any running resolution is dropped and REGISTER starts at once. Network and SSID are not
        // checked here.
        unbindVBSRVResolver();
        startVoIPAccountRegister();
    }

    public static boolean isRemotelyConnected() {
        if (mVBRegistration == null) {
            return false;
        }

        final String ipaddress = mVBRegistration.getIpAddress();
        return mVoIPAccount != null && mVoIPAccount.isRegistered() && !mVoIPAccount.usesDomain(ipaddress);
    }

    public static boolean isLocallyConnected() {
        if (mVBRegistration == null) {
            return false;
        }

        final String ipaddress = mVBRegistration.getIpAddress();
        return mVoIPAccount != null && mVoIPAccount.isRegistered() && mVoIPAccount.usesDomain(ipaddress);
    }

    public static boolean isConnected() {
        return mVoIPAccount != null && mVoIPAccount.isRegistered();
    }

    static boolean isInCall() {
        return mVoIPAccount != null && mVoIPAccount.isInCall();
    }

    // If already bound (Service is running) - Does nothing
    // When the service will be bound, it will try to resolve the configured VBRegistration
    private synchronized void bindVBSRVResolver() {
        // bindService returns false when the bind cannot be made. The flag then stays false, so
        // the next call tries again.
        if (mVBSRVResolverBound) {
            return;
        }
        Log.i(DTAG, "Binding VB Service resolver");
        mVBSRVResolverBound = mContext.bindService(mVBSRVResolverIntent, mVBSRVResolverConnection, Context.BIND_AUTO_CREATE);
    }

    private synchronized void unbindVBSRVResolver() {
        // Can be called while unbound, because unbindService runs only when the flag is set, and
        // the flag is cleared in both cases.
        Log.i(DTAG, "Unbinding VB Service resolver");
        if (mVBSRVResolverBound) {
            mContext.unbindService(mVBSRVResolverConnection);
        }
        mVBSRVResolverBound = false;
    }

    private void handleVBSRVResult(VBSRVResolverResult result) {
        // Right now unbind this service should use less resources
        unbindVBSRVResolver();
        // This runs on the main thread through the dispatcher. The resolver is released before
        // anything else because one result is enough.
        if (mVBRegistration == null) {
            Log.w(DTAG, "VB SRV result while VBRegistration null - Skip " + result);
            return;
        }

        Log.i(DTAG, "Handling " + result);
        // The stored IP is updated in memory here. The background handler has already saved it to
        // storage.
        mVBRegistration.setIpAddress(result.ipaddr());

        if (mVoIPAccount != null && mVoIPAccount.usesDomain(result.ipaddr()) &&
                (mVoIPAccount.isRegistered() || mVoIPAccount.isRegistering())) {
            // Already registered on proper REG - Skip startVoIPAccountRegister()
            Log.i(DTAG, "Resolution done while already registered/registering - Do nothing");
            return;
        }

        startVoIPAccountRegister();
        mFollowme.register(mVBRegistration);
    }

    private void unBindAllServices() {
        Log.i(DTAG, "Unbind all services");

        // Right now unbind this service should use less resources
        unbindVBSRVResolver();

        // Stopping the VoIP service does not clear mVoIPAccount, so each caller resets it
        // separately.
        mPhoneService.stopVoIPService();
    }

    private boolean isHomeWifi(String ssid) {
        // Checks only against the selected registration. It returns false when none is selected.
        return mVBRegistration != null && mVBRegistration.ssids().contains(ssid);
    }

    private boolean isUsingVBRegistration(VBRegistration reg) {
        return mVBRegistration != null && mVBRegistration.equals(reg);
    }

    private VoIPRegisterParams loadVBRegistration(String SSID, boolean networkAvailable) {
        // Reset current VBRegistration
        updateVBRegistration(null);
        if (!networkAvailable) {
            return null;
        }

        // The first registration in stored order that matches wins. Example: A lists "Home" and
        // has no remote device, B lists "Office" and has one. With SSID "Cafe", A is skipped and B
        // is selected with isHomeWifi false, which leads to a remote REGISTER.
        for (VBRegistration reg : mVBRegistrations) {
            Log.i(DTAG, "Check VBRegistration: " + reg);
            final boolean isHomeWifi = reg.ssids().contains(SSID);
            final boolean hasDeviceRemoteVoIP = reg.hasDeviceUsingRemoteVoIP();
            final boolean hasDeviceRemoteVoIPAlways = reg.hasDeviceRemoteVoIPAlways();
            if (!isHomeWifi && !hasDeviceRemoteVoIP) {
                continue;
            }

            Log.i(DTAG, "Selected: " + reg);
            updateVBRegistration(reg);
            setDebugVBRegistration(reg);
            updateCountryParameters();
            return new VoIPRegisterParams(isHomeWifi, hasDeviceRemoteVoIP, hasDeviceRemoteVoIPAlways);
        }

        return null;
    }

    private void loadVBRegistrationAndRegister(String SSID, boolean networkAvailable) {
        final VoIPRegisterParams params = loadVBRegistration(SSID, networkAvailable);
        // An empty store reports NOT_CONFIGURED, even when a network is up.
        if (mVBRegistrations.isEmpty()) {
            Log.i(DTAG, "VBRegistrations empty - Waiting for new config...");
            mEventDispatcher.postNotConfigured();
            return;
        }

        Log.i(DTAG, "Non empty VBRegistrations loaded...");
        if (mVBRegistration == null || params == null) {
            Log.i(DTAG, "No VBRegistration selected - Waiting...");
            // When no registration is chosen, the report depends on the inputs: a known SSID gives
            // WRONG_WIFI, no SSID with a network gives NO_WIFI, and no network gives NO_NETWORK.
            if (SSID != null && !SSID.isEmpty()) {
                mEventDispatcher.postVBRegistrationState(null, VBRegistrationState.WRONG_WIFI);
            } else if (networkAvailable) {
                mEventDispatcher.postVBRegistrationState(null, VBRegistrationState.NO_WIFI);
            } else {
                mEventDispatcher.postVBRegistrationState(null, VBRegistrationState.NO_NETWORK);
            }

            if (networkAvailable) {
                // Followme should be started at least even if VoIP REG is not done
                mFollowme.register(mVBRegistrations.get(0));
            }
            return;
        }

        // Followme is registered for the selected registration before the VoIP REGISTER starts.
        mFollowme.register(mVBRegistration);

        final String ipaddress = mVBRegistration.getIpAddress();
        if (params.hasDeviceUsingRemoteVoIP && params.hasDeviceUsingRemoteVoIPAlways) {
            Log.i(DTAG, "REGISTER to remote VoIP server - (always)");
            startVoIPAccountRegister();
        } else if (params.isHomeWifi && ipaddress != null && !ipaddress.isEmpty()) {
            Log.i(DTAG, "VBRegistration IP address is known - REGISTER locally");
            startVoIPAccountRegister();
        } else if (!params.isHomeWifi) {
            Log.i(DTAG, "REGISTER to remote VoIP server");
            startVoIPAccountRegister();
        } else {
            mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTING);
        }

        if (params.isHomeWifi && !params.hasDeviceUsingRemoteVoIPAlways) {
            Log.i(DTAG, "Starting resolution " + mVBRegistration.basename() + " - SSID " + SSID);
            bindVBSRVResolver();
        }
    }

    /**
     * This is the single path that changes the selection. It keeps the background receiver's copy
     * in step so resolver results are matched against the current registration.
     */
    private synchronized void updateVBRegistration(VBRegistration reg) {
        Log.i(DTAG, "Request to update VBRegistration to: " + reg);
        mVBRegistration = reg;
        mVBSRVReceiverHandler.setVBRegistration(reg);
    }

    /**
     * Requires a selected registration, which is read without a null check. Pending timers are
     * cancelled and any running VoIP service is stopped before a new account is built.
     */
    private void startVoIPAccountRegister() {
        Log.i(DTAG, "Allocate VoIPAccount and start registering for " + mVBRegistration);
        mEventDispatcher.cancelScheduledChecks();

        mPhoneService.stopVoIPService(); // The current service might still be running
        mVoIPAccount = null;

        // Registration parameters
        final Bundle bundle = new Bundle();
        bundle.putString("com.evleto.svphone.VoIPService.debug.key", "VoiceBridge");
        bundle.putString("com.evleto.svphone.VoIPService.debug.value", getDebugVBRegistrationValue(mVBRegistration));

        final String email = mSettings.email();
        if (email != null && !email.isEmpty()) {
            bundle.putString("com.evleto.svphone.VoIPService.debug.email", email);
        }

        final VBLineEntry entry = mVBRegistration.getVBLineEntry();
        // The line entry can be missing. Remote REGISTER is then impossible and only local
        // REGISTER remains.
        final boolean canRegisterVoIP = (entry != null && entry.hasVoIPEnabled());
        final String displayName = mVBRegistration.getSelfDevice().getDisplayName();
        // Allocation order: always-remote needs VoIP enabled on the line plus both remote flags.
        // Local needs one of the registration's SSIDs to be available, uses the stored IP, and
        // pins the Wi-Fi interface. Plain remote needs only VoIP enabled on the line. If none
        // applies, no account is built.
        if (canRegisterVoIP && mVBRegistration.isDeviceRemoteVoIPEnabled() && mVBRegistration.hasDeviceRemoteVoIPAlways()) {
            Log.i(DTAG, "Allocating VoIPAccount for remote REG (always enabled)");
            mVoIPAccount = new VoIPAccount(displayName, mVBRegistration.getRemoteUsername(),
                    "REMOTE_VOIP_PASSWORD", entry.getVoIPServer() + ";regint=700");
        } else if (mNetworkController.wifiAvailable(mVBRegistration.ssids())) {
            Log.i(DTAG, "Allocating VoIPAccount for local REG");
            mVoIPAccount = new VoIPAccount(displayName, mVBRegistration.sipusername(),
                    mVBRegistration.sippassword(), mVBRegistration.getIpAddress());
            bundle.putString("com.evleto.svphone.VoIPService.iface", mNetworkController.getWifiInterface());
        } else if (canRegisterVoIP) {
            Log.i(DTAG, "Allocating VoIPAccount for remote REG");
            mVoIPAccount = new VoIPAccount(displayName, mVBRegistration.getRemoteUsername(),
                    "REMOTE_VOIP_PASSWORD", entry.getVoIPServer() + ";regint=700");
        }

        // With no account built, listeners get DISCONNECTED and no REGISTER is sent.
        if (mVoIPAccount == null) {
            Log.w(DTAG, "Unable allocate VoIPAccount");
            mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.DISCONNECTED);
            return;
        }
        // Marking the account as REGISTERING before the request lets handleVBSRVResult see
        // isRegistering straight away and skip a duplicate REGISTER.
        mVoIPAccount.setRegState(VoIPClientEv.REGISTERING);

        // Then post the event and start registering the account
        mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTING);
        mPhoneService.registerVoIPAccount(mVoIPAccount, bundle);
    }

    private synchronized void handleVBRegistrationSSIDChanged() {
        // Stop and re-register VoIPService with first VBRegistration selected
        mEventDispatcher.cancelScheduledChecks().cancelVBSRVResult();
        unBindAllServices();

        updateVBRegistration(null);
        mVoIPAccount = null;
        loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), mNetworkController.networkAvailable());
    }

    private synchronized void handleVBRegistrationFollowmeChanged() {
        // A Followme mode change goes through the same full teardown and reload as an SSID change.
        mEventDispatcher.cancelScheduledChecks().cancelVBSRVResult();
        unBindAllServices();

        updateVBRegistration(null);
        mVoIPAccount = null;
        loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), mNetworkController.networkAvailable());
    }

    private synchronized void handleVBRegistrationLineChanged(VBRegistration reg) {
        // Line changes matter only for the selected registration, and only its country and area
        // codes are refreshed.
        if (!isUsingVBRegistration(reg)) {
            return;
        }

        updateCountryParameters();
    }

    private void handleVoIPAccountRegistered() {
        // On a local registration, line details are also fetched through the cloud manager.
        final boolean isLocalRegistration = isLocallyConnected();
        mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTED);
        mFollowme.register(mVBRegistration);
        if (isLocalRegistration) {
            mCloudManager.fetchVBLineDetails(mVBRegistration);
        }
    }

    private void handleVoIPAccountRegisterFail() {
        // Listeners get CONNECTION_FAILED at once, before the checks below.
        mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTION_FAILED);

        if (mVoIPAccount == null) {
            Log.w(DTAG, "Register fail and null VoIPAccount currently in use");
            return;
        }

        if (mVBRegistration == null) {
            Log.w(DTAG, "Register fail and null VBRegistration in use");
            return;
        }

        final int registerFailCount = mVoIPAccount.registerFailCount();
        // Example: after 9 forbidden failures the retry path continues. At the 10th, services are
        // stopped and the registration is deleted from the manager.
        if (mVoIPAccount.hasRegisterForbidden() && registerFailCount >= 10) {
            Log.i(DTAG, "REGISTER FAIL: Max Forbidden - Forget " + mVBRegistration);
            unBindAllServices();

            mVBRegistrationManager.removeVBRegistration(mVBRegistration);
            return;
        }

        // Notify connecting again after a short delay
        mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTING, 1000);

        // Retry the SRV resolver if we are home
        if (isHomeWifi(mNetworkController.getWifiSSID())) {
            // On home Wi-Fi, a failure may mean the base IP has changed, so resolution runs again
            // and handleVBSRVResult re-registers if a new IP comes back.
            bindVBSRVResolver(); // Asynchronously call REGISTER again if IP changed
        }
    }

    private void handleVoIPAccountRegistering() {
        mEventDispatcher.postVBRegistrationState(mVBRegistration, VBRegistrationState.CONNECTING);
    }

    private void handleFollowmeLineStatusChanged(VBRegistration reg) {
        Log.i(DTAG, "Line status changed event received for " + reg);
    }

    /**
     * Incoming calls work in two stages. Example: an event from the listener arrives with the
     * account registered and idle, so it is reposted 1 s later as the main query, which then
     * resets the transport. An unregistered account is reset at once, and a call in progress is
     * left alone.
     */
    private void handleFollowmeIncomingCallEvent(VBRegistration reg, boolean isMainQuery) {
        Log.i(DTAG, "Followme Incoming call Event for " + reg);
        if (mPhoneService.isBooting()) {
            Log.i(DTAG, "PhoneService is booting - Skipping...");
            return;
        }

        if (mVBRegistration == null) {
            Log.i(DTAG, "No VBRegistration in use - Trying to load and REGISTER...");
            // With nothing selected, a load and REGISTER is tried, and true is passed without
            // checking the network.
            loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), true);
            return;
        } else if (!mVBRegistration.equals(reg)) {
            Log.i(DTAG, "This not the current VBRegistration in use - Skipping...");
            return;
        }

        if (mVoIPAccount == null) {
            Log.i(DTAG, "No VoIPAccount currently in use - Checking soon...");
            // With no account yet, the fallback checks again in 1.5 s instead of acting now.
            mEventDispatcher.postFollowmeIncomingCallFallback(1500);
            return;
        } else if (mVoIPAccount.isInCall()) {
            Log.i(DTAG, "Skip Re-Register - Call already pending...");
        } else if (!mVoIPAccount.isRegistered()) {
            Log.i(DTAG, "VoIPAccount not registered - Registering...");
            mPhoneService.resetTransportVoIPAccount(mVoIPAccount);
        } else if (isMainQuery) {
            Log.i(DTAG, "Second stage - Sending Re-Register...");
            mPhoneService.resetTransportVoIPAccount(mVoIPAccount);
        } else {
            Log.i(DTAG, "First stage - Wait a little before Re-Register...");
            mEventDispatcher.postFollowmeIncomingCall(reg, 1000);
        }
    }

    private void handleFollowmeIncomingCallEventFallback() {
        Log.i(DTAG, "Checking if Re-Register needed after Incoming call event fallback timeout...");
        // The fallback loads only when a network is up and still no account exists. Otherwise it
        // stops.
        if (!mNetworkController.networkAvailable()) {
            Log.i(DTAG, "Network no longer available...");
            return;
        } else if (mVoIPAccount != null) {
            Log.i(DTAG, "VoIPAccount now available and is InCall: " + mVoIPAccount.isInCall());
            return;
        }

        Log.i(DTAG, "Trying to load VBRegistration and REGISTER");
        loadVBRegistrationAndRegister(mNetworkController.getWifiSSID(), true);
    }


    private void updateCountryParameters() {
        if (mVBRegistration == null) {
            Log.i(DTAG, "[BUG] No VBRegistration in use - Skip Country Param update");
            return;
        }

        final String country = mVBRegistration.basecountry();
        Log.i(DTAG, "Updating Country parameters: " + country);

        // An undefined country, meaning null, empty or "UND", takes the country manager's current
        // country and saves it on the registration. A defined country is pushed to the manager
        // only when it is not already the current one.
        if (country == null || country.isEmpty() || country.equals("UND")) {
            final VBCountry currentCountry = mVBCountryManager.getCurrentVBCountry();
            Log.i(DTAG, "VBRegistration Country currently not defined - Automatically Using: " + currentCountry);

            // Important - Update country before setting it to VBCountryManager (»setCurrentVBCountry«)
            mVBRegistration.setBaseCountry(currentCountry.getIsoName()).save();
        } else {
            if (!mVBCountryManager.isCurrentCountry(country)) {
                mVBCountryManager.setCurrentVBCountry(country);
            }
        }

        final VBCountry currentCountry = mVBCountryManager.getCurrentVBCountry();
        // Area codes are passed only when the manager's current country has them. Otherwise null
        // is passed.
        mPhoneService.setAreaCodes((currentCountry == null || !currentCountry.hasAreaCodes()) ? null : mVBRegistration.areaCodes());
    }

    private String getDebugVBRegistrationValue(VBRegistration reg) {
        // Example: basename "Base", uuid "u1" and device name "Phone" give "{Base/u1:Phone}".
        return String.format(Locale.US, "{%s/%s:%s}", reg.basename(), reg.baseuuid(), reg.getDevname());
    }

    private void setDebugVBRegistration(VBRegistration reg) {
        mDebug.setAccessoryKey("VoiceBridge", getDebugVBRegistrationValue(reg));

        final String email = mSettings.email();
        if (email != null && !email.isEmpty()) {
            // The email key is set only when the settings hold a non-empty email, matching the
            // email entry added to the register bundle.
            mDebug.setAccessoryKey("Email", email);
        }
    }
}
