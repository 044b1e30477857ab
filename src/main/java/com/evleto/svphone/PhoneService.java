/*
 * Runs a sticky Android service that owns the VoIP line. It binds a VoIP service through
 * VoIPServiceManager, registers one account, and turns that service's callbacks into call, line,
 * missed-call and message-waiting events for the app. Each callback reaches mVoIPServiceListener,
 * which tells PhoneServiceBehaviorVB directly and posts the account as a Message to a static
 * VoIPAccountEventDispatcher on the main looper. The dispatcher keeps the current call state and
 * fans events out to registered listeners by interface type. The account, boot flags, MWI state
 * and dispatcher are static fields shared by the service instance and the dispatcher, so static
 * queries work even before onCreate has wired the dispatcher's collaborators. Network changes and
 * VB registration changes feed back into the behavior object and a foreground status notification.
 */
package com.evleto.svphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.PhoneAudioManager;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.lanvalio.jbsip.PhoneServiceBehavior;
import com.lanvalio.jbsip.PhoneServiceController;
import com.lanvalio.jbsip.VoIPAccount;
import com.lanvalio.jbsip.VoIPClientEv;
import com.lanvalio.jbsip.VoIPNotifyLine;
import com.lanvalio.jbsip.VoIPNotifyMWI;
import com.lanvalio.jbsip.VoIPServiceListener;
import com.lanvalio.jbsip.VoIPServiceManager;
import com.evleto.svphone.constants.Notify;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBPhoneUtils;
import com.evleto.svphone.telephony.VBRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PhoneServiceController so PhoneServiceBehaviorVB, which is built with this service as
 * both context and controller, can register accounts, reset transports and stop the VoIP service
 * through it.
 */
public class PhoneService extends Service implements PhoneServiceController {
    /**
     * Only what-code handled by PhoneServiceLocalHandler; any other code is logged and dropped.
     */
    private static final int EVLOCAL_NETWORK_CHANGED = 0;
    /**
     * Intent extra key under which onCallIncoming passes the caller's CLIP to MainActivity.
     */
    public static final String EXTRA_INCOMING_CALL_CLIP = "com.evleto.svphone.PhoneService.INCOMING_CALL_CLIP";
    private static final String DTAG = "PhoneSRV";
    /**
     * Account most recently registered or reported. It is written by registerVoIPAccount and by
     * every message the dispatcher handles, and cleared to null at boot. The service and the
     * static dispatcher share it, so every call control acts on this one account.
     */
    private static VoIPAccount mVoIPAccount;
    /**
     * Starts true and stays true until performPhoneServiceBoot runs inside onCreate; while true,
     * network-change start commands are ignored.
     */
    private static boolean mPhoneServiceBooting = true;
    private static boolean mPhoneServiceStarted = false;
    private static PhoneServiceLocalHandler mPhoneServiceLocalHandler;
    private static PhoneService instance;
    /**
     * Created in onCreate, so MWI listeners can only be registered once the service exists;
     * UpdateMwiState walks it on the dispatcher's looper.
     */
    private static List<MwiStateChangedListener> mMwiStateListener;
    /**
     * Last reported message-waiting state; MWI_UNKNOWN until the first MWI notify, and replaced
     * only when a new value differs.
     */
    private static MwiState mMwiState = MwiState.MWI_UNKNOWN;
    /**
     * Built at class load on the main looper, so listener registration works before the service
     * exists. Its service, manager and behavior references are only set in onCreate. Every VoIP
     * event posted to it is handled on the main thread.
     */
    private static VoIPAccountEventDispatcher mVoIPAccountEventDispatcher = new VoIPAccountEventDispatcher(Looper.getMainLooper());
    private VoIPServiceManager mVoIPServiceManager;
    private PhoneAudioManager mPhoneAudioManager;
    private NetworkController mNetworkController;
    private PhoneServiceBehaviorVB mPhoneServiceBehaviorVB;
    /**
     * Used to repost the status notification and, on Android M and later, to count active
     * notifications while building it.
     */
    private NotificationManager mNotificationManager;




    /**
     * Passes the reported SSID on and re-reads availability from the controller rather than
     * deriving it from the event kind.
     */
    private final NetworkController.NetEventListener mNetEventListener = new NetworkController.NetEventListener() {
        @Override
        public void onNetStateChanged(String ssid, NetworkController.NetEvent event) {
            onNetworkChanged(ssid, mNetworkController.networkAvailable());
        }
    };

    /**
     * Callbacks from VoIPServiceManager; each one forwards to a handler method of the outer
     * service, which informs the behavior object and posts the account to the dispatcher.
     */
    private final VoIPServiceListener mVoIPServiceListener = new VoIPServiceListener() {
        @Override
        public void onConnected(IBinder serviceBinder) {
            // VoIPService Connected - We can now register VoIPAccount
            Log.i(DTAG, "VoIPService Connected - Registering...");
            // Registers the account that registerVoIPAccount stored before calling bindService, so
            // registration waits until the binding is complete.
            mVoIPServiceManager.registerVoIPAccount(mVoIPAccount);
        }

        @Override
        public void onDisconnected() {
            Log.i(DTAG, "Received VoIPService disconnected event");
            handleVoIPServiceDisconnected();
        }

        @Override
        public void onServiceExit() {
            Log.i(DTAG, "Received VoIPService exit event");
            handleVoIPServiceExit();
        }

        @Override
        public void onVoIPAccountRegisterEvent(VoIPAccount voipAccount, VoIPClientEv voipClientEv) {
            handleVoIPAccountRegisterEvent(voipAccount, voipClientEv);
        }

        @Override
        public void onVoIPAccountCallEvent(VoIPAccount voipAccount, VoIPClientEv voipClientEv) {
            handleVoIPAccountCallEvent(voipAccount, voipClientEv);
        }


        @Override
        public void onVoIPAccountNotifyEvent(VoIPAccount voipAccount, VoIPClientEv voipClientEv) {
            handleVoIPAccountNotifyEvent(voipAccount, voipClientEv);

        }

        @Override
        public void onVoIPAccountResetTransportError(VoIPAccount voipAccount) {
            handleVoIPAccountResetTransportError(voipAccount);
        }
    };

    /**
     * Any change to or removal of the VB registration rebuilds the status notification, so its
     * text follows getVBRegistrationState.
     */
    private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener() {
        @Override
        public void onVBRegistrationChanged(VBRegistration vbRegistration, VBRegistrationState vbRegistrationState) {
            updateForegroundNotification();
        }

        @Override
        public void onVBRegistrationRemoved(VBRegistration vbRegistration) {
            updateForegroundNotification();
        }
    };

    /**
     * Not a bound service: clients get no binder and reach it through the static getInstance and
     * the static listener methods.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    /**
     * Order matters here. The settings manager is initialised before the dispatcher's
     * setPhoneService looks it up. The behavior object exists before it is handed to the
     * dispatcher. The MWI list and local handler exist before boot. publishForegroundNotification
     * runs last, which on Android O and later meets the startForeground requirement of start().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        APPSettingsManager.getInstance(this);
        Debug.init(this);
        instance = this;
        Log.i(DTAG, "OnCreate()");
        PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
        mPhoneServiceBehaviorVB = new PhoneServiceBehaviorVB(this, this);
        mVoIPServiceManager = VoIPServiceManager.getInstance(this);
        VoIPServiceManager.registerVoIPServiceListener(mVoIPServiceListener);
        mNetworkController = NetworkController.getInstance(this);
        // Wires the static dispatcher to this instance; until this runs, the dispatcher's phone
        // utilities, permission check, service manager and behavior object are not set.
        mVoIPAccountEventDispatcher
                .setPhoneService(this)
                .setVoIPServiceManager(mVoIPServiceManager)
                .setPhoneServiceBehavior(mPhoneServiceBehaviorVB);

        mMwiStateListener = new ArrayList<MwiStateChangedListener>();
        // Handler on the main looper, used by onStartCommand to defer network-change handling.
        mPhoneServiceLocalHandler = new PhoneServiceLocalHandler(getMainLooper());
        NetworkController.registerWifiEventListener(mNetEventListener);
        // This Wi-Fi lock, keyed by this class, is held for the whole service lifetime; the full
        // lock is only taken while a call is established.
        mNetworkController.startWifiLock(PhoneService.class);
        mPhoneAudioManager = PhoneAudioManager.getInstance(this);
        // Clears the shared account and ends the booting phase before the behavior object is told
        // the service has booted.
        performPhoneServiceBoot();
        EventNotifyManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        publishForegroundNotification();
    }

    /**
     * Clears instance first, so getInstance returns null during teardown. Then it releases both
     * Wi-Fi locks and unbinds the VoIP service, which reports any current call as released, before
     * the listeners are removed.
     */
    @Override
    public synchronized void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        instance = null;
        mNetworkController.stopWifiLock(PhoneService.class);
        mNetworkController.stopWifiFullLock(PhoneService.class);
        mPhoneServiceStarted = false;
        mPhoneServiceBooting = false;
        unbindVoIPService();
        VoIPServiceManager.unregisterVoIPServiceListener(mVoIPServiceListener);
        NetworkController.unregisterWifiEventListener(mNetEventListener);
        PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
        mPhoneServiceBehaviorVB.onDestroy();
        super.onDestroy();
    }

    /**
     * Every start returns START_STICKY, so the system recreates the service after it is killed and
     * delivers a null intent, which is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(DTAG, "OnStartCommand Received");
        if (intent == null) {
            Log.w(DTAG, "Restart after crash - send log report?");
            return Service.START_STICKY;
        }
        final String action = intent.getAction();
        // The network-change action is acted on only after boot. The work is posted to the local
        // handler, so onNetworkChanged runs on the main thread with the SSID and availability read
        // when the message is handled.
        if (action != null
                && action.equals("com.lanvalio.appkit.NetworkController.NETWORK_CHANGED")
                && !mPhoneServiceBooting) {
            mPhoneServiceLocalHandler.sendEmptyMessage(EVLOCAL_NETWORK_CHANGED);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTrimMemory(final int level) {
        Log.i(DTAG, "onTrimMemory - Level: " + level);
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static synchronized PhoneService getInstance() {
        return instance;
    }

    /**
     * On Android O and later the service is started as a foreground service, and onCreate honours
     * that by calling startForeground through publishForegroundNotification.
     */
    public static synchronized void start(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, PhoneService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Forwarded only once onCreate has built the behavior object.
     */
    public void onEnterForeground() {
        if (mPhoneServiceBehaviorVB != null) {
            mPhoneServiceBehaviorVB.onEnterForeground();
        }
    }

    @Override
    public boolean isBooting() {
        return mPhoneServiceBooting;
    }

    public PhoneServiceBehavior getPhoneServiceBehavior() {
        return mPhoneServiceBehaviorVB;
    }

    @Override
    public VoIPServiceManager getVoIPServiceManager() {
        return mVoIPServiceManager;
    }

    /**
     * Goes through unbindVoIPService, so any current call is reported as released before the
     * binding is dropped.
     */
    @Override
    public void stopVoIPService() {
        unbindVoIPService();
    }

    /**
     * All three listener kinds go into the same dispatcher collection. Each notify method picks
     * its targets with instanceof, so one object implementing several interfaces receives each
     * kind of event. Works before the service is created because the dispatcher is static.
     */
    public static void registerCallStateListener(CallStateListener listener) {
        Log.i(DTAG, "Register call state listener: " + listener);
        mVoIPAccountEventDispatcher.register(listener);

    }

    public static void unregisterCallStateListener(CallStateListener listener) {
        Log.i(DTAG, "Unregister call state listener: " + listener);
        mVoIPAccountEventDispatcher.unregister(listener);
    }

    public static void registerCLEventListener(CLEventListener listener) {
        Log.i(DTAG, "Register CL event listener: " + listener);
        mVoIPAccountEventDispatcher.register(listener);
    }

    public static void unregisterCLEventListener(CLEventListener listener) {
        Log.i(DTAG, "Unregister CL event listener: " + listener);
        mVoIPAccountEventDispatcher.unregister(listener);
    }

    public static void registerLineStatusEventListener(LineStatusEventListener listener) {
        Log.i(DTAG, "Register line status event listener " + listener);
        mVoIPAccountEventDispatcher.register(listener);
    }

    public static void unregisterLineStatusEventListener(LineStatusEventListener listener) {
        Log.i(DTAG, "Unregister line status event listener " + listener);
        mVoIPAccountEventDispatcher.unregister(listener);
    }

    /**
     * Registers with no extra VB registration parameters.
     */
    public void registerVoIPAccount(final VoIPAccount voIPAccount) {
        registerVoIPAccount(voIPAccount, null);
    }

    /**
     * Only stores the account and binds. The actual registration happens in
     * mVoIPServiceListener.onConnected, which is why the account is stored before bindService.
     */
    @Override
    public void registerVoIPAccount(final VoIPAccount voIPAccount, final Bundle vbRegistationParams) {
        Log.i(DTAG, "Request to register " + voIPAccount + " - Bundle: " + vbRegistationParams);
        mVoIPAccount = voIPAccount;
        mVoIPServiceManager.bindService(vbRegistationParams);
    }

    /**
     * Immediate transport reset, also reachable from the behavior object through
     * PhoneServiceController.
     */
    @Override
    public void resetTransportVoIPAccount(VoIPAccount voipAccount) {
        Log.i(DTAG, "Request to send reset transport: " + voipAccount);
        mVoIPServiceManager.resetTransportVoIPAccount(voipAccount);
    }

    /**
     * Same reset, delayed by the manager; handleVoIPAccountRegisterFail uses this form with delays
     * between 1000 and 5000 ms.
     */
    public void resetTransportVoIPAccount(VoIPAccount voipAccount, long delayInMS) {
        Log.i(DTAG, "Request to send delayed (" + delayInMS + "ms) reset transport: " + voipAccount);
        mVoIPServiceManager.resetTransportVoIPAccount(voipAccount, delayInMS);
    }

    public void reRegisterVoIPAccount(final VoIPAccount voIPAccount) {
        Log.i(DTAG, "Request to send re-register: " + voIPAccount);
        mVoIPServiceManager.reRegisterVoIPAccount(voIPAccount);
    }

    /**
     * Kept by the dispatcher and used only when dialing external numbers in an area-coded country.
     */
    @Override
    public void setAreaCodes(List<String> areaCodes) {
        Log.i(DTAG, "Request to update area Codes to " + areaCodes);
        mVoIPAccountEventDispatcher.setAreaCodes(areaCodes);
    }

    /**
     * Returns the explicitly set number if non-empty, else the line-status remote number while the
     * line is INCALL, else the account's CLIP.
     */
    public String getRemoteNumber() {
        return mVoIPAccountEventDispatcher.getRemoteNumber();
    }

    /**
     * Overrides what getRemoteNumber returns until onCallIncoming, outgoingCall or releaseCall
     * replaces it; an empty string falls back to the account data.
     */
    public synchronized PhoneService setRemoteNumber(final String remoteNumber) {
        mVoIPAccountEventDispatcher.setRemoteNumber(remoteNumber);
        return this;
    }

    public String getRemoteName() {
        return mVoIPAccountEventDispatcher.getRemoteName();
    }

    public synchronized PhoneService setRemoteName(final String remoteName) {
        mVoIPAccountEventDispatcher.setRemoteName(remoteName);
        return this;
    }

    public PhoneService.CallState getCallState() {
        return mVoIPAccountEventDispatcher.getCallState();
    }

    /**
     * Static because the dispatcher is static. UNKNOWN until an incoming or outgoing call sets it,
     * and UNKNOWN again after releaseCall.
     */
    public static PhoneService.CallStartMode getCallStartMode() {
        return mVoIPAccountEventDispatcher.getCallStartMode();
    }

    public MwiState getMessageWaitingState() {
        return mMwiState;
    }

    /**
     * Null and already-registered listeners are ignored. A new listener is called at once with the
     * current state, so it does not wait for the next change. The list exists only after onCreate
     * has run.
     */
    public void registerMwiStateListener(MwiStateChangedListener listener) {
        if (listener == null) {
            return;
        }
        if (mMwiStateListener.contains(listener)) {
            return;
        }
        mMwiStateListener.add(listener);
        listener.onMwiStateChanged(mMwiState);
    }

    public void unregisterMwiStateListener(MwiStateChangedListener listener) {
        mMwiStateListener.remove(listener);
    }

    public void sendCallDTMF(CharSequence dtmfSequence) {
        mVoIPAccountEventDispatcher.sendCallDTMF(dtmfSequence);
    }

    /**
     * The Java side of the VoIP service went away: the binding is dropped and the behavior object
     * reacts. The same pair of steps is used when registration fails for an unknown reason.
     */
    private void handleVoIPServiceDisconnected() {
        Log.i(DTAG, "Remote VoIPService disconnected (JAVA part)");
        mVoIPServiceManager.unbindService();
        mPhoneServiceBehaviorVB.onVoIPServiceDisconnected();
    }

    /**
     * Only logged; the native side exiting changes no state here.
     */
    private void handleVoIPServiceExit() {
        Log.i(DTAG, "VoIPService exit (NATIVE part)");
    }

    /**
     * The account is posted first, but the dispatcher handles it later on the main loop, so the
     * behavior object sees the event before the dispatcher updates the call state. The full Wi-Fi
     * lock is held from CALLESTABLISHED until CALLCLEARED.
     */
    private void handleVoIPAccountCallEvent(final VoIPAccount voIPAccount, final VoIPClientEv voIPClientEvent) {
        // The what code is not read. The dispatcher takes the event from the account when it
        // handles the message, not when the message is posted.
        final Message msg = Message.obtain(null, 0, voIPAccount);
        mVoIPAccountEventDispatcher.sendMessage(msg);
        mPhoneServiceBehaviorVB.onVoIPAccountCallEvent(voIPAccount, voIPClientEvent);
        switch (voIPClientEvent) {
            case CALLCLEARED:
                // The full lock is also released by releaseCall for established calls and by
                // onDestroy.
                mNetworkController.stopWifiFullLock(PhoneService.class);
                break;
            case CALLESTABLISHED:
                mNetworkController.startWifiFullLock(PhoneService.class);
                break;
            default:
                break;
        }
    }

    /**
     * REGISTER_FAIL and UNREGISTERED both go to the retry logic, after the dispatcher message is
     * posted and the behavior object is told.
     */
    private void handleVoIPAccountRegisterEvent(final VoIPAccount voIPAccount, final VoIPClientEv voIPClientEvent) {
        final Message msg = mVoIPAccountEventDispatcher.obtainMessage(0, voIPAccount);
        mVoIPAccountEventDispatcher.sendMessage(msg);
        mPhoneServiceBehaviorVB.onVoIPAccountRegisterEvent(voIPAccount, voIPClientEvent);
        switch (voIPClientEvent) {
            case REGISTER_FAIL:
            case UNREGISTERED:
                handleVoIPAccountRegisterFail(voIPAccount);
                break;
            default:
                break;
        }
    }

    /**
     * True when none of the five known register-failure causes is set on the account.
     */
    private boolean hasVoIPAccountRegisterUnknownError(VoIPAccount voIPAccount) {
        return !voIPAccount.hasConnectionReset()
                && !voIPAccount.hasConnectionTimeout()
                && !voIPAccount.hasServerOffline()
                && !voIPAccount.hasServerBooting()
                && !voIPAccount.hasRegisterForbidden();
    }

    /**
     * Checks causes in a fixed order and the first match wins. For example, an account flagged
     * with both connection reset and server offline retries after 1000 ms, not 5000 ms. Only when
     * no known cause is set is the VoIP service unbound.
     */
    private void handleVoIPAccountRegisterFail(VoIPAccount voIPAccount) {
        Log.i(DTAG, "REGISTER FAIL on " + voIPAccount);
        if (voIPAccount.hasConnectionReset()) {
            Log.i(DTAG, "REGISTER FAIL: Connection Reset - Network available retrying..");
            mVoIPServiceManager.resetTransportVoIPAccount(voIPAccount, 1000L);
        } else if (voIPAccount.hasConnectionTimeout()) {
            Log.i(DTAG, "REGISTER FAIL: connection Timeout - Network available retrying..");
            mVoIPServiceManager.resetTransportVoIPAccount(voIPAccount, 2000L);
        } else if (voIPAccount.hasServerOffline()) {
            Log.i(DTAG, "REGISTER FAIL: Server Offline - Network available retrying..");
            mVoIPServiceManager.resetTransportVoIPAccount(voIPAccount, 5000L);
        } else if (voIPAccount.hasServerBooting()) {
            Log.i(DTAG, "REGISTER FAIL: Server Booting - Network available retrying..");
            mVoIPServiceManager.resetTransportVoIPAccount(voIPAccount, 2000L);
        } else if (voIPAccount.hasRegisterForbidden()) {
            Log.i(DTAG, "REGISTER FAIL: Forbidden - Network available retrying..");
            mVoIPServiceManager.resetTransportVoIPAccount(voIPAccount, 2500L);
        } else {
            Log.i(DTAG, "Unknown REGISTER FAIL error - Stopping VoIPService...");
            mVoIPServiceManager.unbindService();
            mPhoneServiceBehaviorVB.onVoIPServiceDisconnected();
        }
    }

    /**
     * Stops the service only when the error is operation-not-permitted or has no known cause, and
     * the account has failed at least ten times. For example, an unknown error at fail count 9 is
     * passed to the behavior object, while at count 10 the service is unbound. A connection
     * timeout never stops it here, whatever the count.
     */
    private void handleVoIPAccountResetTransportError(VoIPAccount voIPAccount) {
        Log.i(DTAG, "Reset Transport Error on " + voIPAccount);
        boolean stopVoIPService = (voIPAccount.hasOperationNotPermitted() || hasVoIPAccountRegisterUnknownError(voIPAccount))
                && voIPAccount.registerFailCount() >= 10;
        if (stopVoIPService) {
            Log.i(DTAG, "Multiple RESET Transport Errors - Stopping VoIPService...");
            mVoIPServiceManager.unbindService();
            mPhoneServiceBehaviorVB.onVoIPServiceDisconnected();
        } else {
            mPhoneServiceBehaviorVB.onVoIPAccountResetTransportError(voIPAccount);
        }
    }

    /**
     * Notify events go only to the dispatcher; from there the behavior object is reached for
     * line-status and registration notifies.
     */
    private void handleVoIPAccountNotifyEvent(final VoIPAccount voIPAccount, final VoIPClientEv voIPClientEvent) {
        Log.i(DTAG, "Notify event " + voIPClientEvent + " received from VoIPService");
        final Message msg = Message.obtain(null, 0, voIPAccount);
        mVoIPAccountEventDispatcher.sendMessage(msg);
    }

    /**
     * True from boot inside onCreate until onDestroy.
     */
    public static synchronized boolean isStarted() {
        return mPhoneServiceStarted;
    }

    public void releaseCall() {
        mVoIPAccountEventDispatcher.releaseCall();
    }

    /**
     * True only when an account is known and reports itself registered.
     */
    public boolean hasVoIPAvailable() {
        return mVoIPAccountEventDispatcher.isRegistered();
    }

    public boolean hasLineIdle() {
        return mVoIPAccountEventDispatcher.hasLineIdle();
    }

    /**
     * Outgoing calls need an idle or up line; internal calls do not.
     */
    public boolean isCallPossible() {
        return mVoIPAccountEventDispatcher.isCallPossible();
    }

    public boolean isInternalCallPossible() {
        return mVoIPAccountEventDispatcher.isInternalCallPossible();
    }

    /**
     * Static checks that read the shared account; a missing account or line status counts as an
     * error.
     */
    public static boolean hasLineInError() {
        return mVoIPAccountEventDispatcher.hasLineInError();
    }

    public static boolean hasCallOngoing() {
        return mVoIPAccountEventDispatcher.hasCallOngoing();
    }

    public static boolean hasLineInUse() {
        return mVoIPAccountEventDispatcher.hasLineInUse();
    }

    /**
     * Ringing stops before the accept is sent, and the accept targets the shared account.
     */
    public void acceptCall() {
        Log.i(DTAG, "Request to accept incoming Call");
        mPhoneAudioManager.stopRinging();
        mVoIPServiceManager.acceptVoIPAccountCall(mVoIPAccount);
    }

    /**
     * External number, normalised for dialing by the dispatcher.
     */
    public void outgoingCall(String remoteNumber, String remoteName) {
        Log.i(DTAG, "Outgoing call request Name: " + remoteName + " Number: " + remoteNumber);
        mVoIPAccountEventDispatcher.outgoingCall(remoteNumber, remoteName, false);
    }

    /**
     * Extension dialed exactly as given.
     */
    public void outgoingInternalCall(final String remoteExtension, final String remoteName) {
        Log.i(DTAG, "Internal outgoing call request Name: " + remoteName + " Number: " + remoteExtension);
        mVoIPAccountEventDispatcher.outgoingCall(remoteExtension, remoteName, true);
    }

    public void setCallHold(final boolean callHold) {
        mVoIPAccountEventDispatcher.setCallHold(callHold);
    }

    public boolean hasCallHeld() {
        return mVoIPAccountEventDispatcher.hasCallHeld();
    }

    public boolean hasCallMuted() {
        return mVoIPAccountEventDispatcher.hasCallMuted();
    }

    public void setCallMute(final boolean callMute) {
        mVoIPAccountEventDispatcher.setCallMute(callMute);
    }

    public PhoneService.CallType getCallType() {
        return mVoIPAccountEventDispatcher.getCallType();
    }

    /**
     * Only requests the duration. The value arrives later as a CALLDURATION event delivered to
     * CallStateListener.onCallDurationAvailable.
     */
    public void getCallDuration() {
        mVoIPAccountEventDispatcher.getCallDuration();
    }

    /**
     * Runs on the main looper that onCreate passes in.
     */
    private class PhoneServiceLocalHandler extends Handler {
        private PhoneServiceLocalHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case EVLOCAL_NETWORK_CHANGED:
                    Log.i(DTAG, "Local event - network changed...");
                    onNetworkChanged(mNetworkController.getWifiSSID(), mNetworkController.networkAvailable());
                    break;
                default:
                    Log.w(DTAG, "Local event handler received unknown event id" + msg.what);
                    break;
            }
        }
    }

    /**
     * Static so it can be created at class load; it reads and writes the outer class's static
     * account, MWI state and MWI listener list. All handling happens on the main looper, and the
     * inherited mListeners collection is locked while it is iterated.
     */
    private static class VoIPAccountEventDispatcher extends GenericEventDispatcher<GenericEventListener> {
        private PhoneService mService = null;
        private VBPhoneUtils mVBPhoneUtils = null;
        private GSMStateManager mGSMStateManager = null;
        private VBCountryManager mVBCountryManager = null;
        private APPSettingsManager mSettingsManager = null;
        private NetworkController mNetworkController = null;
        private VoIPServiceManager mVoIPServiceManager;
        private PhoneAudioManager mPhoneAudioManager = null;
        private PermissionUtils mPermissionUtils = null;
        private List<String> mAreaCodes = null;
        private String mCallRemoteName = null;
        private String mCallRemoteNumber = null;
        /**
         * Direction of the current call; hasCallOngoing is based on this, not on mCallState.
         */
        private PhoneService.CallType mCallType = PhoneService.CallType.NO_CALL;
        private PhoneServiceBehavior mPhoneServiceBehavior;
        /**
         * CLEARED means no call. Both call-possible checks require it, and onCallEstablished uses
         * it to detect a call the UI has already released.
         */
        private CallState mCallState = CallState.CLEARED;
        private CallStartMode mCallStartMode = CallStartMode.UNKNOWN;

        private VoIPAccountEventDispatcher(final Looper looper) {
            super(looper);
        }

        /**
         * Each collaborator is looked up from the service context here, so they exist only after
         * onCreate calls this.
         */
        private PhoneService.VoIPAccountEventDispatcher setPhoneService(PhoneService phoneService) {
            mService = phoneService;
            mVBPhoneUtils = VBPhoneUtils.getInstance(mService);
            mPermissionUtils = PermissionUtils.getInstance(mService);
            mSettingsManager = APPSettingsManager.getInstance(mService);
            mVBCountryManager = VBCountryManager.getInstance(mService);
            mGSMStateManager = GSMStateManager.getInstance(mService);
            mPhoneAudioManager = PhoneAudioManager.getInstance(mService);
            mNetworkController = NetworkController.getInstance(mService);
            return this;
        }

        private PhoneService.VoIPAccountEventDispatcher setVoIPServiceManager(final VoIPServiceManager voIPServiceManager) {
            mVoIPServiceManager = voIPServiceManager;
            return this;
        }

        private PhoneService.VoIPAccountEventDispatcher setPhoneServiceBehavior(PhoneServiceBehavior phoneServiceBehavior) {
            mPhoneServiceBehavior = phoneServiceBehavior;
            return this;
        }



        /**
         * Messages without an account are dropped. Every handled account becomes the shared
         * mVoIPAccount, and then the account's current event selects the handler. Call events and
         * notifies change state, register events are only logged, and other events are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            VoIPAccount voIPAccount = (VoIPAccount) msg.obj;
            if (voIPAccount == null) {
                return;
            }
            mVoIPAccount = voIPAccount;
            VoIPClientEv voIPClientEvent = voIPAccount.Event();
            switch (voIPClientEvent) {
                case CALLCLEARED:
                    onCallReleased(voIPAccount);
                    break;
                case CALLESTABLISHED:
                    onCallEstablished(voIPAccount);
                    break;
                case REGISTERED:
                case REGISTERING:
                case REGISTER_FAIL:
                case UNREGISTERED:
                    onRegisterEvent(voIPAccount, voIPClientEvent);
                    break;
                case CALLINCOMING:
                    onCallIncoming(voIPAccount);
                    break;
                case CALLDURATION:
                    onCallDuration(voIPAccount);
                    break;
                case NOTIFY:
                    onVoIPAccountNotify(voIPAccount);
                    break;
                default:
                    break;
            }
        }


        private PhoneService.VoIPAccountEventDispatcher setAreaCodes(List<String> areaCodes) {
            mAreaCodes = areaCodes;
            return this;
        }

        /**
         * Precedence: the explicitly set name when non-empty, then the line-status name while the
         * line is INCALL, then the account's CNIP.
         */
        private String getRemoteName() {
            if (mCallRemoteName != null && !mCallRemoteName.isEmpty()) {
                return mCallRemoteName;
            }
            VoIPNotifyLine lineStatusNotify = mVoIPAccount.lineStatusNotify();
            if (lineStatusNotify != null
                    && lineStatusNotify.getLineStatus() == VoIPNotifyLine.LineStatus.INCALL) {
                return lineStatusNotify.getRemoteName();
            }
            return mVoIPAccount.cnip();
        }

        private PhoneService.VoIPAccountEventDispatcher setRemoteName(String remoteName) {
            mCallRemoteName = remoteName;
            return this;
        }

        private String getRemoteNumber() {
            if (mCallRemoteNumber != null && !mCallRemoteNumber.isEmpty()) {
                return mCallRemoteNumber;
            }
            VoIPNotifyLine lineStatusNotify = mVoIPAccount.lineStatusNotify();
            if (lineStatusNotify != null
                    && lineStatusNotify.getLineStatus() == VoIPNotifyLine.LineStatus.INCALL) {
                return lineStatusNotify.getRemoteNumber();
            }
            return mVoIPAccount.clip();
        }

        private PhoneService.VoIPAccountEventDispatcher setRemoteNumber(String remoteNumber) {
            mCallRemoteNumber = remoteNumber;
            return this;
        }

        private PhoneService.CallState getCallState() {
            return mCallState;
        }

        private PhoneService.CallStartMode getCallStartMode() {
            return mCallStartMode;
        }

        /**
         * Does nothing without a registered account or with a null sequence; the CharSequence is
         * sent as a String.
         */
        private PhoneService.VoIPAccountEventDispatcher sendCallDTMF(CharSequence dtmfSequence) {
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) {
                return this;
            }
            if (dtmfSequence == null) {
                return this;
            }
            mVoIPServiceManager.dtmfVoIPAccountCall(mVoIPAccount, dtmfSequence.toString());
            return this;
        }

        private void getCallDuration() {
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) return;
            mVoIPServiceManager.getVoIPAccountCallDuration(mVoIPAccount);
        }

        private PhoneService.CallType getCallType() {
            return mCallType;
        }

        /**
         * Hold, mute and their queries all require a registered account; without one the queries
         * report false and the setters do nothing.
         */
        private void setCallHold(final boolean callHold) {
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) return;
            mVoIPServiceManager.holdVoIPAccountCall(mVoIPAccount, callHold);
        }

        private boolean hasCallHeld() {
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) return false;
            return mVoIPAccount.getCallHold();
        }

        private PhoneService.VoIPAccountEventDispatcher setCallMute(final boolean callMute) {
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) return this;
            mVoIPServiceManager.muteVoIPAccountCall(mVoIPAccount, callMute);
            return this;
        }

        private boolean hasCallMuted() {
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) return false;
            return mVoIPAccount.getCallMute();
        }

        private boolean isRegistered() {
            return mVoIPAccount != null && mVoIPAccount.isRegistered();
        }

        /**
         * True for line status UP or IDLE; false without an account or a line-status notify.
         */
        private boolean hasLineIdle() {
            if (mVoIPAccount == null || mVoIPAccount.lineStatusNotify() == null) {
                return false;
            }
            VoIPNotifyLine.LineStatus lineStatus = mVoIPAccount.lineStatusNotify().getLineStatus();
            return lineStatus == VoIPNotifyLine.LineStatus.UP
                    || lineStatus == VoIPNotifyLine.LineStatus.IDLE;
        }

        /**
         * Requires no GSM call, microphone permission, an idle line, registration and a cleared
         * call state. isInternalCallPossible drops only the line-idle check, so a line reported
         * INCALL can still allow an internal call.
         */
        private boolean isCallPossible() {
            return !mGSMStateManager.gsmCallOngoing()
                    && mPermissionUtils.hasMicrophoneGranted()
                    && hasLineIdle()
                    && isRegistered()
                    && mCallState == CallState.CLEARED;
        }

        private boolean isInternalCallPossible() {
            return !mGSMStateManager.gsmCallOngoing()
                    && mPermissionUtils.hasMicrophoneGranted()
                    && isRegistered()
                    && mCallState == CallState.CLEARED;
        }

        /**
         * An incoming call counts from presentation, even while it is still ringing, until the
         * type is reset to NO_CALL.
         */
        private boolean hasCallOngoing() {
            return mCallType == CallType.OUTGOING_CALL
                    || mCallType == CallType.INCOMING_CALL;
        }



        /**
         * Unlike hasLineIdle, a missing account or line status counts as an error, so this returns
         * true before the first line notify.
         */
        private boolean hasLineInError() {
            if (mVoIPAccount == null || mVoIPAccount.lineStatusNotify() == null) {
                return true;
            }
            VoIPNotifyLine.LineStatus lineStatus = mVoIPAccount.lineStatusNotify().getLineStatus();
            return lineStatus == VoIPNotifyLine.LineStatus.ERROR
                    || lineStatus == VoIPNotifyLine.LineStatus.UNKNOWN;
        }

        private boolean hasLineInUse() {
            if (mVoIPAccount == null) {
                return false;
            }
            VoIPNotifyLine lineStatusNotify = mVoIPAccount.lineStatusNotify();
            return lineStatusNotify != null && lineStatusNotify.getLineStatus() == VoIPNotifyLine.LineStatus.INCALL;
        }


        /**
         * Maps the notify's waiting flag to MWI_ON or MWI_OFF, so MWI_UNKNOWN is not set again
         * once any MWI notify arrives.
         */
        private void handleMwiNotify(VoIPNotifyMWI mwiNotify) {
            MwiState newMwiState = mwiNotify.MessagesWaiting() ? MwiState.MWI_ON : MwiState.MWI_OFF;
            UpdateMwiState(newMwiState);
        }

        /**
         * Listeners are called only on a real change; for example, two MWI_ON notifies in a row
         * notify them once.
         */
        private void UpdateMwiState(MwiState newMwiState) {
            if (newMwiState == mMwiState) {
                return;
            }
            mMwiState = newMwiState;
            for (int i = 0, z = mMwiStateListener.size(); i < z; i++) {
                mMwiStateListener.get(i).onMwiStateChanged(newMwiState);
            }
        }

        /**
         * A call cleared while incoming and not established counts as unanswered: ringing stops
         * and listeners get onCallCancelled with the stored name and number. Any other call gives
         * a CLEARED state with no number. Remote name, number and start mode are left as they
         * were, while releaseCall clears them.
         */
        private void onCallReleased(VoIPAccount voipAccount) {
            final boolean incomingCallWithoutAccept = mCallType == CallType.INCOMING_CALL
                    && mCallState !=  CallState.ESTABLISHED;
            if (incomingCallWithoutAccept) {
                mPhoneAudioManager.stopRinging();
            }
            mPhoneAudioManager.setNormalAudioMode();
            mCallState = CallState.CLEARED;
            if (incomingCallWithoutAccept) {
                notifyCallCancelledListeners(mCallRemoteName, mCallRemoteNumber);
            } else {
                notifyCallStateListeners(CallState.CLEARED, null);
            }
            mCallType = CallType.NO_CALL;
        }

        private void onCallEstablished(VoIPAccount voIPAccount) {
            // If the call was already cleared, an ESTABLISHED event leaves the state CLEARED, is
            // not passed on to any listener, and the call is released.
            if (mCallState == CallState.CLEARED) {
                Log.i(DTAG, "Received call established while user UI already released the call");
                mVoIPServiceManager.releaseVoIPAccountCall(voIPAccount);
                return;
            }
            // Switches audio to in-call mode before listeners hear ESTABLISHED.
            mCallState = CallState.ESTABLISHED;
            mPhoneAudioManager.setInCallAudioMode();
            notifyCallStateListeners(CallState.ESTABLISHED, null);
        }

        /**
         * The duration is delivered with the current call state, and only to CallStateListener
         * instances.
         */
        private void onCallDuration(VoIPAccount voIPAccount) {
            long callDuration = voIPAccount.getCallDuration();
            Log.i(DTAG, "Call duration available - Duration: " + callDuration);
            synchronized (mListeners) {
                for (GenericEventListener listener : mListeners) {
                    if (!(listener instanceof CallStateListener)) continue;
                    ((CallStateListener) listener).onCallDurationAvailable(mCallState, callDuration);
                }
            }
        }

        /**
         * REGISTRATION notifies pass the shared account, which handleMessage has just set to this
         * one, to the behavior object as removed.
         */
        private void onVoIPAccountNotify(VoIPAccount voIPAccount) {
            Log.i(DTAG, "Received VoIPAccount NOTIFY: " + voIPAccount.getNotifyType());
            switch (voIPAccount.getNotifyType()) {
                case MISSED_CALL:
                    onCallMissedNotify();
                    break;
                case MWI:
                    handleMwiNotify(voIPAccount.mwiNotify());
                    break;
                case LINE:
                    onLineStatusNotify(voIPAccount.lineStatusNotify());
                    break;
                case REGISTRATION:
                    mPhoneServiceBehavior.onVoIPAccountRemovedNotify(mVoIPAccount);
                    break;
                default:
                    Log.w(DTAG, "Unhandled PhoneService Notify event " + voIPAccount.getNotifyType());
                    break;
            }
        }

        /**
         * Carries the current VB registration, with no caller details and false.
         */
        private void onCallMissedNotify() {
            synchronized (mListeners) {
                for (GenericEventListener listener : mListeners) {
                    if (!(listener instanceof CLEventListener)) continue;
                    ((CLEventListener) listener).onMissedCallEvent(
                            PhoneServiceBehaviorVB.getVBRegistration(), null, null, false);
                }
            }
        }

        /**
         * Only logs; retries and service stops for registration events happen in
         * handleVoIPAccountRegisterEvent on the callback side.
         */
        private void onRegisterEvent(final VoIPAccount voIPAccount, final VoIPClientEv voIPClientEvent) {
            Log.i(DTAG, "New Registration state received from VoIPService: " + voIPClientEvent);
        }

        /**
         * The behavior object is told before the listeners receive the same line status.
         */
        private void onLineStatusNotify(final VoIPNotifyLine lineStatus) {
            mPhoneServiceBehavior.onVoIPAccountLineStatusNotify(mVoIPAccount, lineStatus);
            synchronized (mListeners) {
                for (GenericEventListener mListener : mListeners) {
                    if (!(mListener instanceof LineStatusEventListener)) continue;
                    ((LineStatusEventListener) mListener).onLineStatusEvent(lineStatus);
                }
            }
        }


        /**
         * A GSM call in progress rejects the VoIP call through releaseCall before any state is
         * set. Otherwise the call is recorded as INCOMING, with start mode FOREGROUND when
         * MainActivity is in front. It is then presented either in this app or, with silent
         * incoming calls on, by starting an external app.
         */
        private void onCallIncoming(final VoIPAccount voipAccount) {
            Log.i(DTAG, "Incoming call - Remote Name: " + voipAccount.cnip() + " - Remote number: " + voipAccount.clip());
            APPSettings settings = mSettingsManager.getSettings();
            if (mGSMStateManager.gsmCallOngoing()) {
                Log.i(DTAG, "GSM call ongoing releasing VB Call");
                releaseCall();
                return;
            }
            mCallState = CallState.INCOMING;
            mCallRemoteName = voipAccount.cnip();
            mCallRemoteNumber = voipAccount.clip();
            mCallType = CallType.INCOMING_CALL;
            mCallStartMode = MainActivity.isInForeground() ? CallStartMode.FOREGROUND : CallStartMode.BACKGROUND;
            if (!settings.silentIncomingCalls()) {
                // Without microphone permission the call is released instead of presented.
                if (!mPermissionUtils.hasMicrophoneGranted()) {
                    Log.w(DTAG, "Microphone access denied - Skipping call presentation");
                    releaseCall();
                    return;
                }
                // Listeners hear INCOMING before MainActivity is launched with the caller's CLIP
                // and before ringing starts. NEW_TASK is needed because the activity is started
                // from a service context.
                notifyCallStateListeners(CallState.INCOMING, voipAccount.clip());
                final Intent intent = new Intent(instance, MainActivity.class);
                intent.putExtra(EXTRA_INCOMING_CALL_CLIP, voipAccount.clip());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mService.startActivity(intent);
                mPhoneAudioManager.startRinging();
            } else {
                // Silent mode neither rings nor notifies call-state listeners, but the state stays
                // INCOMING until the call is cleared.
                Log.i(DTAG, "Silent incoming calls activated...");
                PackageManager pm = mService.getPackageManager();
                String targetPKG = null;
                Intent launchIntent = null;
                // Two package names are tried in order and the first one with a launch intent is
                // chosen. The launch intent itself only tests whether the package is installed.
                if (pm.getLaunchIntentForPackage("com.yofoodie.epos.app")!=null) {
                    launchIntent = pm.getLaunchIntentForPackage("com.yofoodie.epos.app");
                    targetPKG = "com.yofoodie.epos.app";
                } else {
                    if (pm.getLaunchIntentForPackage("com.feedbelly.epos.app")!=null) {
                        launchIntent = pm.getLaunchIntentForPackage("com.feedbelly.epos.app");
                        targetPKG = "com.feedbelly.epos.app";
                    }
                }
                if (launchIntent != null) {
                    // Explicit ACTION_SEND intent to a fixed activity class in the chosen package,
                    // carrying the CLIP as a text/plain extra under this app's key.
                    Intent startIntent = new Intent();
                    startIntent.setAction(Intent.ACTION_SEND);
                    startIntent.setComponent(new ComponentName(targetPKG, "com.zkc.Partner.MainActivity"));
                    startIntent.addCategory("com.evleto.svphone.external.CATEGORY_DEFAULT");
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.putExtra("com.evleto.svphone.external.INCOMING_CALL_CLIP", voipAccount.clip());
                    startIntent.setType("text/plain");
                    // resolveActivity confirms the target activity exists before it is started,
                    // and any throwable from the start is caught and logged, so it does not leave
                    // the handler.
                    ResolveInfo resolveInfo = mService.getPackageManager().resolveActivity(startIntent, 0);
                    if (resolveInfo != null) {
                        try {
                            Log.i(DTAG, "Start APP: " + targetPKG);
                            mService.startActivity(startIntent);
                        } catch(Throwable ex) {
                            Log.e(DTAG, "Exception while trying to start external APP", ex);
                        }
                    } else {
                        Log.i(DTAG, "Unable to start PKG: " + targetPKG);
                    }
                } else {
                    Log.i(DTAG, "External APP not installed...");
                }
            }
        }

        /**
         * Tears the call down locally first, then sends the release. The full Wi-Fi lock is
         * dropped only for an established call, and ringing stops for an unanswered incoming call.
         * Listeners get CLEARED with the remote number before the stored fields are reset. The
         * behavior object is told CALLCLEARED directly, without waiting for the VoIP service's
         * event.
         */
        private void releaseCall() {
            Log.i(DTAG, "Request to release current call");
            if (mCallState == CallState.ESTABLISHED) {
                Log.i(DTAG, "Current call is established - releasing full wifi lock");
                mNetworkController.stopWifiFullLock(PhoneService.class);
            }
            Log.i(DTAG, "Setting normal audio mode");
            final boolean incomingCallWithoutAccept = mCallType == CallType.INCOMING_CALL
                    && mCallState !=  CallState.ESTABLISHED;
            if (incomingCallWithoutAccept) {
                mPhoneAudioManager.stopRinging();
            }
            mPhoneAudioManager.setNormalAudioMode();
            mCallState = CallState.CLEARED;
            Log.i(DTAG, "Notifying call listeners");
            notifyCallStateListeners(CallState.CLEARED, mCallRemoteNumber);
            mCallRemoteName = null;
            mCallRemoteNumber = null;
            mCallStartMode = CallStartMode.UNKNOWN;
            mCallType = CallType.NO_CALL;
            Log.i(DTAG, "Sending Release cmd to VoIPService");
            mVoIPServiceManager.releaseVoIPAccountCall(mVoIPAccount);
            mPhoneServiceBehavior.onVoIPAccountCallEvent(mVoIPAccount, VoIPClientEv.CALLCLEARED);
            Log.i(DTAG, "Release cmd sent");
        }

        private void outgoingCall(final String remoteNumber, final String remoteName, boolean internal) {
            // Only an ESTABLISHED call blocks here; isCallPossible is the fuller check callers can
            // make first.
            if (mCallState == PhoneService.CallState.ESTABLISHED) {
                Log.w(DTAG, "Outgoing Call not possible - another call already pending");
                return;
            }
            if (mVoIPAccount == null || !mVoIPAccount.isRegistered()) {
                Log.w(DTAG, "Outgoing Call not possible - NOT Registered");
                return;
            }
            // Internal numbers go through unchanged. External ones are normalised by VBPhoneUtils,
            // with the stored area codes when the current country is area-coded. A null or empty
            // external number leaves dialNumber null, which is sent as an empty string.
            String dialNumber = null;
            if (internal) {
                dialNumber = remoteNumber;
            } else if (remoteNumber != null && !remoteNumber.isEmpty()) {
                if (mVBCountryManager.isCurrentVBCountryAreaCoded()) {
                    dialNumber = mVBPhoneUtils.getDialAbleNumber(remoteNumber, mAreaCodes);
                } else {
                    dialNumber = mVBPhoneUtils.getDialAbleNumber(remoteNumber);
                }
            }
            // Call details, state and in-call audio are set before dialing.
            mCallRemoteName = remoteName;
            mCallRemoteNumber = remoteNumber;
            mCallStartMode = CallStartMode.FOREGROUND;
            mCallState = CallState.OUTGOING;
            mCallType = CallType.OUTGOING_CALL;
            mPhoneAudioManager.setInCallAudioMode();
            // The behavior object may place the call itself; only when it returns false does the
            // service manager dial.
            if (!mPhoneServiceBehavior.onOutgoingVoIPAccountCall(mVoIPAccount, dialNumber==null?"":dialNumber)) {
                mVoIPServiceManager.outgoingVoIPAccountCall(mVoIPAccount, dialNumber==null?"":dialNumber);
            }
            // Listeners get the number as entered, not the normalised dial number.
            notifyCallStateListeners(CallState.OUTGOING, mCallRemoteNumber);
        }

        /**
         * Only CallStateListener instances are called; other listeners in the shared collection
         * are skipped.
         */
        private void notifyCallStateListeners(final PhoneService.CallState callState, final String callRemoteNumber) {
            synchronized (mListeners) {
                for (GenericEventListener mListener : mListeners) {
                    if (!(mListener instanceof CallStateListener)) continue;
                    ((CallStateListener) mListener).onCallStateChanged(callState, callRemoteNumber);
                }
            }

        }

        private void notifyCallCancelledListeners(String callRemoteName, String callRemoteNumber) {
            synchronized (mListeners) {
                for (GenericEventListener mListener : mListeners) {
                    if (!(mListener instanceof CallStateListener)) continue;
                    ((CallStateListener) mListener).onCallCancelled(callRemoteName, callRemoteNumber);
                }
            }
        }
    }

    /**
     * Receives every line-status notify after the behavior object has seen it.
     */
    interface LineStatusEventListener extends GenericEventListener {
        void onLineStatusEvent(VoIPNotifyLine notifyLine);
    }

    /**
     * FOREGROUND for dialed calls and for incoming calls presented while MainActivity is in front,
     * BACKGROUND for other incoming calls.
     */
    enum CallStartMode {
        UNKNOWN, BACKGROUND, FOREGROUND
    }

    enum CallType {
        OUTGOING_CALL, INCOMING_CALL, NO_CALL
    }

    /**
     * Current call state kept by the dispatcher, with CLEARED as the idle value.
     */
    enum CallState {
        INCOMING, PROGRESS, ESTABLISHED, CLEARED, OUTGOING, HOLD
    }

    /**
     * Message-waiting indicator state, held in the static mMwiState.
     */
    private enum MwiState {
        MWI_OFF, MWI_ON, MWI_UNKNOWN
    }

    /**
     * Call-state, duration and cancellation callbacks, all delivered on the main looper.
     */
    interface CallStateListener extends GenericEventListener {
        void onCallStateChanged(CallState callState, String callRemoteNumber);

        void onCallDurationAvailable(CallState callState, long callDuration);

        void onCallCancelled(String callRemoteName, String callRemoteNumber);
    }

    /**
     * Kept in the service's own list, not the dispatcher's, and called with the new state.
     */
    interface MwiStateChangedListener {
        void onMwiStateChanged(MwiState mwiState);
    }

    /**
     * Splits on availability alone; the SSID is passed on only when the network is available.
     */
    private void onNetworkChanged(final String wifiSSID, final boolean networkAvailable) {
        Log.i(DTAG, "Network change event received - Connected: " + networkAvailable);
        if (networkAvailable) {
            onNetworkAvailable(wifiSSID);
        } else {
            onNetworkUnAvailable();
        }
    }

    private void onNetworkAvailable(String wifiSSID) {
        Log.i(DTAG, "Network now available");
        mPhoneServiceBehaviorVB.onNetworkConnected(wifiSSID);
    }

    private void onNetworkUnAvailable() {
        Log.i(DTAG, "Network not available...");
        mPhoneServiceBehaviorVB.onNetworkDisconnected();
    }


    /**
     * Marks the account UNREGISTERED and runs the release path directly on the calling thread, so
     * listeners hear the call end before the binding is dropped. With no account, only the unbind
     * happens.
     */
    private void unbindVoIPService() {
        Log.i(DTAG, "UnBinding VoIP Service...");
        if (mVoIPAccount != null) {
            // Set before onCallReleased, so anything that reads the account during the release
            // sees it unregistered.
            mVoIPAccount.setRegState(VoIPClientEv.UNREGISTERED);
            mVoIPAccountEventDispatcher.onCallReleased(mVoIPAccount);
        }
        mVoIPServiceManager.unbindService();
    }

    /**
     * Called once from onCreate. The account is cleared, so onConnected has nothing to register
     * until registerVoIPAccount stores one.
     */
    private void performPhoneServiceBoot() {
        Log.i(DTAG, "Booting...");
        mPhoneServiceStarted = true;
        mPhoneServiceBooting = false;
        mVoIPAccount = null;
        mPhoneServiceBehaviorVB.onPhoneServiceBooted();
    }

    /**
     * Does nothing below Android O, where the service was started with startService.
     */
    private void publishForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id is shared with updateForegroundNotification, so later updates replace this
            // notification instead of adding another.
            startForeground(Notify.NOTIFY_PHONESERVICE_STATUS_ID, generateNotification());
        }
    }

    /**
     * On Android O and later, reposts a freshly generated notification under the same id.
     */
    private void updateForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification notification = generateNotification();
            mNotificationManager.notify(Notify.NOTIFY_PHONESERVICE_STATUS_ID, notification);
        }
    }

    /**
     * Builds the status notification from the behavior object's current VB registration state;
     * tapping it opens MainActivity in a fresh task.
     */
    private Notification generateNotification() {
        String displayMessage;

        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("com.evleto.svphone.notify.base_status");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Bitmap largeIcon = UIUtils.getBitmap(this, R.drawable.ic_launcher);

        final VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(this);

        // CONNECTING and CONNECTION_FAILED name the registration when one exists; any state not
        // listed shows the disconnected text.
        switch (mPhoneServiceBehaviorVB.getVBRegistrationState()) {
            case CONNECTED:
                displayMessage = getString(R.string.pref_system_network_connected);
                break;
            case NO_WIFI:
                displayMessage = getString(R.string.no_wifi);
                break;
            case NO_NETWORK:
                displayMessage = getString(R.string.CLOUD_NO_INTERNET_CONNECTION);
                break;
            case WRONG_WIFI:
                displayMessage = getString(R.string.wrong_wifi_msg, "Android");
                break;
            case NOT_CONFIGURED:
                displayMessage = getString(R.string.banner_not_configured);
                break;
            case CONNECTING:
                if (registration != null) {
                    displayMessage = getString(R.string.registering_fmt, registration.basename());
                } else {
                    displayMessage = getString(R.string.sip_status_connecting);
                }
                break;
            case CONNECTION_FAILED:
                if (registration != null) {
                    Log.i(DTAG, "Set to Register Fail...");
                    displayMessage = getString(R.string.fail_to_register_fmt, registration.basename());
                } else {
                    displayMessage = getString(R.string.sip_error_request_timeout);
                }
                break;
            default:
                displayMessage = getString(R.string.sip_error_disconnected);
                break;
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, "com.evleto.svphone.notify.channel_id").setShowWhen(false);

        builder.setContentIntent(contentIntent);
        builder.setContentTitle(getString(R.string.voicebridge_mixedcase));
        builder.setContentText(displayMessage);
        builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(R.drawable.ic_notification_white);
        builder.setGroup("com.evleto.svphone.notify.group.phoneservice_status");
        // On Lollipop and later this category is replaced by CATEGORY_STATUS below.
        builder.setCategory("VoiceBridge Status");
        builder.setColor(UIUtils.getColor(this, R.color.accent));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Status updates posted with notify() do not alert the user again.
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        }
        // On Android M and later the notification becomes the group summary only when the app has
        // no active notifications at build time, for example on the first post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mNotificationManager.getActiveNotifications().length == 0) {
            builder.setGroupSummary(true);
        }
        return builder.build();
    }
}
