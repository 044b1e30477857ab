/*
 * Runs the in-call screen as a fragment nested under a UICallManager parent. Each onResume
 * registers it as PhoneService's call state listener, checks that a call still exists and fills
 * UICallController with the peer, status, mute and hold state. onPause unregisters it and posts an
 * in-call notification. Taps in the controller come back through the UICallControllerListener
 * methods and go to PhoneService. State callbacks from PhoneService update the controller. The
 * static mIncomingCall bundle says whether the call still rings, and mReleased makes sure the
 * parent is told only once that the call ended.
 */
package com.evleto.svphone;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.svphone.view.UICallController;
import com.evleto.svphone.view.UICallControllerListener;
import com.evleto.svphone.view.UICallManager;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;

/**
 * The in-call screen: shows the peer and the call's state, answers an incoming call, and passes
 * the user's actions (release, mute, hold, DTMF) to PhoneService. Its parent, UIMain, is told when
 * the call ends here or by the peer.
 */
public class UICall extends UIBase implements UICallControllerListener, PhoneService.CallStateListener {
    private static final String DTAG = "UICall";

    /**
     * The incoming call UIMain announced (UIMain.EXTRA_INCOMING_CALL*), until it is answered or
     * ends; kept statically as the screen may not exist yet.
     */
    private static final Bundle mIncomingCall = new Bundle();

    private UICallController mController;
    private UICallManager mUICallManager;
    private EventNotifyManager mEventNotifyManager;
    private View mKeypad;
    private View mReleaseButtons;
    private View mAnswerButtons;
    /**
     * Set once the call ends through release() or onCallEnded(). It stops a second end notice to
     * the parent and stops onPause from posting the in-call notification. It is cleared on each
     * onResume.
     */
    private boolean mReleased = false;

    public UICall() {
    }

    /**
     * Prepares the screen for an incoming call.
     *
     * @param extras UIMain.EXTRA_INCOMING_CALL, _NUMBER and _RESTRICTED
     */
    public static void onIncomingCall(Bundle extras) {
        mIncomingCall.clear();
        mIncomingCall.putAll(extras);
    }

    /**
     * Leaves the call screen for the screen it covered.
     */
    public void close() {
        onUIBaseBackToParent();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement UICallManager, or this cast throws
        // ClassCastException.
        mUICallManager = (UICallManager) getParentFragment();
        mEventNotifyManager = EventNotifyManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mController = new UICallController(view.getContext())
                .setTag(this)
                .setListener(this)
                .setActivity((AppCompatActivity) getActivity());
        mController.onViewCreated(view);
        mKeypad = view.findViewById(R.id.dialpad_call_keypad);
        mReleaseButtons = view.findViewById(R.id.dialpad_intcall_release);
        mAnswerButtons = view.findViewById(R.id.dialpad_intcall_answer);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");
        // A resumed screen starts unreleased, so a call that ends while the screen is shown is
        // reported again.
        mReleased = false;
        // While the screen is visible, the notification that onPause posted is removed.
        mEventNotifyManager.cancelInCallNotification();
        PhoneService.registerCallStateListener(this);
        mController.onResume();
        PhoneService service = PhoneService.getInstance();
        // The call may have ended while the screen was away. In that case the pending incoming
        // call is dropped and the parent is told, as for a peer release, so the screen closes.
        if (service == null || !PhoneService.hasCallOngoing()) {
            Log.i(DTAG, "No call ongoing any more");
            mIncomingCall.clear();
            mUICallManager.onCallPeerRelease(this);
            return;
        }
        mController.setPeerName(service.getRemoteName()).setPeerNumber(service.getRemoteNumber());
        // getBoolean gives false when the key is missing, so a cleared bundle shows the release
        // buttons. For example, an answered or outgoing call gives false.
        boolean ringing = mIncomingCall.getBoolean(UIMain.EXTRA_INCOMING_CALL);
        showAnswerButtons(ringing);
        // A call already established shows no status, as when its ESTABLISHED state came.
        boolean established = service.getCallState() == PhoneService.CallState.ESTABLISHED;
        mController.setCallStatus(established ? "" : getString(ringing ? R.string.INCOMING_CALL : R.string.OUTGOING_CALL))
                .setCallMute(service.hasCallMuted())
                .setCallPause(service.hasCallHeld());
        // A call established before this screen showed gets its controls and timer now.
        service.getCallDuration();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(DTAG, "onPause()");
        PhoneService.unregisterCallStateListener(this);
        mController.onPause();
        PhoneService service = PhoneService.getInstance();
        // A notification is posted only while a call is live that the user did not release, for
        // example when leaving the screen mid-call.
        if (!mReleased && service != null && PhoneService.hasCallOngoing()) {
            mEventNotifyManager.notifyInCall(getString(R.string.in_call_with, service.getRemoteNumber()));
        }
    }

    @Override
    public void onDestroy() {
        // mController is null if no view was ever created, as it is set only in onViewCreated.
        if (mController != null) {
            mController.onDestroy();
        }
        super.onDestroy();
    }

    private void showAnswerButtons(boolean show) {
        // INVISIBLE rather than GONE keeps both button rows in the layout, so swapping them does
        // not move the other views.
        mAnswerButtons.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mReleaseButtons.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void release() {
        // mReleased is set before the service releases the call. A CLEARED callback that follows
        // is then ignored by onCallEnded, and the parent hears onCallRelease, not
        // onCallPeerRelease.
        mReleased = true;
        mIncomingCall.clear();
        mController.onCallRelease();
        PhoneService service = PhoneService.getInstance();
        if (service != null) {
            service.releaseCall();
        }
        mUICallManager.onCallRelease(this);
    }

    private void onCallEnded() {
        // A call can end by CLEARED or by onCallCancelled. The guard lets only the first of these
        // close the screen.
        if (mReleased) {
            return;
        }
        mReleased = true;
        mIncomingCall.clear();
        mEventNotifyManager.cancelInCallNotification();
        mController.onCallEnding(true);
        mUICallManager.onCallPeerRelease(this);
    }

    // UICallControllerListener

    @Override
    public void onMute(Object tag, boolean muted) {
        PhoneService.getInstance().setCallMute(muted);
    }

    @Override
    public void onPause(Object tag, boolean paused) {
        PhoneService.getInstance().setCallHold(paused);
    }

    @Override
    public void onAccept(Object tag) {
        Log.i(DTAG, "Accepting the incoming call");
        // Clearing the pending call means a later onResume shows the release buttons. The rest of
        // the switch waits for the ESTABLISHED state.
        mIncomingCall.clear();
        showAnswerButtons(false);
        PhoneService.getInstance().acceptCall();
    }

    @Override
    public void onRelease(Object tag) {
        Log.i(DTAG, "Releasing the call");
        release();
    }

    @Override
    public void onDecline(Object tag) {
        Log.i(DTAG, "Declining the incoming call");
        // Declining uses the same path as hanging up, so the service releases the ringing call.
        release();
    }

    @Override
    public void onShowDigits(Object tag, boolean show) {
        // GONE removes the keypad from the layout, unlike the INVISIBLE used for the button rows.
        mKeypad.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDTMF(Object tag, CharSequence digits) {
        PhoneService.getInstance().sendCallDTMF(digits);
    }

    // PhoneService.CallStateListener

    @Override
    public void onCallStateChanged(PhoneService.CallState callState, String callRemoteNumber) {
        Log.i(DTAG, "Call state: " + callState);
        switch (callState) {
            case ESTABLISHED:
                mIncomingCall.clear();
                showAnswerButtons(false);
                mController.setCallStatus("").onCallEstablished().startSensorsManager();
                // The timer starts from the duration that comes back through
                // onCallDurationAvailable.
                PhoneService.getInstance().getCallDuration();
                break;
            case CLEARED:
                onCallEnded();
                break;
            // Every other state is ignored here.
            default:
                break;
        }
    }

    @Override
    public void onCallDurationAvailable(PhoneService.CallState callState, long callDuration) {
        // Durations reported in any other state are dropped, so the timer shows only for an
        // established call.
        if (callState == PhoneService.CallState.ESTABLISHED) {
            mController.onCallEstablished().setCallDuration(callDuration);
        }
    }

    @Override
    public void onCallCancelled(String callRemoteName, String callRemoteNumber) {
        Log.i(DTAG, "Incoming call cancelled by " + callRemoteNumber);
        onCallEnded();
    }
}
