/*
 * Runs a dialpad page inside a paging parent: key presses either send DTMF during a call or build
 * a formatted number that the parent shows in its header. The call key places an outgoing call
 * through the parent's call manager, and the INT key calls another device of the current
 * registration, either directly or from a bottom sheet. Line status, Followme and registration
 * listeners switch the footer between the INT/call keys and a join key. mInCallRemoteName and
 * mInCallRemoteNumber are shared by all these paths, holding either the number being dialed or the
 * remote party of a call that can be joined. onAttach must resolve the parent controllers before
 * onCreate, onViewCreated and onResume use them.
 */
package com.evleto.svphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIPage;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.lanvalio.jbsip.VoIPNotifyLine;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.cloud.FollowmeEventListener;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBPhoneUtils;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.util.ToastUtils;
import com.evleto.svphone.view.DialpadButton;
import com.evleto.svphone.view.ManagedViewPager;
import com.evleto.svphone.view.UICallManager;

import java.util.List;

public class UIDialpad extends UIPage {
    private final static String DTAG = "UIDialpad";

    private Context mContext;
    private APPSettings mSettings;
    private CloudManager mCloudManager;
    private EventNotifyManager mEventNotifyManager;

    private ManagedViewPager.PagingController mPagingController;

    private UICallManager mUICallManager;

    private PhoneService mPhoneService;
    private PermissionUtils mPermissionUtils;

    private View mDialpadFooterViews;
    private View mDialpadIntCallButtons;
    private View mDialpadCallJoinButton;
    /**
     * Null until onViewCreated binds it; the registration handler sets its start icon.
     */
    private DialpadButton mDialpadCallButton = null;
    private DialpadButton mDialpadAcceptButton = null;

    /**
     * Kept as a field so the device click listener can dismiss the same dialog it was opened from.
     */
    private Dialog mInCallBottomSheet;

    private ViewGroup mDialpadView;

    /**
     * Holds the remote name of a joinable call, or the matched contact name; cleared together with
     * the number whenever dialing is reset.
     */
    private String mInCallRemoteName = "";
    /**
     * Holds either the formatted number typed so far or the remote number of a joinable call, so
     * an empty value means nothing is being dialed or offered.
     */
    private String mInCallRemoteNumber = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        mContext = getContext();
        mSettings = APPSettingsManager.getInstance(mContext).getSettings();
        mCloudManager = CloudManager.getInstance(mContext);

        mPhoneService = PhoneService.getInstance();

        // Must run before the formatter is taken from it two lines below.
        mVBPhoneUtils = VBPhoneUtils.getInstance(mContext);
        mPermissionUtils = PermissionUtils.getInstance(mContext);
        mContactsManager = ContactsManager.getInstance(mContext);
        // Gives backspace and clear a formatter before the first digit is typed; a new one is
        // fetched each time dialing starts.
        mAsYouTypeFormatter = mVBPhoneUtils.getFormatter();
        mEventNotifyManager = EventNotifyManager.getInstance(mContext);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");

        mDialpadFooterViews = view.findViewById(R.id.dialpad_footer_container);
        mDialpadIntCallButtons = view.findViewById(R.id.dialpad_intcall_default);
        mDialpadCallButton = view.findViewById(R.id.dialpad_call_btn);
        mDialpadCallJoinButton = view.findViewById(R.id.dialpad_intcall_join);
        mDialpadAcceptButton = view.findViewById(R.id.dialpad_accept_btn);
        mDialpadView = view.findViewById(R.id.dialpad_view);

        // Must follow the view lookups, because the buttons are found as children of mDialpadView.
        setupDialpadButtons();

        // The footer starts with the INT and call keys until a line event or registration check
        // offers the join key.
        showIntCallButtons();
    }

    private void setupDialpadButtons() {
        // Every digit, call, INT and join key shares one listener, which tells them apart by view
        // id.
        for (DialpadButton dialpadButton : UIUtils.getChildren(mDialpadView, DialpadButton.class)) {
            dialpadButton.setListener(mDialpadButtonLister);
        }
    }

    private final DialpadButton.DialpadButtonListener mDialpadButtonLister = new DialpadButton.DialpadButtonListener() {
        @Override
        public void onClick(DialpadButton dialButton) {
            final PhoneService phoneService = PhoneService.getInstance();
            // Without a VoIP service every key is ignored, including call, INT and join.
            if (!phoneService.hasVoIPAvailable()) {
                Log.i(DTAG, "No voIP Service available to handle call");
                return;
            }

            final int dialBtnId = dialButton.getId();
            switch (dialBtnId) {
                case R.id.dialpad_call_btn:
                    Log.i(DTAG, "Request to call");
                    // The call key does nothing until at least one digit has been typed or a
                    // number pasted; onCall then resets the dial state.
                    if (mInCallRemoteNumber != null && !mInCallRemoteNumber.isEmpty()) {
                        onCall(null, mInCallRemoteNumber, false);

                        mInCallRemoteName = "";
                        mInCallRemoteNumber = "";
                    }

                    break;
                case R.id.dialpad_int_btn:
                    Log.i(DTAG, "Request INT call");
                    // INT calls need a local registration; being registered remotely is rejected
                    // separately below.
                    if (!phoneService.isInternalCallPossible()) {
                        Log.i(DTAG, "INT call not possible - Not registered");
                        return;
                    }

                    if (PhoneServiceBehaviorVB.isRemotelyConnected()) {
                        Log.i(DTAG, "INT call not possible - Registered remotely");
                        return;
                    }

                    final VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration();
                    // Entry 0 of the device list is never offered as a target, so at least two
                    // entries are needed for anything to call.
                    if (vbRegistration != null && vbRegistration.getDevices().size() > 1) {
                        onCallInternal(vbRegistration.getDevices());
                    } else {
                        Toast.makeText(dialButton.getContext(), R.string.alert_internal_call_none_msg, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.dialpad_join_btn:
                    Log.i(DTAG, "Request to Join current call");
                    onJoinCurrentCall();

                    break;
                default:
                    // Checked in this order: a running call turns the digit into DTMF; a line that
                    // is not idle swallows it; an empty number starts a new formatter; otherwise
                    // the digit is appended. For example, pressing 5 with no call and an idle line
                    // while "030" is shown appends to the existing formatter.
                    final PhoneService.CallType callType = phoneService.getCallType();
                    if (callType == PhoneService.CallType.INCOMING_CALL || callType == PhoneService.CallType.OUTGOING_CALL) {
                        Log.i(DTAG, "Send DTMF: " + dialButton.getDigit() + " - Call: " + callType);
                        phoneService.sendCallDTMF(dialButton.getDigit());

                    } else if (!phoneService.hasLineIdle()) {
                        Log.i(DTAG, "Dialing digits not possible - Line in use or error");
                        return;

                    } else if (mInCallRemoteNumber == null || mInCallRemoteNumber.isEmpty()) {
                        onStartDigitDialing(dialButton.getDigit());

                    } else {
                        onDigitDialing(dialButton.getDigit());
                    }
            }
        }

        @Override
        public void onLongClick(DialpadButton dialButton) {

        }

        @Override
        public void onTouch(DialpadButton dialButton, MotionEvent motionEvent) {

        }
    };

    /**
     * header_info carries the backspace icon set while dialing, and header_status carries the join
     * call text, so one listener serves both header roles.
     */
    private final View.OnClickListener mOnCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.header_info:
                    onBackSpaceControlButton();
                    break;
                case R.id.header_status:
                    onJoinCurrentCall();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A long press on the backspace area clears the whole number; returning true stops the plain
     * click from also firing.
     */
    private final View.OnLongClickListener monLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.header_info:
                    onDialingClear();
                    return true;
                default:
                    return false;

            }
        }
    };


    @Override
    public void onResume() {
        Log.i(DTAG, "onResume()");
        super.onResume();

        // Listeners are registered on resume so the footer follows line and registration changes
        // while the page is shown.
        PhoneService.registerLineStatusEventListener(mLineStatusListener);
        Followme.registerFollowmeEventListener(mFollowmeEventListener);
        PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
        mPagingController.registerListener(mPagingListener);

        mEventNotifyManager.cancelInCallNotification();

        // Refreshed here because the service instance may have changed since onCreate; without it
        // nothing further is set up.
        mPhoneService = PhoneService.getInstance();
        if (mPhoneService == null) {
            Log.i(DTAG, "PhoneService instance unset");
            return;
        }

        /* Re-check the registration state after a short delay */
        mDialpadFooterViews.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(DTAG, "Checking VBRegistration state...");
                final PhoneServiceBehaviorVB phoneServiceBehavior = ((PhoneServiceBehaviorVB) mPhoneService.getPhoneServiceBehavior());
                final VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration();
                final VBRegistrationState vbRegState = phoneServiceBehavior.getVBRegistrationState();
                onUIVBRegistrationChanged(vbRegistration, vbRegState);
            }
        }, 1500);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        // Also removes the contacts listener, which is only registered once a line-in-use event
        // has started a contact match.
        PhoneService.unregisterLineStatusEventListener(mLineStatusListener);
        Followme.unregisterFollowmeEventListener(mFollowmeEventListener);
        PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
        ContactsManager.unRegisterContactsListener(mContactsListener);
        mPagingController.unregisterListener(mPagingListener);

        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.i(DTAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Runs before onCreate, so the paging controller and call manager are set by the time
        // onResume registers the paging listener.
        checkParentInterface(getParentFragment(), getActivity());
    }

    @Override
    public void onUIPageSelected(boolean selected) {
        // Refreshes the registration's device list each time the page becomes visible, but only
        // while locally connected.
        if (selected && PhoneServiceBehaviorVB.isLocallyConnected()) {
            final VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration();
            mCloudManager.fetchVBDevices(vbRegistration);
        }
    }

    private void showIntCallButtons() {
        Log.i(DTAG, "Request to show INT/Call buttons");

        // The chosen footer child is raised in z-order, all siblings are hidden, then only that
        // child is shown again, so exactly one footer group is visible.
        mDialpadIntCallButtons.bringToFront();
        mDialpadFooterViews.requestLayout();
        mDialpadFooterViews.invalidate();

        UIUtils.setViewGroupChildrenVisibility((ViewGroup) mDialpadFooterViews, View.INVISIBLE);
        mDialpadIntCallButtons.setVisibility(View.VISIBLE);
    }

    private void showJoinCallButton() {
        Log.i(DTAG, "Request to show Join call button");

        // Same sequence as showIntCallButtons, but leaves only the join key visible.
        mDialpadCallJoinButton.bringToFront();
        mDialpadFooterViews.requestLayout();
        mDialpadFooterViews.invalidate();

        UIUtils.setViewGroupChildrenVisibility((ViewGroup) mDialpadFooterViews, View.INVISIBLE);
        mDialpadCallJoinButton.setVisibility(View.VISIBLE);
    }

    /*
    * Create reference to current in context UIMain main to handle call
    * */
    private void onJoinCurrentCall() {
        Log.i(DTAG, "Request to join call established externally");

        final Context context = getContext();
        final VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration();
        // The cast assumes the paging controller's base parent is a UIMain; a null result is
        // handled in the checks below.
        final UIMain uiMain = (UIMain) mPagingController.getUIBaseParent();
        final PhoneService phoneService = PhoneService.getInstance();

        // Rejections are checked in order: not connected at all; locally connected but
        // PhoneService reports no line in use; remotely connected but the registration is missing
        // or reports no line in use; no UIMain parent. Each shows the same call-not-possible
        // toast.
        if (!PhoneServiceBehaviorVB.isConnected()) {
            Log.w(DTAG, "Can not join the call - Not Connected");
            ToastUtils.showCallNotPossible(context);
        } else if (PhoneServiceBehaviorVB.isLocallyConnected() && PhoneService.hasLineInUse() == false) {
            Log.w(DTAG, "Can not join call - Line not in use!");
            ToastUtils.showCallNotPossible(context);
        } else if (PhoneServiceBehaviorVB.isRemotelyConnected() && (vbRegistration == null || !vbRegistration.hasLineInUse())) {
            Log.w(DTAG, "Can not join call - Remotely connected without VBRegistration state");
            ToastUtils.showCallNotPossible(context);
        } else if (uiMain == null) {
            Log.w(DTAG, "Can not join call - UIMain null");
            ToastUtils.showCallNotPossible(context);
        } else {
            uiMain.onJoinCurrentCall();
            // After handing the join to UIMain, the stored name and number are copied onto the
            // service through its chained setters so the call screen can show them.
            phoneService.setRemoteName(mInCallRemoteName).setRemoteNumber(mInCallRemoteNumber);
        }
    }

    private void onDialingClear() {
        Log.i(DTAG, "Releasing call");
        mInCallRemoteName = "";
        mInCallRemoteNumber = "";

        // After a reset the footer goes back to the join key if a line is still in use, otherwise
        // to the INT and call keys.
        if (PhoneService.hasLineInUse()) {
            showJoinCallButton();
        } else {
            showIntCallButtons();
        }

        // Clearing the formatter and header as well keeps the next digit from being appended to
        // stale input.
        mAsYouTypeFormatter.clear();
        mPagingController.clearHeaderStatus();
    }

    private void onStartDigitDialing(final String digit) {
        Log.i(DTAG, "on Start Dialing - Digit " + digit);
        // A fresh formatter is taken for every new number; inputDigit returns the whole formatted
        // text so far, so the first digit becomes the complete number.
        mAsYouTypeFormatter = mVBPhoneUtils.getFormatter();
        // Only the first character of the button's digit string is used.
        mInCallRemoteNumber = mAsYouTypeFormatter.inputDigit((digit.charAt(0)));
        mPagingController.setHeaderStatusText(mInCallRemoteNumber);
        // Turns the header's info area into a backspace control wired to the click and long-click
        // listeners above.
        mPagingController.setHeaderStatusInfo(R.drawable.ic_backspace_white_24dp, R.color.colorPrimaryDark,
                R.string.cancel, mOnCLickListener, monLongClickListener);
    }

    private void onDigitDialing(final String digit) {
        Log.i(DTAG, "onDialing - Digit " + digit);

        // Replaces the stored number with the formatter's full output after adding this digit,
        // rather than concatenating strings.
        mInCallRemoteNumber = mAsYouTypeFormatter.inputDigit(digit.charAt(0));
        mPagingController.setHeaderStatusText(mInCallRemoteNumber);

        // The comparison is against the formatted text, and each code only acts when the setting
        // is in the opposite state, so entering the same code twice has no further effect. A match
        // clears the dialed number.
        if ("#####55555#####".equals(mInCallRemoteNumber) && !mSettings.silentIncomingCalls()) {
            /* Hidden dial codes toggle silent incoming calls */
            Toast.makeText(getContext(), getString(R.string.silent_incoming_calls_activated), Toast.LENGTH_LONG).show();
            mSettings.setSilentIncomingCalls(true);
            onDialingClear();

        } else if ("#####55555*****".equals(mInCallRemoteNumber) && mSettings.silentIncomingCalls()) {
            Toast.makeText(getContext(), getString(R.string.silent_incoming_calls_deactivated), Toast.LENGTH_LONG).show();
            mSettings.setSilentIncomingCalls(false);
            onDialingClear();
        }
    }

    private void onStartNumberDialing(final String dialed) {
        Log.i(DTAG, "Start dialing number: " + dialed);
        // Pasted text that is null or empty is ignored and leaves the current number untouched.
        if (dialed == null || dialed.isEmpty()) {
            return;
        }

        mAsYouTypeFormatter = mVBPhoneUtils.getFormatter();
        // The pasted text is normalized first so only characters the formatter should see are fed
        // to it one at a time.
        final String strippedNumber = mVBPhoneUtils.normalizeNumber(dialed);
        Log.i(DTAG, "Stripped: " + strippedNumber);

        mAsYouTypeFormatter.clear();

        // Each inputDigit call returns the formatted number so far, so after the loop
        // mInCallRemoteNumber holds the formatting of the whole stripped number.
        for (int i = 0; i < strippedNumber.length(); i++) {
            mInCallRemoteNumber = mAsYouTypeFormatter.inputDigit(strippedNumber.charAt(i));
        }

        mPagingController.setHeaderStatusText(mInCallRemoteNumber);
        mPagingController.setHeaderStatusInfo(R.drawable.ic_backspace_white_24dp, R.color.colorPrimaryDark,
                R.string.cancel, mOnCLickListener, monLongClickListener);
    }

    private void onBackSpaceControlButton() {
        final String dialPrompt = mInCallRemoteNumber;
        // Nothing to delete when no number is held.
        if (dialPrompt.length() == 0) {
            return;
        }

        // The formatter cannot remove a character, so backspace strips separators, drops the last
        // character and re-feeds the rest: a stripped "0301234" (7 characters) is replayed as
        // "030123" into a cleared formatter.
        final String strippedPrompt = mVBPhoneUtils.stripSeparators(dialPrompt);
        final int promptLength = strippedPrompt.length();

        if (promptLength > 1) {
            mAsYouTypeFormatter.clear();
            final String strippedNumber = strippedPrompt.substring(0, promptLength - 1);
            String formattedNumber = "";
            for (int i = 0; i < strippedNumber.length(); i++) {
                formattedNumber = mAsYouTypeFormatter.inputDigit(strippedNumber.charAt(i));
            }
            mInCallRemoteNumber = formattedNumber;
            mPagingController.setHeaderStatusText(mInCallRemoteNumber);

        } else if (promptLength == 1) {
            onDialingClear();
        }
    }

    private void onCallInternal(final List<VBDevice> devices) {
        Log.i(DTAG, "Request to launch internal call - Devices: " + devices);
        // With exactly two entries the single target at index 1 is called at once; with three or
        // more the user picks from the bottom sheet.
        if (devices.size() == 2) {
            String remoteNumber = devices.get(1).getInumber();
            onCall(devices.get(1).getDisplayName(), remoteNumber, true);

        } else {
            showInternalCallBottomSheet(devices);
        }
    }

    private void onCall(final String remoteName, final String remoteNumber, final boolean internal) {
        Log.i(DTAG, "onCall - Dialing Number: " + remoteNumber + " Name: " + remoteName);
        // The parent's call manager places the call; the local dial state is then reset.
        mUICallManager.onCallOutgoing(remoteNumber, remoteName, internal);
        onDialingClear();
    }

    private void onUIReceivedLineInUseEvent(final String remoteName, final String remoteNumber) {
        Log.i(DTAG, "Line in use event received - Name: " + remoteName + " Number: " + remoteNumber);
        // While already in a call the join key is not offered.
        if (PhoneServiceBehaviorVB.isInCall()) {
            Log.i(DTAG, "Already in call do not show join call");
            return;
        }

        // Joining needs the microphone, so without that permission the line event is ignored and
        // the footer stays as it was.
        if (!mPermissionUtils.hasMicrophoneGranted()) {
            Log.w(DTAG, "Microphone access not granted - skipping join call");
            return;
        }

        mInCallRemoteName = remoteName;
        mInCallRemoteNumber = remoteNumber;
        showJoinCallButton();
        // When remotely connected, the service learns the remote party here because no local line
        // event carries it.
        if (PhoneServiceBehaviorVB.isRemotelyConnected()) {
            PhoneService.getInstance().setRemoteName(remoteName).setRemoteNumber(remoteNumber);
        }

        // A number is preferred for the header; it also starts a contact lookup whose result
        // replaces the header text with the contact name. With neither name nor number the header
        // is left unchanged.
        if (remoteNumber != null && !remoteNumber.isEmpty()) {
            String headerText = String.format("%s (%s)", mContext.getString(R.string.join_call), remoteNumber);
            mPagingController.setHeaderStatusText(headerText, mOnCLickListener, null);
            mContactsManager.startContactMatch(remoteNumber);
            ContactsManager.registerContactsListener(mContactsListener);

        } else if (remoteName != null && !remoteName.isEmpty()) {
            String headerText = String.format("%s (%s)", mContext.getString(R.string.join_call), remoteName);
            mPagingController.setHeaderStatusText(headerText, mOnCLickListener, null);
        }
    }

    private void onUIReceivedLineIdleEvent() {
        Log.i(DTAG, "Line idle event received");

        // An idle event for a line is ignored while PhoneService still has a call going, so the
        // footer is not reset mid-call.
        if (PhoneService.getInstance() != null && PhoneService.hasCallOngoing()) {
            Log.i(DTAG, "Line event received while already in call - Skip");
            return;
        }

        showIntCallButtons();
        // Clears only when a number is held, which covers both a typed number and a joinable
        // call's remote number.
        if (mInCallRemoteNumber != null && !mInCallRemoteNumber.isEmpty()) {
            onDialingClear();
        }
    }

    /* Show the Bottom sheet for internal call with all available devices */
    private void showInternalCallBottomSheet(final List<VBDevice> devices) {
        Log.i(DTAG, "Launching internal call bottomsheet");
        final View call_bottom_sheet_view = LayoutInflater.from(mDialpadIntCallButtons.getContext()).inflate(R.layout.dialpad_intcall_bottomsheet, null);
        final ViewGroup bs_devices_layout = call_bottom_sheet_view.findViewById(R.id.dialpad_intcall_bottomsheet_devices);

        // Starts at index 1, matching the INT key rule that entry 0 is never a call target.
        for (int i = 1; i < devices.size(); i++) {
            final VBDevice vDevice = devices.get(i);
            final View listEntry = LayoutInflater.from(call_bottom_sheet_view.getContext()).inflate(R.layout.voicebridge_device_entry, bs_devices_layout, false);
            TextView tvDeviceName = listEntry.findViewById(R.id.vb_device_name);
            tvDeviceName.setText(vDevice.getDisplayName());
            bs_devices_layout.addView(listEntry);
            // A divider is added after each entry, the last one included.
            bs_devices_layout.addView(LayoutInflater.from(call_bottom_sheet_view.getContext()).inflate(R.layout.vlist_item_divider, bs_devices_layout, false));
            listEntry.setOnClickListener(onCallFromBottomSheet);
            // The device itself travels in the view tag so the shared click listener knows which
            // device was picked.
            listEntry.setTag(vDevice);
        }

        // Tints every icon in the device list with the accent color.
        UIUtils.setViewGroupIconColorFilter(mContext, bs_devices_layout, R.color.accent);

        mInCallBottomSheet = new Dialog(mContext, R.style.BottomSheet);
        mInCallBottomSheet.setContentView(call_bottom_sheet_view);
        final Window bswindow = mInCallBottomSheet.getWindow();
        // Full width and sized to its content, anchored at the bottom of the screen so the dialog
        // acts as a bottom sheet.
        bswindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bswindow.setGravity(Gravity.BOTTOM);
        mInCallBottomSheet.show();
    }

    private final View.OnClickListener onCallFromBottomSheet = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the tag set when the entry was inflated; the sheet is dismissed before the
            // call is placed.
            final VBDevice targetDevice = (VBDevice) v.getTag();
            mInCallBottomSheet.dismiss();
            final String remoteNumber = targetDevice.getInumber();
            final String remoteName = targetDevice.getDisplayName();
            onCall(remoteName, remoteNumber, true);
        }
    };

    private void onUIVBRegistrationChanged(final VBRegistration vbRegistration, final VBRegistrationState vbState) {
        Log.i(DTAG, "VBRegistration " + vbRegistration + " - state: " + vbState);
        // Any registration change first resets the footer to the INT and call keys. The join key
        // returns only through the line-in-use checks below.
        showIntCallButtons();

        // -1 is passed when not remotely connected; when remotely connected both call and accept
        // keys get the followme start icon.
        int startButtonId = -1;
        if (PhoneServiceBehaviorVB.isRemotelyConnected()) {
            startButtonId = R.drawable.ic_followme_white_24dp;
        }

        mDialpadCallButton.setStartIcon(startButtonId, R.color.dialpad_btn_statIcon);
        mDialpadAcceptButton.setStartIcon(startButtonId, R.color.dialpad_btn_statIcon);

        // Joining is offered only when connected and the line is in use, locally or per the
        // registration.
        final PhoneService phoneService = PhoneService.getInstance();
        // The local line takes precedence: its remote party from PhoneService is used first, and
        // the registration's line is used only when the local one is not in use.
        if (phoneService != null && PhoneService.hasLineInUse() && vbState == VBRegistrationState.CONNECTED) {
            onUIReceivedLineInUseEvent(phoneService.getRemoteName(), phoneService.getRemoteNumber());
        } else if (vbRegistration != null && vbRegistration.hasLineInUse() && vbState == VBRegistrationState.CONNECTED) {
            onUIReceivedLineInUseEvent(vbRegistration.getLineRemoteName(), vbRegistration.getLineRemoteNumber());
        }
    }

    private final PhoneService.LineStatusEventListener mLineStatusListener = new PhoneService.LineStatusEventListener() {
        @Override
        public void onLineStatusEvent(VoIPNotifyLine lineEvent) {
            Log.i(DTAG, "Line Status NOTIFY: " + lineEvent);
            // Only INCALL and IDLE change the footer; other line statuses are only logged.
            switch (lineEvent.getLineStatus()) {
                case INCALL:
                    onUIReceivedLineInUseEvent(lineEvent.getRemoteName(), lineEvent.getRemoteNumber());
                    break;
                case IDLE:
                    onUIReceivedLineIdleEvent();
                    break;
            }
        }
    };

    private final FollowmeEventListener mFollowmeEventListener = new FollowmeEventListener() {
        @Override
        public void onLineStatusChanged(VBRegistration vbRegistration) {
            Log.i(DTAG, "Followme line status received on " + vbRegistration);
            // A null registration is ignored; a registration whose line is neither in use nor idle
            // also leaves the page unchanged.
            if (vbRegistration == null) {
                return;
            }

            if (vbRegistration.hasLineInUse()) {
                onUIReceivedLineInUseEvent(vbRegistration.getLineRemoteName(), vbRegistration.getLineRemoteNumber());
            } else if (vbRegistration.hasLineIdle()) {
                onUIReceivedLineIdleEvent();
            }
        }

        @Override
        public void onBaseStatusEvent(VBRegistration vbRegistration, boolean isOnline) {

        }
    };

    private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener() {
        @Override
        public void onVBRegistrationChanged(final VBRegistration vbRegistration, final VBRegistrationState vbRegistrationState) {
            onUIVBRegistrationChanged(vbRegistration, vbRegistrationState);
        }

        @Override
        public void onVBRegistrationRemoved(final VBRegistration lastVbRegistration) {
            Log.i(DTAG, "VBRegistration removed");
            Log.i(DTAG, "VBRegistration " + lastVbRegistration + " Removed - set new state");
        }
    };

    /**
     * Utils for the dial pad.
     */
    private ContactsManager mContactsManager;
    private AsYouTypeFormatter mAsYouTypeFormatter;
    private VBPhoneUtils mVBPhoneUtils;

    private final ContactsManager.ContactsListener mContactsListener = new ContactsManager.ContactsListener() {
        @Override
        public void onContactNumberMatched(ContactsManager.CTNumber ctNumber) {
            // A phonebook match replaces the stored raw number with the contact's labeled number
            // and pushes the name to the service.
            mInCallRemoteName = ctNumber.getName();
            mInCallRemoteNumber = ctNumber.getLabeledNumber();
            PhoneService.getInstance().setRemoteName(ctNumber.getName());

            final VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration();
            // The header switches to the contact name only while a line is still in use, locally
            // or per the registration, so a late match after the call ended does not bring back
            // the join text.
            if (PhoneService.hasLineInUse() || (vbRegistration != null && vbRegistration.hasLineInUse())) {
                String headerText = String.format("%s (%s)", mContext.getString(R.string.join_call), ctNumber.getName());
                mPagingController.setHeaderStatusText(headerText, mOnCLickListener, null);
            }
        }

        @Override
        public void onContactNumberNotMatched(String remoteNumber) {
            Log.i(DTAG, "No phonebook match for " + remoteNumber);
        }

        @Override
        public void onContactEntryChanged(ContactsManager.CTEntry ctEntry) {
        }

        @Override
        public void onContactsLoaded() {
        }

        @Override
        public void onContactsLoadError() {
        }
    };

    private void checkParentInterface(Fragment parentFragment, Activity parentActivity) {
        Log.i(DTAG, "Checking if parent implements needed interfaces");
        // The activity is tried first; only if it does not implement the interface is the parent
        // fragment checked, and a ClassCastException is thrown when neither qualifies.
        try {
            // Detect if parent supports Paging Controller
            mPagingController = (ManagedViewPager.PagingController) parentActivity;
        } catch (ClassCastException e) {
            if (parentFragment == null) {
                throw new ClassCastException(parentActivity.toString() + " must implement PagingController");
            } else if (parentFragment instanceof ManagedViewPager.PagingController) {
                mPagingController = (ManagedViewPager.PagingController) parentFragment;
            } else {
                throw new ClassCastException(parentFragment.toString() + " must implement PagingController");
            }
        }

        try {
            // Detect if parent supports UICall Manager
            mUICallManager = (UICallManager) parentActivity;
        } catch (ClassCastException e) {
            if (parentFragment == null) {
                throw new ClassCastException(parentActivity.toString() + " must implement UICallManager");
            } else if (parentFragment instanceof UICallManager) {
                mUICallManager = (UICallManager) parentFragment;
            } else {
                throw new ClassCastException(parentFragment.toString() + " must implement UICallManager");
            }
        }
    }

    private final ManagedViewPager.PagingListener mPagingListener = new ManagedViewPager.PagingListener() {
        @Override
        public boolean onPasteHeaderStatusText(String pasteText) {
            // Returning false rejects the paste; text that is not a possible number is dropped
            // without a toast.
            if (!mVBPhoneUtils.isPossibleNumber(pasteText)) {
                Log.i(DTAG, "Skipping invalid paste text: " + pasteText);
                return false;
            }

            // Unlike invalid text, a paste while calling is impossible shows the call-not-possible
            // toast.
            if (!PhoneService.getInstance().isCallPossible()) {
                Log.i(DTAG, "Call currently not possible");
                ToastUtils.showCallNotPossible(getContext());
                return false;
            }

            // Starts a new number from the pasted text, replacing whatever was being dialed.
            onStartNumberDialing(pasteText);
            return true;
        }
    };

}
