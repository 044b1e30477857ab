/*
 * Binds an in-call screen's views to the phone audio, sensor and call-signalling layers.
 * onViewCreated must run first: it looks up the labels, chronometer and buttons, clears the texts,
 * disables the call-control buttons and attaches one shared click listener, then wires every
 * DialpadButton in the tree to a second listener for release, decline and DTMF digits. Button
 * presses become UICallControllerListener calls carrying mTag, while speaker and Bluetooth toggles
 * go straight to PhoneAudioManager. onCallEstablished, onCallEnding and onCallRelease enable or
 * reset the buttons, and onResume, onPause and onDestroy manage the audio listener, sensors and
 * chronometer.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.lanvalio.appkit.InCallSensorsManager;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.PhoneAudioManager;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.R;
import com.evleto.svphone.telephony.VBPhoneUtils;

/**
 * A controller for in call UI
 */
public class UICallController {
    private static final String DTAG = "UICallController";

    private final Context mContext;
    /**
     * Only used by startSensorsManager; while it is null, starting the sensors does nothing.
     */
    private AppCompatActivity mActivity = null;
    /**
     * Opaque value handed back unchanged with every listener callback so the receiver can tell
     * which call or screen raised it.
     */
    private Object mTag;

    private PhoneAudioManager mAudioManager;
    private InCallSensorsManager mSensorsManager;

    private VBPhoneUtils mPhoneUtils;

    // Controller listener
    UICallControllerListener mListener = null;
    /**
     * View fields are filled by onViewCreated and stay null when the layout lacks the id, which is
     * why the setters and state methods check each one before use.
     */
    private TextView mRemoteName;
    private TextView mRemoteNumber;
    private TextView mCallStatus;

    private Chronometer mChronometer;

    private View mMuteBtn;
    private View mPauseBtn;
    private View mBTBtn;
    private View mSpeakerBtn;
    private View mDigitsBtn;
    private View mFlashBtn;

    private View mReleaseBtn;
    /**
     * Accept, decline and release only get the click listener; resetCtlBtnState never disables
     * them, so they stay usable in every call state.
     */
    private View mAcceptBtn;
    private View mDeclineBtn;

    /**
     * Shared by every control button and dispatching on the clicked view's id; a click on a view
     * only reaches here after resetCtlBtnState attached it, so the matching field is non-null.
     */
    private View.OnClickListener mOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                switch (id) {
                    case R.id.dialpad_mute_btn: {
                        // Mute, pause and digits toggle on the button's own selected state: the
                        // new state is the inverse of isSelected, the button is updated first and
                        // the listener told second, e.g. an unselected mute button becomes
                        // selected and onMute(tag, true) fires.
                        if (!mMuteBtn.isSelected()) {
                            Log.i(DTAG, "Request to mute call");
                            setCtlBtnSelected(mMuteBtn, true);
                            if (mListener != null)
                                mListener.onMute(mTag, true);
                        }
                        else {
                            Log.i(DTAG, "Request to unmute call");
                            setCtlBtnSelected(mMuteBtn, false);
                            if (mListener != null)
                                mListener.onMute(mTag, false);
                        }
                        break;
                    }
                    case R.id.dialpad_bluetooth_btn: {
                        Log.i(DTAG, "Request to enable/disable BlueTooth Headset");
                        // The button is set to the inverse of the current headset state before the
                        // toggle, so it shows the state the toggle is about to produce;
                        // isBlueToothHeadsetOn is read twice, both times before
                        // setBlueToothHeadsetOn changes it.
                        setCtlBtnSelected(mBTBtn, !mAudioManager.isBlueToothHeadsetOn());
                        mAudioManager.setBlueToothHeadsetOn(!mAudioManager.isBlueToothHeadsetOn());
                        break;
                    }
                    case R.id.dialpad_pause_btn: {
                        if (!mPauseBtn.isSelected()) {
                            Log.i(DTAG, "Request to pause call");
                            setCtlBtnSelected(mPauseBtn, true);
                            if (mListener != null)
                                mListener.onPause(mTag, true);
                        }
                        else {
                            Log.i(DTAG, "Request to unpause call");
                            setCtlBtnSelected(mPauseBtn, false);
                            if (mListener != null)
                                mListener.onPause(mTag, false);
                        }
                        break;
                    }
                    case R.id.dialpad_digits_btn: {
                        // open is the new state, so clicking a selected digits button closes the
                        // pad and reports false.
                        boolean open = !mDigitsBtn.isSelected();

                        Log.i(DTAG, "Request to " + (open ? "show" : "dismiss") + " digits");

                        setCtlBtnSelected(mDigitsBtn, open);

                        if (mListener != null)
                            mListener.onShowDigits(mTag, open);
                        break;
                    }
                    case R.id.dialpad_speaker_btn: {
                        boolean enabled = mAudioManager.speakerPhoneOn();

                        Log.i(DTAG, "Request to " + (enabled ? "disable" : "enable") + " speaker phone");

                        // Unlike Bluetooth, the speaker button is set from the state read back
                        // after the change, so it shows what the audio manager reports.
                        mAudioManager.setSpeakerPhoneOn(!enabled);
                        setCtlBtnSelected(mSpeakerBtn, mAudioManager.speakerPhoneOn());

                        break;
                    }
                    case R.id.dialpad_flash_btn: {
                        Log.i(DTAG, "Request to send flash key");

                        // The flash key goes out through the DTMF callback as the string "R".
                        if (mListener != null)
                            mListener.onDTMF(mTag, "R");

                        break;
                    }
                    // The in-call release id and the dialpad release id end the call the same way.
                    case R.id.dialpad_intcall_release:
                    case R.id.dialpad_release_btn: {
                        Log.i(DTAG, "Request to release call");
                        if (mListener != null)
                            mListener.onRelease(mTag);

                        break;
                    }
                    case R.id.dialpad_decline_btn: {
                        Log.i(DTAG, "Request to decline call");
                        if (mListener != null)
                            mListener.onDecline(mTag);

                        break;
                    }
                    case R.id.dialpad_accept_btn: {
                        Log.i(DTAG, "Request to accept call");
                        if (mListener != null)
                            mListener.onAccept(mTag);

                        break;
                    }
                }
            }
        };

    /**
     * Attached to each DialpadButton by onViewCreated; release and decline are matched by id and
     * any other button is treated as a digit key.
     */
    private final DialpadButton.DialpadButtonListener mDialpadButtonLister =
            new DialpadButton.DialpadButtonListener() {
                @Override
                public void onClick(DialpadButton btn) {
                    int id = btn.getId();

                    switch (id) {
                        case R.id.dialpad_release_btn: {
                            Log.i(DTAG, "Request to Release call");
                            if (mListener != null) {
                                mListener.onRelease(mTag);
                            }
                            break;
                        }
                        case R.id.dialpad_decline_btn: {
                            Log.i(DTAG, "Request to decline call");
                            if (mListener != null) {
                                mListener.onDecline(mTag);
                            }
                            break;
                        }
                        default: {
                            // A digit is forwarded only when a listener is set and VBPhoneUtils
                            // accepts it as a dial digit; anything else is dropped without a log
                            // entry.
                            final String digit = btn.getDigit();
                            if (mListener != null) {
                                if (mPhoneUtils.isDialDigit(digit)) {
                                    Log.i(DTAG, "Sending DTMF: " + digit);
                                    mListener.onDTMF(mTag, digit);
                                }
                            }
                            break;
                        }
                    }
                }

                // Long clicks and raw touches on dialpad keys are ignored.
                @Override
                public void onLongClick(DialpadButton btn) {

                }

                @Override
                public void onTouch(DialpadButton btn, MotionEvent event) {

                }
            };

    /**
     * Registered in onResume and removed only in onDestroy, so headset changes update the
     * Bluetooth button between those two calls, including while paused.
     */
    private final PhoneAudioManager.PhoneAudioEventListener mPhoneAudioEventListener =
            new PhoneAudioManager.PhoneAudioEventListener() {
                @Override
                public void onBlueToothHeadsetConnected() {
                    Log.i(DTAG, "Bluetooth Headset connected");
                    // A new connection enables the button and shows it selected.
                    if (mBTBtn != null) {
                        setCtlBtnEnabled(mBTBtn, true);
                        setCtlBtnSelected(mBTBtn, true);
                    }
                }

                @Override
                public void onBlueToothHeadsetDisconnected() {
                    Log.i(DTAG, "Bluetooth Headset disconnected");
                    if (mBTBtn != null) {
                        // On disconnect the button stays enabled but unselected if
                        // hasBlueToothHeadset still reports a headset; otherwise it is disabled.
                        if (mAudioManager.hasBlueToothHeadset()) {
                            setCtlBtnEnabled(mBTBtn, true);
                            setCtlBtnSelected(mBTBtn, false);
                        }
                        else {
                            setCtlBtnEnabled(mBTBtn, false);
                        }
                    }
                }
            };

    /**
     * Fetches shared instances of the phone utilities, audio manager and sensors manager from the
     * context; no view is touched until onViewCreated.
     */
    public UICallController(Context context) {
        mContext = context;
        mPhoneUtils = VBPhoneUtils.getInstance(mContext);
        mAudioManager = PhoneAudioManager.getInstance(mContext);

        mSensorsManager = InCallSensorsManager.getInstance(mContext);
    }

    public UICallController setTag(Object tag) {
        mTag = tag;
        return this;
    }

    // ------------------------- Life Cycle
    public void onViewCreated(View view) {
        // Each lookup may return null if the layout lacks that id; later code null-checks every
        // view before use.
        mRemoteName = (TextView) view.findViewById(R.id.dialpad_remote_name);
        mRemoteNumber = (TextView) view.findViewById(R.id.dialpad_remote_number);
        mCallStatus = (TextView) view.findViewById(R.id.dialpad_call_status);

        mChronometer = (Chronometer) view.findViewById(R.id.dialpad_chronometer);

        mBTBtn = view.findViewById(R.id.dialpad_bluetooth_btn);
        mMuteBtn = view.findViewById(R.id.dialpad_mute_btn);
        mPauseBtn = view.findViewById(R.id.dialpad_pause_btn);
        mFlashBtn = view.findViewById(R.id.dialpad_flash_btn);
        mSpeakerBtn = view.findViewById(R.id.dialpad_speaker_btn);
        mDigitsBtn = view.findViewById(R.id.dialpad_digits_btn);

        // This field holds the view with id dialpad_intcall_release; a DialpadButton with id
        // dialpad_release_btn is handled by mDialpadButtonLister instead.
        mReleaseBtn = view.findViewById(R.id.dialpad_intcall_release);
        mAcceptBtn = view.findViewById(R.id.dialpad_accept_btn);
        mDeclineBtn = view.findViewById(R.id.dialpad_decline_btn);

        if (mRemoteName != null)
            mRemoteName.setText("");

        if (mRemoteNumber != null)
            mRemoteNumber.setText("");

        if (mCallStatus != null)
            mCallStatus.setText("");

        // Leaves the call-control buttons disabled with the shared click listener attached until
        // onCallEstablished enables them.
        resetCtlBtnState();

        // enable DialpadButtonListener on each dialButton
        for (DialpadButton button : UIUtils.getChildren(ViewGroup.class.cast(view), DialpadButton.class)) {
            // The cast above throws ClassCastException if the root view is not a ViewGroup; each
            // DialpadButton found under it gets the same listener.
            button.setListener(mDialpadButtonLister);
        }

    }

    public void onResume() {
        Log.i(DTAG, "onResume()");
        // Registration is static and undone only in onDestroy, so onPause leaves this listener
        // active.
        PhoneAudioManager.registerAudioEventListener(mPhoneAudioEventListener);
    }

    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        PhoneAudioManager.unregisterAudioEventListener(mPhoneAudioEventListener);
        // Sensors and chronometer are stopped both here and in onPause, so either path leaves them
        // stopped.
        mSensorsManager.stop();
        if (mChronometer != null)
            mChronometer.stop();
    }

    public void onPause() {
        Log.i(DTAG, "onPause()");
        mSensorsManager.stop();
        if (mChronometer != null)
            mChronometer.stop();
    }

    /**
     * Only logs.
     */
    public void onStop() {
        Log.i(DTAG, "onStop()");
    }

    /**
     * Enables the call controls; Bluetooth is enabled only when a headset is present, Bluetooth
     * and speaker take their selected state from the audio manager, and mute, pause and digits
     * keep whatever selection they already had.
     */
    public UICallController onCallEstablished() {
        Log.i(DTAG, "onCallEstablished()");

        if (mBTBtn != null) {
            if (mAudioManager.hasBlueToothHeadset()) {
                setCtlBtnEnabled(mBTBtn, true);
                setCtlBtnSelected(mBTBtn, mAudioManager.isBlueToothHeadsetOn());
            }
            else
                setCtlBtnEnabled(mBTBtn, false);
        }

        if (mMuteBtn != null) {
            setCtlBtnEnabled(mMuteBtn, true);
        }
        if (mPauseBtn != null) {
            setCtlBtnEnabled(mPauseBtn, true);
        }

        if (mSpeakerBtn != null) {
            setCtlBtnEnabled(mSpeakerBtn, true);
            setCtlBtnSelected(mSpeakerBtn, mAudioManager.speakerPhoneOn());
        }

        if (mFlashBtn != null) {
            setCtlBtnEnabled(mFlashBtn, true);
        }

        if (mDigitsBtn != null) {
            setCtlBtnEnabled(mDigitsBtn, true);
        }

        return this;
    }

    /**
     * Stops sensors and chronometer and disables the call controls; the terminated tone plays only
     * when byRemoteUser is true.
     */
    public UICallController onCallEnding(boolean byRemoteUser) {
        Log.i(DTAG, "onCallEnding() - By remote: " + byRemoteUser);

        mSensorsManager.stop();
        if (mChronometer != null)
            mChronometer.stop();

        resetCtlBtnState();

        if (byRemoteUser) { // The call is being terminated by the remote, play the terminated tone
            mAudioManager.startTerminatedTone();
        }

        return this;
    }

    /**
     * Stops ringing and disables the call controls; unlike onCallEnding it does not stop the
     * sensors or the chronometer.
     */
    public UICallController onCallRelease() {
        Log.i(DTAG, "onCallRelease()");

        mAudioManager.stopRinging();
        resetCtlBtnState();

        return this;
    }

    public UICallController setCallStatus(String status) {
        if (mCallStatus != null)
            mCallStatus.setText(status);

        return this;
    }

    /**
     * Resolves the string resource through the stored context and reuses the String overload.
     */
    public UICallController setCallStatus(int resId) {
        return setCallStatus(mContext.getString(resId));
    }

    public UICallController setPeerName(String name) {
        if (mRemoteName != null)
            mRemoteName.setText(name);

        return this;
    }

    public UICallController setPeerNumber(String number) {
        if (mRemoteNumber != null)
            mRemoteNumber.setText(number);

        return this;
    }

    /**
     * These setters only change the button's selected look and never call the listener, so syncing
     * the UI from call state does not send a request back.
     */
    public UICallController setCallMute(boolean mute) {
        if (mMuteBtn != null)
            setCtlBtnSelected(mMuteBtn, mute);

        return this;
    }

    public UICallController setCallPause(boolean pause) {
        if (mPauseBtn != null)
            setCtlBtnSelected(mPauseBtn, pause);

        return this;
    }

    public UICallController setShowDigits(boolean show) {
        if (mDigitsBtn != null)
            setCtlBtnSelected(mDigitsBtn, show);

        return this;
    }

    public UICallController setActivity(AppCompatActivity activity) {
        mActivity = activity;
        return this;
    }

    /**
     * Does nothing until setActivity has supplied an activity.
     */
    public UICallController startSensorsManager() {
        if (mActivity != null)
            mSensorsManager.start(mActivity);

        return this;
    }

    public UICallController stopSensorsManager() {
        mSensorsManager.stop();
        return this;
    }

    /**
     * callDuration is in seconds: the base is moved back by that many milliseconds so the display
     * starts at the elapsed time, e.g. 90 moves the base 90000 ms back and the chronometer shows
     * 01:30 and keeps counting.
     */
    public UICallController setCallDuration(long callDuration) {
        if (mChronometer != null) {
            mChronometer.stop();
            mChronometer.setBase(SystemClock.elapsedRealtime()
                                 - (callDuration * 1000));
            mChronometer.start();
        }
        return this;
    }

    public UICallController stopChronometer() {
        if (mChronometer != null) {
            mChronometer.stop();
        }

        return this;
    }

    public UICallController setListener(UICallControllerListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Disables the six call-control buttons and attaches the shared click listener to them and to
     * release, decline and accept; runs on view creation, call ending and call release.
     */
    private void resetCtlBtnState() {
        if (mBTBtn != null) {
            setCtlBtnEnabled(mBTBtn, false);
            mBTBtn.setOnClickListener(mOnClickListener);
        }
        if (mMuteBtn != null) {
            setCtlBtnEnabled(mMuteBtn, false);
            mMuteBtn.setOnClickListener(mOnClickListener);
        }
        if (mPauseBtn != null) {
            setCtlBtnEnabled(mPauseBtn, false);
            mPauseBtn.setOnClickListener(mOnClickListener);
        }

        if (mFlashBtn != null) {
            setCtlBtnEnabled(mFlashBtn, false);
            mFlashBtn.setOnClickListener(mOnClickListener);
        }

        if (mSpeakerBtn != null) {
            setCtlBtnEnabled(mSpeakerBtn, false);
            mSpeakerBtn.setOnClickListener(mOnClickListener);
        }
        if (mDigitsBtn != null) {
            setCtlBtnEnabled(mDigitsBtn, false);
            mDigitsBtn.setOnClickListener(mOnClickListener);
        }

        if (mReleaseBtn != null)
            mReleaseBtn.setOnClickListener(mOnClickListener);

        if (mDeclineBtn != null)
            mDeclineBtn.setOnClickListener(mOnClickListener);

        if (mAcceptBtn != null)
            mAcceptBtn.setOnClickListener(mOnClickListener);

    }

    /**
     * Clickable follows enabled, so a disabled control takes no clicks.
     */
    private void setCtlBtnEnabled(View btn, boolean enabled) {
        btn.setEnabled(enabled);
        btn.setClickable(enabled);
    }

    /**
     * The selected flag is the toggle state that the click handler reads back through isSelected.
     */
    private void setCtlBtnSelected(View btn, boolean selected) {
        btn.setSelected(selected);
    }

}
