/*
 * Links the app process to VoIPService through Android Messengers. Public methods set fields on a
 * VoIPAccount and post a numbered command to a background handler thread. When the service is
 * bound and connected, that thread marshals the account and sends it. Each sent message carries a
 * reply Messenger that wraps the event dispatcher, so events the service sends back are
 * unmarshaled on the main looper and passed to registered VoIPServiceListeners by event type. The
 * first getInstance call builds the command thread and reply Messenger that every instance method
 * relies on; listener registration is static and works before that.
 */
package com.lanvalio.jbsip;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.Log;

/**
 * Every field is static, so the single instance from getInstance is only a handle; its methods and
 * the static listener methods all act on the same process-wide state.
 */
@SuppressLint("StaticFieldLeak")
public final class VoIPServiceManager {

    private static final String TAG = "VoIPServiceManager";

    private static VoIPServiceManager instance;
    /**
     * Runs on its own background HandlerThread, so commands are marshaled and sent off the
     * caller's thread; it is assigned once, in init.
     */
    private static VoIPServiceCMDHandler mVoIPServiceCMDHandler;
    /**
     * Wraps the event dispatcher and is attached as replyTo to every command, so anything the
     * service sends back is handled on the main looper.
     */
    private static Messenger mVoIPServiceMsgReceiver;
    private static Intent mVoIPServiceIntent;
    /**
     * Null until onServiceConnected and again after unbindService; both the command senders and
     * the event gates check it together with mVoIPServiceBound.
     */
    private static Messenger mVoIPServiceMsgSender;
    /**
     * True from a successful bindService request, before the connection callback fires, until
     * unbindService; onServiceDisconnected does not clear it.
     */
    private static boolean mVoIPServiceBound;
    private static Context mContext;
    /**
     * Connection callbacks arrive on the main thread; the disconnect callback only notifies
     * listeners and leaves the sender and bound flag set, so only unbindService resets them.
     */
    private static final ServiceConnection mVoIPServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "VoIP Service connected!");
            mVoIPServiceMsgSender = new Messenger(binder);
            mVoIPServiceEventDispatcher.onConnected(binder);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Remote VoIP Service Process disconnected!");
            mVoIPServiceEventDispatcher.onDisconnected();
        }
    };

    /**
     * Created at class load on the main looper, so listeners can register before getInstance, and
     * every listener callback runs on the main thread.
     */
    private static final VoIPServiceEventDispatcher mVoIPServiceEventDispatcher = new VoIPServiceEventDispatcher(Looper.getMainLooper());

    private VoIPServiceManager(Context context, String from) {
        init(context, from);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance and one command thread;
     * later calls ignore their context, and the caller label only appears in init's logs.
     */
    public static synchronized VoIPServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new VoIPServiceManager(context, Log.getCaller());
        }
        return instance;
    }

    /**
     * Serializes outgoing commands on the background thread: each message's what selects the
     * command and its obj is the VoIPAccount to marshal.
     */
    private static class VoIPServiceCMDHandler extends Handler {
        VoIPServiceCMDHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            // The cast runs before the switch for every code, so obj must be a VoIPAccount even
            // when the code ends in the default branch.
            VoIPAccount voIPAccount = (VoIPAccount) message.obj;

            switch (message.what) {

                case 6: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_ACCEPT: " + voIPAccount);
                    onVoIPAccountCallAccept(voIPAccount);
                    break;
                }
                case 8: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_DTMF: " + voIPAccount);
                    onVoIPAccountCallDTMF(voIPAccount);
                    break;
                }
                case 3: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_OUTGOING: " + voIPAccount);
                    onVoIPAccountCallOutgoing(voIPAccount);
                    break;
                }
                case 7: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_RELEASE: " + voIPAccount);
                    onVoIPAccountCallRelease(voIPAccount);
                    break;
                }
                case 5: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_HOLD: " + voIPAccount);
                    onVoIPAccountHoldCall(voIPAccount);
                    break;
                }
                case 4: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_MUTE: " + voIPAccount);
                    onVoIPAccountMuteCall(voIPAccount);
                    break;
                }
                case 9: {
                    Log.i(TAG, "Sending VoIPService CMD_CALL_DURATION: " + voIPAccount);
                    onVoIPAccountGetCallDuration(voIPAccount);
                    break;
                }
                case 0: {
                    Log.i(TAG, "Sending VoIPService CMD_REGISTER: " + voIPAccount);
                    onVoIPAccountRegister(voIPAccount);
                    break;
                }
                case 1: {
                    Log.i(TAG, "Sending VoIPService CMD_REREGISTER: " + voIPAccount);
                    onVoIPAccountReregister(voIPAccount);
                    break;
                }
                case 10: {
                    Log.i(TAG, "Sending VoIPService CMD_RESET_TRANSPORT: " + voIPAccount);
                    onVoIPAccountResetTransport(voIPAccount);
                    break;
                }
                // Any code not listed above is only logged and dropped.
                default: {
                    Log.w(TAG, "Unhandled VoIPService CMD " + message.what);
                }
            }
        }

        /**
         * Called from unbindService; the final removeCallbacksAndMessages(null) empties the whole
         * queue, including delayed reset-transport messages and any posted Runnables.
         */
        private synchronized void cancelAllCMD() {
            Log.i(TAG, "Cancelling all pending cmd - If any...");
            removeMessages(0);
            removeMessages(1);
            removeMessages(6);
            removeMessages(7);
            removeMessages(3);
            removeMessages(8);
            removeMessages(5);
            removeMessages(4);
            removeMessages(9);
            removeMessages(10);
            removeCallbacksAndMessages(null);
        }

        // Drops pending register (0) and re-register (1) commands
        private synchronized void cancelRegisters() {
            Log.i(TAG, "Cancelling all pending register cmd - If any...");
            // removeMessages matches on the code alone, so a pending register for any account is
            // dropped, not only one for the account being registered now.
            removeMessages(0);
            removeMessages(1);
        }

        /**
         * Lets resetTransportVoIPAccount keep at most one reset pending, which also replaces a
         * delayed reset that has not fired yet.
         */
        private synchronized void cancelResetTransport() {
            Log.i(TAG, "Cancelling all pending reset transport cmd - If any...");
            removeMessages(10);
        }

        /**
         * Every sender follows one pattern: skip with a warning unless bound and connected,
         * marshal with the command code, attach the reply Messenger, and log a send failure rather
         * than rethrow it. A command that hits a skip branch is discarded, not requeued, so
         * commands issued between bindService and onServiceConnected are lost.
         */
        private void onVoIPAccountRegister(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send Register - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send Register - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(0, account);
                // replyTo gives the receiving side a Messenger that routes back to the event
                // dispatcher.
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send Register command to VoIP Service", e);
                }
            }
        }

        private void onVoIPAccountReregister(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send ReRegister - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send ReRegister - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(1, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send Reregister command to VoIP Service", e);
                }
            }
        }

        private void onVoIPAccountCallAccept(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send call accept - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send Call accept - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(6, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send Call accept command to VoIP Service", e);
                }
            }
        }

        /**
         * Sent after releaseVoIPAccountCall has already marked the account CALLCLEARED locally.
         */
        private void onVoIPAccountCallRelease(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send call release - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send call release - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(7, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send Call accept command to VoIP Service", e);
                }
            }
        }

        private void onVoIPAccountCallOutgoing(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send outgoing call - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send outgoing call - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(3, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send outgoing call command to VoIP Service", e);
                }
            }
        }

        /**
         * The DTMF key travels in the account's outgoing-number field, where dtmfVoIPAccountCall
         * puts it.
         */
        private void onVoIPAccountCallDTMF(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send call dtmf - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send call dtmf - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(8, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send outgoing call command to VoIP Service", e);
                }
            }
        }

        private void onVoIPAccountHoldCall(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send call hold - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send call hold - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(5, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send call HOLD command to VoIP Service", e);
                }
            }
        }

        private void onVoIPAccountMuteCall(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send call mute - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send call mute - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(4, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send call MUTE command to VoIP Service", e);
                }
            }
        }

        /**
         * Only requests the duration; a CALLDURATION event that comes back is routed to
         * onVoIPAccountCallEvent.
         */
        private void onVoIPAccountGetCallDuration(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to get call duration - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send get Call duration - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(9, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send call duration command to VoIP Service", e);
                }
            }
        }

        /**
         * Runs immediately or after the delay given to resetTransportVoIPAccount; the bound and
         * sender checks use their values at the moment the message fires, not when it was posted.
         */
        private void onVoIPAccountResetTransport(VoIPAccount account) {
            if (!mVoIPServiceBound) {
                Log.w(TAG, "Unable to send reset transport - VoIPService not bound");
            } else if (mVoIPServiceMsgSender == null) {
                Log.w(TAG, "Unable to send reset transport - Messenger not yet allocated");
            } else {
                Message message = VoIPAccount.marshal(10, account);
                message.replyTo = VoIPServiceManager.mVoIPServiceMsgReceiver;
                try {
                    mVoIPServiceMsgSender.send(message);
                } catch (Throwable e) {
                    Log.e(TAG, "Unable to send reset transport command to VoIP Service", e);
                }
            }
        }
    }

    /**
     * Keeping the application context avoids holding an Activity in static fields. The handler thread is never quit, so it lives as
     * long as the process.
     */
    private void init(Context context, String from) {
        Log.i(TAG, "Initializing from " + from + " ...");
        mContext = context.getApplicationContext();
        mVoIPServiceIntent = new Intent(mContext, VoIPService.class);
        mVoIPServiceMsgReceiver = new Messenger(mVoIPServiceEventDispatcher);
        // The thread is started before its looper is read, because getLooper returns a looper only
        // once the thread is running.
        HandlerThread handlerThread = new HandlerThread("VoIPServiceManager-VoIPServiceCMDHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mVoIPServiceCMDHandler = new VoIPServiceCMDHandler(handlerThread.getLooper());
        Log.i(TAG, "Initialize from " + from + " END!");
    }

    /**
     * Does nothing while already bound, so a new configuration only takes effect after
     * unbindService. The bound flag takes bindService's return value, so a false return leaves it
     * false and a later call can retry.
     */
    public synchronized void bindService(Bundle configuration) {
        Log.i(TAG, "Request to bind VoIPService");
        if (mVoIPServiceBound) {
            Log.i(TAG, "Request to bound VoIPService while already bound");
            return;
        }
        // The configuration bundle rides on the reused bind Intent under this key; putExtra
        // replaces any bundle left from an earlier bind.
        mVoIPServiceIntent.putExtra("com.evleto.svphone.VoIPService.bundle", configuration);
        mVoIPServiceBound = mContext.bindService(mVoIPServiceIntent, mVoIPServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Order matters: still-queued commands and events are dropped first so nothing stale is sent
     * or delivered, then the connection is released. Android's unbindService throws
     * IllegalArgumentException for a connection that is not bound, hence the check. Resetting both
     * fields makes later commands log and skip, and makes the dispatcher drop account events.
     */
    public synchronized void unbindService() {
        Log.i(TAG, "Request to unbind VoIPService");
        mVoIPServiceCMDHandler.cancelAllCMD();
        mVoIPServiceEventDispatcher.clearPendingEvents();
        if (mVoIPServiceBound) {
            mContext.unbindService(mVoIPServiceConnection);
        }
        mVoIPServiceBound = false;
        mVoIPServiceMsgSender = null;
    }

    /**
     * Static, and backed by the dispatcher created at class load, so listeners can be added before
     * getInstance.
     */
    public static void registerVoIPServiceListener(VoIPServiceListener listener) {
        Log.i(TAG, "Request to register VoIPServiceListener " + listener);
        mVoIPServiceEventDispatcher.register(listener);
    }

    public static void unregisterVoIPServiceListener(VoIPServiceListener listener) {
        Log.i(TAG, "Request to unregister VoIPServiceListener " + listener);
        mVoIPServiceEventDispatcher.unregister(listener);
    }

    /**
     * Callable from any thread: each command method only updates the account and queues a message,
     * and the send happens later on the command thread.
     */
    public void acceptVoIPAccountCall(VoIPAccount account) {
        Message message = mVoIPServiceCMDHandler.obtainMessage(6, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * The account is marked CALLCLEARED locally right away, before the service has acted on the
     * release.
     */
    public void releaseVoIPAccountCall(VoIPAccount account) {
        account.setCallState(VoIPClientEv.CALLCLEARED);
        Message message = mVoIPServiceCMDHandler.obtainMessage(7, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * The hold flag is stored on the account object itself, which is marshaled only when the
     * queued message runs, so any later change to the same object before then is what gets sent.
     */
    public void holdVoIPAccountCall(VoIPAccount account, boolean holdOne) {
        account.setCallHold(holdOne);
        Message message = mVoIPServiceCMDHandler.obtainMessage(5, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    public void muteVoIPAccountCall(VoIPAccount account, boolean muteOne) {
        account.setCallMute(muteOne);
        Message message = mVoIPServiceCMDHandler.obtainMessage(4, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    public void getVoIPAccountCallDuration(VoIPAccount account) {
        Message message = mVoIPServiceCMDHandler.obtainMessage(9, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * The SIP URI goes into the account's outgoing-number field, which dtmfVoIPAccountCall also
     * overwrites.
     */
    public void outgoingVoIPAccountCall(VoIPAccount account, String phoneSipUri) {
        account.setOutgoingCallNumber(phoneSipUri);
        Message message = mVoIPServiceCMDHandler.obtainMessage(3, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * Also stores customHeader as the outgoing call parameter; the two-argument form leaves any
     * parameter set earlier on the account untouched.
     */
    public void outgoingVoIPAccountCall(VoIPAccount account, String phoneSipUri, String customHeader) {
        account.setOutgoingCallNumber(phoneSipUri);
        account.setOutgoingCallParam(customHeader);
        Message message = mVoIPServiceCMDHandler.obtainMessage(3, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    public void dtmfVoIPAccountCall(VoIPAccount account, String dtmfKey) {
        account.setOutgoingCallNumber(dtmfKey);
        Message message = mVoIPServiceCMDHandler.obtainMessage(8, account);
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * The message is obtained first but queued only after cancelRegisters, so the cancel cannot
     * remove it; swapping the last two steps would drop the new register as well. Example:
     * register(A) then reRegisterVoIPAccount(A) before the thread runs leaves only code 1 queued.
     */
    public void registerVoIPAccount(VoIPAccount account) {
        account.setRegState(VoIPClientEv.REGISTERING);
        Message message = mVoIPServiceCMDHandler.obtainMessage(0, account);
        mVoIPServiceCMDHandler.cancelRegisters();
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * Shares the register slot: any queued register or re-register, for any account, is replaced
     * by this one.
     */
    public void reRegisterVoIPAccount(VoIPAccount account) {
        account.setRegState(VoIPClientEv.REGISTERING);
        Message message = mVoIPServiceCMDHandler.obtainMessage(1, account);
        mVoIPServiceCMDHandler.cancelRegisters();
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * Debounces resets: a pending reset, delayed or not, is replaced. Example: a reset delayed by
     * 5000 ms followed by this call sends one reset now and none later.
     */
    public void resetTransportVoIPAccount(VoIPAccount account) {
        Message message = mVoIPServiceCMDHandler.obtainMessage(10, account);
        mVoIPServiceCMDHandler.cancelResetTransport();
        mVoIPServiceCMDHandler.sendMessage(message);
    }

    /**
     * Example: two calls with 3000 ms made one second apart fire a single reset about 3 s after
     * the second call.
     */
    public void resetTransportVoIPAccount(VoIPAccount account, long delayMillis) {
        Message message = mVoIPServiceCMDHandler.obtainMessage(10, account);
        mVoIPServiceCMDHandler.cancelResetTransport();
        mVoIPServiceCMDHandler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Receives the service's event messages on the main looper and passes them to listeners,
     * dropping account events unless the manager is both bound and connected.
     */
    private static class VoIPServiceEventDispatcher extends GenericEventDispatcher<VoIPServiceListener> {

        private VoIPServiceEventDispatcher(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // unMarshal rebuilds a VoIPAccount, and its Event() picks the listener callback.
            VoIPAccount account = VoIPAccount.unMarshal(message);
            Log.i(TAG, "New VoIPService Event: " + account.Event());

            // Call, registration, NOTIFY and reset-transport-error events go through gated
            // helpers; EXIT is delivered without the gate, and any other event value is ignored.
            switch (account.Event()) {
                case CALLCLEARED:
                case CALLDURATION:
                case CALLESTABLISHED:
                case CALLINCOMING:
                case CALLPROGRESS:
                case CALLRINGING: {
                    onVoIPAccountCallEvent(account);
                    break;
                }
                case REGISTER_FAIL:
                case REGISTERED:
                case REGISTERING:
                case UNREGISTERED: {
                    onVoIPAccountRegisterEvent(account);
                    break;
                }
                case NOTIFY: {
                    onVoIPAccountNotifyEvent(account);
                    break;
                }
                case RESET_TRANSPORT_ERROR: {
                    onVoIPAccountResetTransportError(account);
                    break;
                }
                case EXIT: {
                    onServiceExit();
                    return;
                }
                default:
                    return;
            }
        }

        /**
         * Delegates to the base dispatcher's clearAllEvents; unbindService calls it before
         * releasing the connection.
         */
        void clearPendingEvents() {
            Log.i(TAG, "Clearing all pending events...");
            clearAllEvents();
        }

        /**
         * Called straight from the connection callback, not through the message queue, and not
         * gated on the bound flag.
         */
        void onConnected(IBinder service) {
            synchronized (mListeners) {
                for (VoIPServiceListener listener : mListeners) {
                    Log.i(TAG, "Notify VoIPService CONNECTED to " + listener);
                    listener.onConnected(service);
                }
            }
        }

        void onDisconnected() {
            synchronized (mListeners) {
                for (VoIPServiceListener listener : mListeners) {
                    Log.i(TAG, "Notify VoIPService DISCONNECTED EV to " + listener);
                    listener.onDisconnected();
                }
            }
        }

        /**
         * Reached only through an EXIT event; unlike account events it is delivered even after
         * unbindService has cleared the connection state.
         */
        void onServiceExit() {
            synchronized (mListeners) {
                for (VoIPServiceListener listener : mListeners) {
                    Log.i(TAG, "Notify VoIPService EXIT EV to " + listener);
                    listener.onServiceExit();
                }
            }
        }

        /**
         * Events that arrive when the manager is not bound or not yet connected are logged as junk
         * and not delivered. Listeners are called while the mListeners lock is held.
         */
        void onVoIPAccountRegisterEvent(VoIPAccount account) {
            if (!mVoIPServiceBound || mVoIPServiceMsgSender == null) {
                Log.i(TAG, "Skip junk REGISTER event...");
            } else {
                synchronized (mListeners) {
                    for (VoIPServiceListener listener : mListeners) {
                        Log.i(TAG, "Notify VoIPService REG EV to " + listener);
                        listener.onVoIPAccountRegisterEvent(account, account.Event());
                    }
                }
            }
        }

        /**
         * Same gate as registration events, for the six call-related event values.
         */
        void onVoIPAccountCallEvent(VoIPAccount account) {
            if (!(mVoIPServiceBound && mVoIPServiceMsgSender != null)) {
                Log.i(TAG, "Skip junk CALL event...");
            } else {
                synchronized (mListeners) {
                    for (VoIPServiceListener listener : mListeners) {
                        Log.i(TAG, "Notify VoIPService CALL EV to " + listener);
                        listener.onVoIPAccountCallEvent(account, account.Event());
                    }
                }
            }
        }

        /**
         * Same gate; NOTIFY events reach listeners only while the manager is bound and connected.
         */
        void onVoIPAccountNotifyEvent(VoIPAccount account) {
            if (!(mVoIPServiceBound && mVoIPServiceMsgSender != null)) {
                Log.i(TAG, "Skip junk NOTIFY event...");
            } else {
                synchronized (mListeners) {
                    for (VoIPServiceListener listener : mListeners) {
                        Log.i(TAG, "Notify VoIPService NOTIFY EV to " + listener);
                        listener.onVoIPAccountNotifyEvent(account, account.Event());
                    }
                }
            }
        }

        /**
         * Same gate; listeners receive only the account, since the event is always
         * RESET_TRANSPORT_ERROR here.
         */
        void onVoIPAccountResetTransportError(VoIPAccount account) {
            if (!(mVoIPServiceBound && mVoIPServiceMsgSender != null)) {
                Log.i(TAG, "Skip junk RESET Transport Error event...");
            } else {
                synchronized (mListeners) {
                    for (VoIPServiceListener listener : mListeners) {
                        Log.i(TAG, "Notify VoIPService Reset Transport Error to" + listener);
                        listener.onVoIPAccountResetTransportError(account);
                    }
                }
            }
        }
    }
}
