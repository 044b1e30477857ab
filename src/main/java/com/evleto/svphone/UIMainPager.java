/*
 * Runs the app's main screen: a three-page pager built from UIHistory, UIDialpad and UIContacts
 * with linked tabs, a toolbar, a header status line with an icon, indefinite snackbars, and bottom
 * sheets for a battery-optimization warning and terms-of-use acceptance. Registration, Followme
 * and line-status listeners feed events into onVBRegistrationStateReceived and
 * setVBConnectionState, which turn them into header text. Child pages can also write the header
 * through the UICallManager methods implemented here. onResume runs an ordered chain of checks
 * (location permission, pending launch flags, pairing, battery optimization, contacts and
 * microphone permissions) and stops at the first one that needs the user. Call actions are
 * forwarded to whichever of the host activity or parent fragment implements UICallManager,
 * resolved in onAttach.
 */
package com.evleto.svphone;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIBase.UIBaseController;
import com.lanvalio.appkit.UIPage;
import com.lanvalio.appkit.UIPage.UIPageAdapter;
import com.lanvalio.appkit.UIPage.UIPageInfo;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.lanvalio.appkit.view.UIBottomSheet;
import com.lanvalio.appkit.view.UIBottomSheetDialog;
import com.lanvalio.appkit.view.UIBottomSheetDialogListener;
import com.lanvalio.jbsip.VoIPNotifyLine;
import com.evleto.svphone.PhoneService.LineStatusEventListener;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.cloud.FollowmeEventListener;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.view.ManagedBottomSheetBehavior;
import com.evleto.svphone.view.ManagedViewPager;
import com.evleto.svphone.view.UICallManager;
import com.evleto.svphone.view.UIWizardController;
import com.evleto.svphone.view.WiFiLocationPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment hosting the pager. The PagingController methods delegate to mViewPager. The call
 * methods of UICallManager delegate to the controller resolved in onAttach, while the header
 * status methods are implemented here.
 */
public class UIMainPager extends UIBase implements ManagedViewPager.PagingController, UICallManager {
    private static final String DTAG = "UIMainPager";
    /**
     * Key for a one-shot flag in mBundle: when set, the next onResume opens Settings in its
     * discover mode.
     */
    private static final String LAUNCH_DISCOVER = "com.evleto.svphone.mainPager.launch_discover";
    /**
     * Key for a one-shot flag set by onLaunchFromInCallNotification; onResume consumes it by
     * switching to page 1.
     */
    private static final String LAUNCH_FROM_CALL_NOTIFY = "com.evleto.svphone.mainPager.launch_history";
    /**
     * Static, so the static entry points can set flags before an instance exists or while no view
     * is created. onResume reads each flag and resets it, so each request fires only once, on
     * whichever instance resumes next.
     */
    private static final Bundle mBundle = new Bundle();
    private ManagedBottomSheetBehavior mBottomSheetBehavior;
    private ClipboardManager mClipboardManager;
    private PermissionUtils mPermissionUtils;
    private UIBaseController mUIBaseController;
    private UICallManager mUICallManager;
    private ImageView mUIHeaderInfo;
    private TextView mUIHeaderStatus;
    private UIWizardController mUIWizardController;
    private Snackbar mUnpairedSnackbar;
    private VBRegistrationManager mVBRegistrationManager;
    private ManagedViewPager mViewPager;
    private Snackbar mWifiSettingsSnackbar;
    private UIBottomSheetDialog mPrivacyPolicy = null;
    private WiFiLocationPermission mWiFiLocationPermission = null;
    private UIPageAdapter mPagesAdapter = null;
    private APPSettings mSettings = null;
    /**
     * Page descriptors filled once by setupPages and handed to the adapter. Each entry's position
     * is the tab index that onViewCreated customizes.
     */
    private final List<UIPageInfo<? extends UIPage>> mPages = new ArrayList<>();

    /**
     * Shared by the battery-warning sheet and the terms-of-use link and dispatched by view id. The
     * battery icon and the settings button both open the system settings.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.critical_permissions_illustrator_icon_battery_container:
                case R.id.critical_permissions_btn_settings:
                    showBatteryOptimizedSettings();
                    return;
                case R.id.critical_permissions_btn_understood:
                    onBatteryOptimizedAck();
                    return;
                case R.id.privacy_policy_illustrator_terms_of_use:
                    onShowTermsOfUse();
                    return;
            }
        }
    };

    /**
     * Attached to the header only while it shows no text (see onSetHeaderStatusText). It returns
     * false for any other view id so the event is not consumed.
     */
    private final OnLongClickListener mOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() != R.id.header_status) {
                return false;
            }
            onPasteHeaderStatusText(view);
            return true;
        }
    };

    /**
     * The unpaired snackbar is indefinite, so it is dismissed first or it would stay on screen.
     * Any item returns true, so every toolbar click counts as handled, even ids other than
     * settings.
     */
    private final Toolbar.OnMenuItemClickListener mToolbarItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_settings) {
                Log.i(DTAG, "Request to launch Settings");
                mUnpairedSnackbar.dismiss();
                UIMainPager.this.onShowSettings();
            }
            return true;
        }
    };


    /**
     * Accepting stores the acceptance in settings. Dismissing finishes the host activity, so the
     * screen cannot be used without accepting. The dialog is also set non-cancelable in
     * onViewCreated.
     */
    private final UIBottomSheetDialogListener mPrivacyPolicyListener = new UIBottomSheetDialogListener() {
        @Override
        public void onDialogAccept(UIBottomSheetDialog dialog) {
            mSettings.setAcceptedTermsOfUse(true);
            dialog.hide();
        }

        @Override
        public void onDialogDismiss(UIBottomSheetDialog dialog) {
            dialog.hide();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onBottomSheetDragging(UIBottomSheet sview, float slideOffset) {

        }

        @Override
        public void onBottomSheetHidden(UIBottomSheet sview) {
        }

        @Override
        public void onBottomSheetExpanded(UIBottomSheet sview) {
        }

        @Override
        public void onBottomSheetCollapsed(UIBottomSheet sview) {
        }
    };

    /**
     * State changes go through the same mapping used at startup. On removal, a null registration
     * is passed so setVBConnectionState looks up the current one for its offline check.
     */
    private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener() {
        @Override
        public void onVBRegistrationChanged(VBRegistration registration, VBRegistrationState state) {
            Log.i(DTAG, "New VBRegistration " + registration + " - state: " + state);
            onVBRegistrationStateReceived(registration, state);
        }

        @Override
        public void onVBRegistrationRemoved(VBRegistration vbRegistration) {
            Log.i(DTAG, "VBRegistration removed");
            Log.i(DTAG, "VBRegistration " + vbRegistration + " Removed - set new state");
            Snackbar.make(mViewPager, R.string.alert_device_unreg_msg, Snackbar.LENGTH_LONG).show();
            setVBConnectionState(null, "", false);
        }
    };

    /**
     * A line status event passes checkLines true, so a line in use can keep the current header
     * text. A base status event passes false, so its text is always written. isOnline is only
     * logged; the offline text comes from registration.isOnline().
     */
    private final FollowmeEventListener mFollowmeEventListener = new FollowmeEventListener() {
        @Override
        public void onLineStatusChanged(VBRegistration registration) {
            Log.i(DTAG, "Followme Line status event received");
            setVBConnectionState(registration, "", true);
        }

        @Override
        public void onBaseStatusEvent(VBRegistration registration, boolean isOnline) {
            Log.i(DTAG, "Followme Base Status notification received - Online: " + isOnline);
            setVBConnectionState(registration, "", false);
        }
    };

    /**
     * The notifyLine payload is not read. The current registration is fetched again and the line
     * flags are checked through setVBConnectionState.
     */
    private final LineStatusEventListener mLineStatsListener = new LineStatusEventListener() {
        @Override
        public void onLineStatusEvent(VoIPNotifyLine notifyLine) {
            // Test iff there is an issue with the line (unplugged etc.)
            VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
            setVBConnectionState(registration, "", true);
        }
    };


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public UIMainPager() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
        Context context = getContext();
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        mPagesAdapter = new UIPageAdapter(getChildFragmentManager(), mPages);
        if (mPages.isEmpty()) {
            setupPages();
        }
        mVBRegistrationManager = VBRegistrationManager.getInstance(context);
        mPermissionUtils = PermissionUtils.getInstance(context);
        mSettings = APPSettingsManager.getInstance(context).getSettings();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        return inflater.inflate(R.layout.main_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");
        Context context = view.getContext();
        VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(context);
        PhoneService service = PhoneService.getInstance();
        TabLayout tabLayout;
        // Wizard Snackbar
        mUnpairedSnackbar = Snackbar.make(view, R.string.wizard_setup, Snackbar.LENGTH_INDEFINITE);
        mUnpairedSnackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.dialpad_intcall_height));
        mUnpairedSnackbar.setAction(R.string.Wizard, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(DTAG, "Request to launch wizard");
                mUIWizardController.onWizardStart();
            }
        });
        // Built now and dismissed at once, so onResume can show or dismiss this same instance
        // later.
        mUnpairedSnackbar.dismiss();
        // Wi-Fi settings warning Snackbar
        mWifiSettingsSnackbar = Snackbar.make(view, R.string.wifi_best_settings_msg, Snackbar.LENGTH_INDEFINITE);
        mWifiSettingsSnackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.dialpad_intcall_height));
        mWifiSettingsSnackbar.setAction(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(DTAG, "Request to dismiss wifi warning");
                // Records that the warning was seen. Tapping a Snackbar action also dismisses the
                // snackbar.
                mSettings.setWifiWarningShown(true);
            }
        });
        // Same pattern as the unpaired snackbar: created ready, kept hidden.
        mWifiSettingsSnackbar.dismiss();
        // Tabs pager setup
        mViewPager = view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagesAdapter);
        tabLayout = view.findViewById(R.id.tabs_container);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(UIUtils.getColor(context, R.color.tab_indicator));
        tabLayout.setupWithViewPager(mViewPager);
        for (UIPageInfo<? extends UIPage> pageInfo : mPages) {
            // getTabAt returns null for a position that has no tab; such pages are skipped instead
            // of failing.
            TabLayout.Tab tab = tabLayout.getTabAt(pageInfo.getPosition());
            if (tab == null) {
                continue;
            }
            tab.setCustomView(R.layout.tab_btn);
            tab.setContentDescription(pageInfo.getName());
            tab.setIcon(pageInfo.getICon());
        }
        // Setup toolbar info
        mUIHeaderStatus = view.findViewById(R.id.header_status);
        mUIHeaderInfo = view.findViewById(R.id.header_info);
        // Sets the info icon and the initial header text from the stored registration with
        // checkLines false.
        clearHeaderStatus();
        // Set registration info
        if (service != null) {
            // The cast requires the running service's behavior to be a PhoneServiceBehaviorVB,
            // otherwise it throws ClassCastException.
            onVBRegistrationStateReceived(registration, ((PhoneServiceBehaviorVB) service.getPhoneServiceBehavior()).getVBRegistrationState());
        } else {
            // With no service yet, this literal is shown unless the stored registration reports
            // offline, in which case the offline message replaces it.
            setVBConnectionState(registration, "Starting...", false);
        }
        // Add Toolbar
        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.main);
        mToolbar.setOnMenuItemClickListener(mToolbarItemClickListener);
        // DialPad as default view
        mViewPager.setCurrentItem(1);
        // Cache all pages
        mViewPager.setOffscreenPageLimit(3);
        // The adapter also receives page-change callbacks from the pager.
        mViewPager.addOnPageChangeListener(mPagesAdapter);
        View bottomSheet = view.findViewById(R.id.main_bottomsheet_container);
        // The cast requires the layout to declare a ManagedBottomSheetBehavior on this container.
        mBottomSheetBehavior = (ManagedBottomSheetBehavior) BottomSheetBehavior.from(bottomSheet);
        // Battery optimization warning
        bottomSheet.findViewById(R.id.critical_permissions_illustrator_icon_battery_container).setOnClickListener(mOnClickListener);
        bottomSheet.findViewById(R.id.critical_permissions_btn_understood).setOnClickListener(mOnClickListener);
        bottomSheet.findViewById(R.id.critical_permissions_btn_settings).setOnClickListener(mOnClickListener);
        // The battery sheet starts hidden; onResume expands it only when the warning applies.
        hideBottomSheet();
        // Terms of Use
        mPrivacyPolicy = view.findViewById(R.id.privacy_policy_container);
        mPrivacyPolicy.setListener(mPrivacyPolicyListener)
                .setCancelable(false)
                .setTitle(R.string.LANVALIO_TERMS_OF_USE_TITLE)
                .setContentText(R.string.ACCEPT_TERMS_OF_USE_ALERT)
                .setContentIllustrator(R.layout.privacy_policy_illustrator)
                .setAcceptText(R.string.pref_skype_accept)
                .setDefaultStatusBarColor(R.color.colorStatusBar)
                .setExpandedStatusBarColor(R.color.colorStatusBar)
                .offsetStatusBar()
                .setFragment(this);
        mPrivacyPolicy.findViewById(R.id.privacy_policy_illustrator_terms_of_use)
                .setOnClickListener(mOnClickListener);
        // Wi-Fi and location permission message
        mWiFiLocationPermission = view.findViewById(R.id.main_viewpager_wifi_permission);
        // The permission view gets this fragment, and onResume calls its request() first.
        mWiFiLocationPermission.setFragment(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Done on attach so all three controllers are set before onCreate and onViewCreated can
        // use them; throws if neither host implements them.
        checkParentInterface(getParentFragment(), getActivity());
    }

    @Override
    public void onResume() {
        Log.i(DTAG, "onResume()");
        // Listeners are registered here and removed only in onDestroy.
        super.onResume();

        UIUtils.setStatusBarColor(this, R.color.status_bar);

        mUIHeaderStatus.setSelected(true);
        PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
        PhoneService.registerLineStatusEventListener(mLineStatsListener);
        Followme.registerFollowmeEventListener(mFollowmeEventListener);
        mWifiSettingsSnackbar.dismiss();
        // Both snackbars are cleared first so each resume starts without one showing; only the
        // branch that is reached may show one again.
        mUnpairedSnackbar.dismiss();
        // Handle location permission separately
        if (!mWiFiLocationPermission.request()) {
            Log.i(DTAG, "Location permission not yet granted");
            return;
        }
        // Settings Discover launch request
        if (mBundle.getBoolean(LAUNCH_DISCOVER, false)) {
            Log.i(DTAG, "Request to launch settings VB discover");
            // The flag is reset before the delayed launch, so a second resume within the 900 ms
            // does not queue another one.
            mBundle.putBoolean(LAUNCH_DISCOVER, false);
            UIMainSettings.prepareSettingsDiscoverLaunch();
            // Wait for resume
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIMainPager.this.onShowSettings();
                }
            }, 900);
            return;
        }
        // Only one launch flag is consumed per resume. If both are set, the incoming-call flag
        // stays for the next resume.
        if (mBundle.getBoolean(LAUNCH_FROM_CALL_NOTIFY, false)) {
            Log.i(DTAG, "Request to launch dialpad from Call notify");
            mBundle.putBoolean(LAUNCH_FROM_CALL_NOTIFY, false);
            // Show dialpad
            mViewPager.setCurrentItem(1, true);
        } else if (mBundle.getBoolean("com.evleto.svphone.UIMain.incoming_call", false)) {
            mBundle.putBoolean("com.evleto.svphone.UIMain.incoming_call", false);
            // Show dialpad
            mViewPager.setCurrentItem(1, true);
        }
        // Alert IMPORTANT: Order is relevant
        if (mVBRegistrationManager.registrationsEmpty()) {
            mUnpairedSnackbar.show();
            return;
        }
        mWifiSettingsSnackbar.dismiss();
        mUnpairedSnackbar.dismiss();
        // Returns while the warning is up, so permission requests wait until the user acknowledges
        // it and the screen resumes again.
        if (isBatteryOptimized() && !mSettings.batteryOptimizedAck()) {
            // Battery optimized and user not acknowledged, warn about preferred settings
            showBatteryOptimizedWarning();
            return;
        }
        hideBottomSheet();
        // Contacts permission require
        if (mPermissionUtils.hasReadContactsGranted()) {
            Log.i(DTAG, "Contacts permission granted");
        } else if (mPermissionUtils.hasReadContactsNeverAsk(this)) {
            Log.i(DTAG, "User asked to never request contacts permission");
        } else {
            if (!mPermissionUtils.shouldShowReadContactsRationale(this)) {
                Log.i(DTAG, "Requesting contacts permission");
                mPermissionUtils.requestContacts(this);
                return;
            }
            Log.i(DTAG, "Contacts permission rationale should be shown");
        }
        // Microphone permission require
        if (mPermissionUtils.hasMicrophoneGranted()) {
            Log.i(DTAG, "Microphone permission granted");
        } else if (mPermissionUtils.hasMicrophoneNeverAsk(this)) {
            Log.i(DTAG, "User asked to never request microphone permission");
        } else if (mPermissionUtils.shouldShowMicrophoneRationale(this)) {
            Log.i(DTAG, "Microphone permission rationale should be shown");
        } else {
            Log.i(DTAG, "Requesting microphone permissions");
            mPermissionUtils.requestMicrophone(this);
        }
        // Reached only when no earlier step returned; an early return leaves the info icon as it
        // was.
        clearHeaderStatusInfo();
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
        PhoneService.unregisterLineStatusEventListener(mLineStatsListener);
        Followme.unregisterFollowmeEventListener(mFollowmeEventListener);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.i(DTAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(DTAG, "Permission request result received");
        Log.i(DTAG, "CODE: " + requestCode);
        if (permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i(DTAG, "Permission: " + permissions[i] + " Grant: " + grantResults[i]);
            }
        }
    }

    /**
     * Static, so a caller can request discover mode before this fragment resumes; the flag is
     * consumed by the next onResume.
     */
    public static void prepareSettingsDiscoverLaunch() {
        mBundle.putBoolean(LAUNCH_DISCOVER, true);
    }

    /**
     * Page 0 is the UIHistory page in setupPages. It does nothing before onViewCreated has
     * assigned mViewPager.
     */
    public void onShowHistoryFromNotification(Intent intent) {
        Log.i(DTAG, "request to show history from notification: " + intent);
        if (mViewPager != null) {
            mViewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Only sets the flag; the switch to page 1 happens on the next onResume.
     */
    public static void onLaunchFromInCallNotification(Intent intent) {
        Log.i(DTAG, "New intent from In Call notification: " + intent);
        mBundle.putBoolean(LAUNCH_FROM_CALL_NOTIFY, true);
    }

    @Override
    public void onCallOutgoing(String number, String module, boolean isMobile) {
        mUICallManager.onCallOutgoing(number, module, isMobile);
    }

    @Override
    public void onCallRelease(UIBase child) {
        mUICallManager.onCallRelease(child);
    }

    @Override
    public void onCallPeerRelease(UIBase child) {
        mUICallManager.onCallPeerRelease(child);
    }

    /**
     * Positions 0, 1 and 2 must stay in step with the tab indices and with the page-1 default in
     * onViewCreated; a position with no tab is silently left undecorated.
     */
    private void setupPages() {
        Context context = getContext();
        UIPageInfo<? extends UIPage> pageInfo;
        pageInfo = new UIPageInfo<>(context, UIHistory.class, "UIHistory",
                0, R.layout.page_history, R.color.tab_selected, R.color.tab_unselected);
        pageInfo.setIconRes(R.drawable.ic_history_white_36dp);
        mPages.add(pageInfo);

        pageInfo = new UIPageInfo<>(context, UIDialpad.class, "DialPad",
                1, R.layout.page_dialpad, R.color.tab_selected, R.color.tab_unselected);
        pageInfo.setIconRes(R.drawable.ic_dialpad_white_36dp);
        mPages.add(pageInfo);

        pageInfo = new UIPageInfo<>(context, UIContacts.class, "Contacts",
                2, R.layout.page_contacts, R.color.tab_selected, R.color.tab_unselected);
        pageInfo.setIconRes(R.drawable.ic_contacts_white_36dp);
        mPages.add(pageInfo);
    }


    /**
     * Maps a registration state to header text. Only CONNECTED leaves the text empty and sets
     * checkLines true, so a line fault can still replace it. CONNECTING and CONNECTION_FAILED fall
     * back to SIP strings when no registration is given. Example: NO_WIFI gives the no-Wi-Fi text
     * with checkLines false, which is always written unless the base is offline.
     */
    private void onVBRegistrationStateReceived(VBRegistration vbRegistration, VBRegistrationState state) {
        String statusTxt = "";
        boolean isRegistered = false;
        switch (state) {
            case NOT_CONFIGURED:
                Log.i(DTAG, "Set to Not configured...");
                statusTxt = getString(R.string.banner_not_configured);
                break;
            case NO_WIFI:
                Log.i(DTAG, "Set to No Wifi...");
                statusTxt = getString(R.string.no_wifi);
                break;
            case WRONG_WIFI:
                Log.i(DTAG, "Set to Wrong Wifi...");
                statusTxt = String.format(getString(R.string.wrong_wifi_msg), "Android");
                break;
            case CONNECTING:
                if (vbRegistration != null) {
                    Log.i(DTAG, "Set to Registering...");
                    statusTxt = String.format(getString(R.string.registering_fmt), vbRegistration.basename());
                } else {
                    Log.i(DTAG, "Set to SIP connecting...");
                    statusTxt = getString(R.string.sip_status_connecting);
                }
                break;
            case CONNECTION_FAILED:
                if (vbRegistration != null) {
                    Log.i(DTAG, "Set to Register Fail...");
                    statusTxt = String.format(getString(R.string.fail_to_register_fmt), vbRegistration.basename());
                } else {
                    statusTxt = getString(R.string.sip_error_request_timeout);
                }
                break;
            case CONNECTED:
                Log.i(DTAG, "Set to Registered...");
                isRegistered = true;
                break;
            case NO_NETWORK:
                Log.i(DTAG, "Set to no network");
                statusTxt = getString(R.string.no_internet_connection_msg);
                break;
            case DISCONNECTED:
            case UNKNOWN:
                Log.i(DTAG, "Set disconnected...");
                statusTxt = getString(R.string.sip_error_disconnected);
                break;
        }
        setVBConnectionState(vbRegistration, statusTxt, isRegistered);
    }

    /**
     * Priority: base offline, then line error, then line in use. An offline registration, or when
     * none is given, the current one, forces the offline text and disables the line checks.
     * Otherwise, with checkLines true, a line error shows the unplugged text and a line in use
     * returns without touching the header. Example: registration online with a line in use and
     * checkLines true leaves the existing text. With a null argument the line checks see only the
     * PhoneService flags.
     */
    private void setVBConnectionState(VBRegistration vbRegistration, String statusText, boolean checkLines) {
        String statusTxt = statusText;
        Context context = getContext();
        boolean checkLineState = false;
        if (vbRegistration != null && !vbRegistration.isOnline()) {
            statusTxt = context.getString(R.string.msg_base_offline);
        } else if (vbRegistration == null) {
            VBRegistration currentRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);
            if (currentRegistration != null && !currentRegistration.isOnline()) {
                statusTxt = context.getString(R.string.msg_base_offline);
            } else {
                checkLineState = checkLines;
            }
        } else {
            checkLineState = checkLines;
        }
        if (checkLineState && (PhoneService.hasLineInError() || (vbRegistration != null && vbRegistration.hasLineError()))) {
            statusTxt = context.getString(R.string.dialler_line_unplugged);
        } else if (checkLineState && (PhoneService.hasLineInUse() || (vbRegistration != null && vbRegistration.hasLineInUse()))) {
            Log.i(DTAG, "Line in use do not modify status");
            return;
        }
        setHeaderStatusText(statusTxt);
    }

    /**
     * resolveActivity guards the launch, since startActivity throws when no app handles the view
     * intent; with no handler the tap does nothing.
     */
    private void onShowTermsOfUse() {
        Context context = mPrivacyPolicy.getContext();
        String termsOfUseUrl = context.getString(R.string.TERMS_OF_USE_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfUseUrl));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Not hideable while expanded, so the user cannot swipe the warning away.
     */
    private void expandBottomSheet() {
        mBottomSheetBehavior.setHideable(false);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Hideable must be true first because BottomSheetBehavior accepts STATE_HIDDEN only when it is
     * hideable.
     */
    private void hideBottomSheet() {
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * True when the setting says so, or on API 21 and above when the device manufacturer string
     * equals the literal, whatever the stored setting says.
     */
    private boolean isBatteryOptimized() {
        String manufacturer = android.os.Build.MANUFACTURER;
        return mSettings.isBatteryOptimized()
                || ("samsung".equals(manufacturer) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * The peek height is the full display height, so even when collapsed the sheet covers the
     * screen until the user acknowledges it.
     */
    private void showBatteryOptimizedWarning() {
        UIUtils.setStatusBarColor(this, R.color.critical_permissions_bg);
        expandBottomSheet();
        int height = UIUtils.getDisplayHeightPixels();
        mBottomSheetBehavior.setPeekHeight(height);
        mBottomSheetBehavior.setHideable(false);

    }

    /**
     * The stored acknowledgement makes onResume skip the warning from now on. Peek height goes
     * back to 0 after hiding so the sheet no longer covers the screen.
     */
    private void onBatteryOptimizedAck() {
        Log.i(DTAG, "User ACKNOWLEDGED Battery Optimized settings");
        mSettings.setBatteryOptimizedAck(true);
        hideBottomSheet();
        mBottomSheetBehavior.setPeekHeight(0);
        UIUtils.setStatusBarColor(this, R.color.status_bar);
    }

    /**
     * The battery-optimization settings action exists from API 23, so older versions open the
     * general settings. The result for request code 0 is not handled here; the next onResume
     * re-checks.
     */
    private void showBatteryOptimizedSettings() {
        Log.i(DTAG, "Request battery settings");
        final boolean android60 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // show Ignore battery optimization Settings (Doze mode)
        Intent intent = new Intent(android60 ? Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS : Settings.ACTION_SETTINGS);
        startActivityForResult(intent, 0);
    }

    /**
     * A color of 0 or less, as the -1 passed by callers, uses the default status color. The click
     * listener is always replaced, so null clears it. For long clicks, a given listener wins;
     * empty or null text gets the paste handler; other text gets none.
     */
    private void onSetHeaderStatusText(String text, int textColorRes, OnClickListener listener, OnLongClickListener longListener) {
        Context context = getContext();
        if (textColorRes <= 0) {
            textColorRes = R.color.main_status_text;
        }
        int color = UIUtils.getColor(context, textColorRes);
        mUIHeaderStatus.setText(text);
        mUIHeaderStatus.setTextColor(color);
        mUIHeaderStatus.setOnClickListener(listener);
        if (longListener != null) {
            mUIHeaderStatus.setOnLongClickListener(longListener);
        } else if (text == null || text.isEmpty()) {
            mUIHeaderStatus.setOnLongClickListener(mOnLongClickListener);
        } else {
            mUIHeaderStatus.setOnLongClickListener(null);
        }

    }

    /**
     * Any failure reading the clip (no clip, no item, no text) quietly returns without a menu, as
     * does empty text. Any item chosen from the popup posts the copied text through the pager.
     */
    private void onPasteHeaderStatusText(final View view) {
        String text;
        ClipData clipData = mClipboardManager.getPrimaryClip();
        try {
            text = clipData.getItemAt(0).getText().toString();
            if (text.isEmpty()) {
                return;
            }
        } catch (Throwable th) {
            return;
        }
        final String copiedText = text;
        PopupMenu popup = new PopupMenu(view.getContext(), view, 0, 0, R.style.AppTheme_PopupMenu_CopyPaste);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mViewPager.postPasteHeaderStatusText(copiedText);
                return true;
            }
        });
        popup.inflate(R.menu.number_paste);
        popup.show();
    }

    private void  onShowSettings() {
        // Opens Settings as a child screen of this fragment.
        onUIBaseShowChild(UIBase.Allocate(UIMainSettings.class, this));
    }


    @Override
    public void setHeaderStatusText(String text) {
        Log.i(DTAG, "Request to set header status text");
        onSetHeaderStatusText(text, -1, null, null);
    }

    @Override
    public void setHeaderStatusText(String text, int textColorRes, OnClickListener listener, OnLongClickListener longListener) {
        onSetHeaderStatusText(text, textColorRes, listener, longListener);
    }

    @Override
    public void setHeaderStatusText(String text, OnClickListener listener, OnLongClickListener longListener) {
        setHeaderStatusText(text, -1, listener, longListener);
    }

    @Override
    public void setHeaderStatusInfo(@DrawableRes int icon, @ColorRes int colorRes, @StringRes int description, OnClickListener listener, OnLongClickListener longListener) {
        Drawable drawable;
        Context context = getContext();
        if (icon > 0) {
            if (colorRes > 0) {
                drawable = UIUtils.getDrawable(context, icon, colorRes);
            } else {
                drawable = UIUtils.getDrawable(context, icon);
            }
        } else {
            drawable = null;
        }
        mUIHeaderInfo.setImageDrawable(drawable);
        if (description > 0) {
            mUIHeaderInfo.setContentDescription(context.getString(description));
            mUIHeaderInfo.setFocusable(true);
        } else {
            mUIHeaderInfo.setFocusable(false);
        }
        mUIHeaderInfo.setOnClickListener(listener);
        mUIHeaderInfo.setOnLongClickListener(longListener);
        mUIHeaderInfo.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    private void setMicrophoneDeniedStatusInfo() {
        setHeaderStatusInfo(R.drawable.ic_microphone_off_red_24dp, -1, -1, null, null);
    }

    private void setSilentIncomingCallStatusInfo() {
        setHeaderStatusInfo(R.drawable.ic_notifications_off_red_24dp, -1, -1, null, null);
    }

    /**
     * Only one icon fits, so silent incoming calls take priority over a missing microphone
     * permission; with neither, the icon is hidden.
     */
    private void clearHeaderStatusInfo() {
        if (mSettings.silentIncomingCalls()) {
            setSilentIncomingCallStatusInfo();
        } else if (!mPermissionUtils.hasMicrophoneGranted()) {
            setMicrophoneDeniedStatusInfo();
        } else {
            setHeaderStatusInfo(-1, -1, -1, null, null);
        }
    }

    @Override
    public void clearHeaderStatus() {
        Log.i(DTAG, "Request reset header status");
        clearHeaderStatusInfo();
        VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
        setVBConnectionState(registration, "", false);
    }

    @Override
    public void registerListener(ManagedViewPager.PagingListener listener) {
        // Valid only after onViewCreated has assigned mViewPager.
        mViewPager.registerListener(listener);
    }

    @Override
    public void unregisterListener(ManagedViewPager.PagingListener listener) {
        mViewPager.unregisterListener(listener);
    }

    @Override
    public UIBase getUIBaseParent() {
        // The cast throws if the parent is not a UIBase; with no parent it returns null.
        return (UIBase) getParentFragment();
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        // Forwards to the pager; like the listener methods, it needs the view to exist.
        mViewPager.setPagingEnabled(enabled);
    }

    @Override
    public UIBaseController getUIBaseController() {
        return mUIBaseController;
    }

    /**
     * Each of the three interfaces is taken from the activity first and from the parent fragment
     * only if that cast fails. With no parent, the error names the activity; otherwise it names
     * the parent. The three lookups are independent, so the activity may provide one interface and
     * the parent another.
     */
    private void checkParentInterface(final Fragment parent, final Activity activity) {
        Log.i(DTAG, "Checking if parent implements needed interfaces");

        try {
            mUIBaseController = (UIBaseController) activity;
        } catch (final ClassCastException e) {
            if (parent == null) {
                throw new ClassCastException(activity.toString() + " must implement UIBaseController");
            } else if (parent instanceof UIBaseController) {
                mUIBaseController = (UIBaseController) parent;
            } else {
                throw new ClassCastException(parent.toString() + " must implement UIBaseController");
            }
        }

        try {
            mUIWizardController = (UIWizardController) activity;
        } catch (final ClassCastException e) {
            if (parent == null) {
                throw new ClassCastException(activity.toString() + " must implement UIWizardController");
            } else if (parent instanceof UIWizardController) {
                mUIWizardController = (UIWizardController) parent;
            } else {
                throw new ClassCastException(parent.toString() + " must implement UIWizardController");
            }
        }

        try {
            mUICallManager = (UICallManager) activity;
        } catch (final ClassCastException e) {
            if (parent == null) {
                throw new ClassCastException(activity.toString() + " must implement UICallManager");
            } else if (parent instanceof UICallManager) {
                mUICallManager = (UICallManager) parent;
            } else {
                throw new ClassCastException(parent.toString() + " must implement UICallManager");
            }
        }
    }
}
