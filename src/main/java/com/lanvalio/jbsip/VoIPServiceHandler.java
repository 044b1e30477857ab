/*
 * Serializes all SIP work for the service on one handler thread. Client Messengers send numbered
 * requests that carry a marshalled account. Registration stores the account, together with the
 * reply Messenger, in a map keyed by its SIP URI; later commands look the account up there and
 * forward text commands to the native stack. The native event thread posts raw event text back
 * through this handler, where it is split into single events, routed to an account by its JACCOUNT
 * value, applied to the stored account and sent to that account's Messenger.
 */
package com.lanvalio.jbsip;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.common.base.Objects;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.Log;

import java.util.HashMap;

class VoIPServiceHandler extends Handler {

    /**
     * Request codes read from message.what. The two post methods below use 999 and 1000 for data
     * and exit notices from the event thread.
     */
    private static final int WHAT_START_SIPCLIENT_THREADS = -1;
    private static final int WHAT_REGISTER = 0;
    private static final int WHAT_REREGISTER = 1;
    private static final int WHAT_UNREGISTER = 2;
    private static final int WHAT_CALL = 3;
    private static final int WHAT_MUTE = 4;
    private static final int WHAT_HOLD = 5;
    private static final int WHAT_ACCEPT = 6;
    private static final int WHAT_RELEASE = 7;
    private static final int WHAT_DTMF = 8;
    private static final int WHAT_CALL_DURATION = 9;
    private static final int WHAT_RESET_TRANSPORT = 10;
    private static final int WHAT_VOIPCLIENT_EVTHREAD_DATA = 999;
    private static final int WHAT_VOIPCLIENT_EVTHREAD_EXIT = 1000;

    /**
     * Pairs a registered account with the Messenger that registered it. Equality compares the URI
     * only, which is the same value the map uses as its key.
     */
    private static class VoIPClient {
        final String uri;
        final VoIPAccount account;
        final Messenger messenger;

        VoIPClient(final Messenger messenger, final VoIPAccount account) {
            this.uri = computeUri(account);
            this.account = account;
            this.messenger = messenger;
        }

        static String computeUri(final VoIPAccount account) {
            return "sip:" + account.authname() + ":" + account.authpassword() + "@" + account.domain();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof VoIPClient)) {
                return false;
            }

            VoIPClient voipClient = (VoIPClient) obj;
            return Objects.equal(uri, voipClient.uri);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.messenger, this.account, this.uri);
        }
    }

    /**
     * Keyed by computeUri. Entries are added only by pushVoIPAccount and removed only when quit
     * clears the map.
     */
    private final HashMap<String, VoIPClient> mVoIPClientsMap;

    private final GenericSettings mSettings;
    private final HandlerThread mHandlerThread;
    /**
     * Both thread references are set on the handler thread when the SIP threads start, and set
     * back to null by the quit methods.
     */
    private SIPClientMainLoopThread mSIPClientMainLoopThread = null;
    private SIPClientEvThread mSIPClientEvThread = null;

    VoIPServiceHandler(final HandlerThread handlerThread, final GenericSettings settings) {
        // All messages run on the given thread's looper, so handleMessage calls never overlap.
        super(handlerThread.getLooper());
        this.mVoIPClientsMap = new HashMap<>();
        this.mSettings = settings;
        this.mHandlerThread = handlerThread;
    }

    /**
     * Post message onto Handler's queue to notify that the SIP client EV Thread exited
     */
    void postVoIPClientEvThreadExit() {
        this.sendEmptyMessage(WHAT_VOIPCLIENT_EVTHREAD_EXIT);
    }

    /**
     * Post message onto Handler's queue to handle the data received by the voip client
     */
    void postVoIPClientEvThreadData(final String data) {
        // The raw text may hold several events. It travels in obj and is split later, on the
        // handler thread.
        this.sendMessage(this.obtainMessage(WHAT_VOIPCLIENT_EVTHREAD_DATA, data));
    }

    /**
     * Quit this handler
     */
    synchronized void quit() {
        // Quitting the looper drops any queued requests. The account map is cleared even when the
        // thread has already ended.
        Log.i("VoIPServiceHandler", "Request Quit VoIPServiceHandler...");
        if (this.mHandlerThread != null && this.mHandlerThread.isAlive()) {
            this.mHandlerThread.quit();
        }
        this.mVoIPClientsMap.clear();
    }

    /**
     * Start the native SIP client Threads
     */
    synchronized void startSIPClientThreads(final Bundle sipClientBundle) {
        // The request is posted rather than run directly, so the threads are created on the
        // handler thread. The bundle may be null.
        this.sendMessage(obtainMessage(WHAT_START_SIPCLIENT_THREADS, sipClientBundle));
    }

    /**
     * Stop the native SIP client Event Thread
     */
    synchronized void quitSIPClientEvThread() {
        if (this.mSIPClientEvThread != null && this.mSIPClientEvThread.isAlive()) {
            // Stops the thread only if it is running, but drops the reference either way, so a
            // second call does nothing.
            this.mSIPClientEvThread.quit();
        }
        this.mSIPClientEvThread = null;
    }

    /**
     * Stop the native SIP client MainLoop Thread
     */
    synchronized void quitSIPClientMainLoopThread() {
        if (this.mSIPClientMainLoopThread != null && this.mSIPClientMainLoopThread.isAlive()) {
            this.mSIPClientMainLoopThread.quit();
        }
        this.mSIPClientMainLoopThread = null;
    }

    //======================================== VOIPSERVICEHANDLER (Service Thread) ==================================== //

    @Override
    public void handleMessage(final Message message) {
        // Start, register, re-register and the two internal codes are handled first because each
        // needs its own lookup. Every other code unmarshals an account and finds the stored client
        // by URI.
        if (message.what == WHAT_START_SIPCLIENT_THREADS) {
            this.onStartSIPClientThreads((Bundle) message.obj);
            return;
        }

        if (message.what == WHAT_REGISTER) {
            Log.i("VoIPServiceHandler", "Request to Register VoIP Account");
            final VoIPAccount account = VoIPAccount.unMarshal(message);
            // pushVoIPAccount returns null for a URI that is already known, and onRegister then
            // only logs. A repeated REGISTER therefore does not send the native register command
            // again.
            this.onRegister(pushVoIPAccount(message.replyTo, account));
            return;
        }
        if (message.what == WHAT_REREGISTER) {
            Log.i("VoIPServiceHandler", "Request to RE-Register VoIP Account");
            final VoIPAccount account = VoIPAccount.unMarshal(message);
            final VoIPClient voipClient = getVoIPClient(account);
            if (voipClient != null) {
                Log.i("VoIPServiceHandler", "VoIP Account RE-Registering");
                // The state is set on the account decoded from this message, not on the stored
                // one. The native re-register command names no account.
                account.setRegState(VoIPClientEv.REGISTERING);
                Baresip.reregister();
            }
            else {
                Log.i("VoIPServiceHandler", "VoIP client RE-register account empty?");
            }
            return;
        }
        if (message.what == WHAT_VOIPCLIENT_EVTHREAD_DATA) {
            this.onVoIPClientData(message);
            return;
        }
        if (message.what == WHAT_VOIPCLIENT_EVTHREAD_EXIT) {
            this.onVoIPClientEvThreadExit();
            return;
        }

        // A null client means this account was never registered here, and each command below then
        // logs and stops.
        final VoIPAccount account = VoIPAccount.unMarshal(message);
        final VoIPClient voipClient = getVoIPClient(account);
        switch (message.what) {
            case WHAT_UNREGISTER:
                Log.i("VoIPServiceHandler", "Request to Unregister VoIP Account");
                // The request is only logged; the account stays in the map.
                break;

            case WHAT_RESET_TRANSPORT:
                this.onResetTransport(voipClient);
                break;

            case WHAT_CALL: {
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to place outgoing call on unmanaged VoIPAccount");
                    return;
                }
                Log.i("VoIPServiceHandler", "Call param: " + account.clipParam());
                // For example, clip 123, param x and auto answer on give
                // CMD=CALL;DEST=123;PARAM=x;AUTOANSWER=1. A null or empty clip dials 0.
                String command = "CMD=CALL;DEST=" + (account.clip() == null || account.clip().length() == 0 ? "0" : account.clip());
                if (account.clipParam()!= null && !account.clipParam().isEmpty()) {
                    command += ";PARAM=" + account.clipParam();
                }
                if (account.hasOutgoingCallAutoAnswer()) {
                    command += ";AUTOANSWER=1";
                }
                Baresip.cmd(command);
                break;
            }

            case WHAT_MUTE:
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to place outgoing call on unmanaged VoIPAccount");
                    return;
                }
                // The requested flag is read from the incoming copy, then copied onto the stored
                // account that later events report.
                Baresip.cmd("CMD=MUTE;VAL=" + (account.getCallMute() ? "1" : "0"));
                voipClient.account.setCallMute(account.getCallMute());
                break;

            case WHAT_HOLD:
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to place outgoing call on unmanaged VoIPAccount");
                    return;
                }
                Baresip.cmd("CMD=HOLD;VAL=" + (account.getCallHold() ? "1" : "0"));
                voipClient.account.setCallHold(account.getCallHold());
                break;

            case WHAT_ACCEPT:
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to accept call on unmanaged VoIPAccount");
                    return;
                }
                Log.i("VoIPServiceHandler", "Request to accept call");
                Baresip.cmd("CMD=ACCEPT");
                break;

            case WHAT_RELEASE:
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to release call on unmanaged VoIPAccount");
                    return;
                }
                Log.i("VoIPServiceHandler", "Request to release call");
                Baresip.cmd("CMD=RELEASE");
                // The stored call state is marked cleared right away, without waiting for a native
                // event.
                voipClient.account.setCallState(VoIPClientEv.CALLCLEARED);
                break;

            case WHAT_DTMF:
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to place outgoing call on unmanaged VoIPAccount");
                    return;
                }
                Log.i("VoIPServiceHandler", "Request to send dtmf " + account.clip());
                // The DTMF digits travel in the account's clip field.
                Baresip.cmd("CMD=DTMF;VAL=" + account.clip());
                break;

            case WHAT_CALL_DURATION:
                if (voipClient == null) {
                    Log.w("VoIPServiceHandler", "Request to get call duration on non managed VoIPAccount");
                    return;
                }
                Log.i("VoIPServiceHandler", "Request to get call duration");
                Baresip.cmd("CMD=CALL_DURATION");
                break;

            default:
                Log.w("VoIPServiceHandler", "Unhandled command " + message.what);
                // Codes outside the table fall back to Handler's default handling.
                super.handleMessage(message);
                break;
        }
    }

    private void onStartSIPClientThreads(final Bundle sipClientBundle) {
        Log.i("VoIPServiceHandler", "Starting SIP client Threads - Bundle: " + sipClientBundle);
        // Reuses the handler thread's exception handler, which VoIPService installed, so a crash
        // in either native thread also ends the process.
        final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.mHandlerThread.getUncaughtExceptionHandler();
        // A null bundle or a missing key passes a null interface to the main loop.
        final String iface = sipClientBundle != null
                           ? sipClientBundle.getString("com.evleto.svphone.VoIPService.iface")
                           : null;
        this.mSIPClientMainLoopThread =
            new SIPClientMainLoopThread(GenericSettingsManager.ROOTDIR,
                                        this.mSettings.getVersionName(), iface,
                                        this.mSettings.clogging());
        this.mSIPClientMainLoopThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        this.mSIPClientMainLoopThread.start();
        // Spins without sleeping until the main loop thread reports that it has started, so the
        // event thread starts only after the main loop runs. The handler thread is blocked during
        // the wait.
        while (!this.mSIPClientMainLoopThread.isStarted()) { }
        Log.i("VoIPServiceHandler", "SIP client main loop started!");
        // The event thread is given this handler.
        this.mSIPClientEvThread = new SIPClientEvThread(this);
        this.mSIPClientEvThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        this.mSIPClientEvThread.start();
    }

    private void onRegister(final VoIPClient voipClient) {
        // A null client here comes from a duplicate URI in pushVoIPAccount.
        if (voipClient == null) {
            Log.i("VoIPServiceHandler", "Null VoIPClient supplied for REGISTER");
            return;
        }
        final VoIPAccount account = voipClient.account;
        if (account == null) {
            Log.i("VoIPServiceHandler", "Null VoIPAccount supplied for REGISTER");
            return;
        }
        Log.i("VoIPServiceHandler", "New VoIP Account registering");
        new VoIPClientCmd.Builder().register(account, voipClient.uri).send();
    }

    private void onResetTransport(final VoIPClient voipClient) {
        if (voipClient == null) {
            Log.w("VoIPServiceHandler", "Request to reset transport on non managed VoIPAccount");
            return;
        }
        final VoIPAccount account = voipClient.account;
        if (account == null) {
            Log.i("VoIPServiceHandler", "Null VoIPAccount supplied for RESET Transport");
            return;
        }
        Log.i("VoIPServiceHandler", "Request to Reset Transport: " + voipClient.account);

        // Checks the stored account's last event, not the request copy. While an incoming call is
        // pending, no reset is sent.
        if (voipClient.account.Event() == VoIPClientEv.CALLINCOMING) {
            Log.w("VoIPServiceHandler", "Client in state INCOMING - Skipping Reset Transport...");
            return;
        }

        new VoIPClientCmd.Builder().resetTransport(account, voipClient.uri).send();
    }

    private void onVoIPClientData(final Message message) {
        final String data = (String) message.obj;
        // Splitting on EV= removes the marker and leaves an empty first piece. For example,
        // "EV=A;x EV=B;y" gives "", "A;x " and "B;y"; the empty piece is skipped and the others
        // get EV= put back in front.
        final String[] voipClientEvents = data.split("EV=");
        for (String voipClientEvent : voipClientEvents) {
            if (voipClientEvent == null || voipClientEvent.trim().isEmpty()) {
                continue;
            }
            this.onVoIPClientEvent(String.format("EV=%s", voipClientEvent));
        }
    }

    private void onVoIPClientEvent(final String data) {
        // Routing needs a JACCOUNT value that matches a stored URI. Otherwise only the part before
        // the first semicolon is logged.
        final VoIPClient voipClient = getVoIPClient(data);
        if (voipClient == null) {
            Log.w("VoIPServiceHandler", "Received SIPClient event for non managed VoIPAccount - " + data.split(";")[0]);
            return;
        }

        final VoIPClientEv ev = VoIPClientEv.fromEvdata(data);
        if (ev == VoIPClientEv.UNKNOWN) {
            Log.w("VoIPServiceHandler", "Received unhandled VoIPClient event - " + data.split(";")[0]);
            return;
        }
        // The raw data is stored on the account before any of the parse calls below run.
        voipClient.account.setEventData(data);

        Log.i("VoIPServiceHandler", "VoIPClient Event: " + ev);

        switch (ev) {
            case REGISTERED:
            case UNREGISTERED:
            case REGISTER_FAIL:
            case RESET_TRANSPORT_ERROR:
            case REGISTERING: {
                // This is computed before parseRegisterEvent changes the account. A REGISTERED
                // event for an account that is already registered therefore updates the account
                // but sends nothing to the client.
                final boolean wasRegistered =
                    voipClient.account.isRegistered() && ev == VoIPClientEv.REGISTERED;
                voipClient.account.parseRegisterEvent(ev);
                if (wasRegistered) {
                    Log.i("VoIPServiceHandler", "VoIPAccount " + voipClient.account.authname() + " is still REGISTERED");
                    return;
                }
                break;
            }

            case CALLINCOMING:
                voipClient.account.parseIncomingCall();
                break;

            case CALLDURATION:
                voipClient.account.parseCallDuration();
                break;

            case NOTIFY:
                voipClient.account.parseNotifyEvent();
                break;
        }
        // Call events also update the call state. Every event that gets this far then becomes the
        // account's current event and is sent, as a marshalled account, to the Messenger that
        // registered it.
        if (ev.isCallEv()) {
            Log.i("VoIPServiceHandler", "Updating call state to: " + ev);
            voipClient.account.setCallState(ev);
        }
        voipClient.account.setEvent(ev);
        final Message event = VoIPAccount.marshal(ev.what(), voipClient.account);
        try {
            voipClient.messenger.send(event);
        }
        catch (RemoteException pe) {
            Log.e("VoIPServiceHandler", "Unable to send VoIPClient Event " + ev, pe);
        }
        // Call info is cleared only after the CALLCLEARED message is built and sent, so that
        // message still carries the final call details.
        if (ev.equals(VoIPClientEv.CALLCLEARED)) {
            voipClient.account.clearCallInfo();
        }
    }

    private void onVoIPClientEvThreadExit() {
        Log.i("VoIPServiceHandler", "VoIPClientEvThread exit...");
        final VoIPClientEv ev = VoIPClientEv.EXIT;
        // This only updates the stored accounts; no client Messenger is told about the exit.
        for (VoIPClient voipClient: this.mVoIPClientsMap.values()) {
            voipClient.account.setEvent(ev);
            voipClient.account.setEventData(ev.evStr());
        }
    }


    //======================================== VOIPSERVICEHANDLER (VoIPService Methods) =================================== //

    private VoIPClient getVoIPClient(final String data) {
        // Scans the map in order and returns the first client whose URI appears anywhere in the
        // text. HashMap iteration has no fixed order.
        for (VoIPClient voipClient: this.mVoIPClientsMap.values()) {
            if (data.contains("JACCOUNT=" + voipClient.uri)) {
                return voipClient;
            }
        }

        return null;
    }

    private VoIPClient getVoIPClient(final VoIPAccount account) {
        // Exact key lookup; a null account gives null.
        return account == null ? null : this.mVoIPClientsMap.get(VoIPClient.computeUri(account));
    }

    /**
     * Stores the request's replyTo Messenger, which receives every later event for this account.
     * Returns null when the URI is already present, leaving the first registration unchanged.
     */
    private VoIPClient pushVoIPAccount(final Messenger messenger, final VoIPAccount account) {
        final String uri = VoIPClient.computeUri(account);
        if (this.mVoIPClientsMap.containsKey(uri)) {
            Log.w("VoIPServiceHandler", "The VoIP Account is already known: " + account.authname());
            return null;
        }

        final VoIPClient voipClient = new VoIPClient(messenger, account);
        this.mVoIPClientsMap.put(uri, voipClient);
        return voipClient;
    }
}
