/*
 * Top-level settings screen that opens each voicebridge settings page and reacts to one-shot
 * requests posted by other screens. onCreate fetches the network and app settings singletons and
 * allocates one child page per settings area. onViewCreated builds the toolbar and wires every
 * entry to a single click listener, which opens the matching child page or the privacy page. The
 * static methods at the bottom set flags in a bundle shared by all instances. onResume reads those
 * flags, clears the first one set and either returns to the parent or opens the discover page.
 */
package com.evleto.svphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.util.ToastUtils;

/**
 * Fragment supporting top level settings menu
 */
public class UIMainSettings extends UIBase {
	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Variables
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String DTAG = "MainSettings";

	/** Bundle used to process messages posted from other UIs */
	private final static Bundle mBundle = new Bundle();

	/** Bundle marker used to request launch of VB discover */
	private static final String LAUNCH_DISCOVER = "com.evleto.svphone.UIMainSettings.launch_discover";

	/** Bundle marker used to inform UI that voicebridge pairing succeeded */
	private static final String VBPAIRING_SUCCEEDED = "com.evleto.svphone.UIMainSettings.pairing_succeeded";

	/** Bundle marker used to inform UI that user feedback has been sent */
	private static final String FEEDBACK_SENT = "com.evleto.svphone.UIMainSettings.feedback_sent";

	/** Network status manager used to detect network availability */
	private NetworkController mNetworkController;

	/** Application settings manager */
	private APPSettingsManager mAPPSettingsManager;

	// VB settings pages
	private VBSettingsCountry mVBSettingsCountry = null;
	/**
	 * Child pages stay null until onCreate allocates them. They are only opened through
	 * onUIBaseShowChild from the click listener or onResume.
	 */
	private VBSettingsDiscover mVBSettingsDiscover = null;
	private VBSettingsBase mVBSettingsBase = null;
	private VBSettingsFollowme mVBSettingsFollowme = null;
	private VBSettingsAudio mVBSettingsAudio = null;
	private VBSettingsDevices mVBSettingsDevices = null;
	private VBSettingsFeedback mVBSettingsFeedback = null;
	//endregion Variables

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Object life cycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DTAG, "onCreate()");

		final Context lContext = getContext();

		// The click and long-click listeners call networkAvailable() on this controller, so
		// onCreate must run before any entry can be tapped.
		mNetworkController = NetworkController.getInstance(lContext);
		mAPPSettingsManager = APPSettingsManager.getInstance(lContext);

		// Instantiate voicebridge child settings
		if(mVBSettingsDiscover == null) mVBSettingsDiscover = UIBase.Allocate(VBSettingsDiscover.class, this);
		// Each page is allocated only while its field is null, so a second onCreate on the same
		// instance reuses the existing child pages.
		if(mVBSettingsCountry == null) mVBSettingsCountry = UIBase.Allocate(VBSettingsCountry.class, this);
		if(mVBSettingsDevices == null) mVBSettingsDevices = UIBase.Allocate(VBSettingsDevices.class, this);
		if(mVBSettingsBase == null) mVBSettingsBase = UIBase.Allocate(VBSettingsBase.class, this);
		if(mVBSettingsFollowme == null) mVBSettingsFollowme = UIBase.Allocate(VBSettingsFollowme.class, this);
		if(mVBSettingsAudio == null) mVBSettingsAudio = UIBase.Allocate(VBSettingsAudio.class, this);
		if(mVBSettingsFeedback == null) mVBSettingsFeedback = UIBase.Allocate(VBSettingsFeedback.class, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(DTAG, "onCreateView()");
		return inflater.inflate(R.layout.main_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(DTAG, "onViewCreated()");

		final Context lContext = getContext();

		// First, check if we have a line remote server
		boolean isLineRemoteEnabled = false;
		// A null registration leaves isLineRemoteEnabled false, and the followme entry stays
		// hidden.
		final VBRegistration mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(lContext);
		if (mVBRegistration != null) {
			if (mVBRegistration.hasLineRemoteVoIPServer()) isLineRemoteEnabled = true;
		}

		//
		// Init view
		//
		final Toolbar lToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		lToolbar.inflateMenu(R.menu.settings);
		lToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		lToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back arrow leaves the settings screen the same way a successful pairing or
				// sent feedback does in onResume.
				UIMainSettings.this.onUIBaseBackToParent();
			}
		});
		lToolbar.setTitle(getText(R.string.menu_settings));
		lToolbar.setTitleTextColor(UIUtils.getColor(lContext, R.color.toolbar_text));

		//
		// Colorize all images
		//
		UIUtils.setViewGroupIconColorFilter(lContext, (ViewGroup) view.findViewById(R.id.settings_scrollview), R.color.accent);

		//
		// Setup all buttons
		//
		view.findViewById(R.id.settings_voicebridge_discover_btn).setOnClickListener(mOnClickListener);
		// All entries share mOnClickListener, which picks the action from the clicked view's id.
		view.findViewById(R.id.settings_voicebridge_country_btn).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.settings_voicebridge_devices_btn).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.settings_voicebridge_base_btn).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.settings_voicebridge_bugreport_btn).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.settings_voicebridge_feedback_btn).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.settings_voicebridge_audio_btn).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.settings_privacy_policy_container).setOnClickListener(mOnClickListener);

		// Special handling for followme
		if (isLineRemoteEnabled) {
			// Followme and its divider are shown only when the registration reports a line remote
			// VoIP server; otherwise both are GONE.
			final View lFollowmeButton = view.findViewById(R.id.settings_voicebridge_followme_btn);
			lFollowmeButton.setVisibility(View.VISIBLE);
			lFollowmeButton.setOnClickListener(mOnClickListener);
			final View lFollowmeDivider = view.findViewById(R.id.settings_voicebridge_followme_divider);
			lFollowmeDivider.setVisibility(View.VISIBLE);
		} else {
			final View lFollowmeButton = view.findViewById(R.id.settings_voicebridge_followme_btn);
			lFollowmeButton.setVisibility(View.GONE);
			lFollowmeButton.setOnClickListener(mOnClickListener);
			final View lFollowmeDivider = view.findViewById(R.id.settings_voicebridge_followme_divider);
			lFollowmeDivider.setVisibility(View.GONE);
		}

		//
		// Init application specific views
		//
		final TextView lVersionNameTV = ((TextView) view.findViewById(R.id.settings_app_version));
		lVersionNameTV.setText(mAPPSettingsManager.getSettings().getVersionName());

		// The label joins three strings with single spaces, so strings "A", "B" and "C" give "A B
		// C".
		final String audioSettingsText = String.format("%s %s %s", lContext.getString(R.string.menu_sounds), lContext.getString(R.string.commercial_and_text), lContext.getString(R.string.pref_notification));
		final TextView lAudioSettingsName = ((TextView) view.findViewById(R.id.settings_voicebridge_audio_name));
		lAudioSettingsName.setText(audioSettingsText);

		// Display developer button, if not a release version
		if (!mAPPSettingsManager.getSettings().isReleaseVersion()) {
			// Only non-release builds get the log-sending long click and the tinted developer icon
			// on the version row.
			view.findViewById(R.id.settings_app_version_container).setOnLongClickListener(mSendLogListener);

			final ImageView lAppVersionAvatar = (ImageView) view.findViewById(R.id.settings_app_version_avatar);
			final Drawable lAppVersionAvatarDrawable = UIUtils.getDrawable(lContext, R.drawable.ic_developer_mode_white_36dp);
			UIUtils.setDrawableColorFilter(lContext, lAppVersionAvatarDrawable, R.color.accent);
			lAppVersionAvatar.setImageDrawable(lAppVersionAvatarDrawable);
		}
	}

	@Override
	public void onResume() {
		Log.i(DTAG, "onResume()");
		super.onResume();

		// Only one flag is handled per resume, in this priority: pairing, then feedback, then
		// discover. Each flag is cleared before acting so it fires once. For example, if pairing
		// and discover are both set, this resume returns to the parent, and discover stays set
		// until the next resume of this screen.
		if (mBundle.getBoolean(VBPAIRING_SUCCEEDED, false)) {
			Log.i(DTAG, "VB pairing succeeded - Going to main UI");
			mBundle.putBoolean(VBPAIRING_SUCCEEDED, false);
			onUIBaseBackToParent();
		} else if (mBundle.getBoolean(FEEDBACK_SENT, false)) {
			Log.i(DTAG, "Feedback sent - Going to main UI");
			mBundle.putBoolean(FEEDBACK_SENT, false);
			onUIBaseBackToParent();
		} else if (mBundle.getBoolean(LAUNCH_DISCOVER, false)) {
			Log.i(DTAG, "Request to launch VB discover");
			mBundle.putBoolean(LAUNCH_DISCOVER, false);
			onUIBaseShowChild(mVBSettingsDiscover);
		}
	}

	@Override
	public void onDestroy() {
		Log.i(DTAG, "onDestroy()");
		super.onDestroy();
	}
	//endregion Object life cycle

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Click listeners
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The context comes from the clicked view. It is used only to resolve the privacy
			// intent.
			final Context lContext = v.getContext();

			switch (v.getId()) {
				case R.id.settings_voicebridge_audio_btn:
					Log.i(DTAG, "Request to launch audio settings");
					onUIBaseShowChild(mVBSettingsAudio);
					break;
				case R.id.settings_voicebridge_discover_btn:
					Log.i(DTAG, "Request to launch voicebridge discover");
					onUIBaseShowChild(mVBSettingsDiscover);
					break;
				case R.id.settings_voicebridge_country_btn:
					Log.i(DTAG, "Request to set voicebridge country");
					onUIBaseShowChild(mVBSettingsCountry);
					break;
				case R.id.settings_voicebridge_devices_btn:
					Log.i(DTAG, "Request to set voicebridge devices");
					onUIBaseShowChild(mVBSettingsDevices);
					break;
				case R.id.settings_voicebridge_base_btn:
					Log.i(DTAG, "Request to launch base settings");
					onUIBaseShowChild(mVBSettingsBase);
					break;
				case R.id.settings_voicebridge_followme_btn:
					Log.i(DTAG, "Request to launch followme settings");
					onUIBaseShowChild(mVBSettingsFollowme);
					break;
				case R.id.settings_voicebridge_bugreport_btn:
					Log.i(DTAG, "Request to send voicebridge bug report");
					// The bug report path needs a network. prepareBugReport runs before the
					// feedback page opens, while the plain feedback button opens the same page
					// without it.
					if (mNetworkController.networkAvailable()) {
						VBSettingsFeedback.prepareBugReport();
						onUIBaseShowChild(mVBSettingsFeedback);
					}
					else {
						Log.i(DTAG, "Network not available");
						ToastUtils.showNoInternetConnection(v.getContext());
					}
					break;
				case R.id.settings_voicebridge_feedback_btn:
					Log.i(DTAG, "Request to show feedback form");
					onUIBaseShowChild(mVBSettingsFeedback);
					break;
				case R.id.settings_privacy_policy_container:
					// resolveActivity returns null when no installed app can view the URI. In that
					// case nothing starts, which avoids an ActivityNotFoundException.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy/"));
					if (intent.resolveActivity(lContext.getPackageManager()) != null) {
						startActivity(intent);
					}
					break;
			}
		}
	};

	/** Invoked when user long-clicks on the app version. Sends device log to server (only in developer version) */
	private final View.OnLongClickListener mSendLogListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Log.i(DTAG, "Request to send app and base log (if available)");
			final Context lContext = getContext();
			if (mNetworkController.networkAvailable()) {
				// sendFeedback is called directly with no feedback page shown, and the toast only
				// confirms the request.
				VBSettingsFeedback.sendFeedback(lContext);
				ToastUtils.showLongDurationMsg(lContext, R.string.pref_application_send_bug_report);
			}
			else {
				Log.i(DTAG, "Network not available");
				ToastUtils.showNoInternetConnection(lContext);
			}
			// Returning true consumes the long click, so no separate click is delivered for the
			// same press.
			return true;
		}
	};
	//endregion Click listeners

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region public static interface
	/**
	 * Request launch of VB discover. Call this public static function to request launch of VB discover setting.
	 */
	public static void prepareSettingsDiscoverLaunch() {
		// These static setters only write to the shared bundle. Nothing happens until some
		// instance of this screen reaches onResume.
		mBundle.putBoolean(LAUNCH_DISCOVER, true);
	}

	/**
	 * Call this public static function to inform UI that voicebridge pairing succeeded
	 */
	public static void onVBParingSucceeded() {
		mBundle.putBoolean(VBPAIRING_SUCCEEDED, true);
	}

	/**
	 * Call this public static function to inform UI that feedback has been sent
	 */
	public static void onFeedbackSent() {
		mBundle.putBoolean(FEEDBACK_SENT, true);
	}

	//endregion public static interface
}
