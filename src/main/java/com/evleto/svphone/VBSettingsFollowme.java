/*
 * A settings screen for three follow-me switches that depend on each other in a chain: follow-me
 * enabled, then locally enabled, then always enabled. bindViews derives all three states from the
 * current registration, each state requiring the one before it, and each switch can only be
 * toggled when its parent state is on. Switch changes go through a single listener: the main
 * switch needs the network, updates the registration and sends the new state to the cloud; the
 * other two go through the registration manager. After every change the screen rebinds. A
 * registration listener, registered in onResume and removed in onDestroy, rebinds whenever the
 * registration changes.
 */
package com.evleto.svphone;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.util.ToastUtils;

import java.util.Locale;

public class VBSettingsFollowme extends UIBase {
  private final static String DTAG = "VBSettingsFollowme";

  // -- Private objects

  private CloudManager mCloudManager = null;
  private NetworkController mNetworkController = null;
  private VBRegistrationManager mVBRegistrationManager = null;

  // -- Views

  private TextView mVBText = null;
  private ImageView mEnableAvatar = null;
  private TextView mEnableText = null;
  private SwitchCompat mEnableSwitch = null;
  private ImageView mEnableLocallyAvatar = null;
  private TextView mEnableLocallyText = null;
  private SwitchCompat mEnableLocallySwitch = null;
  private ImageView mEnableAlwaysAvatar = null;
  private TextView mEnableAlwaysText = null;
  private SwitchCompat mEnableAlwaysSwitch = null;


  // -- Callbacks

  private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener() {
    @Override
    public void onVBRegistrationChanged(VBRegistration updated, VBRegistrationState state) {
      // Both callbacks ignore their argument and re-read the current registration, so the screen
      // reflects whatever is current, including null after a removal.
      VBRegistration itemUpdated = PhoneServiceBehaviorVB.getVBRegistration(getContext());
      bindViews(itemUpdated);
    }

    @Override
    public void onVBRegistrationRemoved(VBRegistration removed) {
      // A null result makes bindViews show the not-configured name and disable every switch.
      VBRegistration itemRemoved = PhoneServiceBehaviorVB.getVBRegistration(getContext());
      bindViews(itemRemoved);
    }
  };

  /**
   * A single listener serves all three switches and dispatches by view id; other ids are ignored.
   */
  private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
      switch (compoundButton.getId()) {
        case R.id.vb_settings_followme_enable_switch:
          onEnableSwitchChanged(checked);
          break;

        case R.id.vb_settings_followme_locally_switch:
          onLocallyEnableSwitchChanged(checked);
          break;

        case R.id.vb_settings_followme_always_switch:
          onAlwaysEnableSwitchChanged(checked);
          break;

        default:
          break;
      }
    }
  };


  // -- Lifecycle methods


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(DTAG, "onCreate()");

    Context context = getContext();

    // These managers are needed by the switch handlers, so they are created before any view can
    // fire.
    mCloudManager = CloudManager.getInstance(context);
    mNetworkController = NetworkController.getInstance(context);
    mVBRegistrationManager = VBRegistrationManager.getInstance(context);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    Log.i(DTAG, "onCreateView()");
    return inflater.inflate(R.layout.settings_voicebridge_followme, container, false);
  }

  @Override
  public void onViewCreated(
      View view,
      Bundle savedInstanceState) {
    Log.i(DTAG, "onViewCreated()");

    Context context = getContext();
    Resources resources = context.getResources();

    VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);

    // Toolbar

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.settings);
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onUIBaseBackToParent();
      }
    });

    toolbar.setTitle(getText(R.string.menu_followme_settings));
    toolbar.setTitleTextColor(resources.getColor(R.color.toolbar_text));
    toolbar.setBackgroundColor(resources.getColor(R.color.primary));

    // Views

    mVBText = (TextView) view.findViewById(R.id.vb_settings_followme_vbname);

    mEnableAvatar = (ImageView) view.findViewById(R.id.vb_settings_followme_enable_avatar);
    mEnableText = (TextView) view.findViewById(R.id.vb_settings_followme_enable_name);
    mEnableSwitch = (SwitchCompat) view.findViewById(R.id.vb_settings_followme_enable_switch);

    mEnableLocallyAvatar = (ImageView) view.findViewById(R.id.vb_settings_followme_locally_avatar);
    mEnableLocallyText = (TextView) view.findViewById(R.id.vb_settings_followme_locally_name);
    mEnableLocallySwitch = (SwitchCompat) view.findViewById(R.id.vb_settings_followme_locally_switch);

    mEnableAlwaysAvatar = (ImageView) view.findViewById(R.id.vb_settings_followme_always_avatar);
    mEnableAlwaysText = (TextView) view.findViewById(R.id.vb_settings_followme_always_name);
    mEnableAlwaysSwitch = (SwitchCompat) view.findViewById(R.id.vb_settings_followme_always_switch);

    // Bind

    bindViews(vbRegistration);
  }

  @Override
  public void onResume() {
    Log.i(DTAG, "onResume()");
    // From here on, registration changes call bindViews, which relies on the views found in
    // onViewCreated.
    super.onResume();

    // Listeners
    PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
  }

  @Override
  public void onDestroy() {
    Log.i(DTAG, "onDestroy()");

    // Listeners
    PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
    super.onDestroy();
  }

  // -- Private Methods

  private void bindViews(final VBRegistration registration) {
    // Each flag requires the previous one. Example: line enabled, device flag off, always flag on
    // gives follow-me on, locally off and always off.
    boolean isFollowmeEnabled = registration != null && registration.hasLineRemoteVoIPEnabled();
    boolean isLocallyEnabled = isFollowmeEnabled && registration.isDeviceRemoteVoIPEnabled();
    boolean isAlwaysEnabled = isLocallyEnabled && registration.hasDeviceRemoteVoIPAlways();

    // With no registration, the not-configured banner text is shown instead of a name.
    String vbName = registration == null ? getString(R.string.banner_not_configured) : registration.basename();
    mVBText.setText(vbName);

    // The main switch can be toggled whenever a registration exists; locally needs follow-me on,
    // and always needs locally on.
    bindEnableViews(isFollowmeEnabled, registration != null);
    bindLocallyEnableViews(isLocallyEnabled, isFollowmeEnabled);
    bindAlwaysEnableViews(isAlwaysEnabled, isLocallyEnabled);
  }

  private void bindEnableViews(boolean isFollowmeEnabled, boolean isSwitchEnabled) {
    Context context = getContext();
    Resources resources = context.getResources();
    int textColor = resources.getColor(isFollowmeEnabled ? R.color.list_item_text : R.color.disabled);
    // iconColor is a resource id passed to UIUtils, whereas textColor has already been resolved to
    // a color value.
    int iconColor = isFollowmeEnabled ? R.color.colorAccent : R.color.disabled;

    UIUtils.setDrawableColorFilter(context, mEnableAvatar, iconColor);
    mEnableText.setTextColor(textColor);
    mEnableText.setEnabled(isFollowmeEnabled);
    // The listener is detached while setChecked runs, so a programmatic state change does not
    // re-enter the handlers, which would send to the cloud and rebind again.
    mEnableSwitch.setOnCheckedChangeListener(null);
    mEnableSwitch.setEnabled(isSwitchEnabled);
    mEnableSwitch.setChecked(isFollowmeEnabled);
    mEnableSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
  }

  private void bindLocallyEnableViews(boolean isLocallyEnabled, boolean isSwitchEnabled) {
    Context context = getContext();
    Resources resources = context.getResources();
    // The label comes from formatting a string resource with "Android" in the default locale.
    String txt = String.format(Locale.getDefault(), getString(R.string.followme_disable_dev), "Android");
    int textColor = resources.getColor(isLocallyEnabled ? R.color.list_item_text : R.color.disabled);
    int iconColor = isLocallyEnabled ? R.color.colorAccent : R.color.disabled;

    UIUtils.setDrawableColorFilter(context, mEnableLocallyAvatar, iconColor);
    mEnableLocallyText.setTextColor(textColor);
    mEnableLocallyText.setText(txt);
    mEnableLocallyText.setEnabled(isLocallyEnabled);
    mEnableLocallySwitch.setOnCheckedChangeListener(null);
    mEnableLocallySwitch.setEnabled(isSwitchEnabled);
    mEnableLocallySwitch.setChecked(isLocallyEnabled);
    mEnableLocallySwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
  }

  private void bindAlwaysEnableViews(boolean isAlwaysEnabled, boolean isSwitchEnabled) {
    Context context = getContext();
    Resources resources = context.getResources();
    int textColor = resources.getColor(isAlwaysEnabled ? R.color.list_item_text : R.color.disabled);
    int iconColor = isAlwaysEnabled ? R.color.colorAccent : R.color.disabled;

    UIUtils.setDrawableColorFilter(context, mEnableAlwaysAvatar, iconColor);
    mEnableAlwaysText.setTextColor(textColor);
    mEnableAlwaysText.setEnabled(isAlwaysEnabled);
    mEnableAlwaysSwitch.setOnCheckedChangeListener(null);
    mEnableAlwaysSwitch.setEnabled(isSwitchEnabled);
    mEnableAlwaysSwitch.setChecked(isAlwaysEnabled);
    mEnableAlwaysSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
  }

  // -- !!! I/O

  private void onEnableSwitchChanged(boolean isFollowmeEnabled) {
    final Context context = getContext();
    // With no network the registration is not touched and nothing is sent; only the switch is
    // turned back.
    if (!mNetworkController.networkAvailable()) {
      Log.i(DTAG, "Request enable/disable followme while no network");

      // Force back initial state
      ToastUtils.showNoInternetConnection(context);

      // The opposite of the requested state: turning the switch on without a network flips it back
      // off after 200 ms, with the listener detached.
      final boolean loadState = !isFollowmeEnabled;
      mEnableSwitch.postDelayed(new Runnable() {
        @Override
        public void run() {
          mEnableSwitch.setOnCheckedChangeListener(null);
          mEnableSwitch.setChecked(loadState);
          mEnableSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
      }, 200);

      return;
    } else {
      Log.i(DTAG, "Set followme Enabled: " + isFollowmeEnabled);

      VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);
      // With a null registration no flag is set, and bindViews then shows the not-configured
      // state.
      if (vbRegistration != null)
        vbRegistration.setLineRemoteVoIPEnabled(isFollowmeEnabled);

      // The rebind happens before the cloud call; turning follow-me off immediately disables the
      // locally and always switches.
      bindViews(vbRegistration);
      mCloudManager.sendRemoteVoIPEnable(vbRegistration);
    }
  }

  private void onLocallyEnableSwitchChanged(boolean isLocallyEnabled) {
    Log.i(DTAG, "Set followme locally Enabled: " + isLocallyEnabled);

    VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
    // Unlike the main switch there is no network check here; the change is passed straight to the
    // registration manager, then the screen rebinds.
    mVBRegistrationManager.setDeviceRemoteVoIPEnabled(vbRegistration, isLocallyEnabled);
    bindViews(vbRegistration);
  }

  private void onAlwaysEnableSwitchChanged(boolean isAlwaysEnabled) {
    Log.i(DTAG, "Set followme always Enabled: " + isAlwaysEnabled);

    VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
    // Same flow for the always flag; its switch is only enabled while locally is on.
    mVBRegistrationManager.setDeviceRemoteVoIPAlways(vbRegistration, isAlwaysEnabled);
    bindViews(vbRegistration);
  }
}
