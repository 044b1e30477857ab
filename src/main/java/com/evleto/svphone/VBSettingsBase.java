/*
 * Shows and drives the settings screen for the registered VB base: it binds the base's name,
 * status, firmware version, IP address and Wi-Fi SSID list into views, and offers unregister,
 * reboot, factory reset, SSID add or remove, and firmware update. Views and the reboot, reset and
 * unregister dialogs are built once in onViewCreated; the bindCurrentVB* methods then repaint them
 * from mVBRegistration, which is re-read from PhoneServiceBehaviorVB whenever the registration or
 * network listener fires. Device commands are HTTPS GET requests built from format strings holding
 * the base's IP address and auth key, queued on the Volley RequestQueue from HttpRequestManager.
 * Firmware check and launch requests carry tags, so a new request cancels any still pending of the
 * same kind. Unregister, reboot and factory reset each require a paired base and a local
 * connection, and each goes through a confirmation dialog before anything is sent.
 */
package com.evleto.svphone;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.appkit.http.HttpRequestManager;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.util.ToastUtils;

/**
 * Holds view references that are filled only in onViewCreated; every bind method and UI handler
 * reads them, so none of them may run before that call.
 */
public class VBSettingsBase extends UIBase 
{
	// Log debug tag
	private static final String DTAG = "VBSettingsBase";
	
	// Request tag for HttpRequest's queue
	private static final String xmlSystemInfoTag    = "com.evleto.svphone.VBSettingsBase.sysinfo";
	/**
	 * Check and launch use separate tags, so cancelAll on one kind never drops a pending request
	 * of the other kind.
	 */
	private static final String xmlLaunchUpdateTag  = "com.evleto.svphone.VBSettingsBase.launch_update";

	/**
	 * These fields are static, so they are shared by every instance of this class; onCreate
	 * reassigns the three managers each time a screen is created.
	 */
	private static NetworkController mNetworkController;
	private static VBRegistrationManager mVBRegistrationManager;
	/**
	 * Static as well. It holds the registration last read from PhoneServiceBehaviorVB, and null
	 * means no base is paired. The unregister and factory-reset paths set it to null themselves,
	 * and every later tap handler stops at that null check.
	 */
	private static VBRegistration mVBRegistration;

	/**
	 * The lint warning for a static field is suppressed for this field only; the field holds the
	 * manager whose request queue every HTTP call in this class uses.
	 */
	@SuppressLint("StaticFieldLeak")
    private static HttpRequestManager mHttpRequestManager;

	private static final String VB_FACTORY_RESET_FMT    = "https://%s/cgi-bin/system.lp?action=factory_reset&auth_key=%s";
	private static final String VB_REBOOT_FMT           = "https://%s/cgi-bin/system.lp?action=reboot&auth_key=%s";
	private static final String VB_UNREGISTER_FMT       = "https://%s/cgi-bin/xmllist.lp?listid=device&action=unregister&uuid=%s&auth_key=%s";

	/**
	 * The check and launch URLs differ only in their action value. Both responses are parsed into
	 * VBSystemInfo by XMLSystemHttpRequest.
	 */
	private static final String VB_CHECKUPDATE_FMT      = "https://%s/cgi-bin/system.lp?action=check_upgrade&auth_key=%s";
	private static final String VB_LAUNCHUPDATE_FMT     = "https://%s/cgi-bin/system.lp?action=upgrade&auth_key=%s";

	private TextView mVBStatusText;
	private TextView mVBNameText;
	private TextView mVBIPAddrText;
	private ImageView mVBAvatar;
	private ImageView mWifiAvatar;
	private ImageView mVBIPAddrAvatar;
	private ImageView mVBUnregisterBtn;
	private ViewGroup mWifiViewGroup;

	private View mUnregisterView;
	private Dialog mUnregisterDialog;

	private TextView mVBRebootText; 
	private TextView mVBFactoryResetText; 

	private ImageView mVBRebootAvatar; 
	private ImageView mVBFactoryResetAvatar; 

	private Dialog mRebootDialog;
	private Dialog mFactoryResetDialog;

	private TextView mVBSwVersionText; 
	/**
	 * Created in onCreateView and shown only when a firmware check reports an update; its action
	 * launches that update.
	 */
	private Snackbar mFirmwareUpdateSnackbar;
	
    // -----------------------------------------------------------
    // Life cycle
    // -----------------------------------------------------------
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		// The managers are fetched here, before any view exists, because onViewCreated calls the
		// bind methods, which use mNetworkController right away.
		super.onCreate(savedInstanceState);
		Log.i(DTAG,"onCreate()");
		
		// Retrieve network controller instance
		Context appContext = getContext();
		mNetworkController = NetworkController.getInstance(appContext);
		
		// Retrieve VBRegistration manager instance
		mVBRegistrationManager = VBRegistrationManager.getInstance(appContext);
		// Keep instance of HttpRequestManager
		mHttpRequestManager = HttpRequestManager.getInstance(appContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(DTAG,"onCreateView()");
		
		// attachToRoot is false because the container adds the returned view itself.
		View rootView = inflater.inflate(R.layout.settings_voicebridge_base, container, false);
		
		// LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed or its action is
		// tapped. It is only created here and is shown later by the check response listener.
		mFirmwareUpdateSnackbar = Snackbar.make(rootView, R.string.notification_swup_available, Snackbar.LENGTH_INDEFINITE);
		
		return rootView;
	}

    /** 
     * {@inheritDoc}
     */
	@Override
	@SuppressLint("InflateParams")
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i(DTAG,"onViewCreated()");
		
		final Context appContext = view.getContext();
    	// Read before the bind calls at the end of this method, which all take it as their
    	// argument; a null registration gives the not-paired state.
    	mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(appContext);
    	
    	// Snackbar launch action
    	mFirmwareUpdateSnackbar.setAction(R.string.pref_system_update_firmware, new View.OnClickListener()
    	{
            @Override
            public void onClick(View v) {
            	// Routes the snackbar tap through onUILaunchFirmwareUpdate, which checks the
            	// connection again before sending anything.
            	onUILaunchFirmwareUpdate();
            }
        });
		
		// Initialize Toolbar
		Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		
		mToolbar.inflateMenu(R.menu.settings);
		mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
	    mToolbar.setNavigationOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	// The close icon returns to the parent screen through UIBase.
	        	onUIBaseBackToParent();
	        }
	    });
	    
    	mToolbar.setTitle(getText(R.string.menu_base_settings));
		mToolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
		mToolbar.setBackgroundColor(getResources().getColor(R.color.primary));

    	// Retrieve all static UI elements
    	//---------------------------------------------------------------
    	mVBAvatar = (ImageView) view.findViewById(R.id.vb_current_avatar);
    	// Sets only the initial avatar colour; bindCurrentVBStatus repaints it grey whenever Wi-Fi
    	// is unavailable.
    	UIUtils.setImageViewRoundText(appContext, mVBAvatar, "VB", R.color.accent);
    	
		// Unregister
    	Drawable vbUnregisterDrawable = appContext.getResources().getDrawable(R.drawable.ic_remove_circle_outline_white_24dp);
    	UIUtils.setDrawableColorFilter(appContext,vbUnregisterDrawable, R.color.accent);

    	// The id vb_current_info sends taps on this button to onUIVBUnregister through the shared
    	// click switch.
    	mVBUnregisterBtn = (ImageView) view.findViewById(R.id.vb_current_info);
    	mVBUnregisterBtn.setImageDrawable(vbUnregisterDrawable);
    	mVBUnregisterBtn.setOnClickListener(mOnClickListener);

		// Wifi
    	mWifiAvatar = (ImageView) view.findViewById(R.id.vb_base_wifi_avatar);
    	UIUtils.setDrawableColorFilter(appContext, mWifiAvatar, R.color.accent);
    	
    	// IP address
    	mVBIPAddrAvatar = (ImageView) view.findViewById(R.id.vb_base_ipaddr_avatar);
    	UIUtils.setImageViewRoundText(appContext, mVBIPAddrAvatar, "IP", R.color.accent);
    	
		// UI Text
    	mVBNameText = (TextView) view.findViewById(R.id.vb_current_name);
    	mVBStatusText = (TextView) view.findViewById(R.id.vb_current_status);
    	mVBSwVersionText = (TextView) view.findViewById(R.id.vb_current_version);
    	mVBIPAddrText = (TextView) view.findViewById(R.id.vb_base_ipaddr);
		
		// Placeholder texts that the bind calls at the end of this method overwrite.
		mVBNameText.setText(getText(R.string.not_paired));
    	mVBStatusText.setText("");
    	mVBSwVersionText.setText("");
    	mVBIPAddrText.setText(getText(R.string.not_paired));

    	// Wifi List
    	mWifiViewGroup = (ViewGroup) view.findViewById(R.id.vb_base_wifi_list);
    	
    	// Unregister Dialog
		mUnregisterView  = LayoutInflater.from(appContext).inflate(R.layout.voicebridge_unregister_dialog, null);
		// The unregister dialog is built once here; showUnregisterDialog fills in its title and
		// buttons each time it opens.
		mUnregisterDialog = new Dialog(appContext,R.style.APPKITDialog);
		mUnregisterDialog.setContentView(mUnregisterView);
		
		// Reboot
		mVBRebootText = (TextView) view.findViewById(R.id.vb_base_reboot_text);
		mVBFactoryResetText = (TextView) view.findViewById(R.id.vb_base_factory_text);
		
		mVBFactoryResetAvatar = (ImageView) view.findViewById(R.id.vb_base_factory_avatar);
		mVBRebootAvatar = (ImageView) view.findViewById(R.id.vb_base_reboot_avatar);
		
		ViewGroup resetViewGroup  = (ViewGroup) view.findViewById(R.id.vb_base_factory_reset);
		ViewGroup rebootViewGroup = (ViewGroup) view.findViewById(R.id.vb_base_reboot);
		
		// Both rows share mOnClickListener, which dispatches on the view id.
		resetViewGroup.setOnClickListener(mOnClickListener);
		rebootViewGroup.setOnClickListener(mOnClickListener);
		
		// Reboot Dialog
		View rebootView = LayoutInflater.from(appContext).inflate(R.layout.voicebridge_reboot_dialog, null);
		mRebootDialog = new Dialog(appContext, R.style.APPKITDialog);
		mRebootDialog.setContentView(rebootView);
	
		// Factory Dialog
		View factoryResetView = LayoutInflater.from(appContext).inflate(R.layout.voicebridge_factory_reset_dialog, null);
		mFactoryResetDialog = new Dialog(appContext, R.style.APPKITDialog);
		mFactoryResetDialog.setContentView(factoryResetView);

		// Set all Values
		bindCurrentVBStatus(mVBRegistration);
		bindCurrentVBWifi(mVBRegistration);
		bindCurrentVBIPAddress(mVBRegistration);
		bindCurrentVBFactoryReset(mVBRegistration);
		bindCurrentVBReboot(mVBRegistration);
	}
	
	@Override
	public void onResume()
	{
		Log.i(DTAG, "onResume()");
		super.onResume();
		
		// Add PhoneService listener
		PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
		// NetworkController listener for WIFI events
		NetworkController.registerWifiEventListener(mWifiEventListener);
		// Already connected: no CONNECTED event will come, so check the firmware now
		if (mVBRegistration != null && PhoneServiceBehaviorVB.isLocallyConnected()) checkFirmwareUpdate(mVBRegistration);
	}
	
	@Override
	public void onDestroy()
	{
		Log.i(DTAG, "onDestroy()");
		
		// Unregister VBRegistration listener
		PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
		// Unregister WifiEvent listener
		NetworkController.unregisterWifiEventListener(mWifiEventListener);

		super.onDestroy();
	}
	
    // -----------------------------------------------------------
    // HTTP Communication
    // -----------------------------------------------------------
 
	// ---------------
	// VB Base interface
	// ---------------
	
	private static String getVBFactoryResetUrl(String ipaddr, String authkey) {
		// Builds the reset URL from the address and key the caller has already copied, so it does
		// not depend on mVBRegistration still being set.
		return String.format(VB_FACTORY_RESET_FMT, ipaddr, authkey);
	}
	private static String getVBRebootUrl(String ipaddr, String authkey) {
		return String.format(VB_REBOOT_FMT, ipaddr, authkey);
	}
	private static String getUnregisterUrl(String ipaddr, String devuuid, String authkey) {
		return String.format(VB_UNREGISTER_FMT, ipaddr, devuuid, authkey);
	}
	/**
	 * Reads the address and key straight from the registration, so vbreg must not be null.
	 */
	private static String getCheckUpdateUrl(VBRegistration vbreg) {
		return String.format(VB_CHECKUPDATE_FMT, vbreg.getIpAddress(), vbreg.authkey());
	}
	private static String getLaunchUpdateUrl(VBRegistration vbreg) {
		return String.format(VB_LAUNCHUPDATE_FMT, vbreg.getIpAddress(), vbreg.authkey());
	}
	
	// Check firmware update by sending HTTP Request
	private void checkFirmwareUpdate(VBRegistration vbreg)
	{
		// Cancel current request in the queue
		RequestQueue httpQueue = mHttpRequestManager.getRequestQueue();
		// Pending checks are dropped first, so at most one check with this tag is active at a
		// time. A resume and a CONNECTED event close together then lead to a single snackbar
		// decision.
		httpQueue.cancelAll(xmlSystemInfoTag);

		// Call HTTP Request
		XMLSystemHttpRequest request = new XMLSystemHttpRequest(getCheckUpdateUrl(vbreg), mXMLVBSystemResponseListener, mXMLVBSystemErrorListener);
		request.setTag(xmlSystemInfoTag);
		httpQueue.add(request);
	}

	// Add new Response listener
	private final Response.Listener<XMLSystemParser.VBSystemInfo> mXMLVBSystemResponseListener = new Response.Listener<XMLSystemParser.VBSystemInfo>() 
	{
		@Override
	    public void onResponse(XMLSystemParser.VBSystemInfo vbsysinfo) 
		{
			Log.i(DTAG, "new VBSystemInfo "+vbsysinfo);
			// Only a positive answer shows the snackbar. A negative answer leaves any snackbar
			// already on screen in place.
			if (vbsysinfo.updateAvailable()) {
				mFirmwareUpdateSnackbar.show();
			}
		}
	};
	
	private final Response.Listener<XMLSystemParser.VBSystemInfo> mLaunchUpdateResponseListener = new Response.Listener<XMLSystemParser.VBSystemInfo>() 
	{
		@Override
	    public void onResponse(XMLSystemParser.VBSystemInfo vbsysinfo) {
			Log.i(DTAG, "Firmware update launched "+vbsysinfo);

			// The context comes from a view, so the view hierarchy must still exist when the
			// response arrives.
			final Context appContext = mVBSwVersionText.getContext();
			
			// Replaces the version line with the starting message; the next bindCurrentVBStatus
			// call writes the version back.
			mVBSwVersionText.setText(appContext.getString(R.string.update_starting));
		}
	};
	
	// Add new ErrorListener
	private static final Response.ErrorListener mXMLVBSystemErrorListener = new Response.ErrorListener() 
	{
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(DTAG, "Error while retrieving VBSystem XML info");
		}
	};

	/**
	 * Serves the reboot, factory reset and unregister requests. Their replies are only logged and
	 * do not change the screen.
	 */
	private final Response.Listener<String> httpVBRequestResponseListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String content) {
			Log.i(DTAG, "Request response: " + content);
		}
	};
	private final Response.ErrorListener httpVBRequestErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.i(DTAG, "Request Error: " + error);
		}
	};


    // -----------------------------------------------------------
    // UI Events
    // -----------------------------------------------------------

	// Method to Update Firmware when snackbar is clicked
	private void onUILaunchFirmwareUpdate()
	{
		Log.i(DTAG, "Request to launch VB firmware update");
		boolean isAvailable = false;
		// Uses the no-argument getVBRegistration rather than the mVBRegistration field, so the
		// state the service holds now decides whether the update is sent.
		VBRegistration vbreg = PhoneServiceBehaviorVB.getVBRegistration();
		boolean isVBLocallyConnected = PhoneServiceBehaviorVB.isLocallyConnected();
		// The update is sent only when a registration exists and the base is locally reachable.
		// Otherwise no request is made and the toast reports a lost connection.
		if (vbreg != null && isVBLocallyConnected) {
			launchFirmwareUpdate(vbreg);
			isAvailable = true;
		}
		Toast.makeText(getContext(), isAvailable ? getString(R.string.update_starting) : getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
	}
		
	// Launch Firmware update by sending HTTP Request
	private void launchFirmwareUpdate(VBRegistration vbreg)
	{
		String url = getLaunchUpdateUrl(vbreg);
		// Cancel current request in the queue
		RequestQueue httpQueue = mHttpRequestManager.getRequestQueue();
		// As with the check, a second tap cancels a launch that has not run yet, so only one
		// launch request stays queued.
		httpQueue.cancelAll(xmlLaunchUpdateTag);
		
		// Call HTTP Request
		XMLSystemHttpRequest request = new XMLSystemHttpRequest(url, mLaunchUpdateResponseListener, mXMLVBSystemErrorListener);
		request.setTag(xmlLaunchUpdateTag);
		httpQueue.add(request);
	}
	
	/**
	 * Passing null drives each bind method down its not-paired or disabled branch.
	 */
	private void unbindAllSettings() {
		bindCurrentVBStatus(null);
		bindCurrentVBWifi(null);
		bindCurrentVBIPAddress(null);
		bindCurrentVBFactoryReset(null);
		bindCurrentVBReboot(null);
	}
	/**
	 * Runs every bind method with the same registration, so all rows reflect one snapshot of it.
	 */
	private void bindAllSettings(VBRegistration vbreg) {
		bindCurrentVBStatus(vbreg);
		bindCurrentVBWifi(vbreg);
		bindCurrentVBIPAddress(vbreg);
		bindCurrentVBFactoryReset(vbreg);
		bindCurrentVBReboot(vbreg);
	}
	
	/**
	 * Greys the SSID name and check icon of one Wi-Fi row, or paints them in the normal and accent
	 * colours. The view must come from a layout that holds vb_base_wifi_name and
	 * vb_base_wifi_used.
	 */
	private void setWifiViewEnabled(View view, boolean enabled)
	{
		final Context appContext = view.getContext();
		// textColor is a resolved colour value, while checkColor stays a resource id, which
		// matches how UIUtils.setDrawableColorFilter is called throughout this class.
		int textColor = appContext.getResources().getColor(enabled ? R.color.list_item_text : R.color.disabled);
		int checkColor = enabled ? R.color.accent : R.color.disabled;
		TextView ssidName = (TextView) view.findViewById(R.id.vb_base_wifi_name);
		ImageView ssidImg = (ImageView) view.findViewById(R.id.vb_base_wifi_used);
		ssidName.setTextColor(textColor);
		UIUtils.setDrawableColorFilter(appContext, ssidImg, checkColor);
	}
    // -----------------------------------------------------------
    // UI Status
    // -----------------------------------------------------------

	private void bindCurrentVBStatus(VBRegistration vbreg)
	{
		final Context appContext = mVBNameText.getContext();
		final Resources resources = appContext.getResources();
		// Status text uses isConnected, whereas the IP, reboot and reset rows use
		// isLocallyConnected.
		final boolean isVBConnected = PhoneServiceBehaviorVB.isConnected();
		final boolean isWifiEnabled = mNetworkController.wifiAvailable();
		// The colours depend only on Wi-Fi availability, not on pairing, so they are applied
		// before the null check and the not-paired texts get them too.
		int statusColor = resources.getColor(isWifiEnabled ? R.color.text_secondary : R.color.disabled);
		int nameColor = resources.getColor(isWifiEnabled ? R.color.text_normal : R.color.disabled);
		
		// Set the color in the different TextView, depending enable status
		mVBNameText.setTextColor(nameColor);
		mVBStatusText.setTextColor(statusColor);
		mVBSwVersionText.setTextColor(statusColor);
		UIUtils.setImageViewRoundText(appContext, mVBAvatar, "VB", isWifiEnabled ? R.color.accent : R.color.disabled);
		UIUtils.setDrawableColorFilter(appContext, mVBUnregisterBtn, isWifiEnabled ? R.color.accent : R.color.disabled);

		// No VB Registration: set empty status 
		if (vbreg == null) {
			Log.i(DTAG,"VB Registration empty - Set status to not paired");
			mVBNameText.setText(appContext.getText(R.string.not_paired));
			mVBStatusText.setText("");
			mVBSwVersionText.setText("");
			return;
		}
		// If VBRegistration is not empty, set Name
		mVBNameText.setText(vbreg.basename());

		// The status line is one of two fixed strings, depending on the service connection flag
		// read at the top of this method.
		if (isVBConnected) {
			mVBStatusText.setText(getText(R.string.pref_system_network_connected));
		} else {
			mVBStatusText.setText(getText(R.string.pref_system_network_not_connected));
		}

		String swVersion = vbreg.getVersion();
		// A null or empty version clears the line. Example: version 2.1.0 gives the version label,
		// a space, then 2.1.0.
		if (swVersion == null || swVersion.isEmpty()) {
			mVBSwVersionText.setText("");
		} else {
			String swVersionText = String.format("%s %s", appContext.getText(R.string.pref_system_sw_version), swVersion);
			mVBSwVersionText.setText(swVersionText);
		}
	}

	private void bindCurrentVBIPAddress(VBRegistration vbreg)
	{
		final Context appContext = mVBIPAddrText.getContext();
		final boolean isVBLocallyConnected = PhoneServiceBehaviorVB.isLocallyConnected();
		
		// Without a registration the row is greyed whatever the Wi-Fi state is, unlike the status
		// row, which follows Wi-Fi even when unpaired.
		if (vbreg == null) {
			Log.i(DTAG,"VB Registration empty - Set IP to not paired");
			mVBIPAddrText.setText(appContext.getText(R.string.not_paired));
			mVBIPAddrText.setTextColor(appContext.getResources().getColor(R.color.disabled));
			UIUtils.setImageViewRoundText(appContext, mVBIPAddrAvatar, "IP", R.color.disabled);
			return;
		}

		final boolean isWifiEnabled = mNetworkController.wifiAvailable();
		
		// Set the color in the different TextView, depending enable status
		int ipColor = appContext.getResources().getColor(isWifiEnabled ? R.color.text_normal : R.color.disabled);
		mVBIPAddrText.setTextColor(ipColor);
		UIUtils.setImageViewRoundText(appContext, mVBIPAddrAvatar, "IP", isWifiEnabled ? R.color.accent : R.color.disabled);

		// The address is shown only when the base is locally connected. Otherwise the row keeps
		// its Wi-Fi-based colour but its text is empty.
		if (isVBLocallyConnected) {
			mVBIPAddrText.setText(vbreg.getIpAddress());
		} else {
			mVBIPAddrText.setText("");
		}

	}

	private void bindCurrentVBWifi(VBRegistration vbreg)
	{
		final Context appContext = mWifiViewGroup.getContext();
		final String currentWifiSSID = mNetworkController.getWifiSSID();
		// A null SSID from the controller is treated as having no current Wi-Fi network.
		final boolean isSSIDConnected = (currentWifiSSID != null);
		
		// Rows are rebuilt from scratch on each call, so repeated binds do not pile up duplicate
		// rows.
		mWifiViewGroup.removeAllViews();
		UIUtils.setDrawableColorFilter(appContext, mWifiAvatar, 
				isSSIDConnected ? R.color.accent : R.color.disabled);
		
		if (vbreg == null) 
		{
			// When unpaired, the list shows a single disabled placeholder row with no tags or
			// click listener, so it cannot reach onWifiClick.
			View view = LayoutInflater.from(appContext).inflate(R.layout.settings_vb_nowifi, mWifiViewGroup, false);
			setWifiViewEnabled(view, false);
			mWifiViewGroup.addView(view);
		} else {
			for (String ssid : vbreg.ssids()) 
			{
				// Add divider between wifi
				if (vbreg.ssids().indexOf(ssid) != 0) {
					View divider = LayoutInflater.from(appContext).inflate(R.layout.vlist_item_divider, mWifiViewGroup, false);
					mWifiViewGroup.addView(divider);
				}
				
				View view = LayoutInflater.from(appContext).inflate(R.layout.settings_vb_wifi, mWifiViewGroup, false);
				TextView ssidName = (TextView) view.findViewById(R.id.vb_base_wifi_name);
				// Quotes are stripped only for display. The tag and the comparison below use the
				// raw string, so a stored value of "Home" in quotes displays as Home but matches
				// only a current SSID that also has the quotes.
				ssidName.setText(ssid.replace("\"", ""));
				// A row is enabled only for the SSID the phone is on right now; the other
				// registered SSIDs are drawn greyed.
				setWifiViewEnabled(view, (isSSIDConnected) && ssid.equals(currentWifiSSID));
				
				// Attach VBRegistration and SSID on Wifi View
				view.setTag(R.id.VBSSID, ssid);
				view.setTag(R.id.VBRegistration, vbreg);
				// Add onClick listener
				view.setOnClickListener(mOnClickListener);

				mWifiViewGroup.addView(view);
			}
			
			// If current SSID is connected but  not in registered VB SSID list
			// Add a new WIFI view to add it to the VB SSID list
			if (isSSIDConnected && !vbreg.ssids().contains(currentWifiSSID)) {
				
				View divider = LayoutInflater.from(appContext).inflate(R.layout.vlist_item_divider, mWifiViewGroup, false);
				mWifiViewGroup.addView(divider);

				// This extra row is for the current network and carries an add icon instead of the
				// check mark. It is always drawn enabled, and a tap on it opens an add dialog
				// because its SSID is not in the list.
				View view = LayoutInflater.from(appContext).inflate(R.layout.settings_vb_wifi, mWifiViewGroup, false);
				TextView ssidName = (TextView) view.findViewById(R.id.vb_base_wifi_name);
				ssidName.setText(currentWifiSSID.replace("\"", ""));

				// Attach VBRegistration and SSID on Wifi View
				view.setTag(R.id.VBSSID, currentWifiSSID);
				view.setTag(R.id.VBRegistration, vbreg);
				// Add onClick listener
				view.setOnClickListener(mOnClickListener);
				
				ImageView imageView = (ImageView) view.findViewById(R.id.vb_base_wifi_used);
				imageView.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ic_add_circle_outline_white_24dp));

				setWifiViewEnabled(view, true);
				
				mWifiViewGroup.addView(view);
			}
			
		}
	}

    // -----------------------------------------------------------
    // VBRegistrationListener
    // -----------------------------------------------------------
    
    // VBRegistration listener
	private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener()
    {
    	@Override
    	public void onVBRegistrationChanged(VBRegistration vbr, VBRegistrationState state)
    	{
    		Log.i(DTAG,"VBRegistration changed");
    		// Keep a copy of the VBRegistration
    		mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
    		bindAllSettings(mVBRegistration); // Factorization of code

			// Check firware update when VBRegistration is connected
    		if (state == VBRegistrationState.CONNECTED) {
    			Log.i(DTAG,"Checking for firmware update as we are now registered");
    			checkFirmwareUpdate(mVBRegistration);
    		}
        }
    	@Override
        public void onVBRegistrationRemoved(VBRegistration vbr) {
    		Log.i(DTAG,"VBRegistration removed");
    		// Update current VBRegistration
    		mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
    		bindAllSettings(mVBRegistration);
    	}
    };
    
    // Add Listener on NetworkController
    private final NetworkController.NetEventListener mWifiEventListener = new NetworkController.NetEventListener()
    {
		@Override
		public void onNetStateChanged(String networkName, NetworkController.NetEvent event) 
		{
			Log.i(DTAG,"Wifi connection state changed");
			// Update current VBRegistration
    		mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(getContext());
    		bindAllSettings(mVBRegistration);
		}
    };
	
    // -----------------------------------------------------------
    // UI Listeners
    // -----------------------------------------------------------

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Ids with no case below are ignored.
			final int viewId = v.getId();
			switch (viewId)
			{
				case R.id.vb_base_wifi: 
					// Wi-Fi rows pass their own view so that onWifiClick can read the SSID and
					// registration tags.
					onWifiClick(v);
					break;
					
				case R.id.vb_current_info:
					onUIVBUnregister();
					break;
					
				case R.id.vb_base_factory_reset:
					onUIFactoryReset();
					break;
					
				case R.id.vb_base_reboot:
					onUIReboot();
					break;
			}
		}
	};

	//---------------
	// Factory Reset
	//---------------

	private void showFactoryResetDialog()
	{
		// The listeners are attached again on each show. setOnClickListener replaces the previous
		// listener, so opening the dialog several times does not stack actions.
		TextView cancelView = (TextView) mFactoryResetDialog.findViewById(R.id.vb_base_factoryreset_dialod_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				mFactoryResetDialog.dismiss();
			}
		});

		TextView factoryresetView = (TextView) mFactoryResetDialog.findViewById(R.id.vb_base_factoryreset_dialod_factoryreset);
		factoryresetView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the reset runs, so it closes even when
				// onVBFactoryReset finds no address and sends nothing.
				mFactoryResetDialog.dismiss();

				onVBFactoryReset();
			}
		});
		
		mFactoryResetDialog.show();
	}
	
	 // -----------------------------------------------------------
    // UI Listeners
    // -----------------------------------------------------------

	// Method to delete or add SSID
	@SuppressLint("InflateParams")
	private void onWifiClick(final View v)
	{
		final Context appContext = v.getContext();
		final String ssid = (String) v.getTag(R.id.VBSSID);
		// Both values come from tags set in bindCurrentVBWifi. A view without an SSID tag returns
		// at the first check below, before vbreg is used.
		final VBRegistration vbreg = (VBRegistration) v.getTag(R.id.VBRegistration);
		
		// Avoid Empty SSID
		if (ssid == null || ssid.isEmpty()) return;
		// Avoid to delete SSID if last element
		if (vbreg.ssids().contains(ssid) && (vbreg.ssids().size() <= 1)) return;

		// Removing the last SSID is refused before any dialog opens. With the list [Home], tapping
		// Home returns; with [Home, Office] it opens a delete dialog. An SSID that is not listed
		// always reaches the add dialog.
		View dialogView = LayoutInflater.from(appContext).inflate(R.layout.appkit_dialog_noyes, null);
		
		// A new dialog is built for each tap, unlike the reboot, reset and unregister dialogs,
		// which are built once in onViewCreated.
		final Dialog dialog = new Dialog(appContext, R.style.APPKITDialog);
		dialog.setContentView(dialogView);

		//Initialize Dialog Cancel View
		TextView cancelView = (TextView) dialog.findViewById(R.id.appkit_dialog_noyes_action_cancel);
		cancelView.setText(R.string.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// A listed SSID means delete and an unlisted one (the extra current-network row) means
		// add. This one flag drives the button text, the message and the action.
		final boolean isDeleteAction = vbreg.ssids().contains(ssid);
		
		// Initialize Dialog Confirm view, depending on action
		TextView actionView = (TextView) dialog.findViewById(R.id.appkit_dialog_noyes_action_confirm);
		actionView.setText(isDeleteAction ? R.string.menu_delete : R.string.ADD);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// The final locals captured here keep the SSID and registration from the moment of
				// the tap, even if the list is rebound while the dialog is open.
				onWifiAction(vbreg, ssid, isDeleteAction);
			}
		});

		// Set Title and Confirm question in Dialog
		TextView titleView = (TextView) dialog.findViewById(R.id.appkit_dialog_noyes_title);
		titleView.setText(R.string.HOME_WIFI_TITLE);

		TextView textView = (TextView) dialog.findViewById(R.id.appkit_dialog_noyes_content);
		// Each format string takes the raw SSID as its single argument.
		String textStr = String.format(appContext.getString(isDeleteAction ? R.string.HOME_WIFI_DELETE_ALERT_FMT : R.string.HOME_WIFI_ADD_ALERT_FMT), ssid);
		textView.setText(textStr);

		dialog.show();
	}

	// SSID Action: parameters depends on action to perform
	private void onWifiAction(VBRegistration vbreg, String ssid, boolean isDelete)
	{
		// Delete SSID from VBRegistration
		if (isDelete) {
			Log.i(DTAG, "Remove SSID ["+ssid+"] to VBRegistration "+vbreg);
			// The change goes through the manager only; this method does not rebind any views
			// itself.
			mVBRegistrationManager.removeVBRegistrationSSID(vbreg, ssid);
		} else {	
			Log.i(DTAG, "Adding SSID ["+ssid+"] to VBRegistration "+vbreg);
			mVBRegistrationManager.addVBRegistrationSSID(vbreg, ssid);
		}
	}
	
    // -----------------------------------------------------------
    // Factory Reset
    // -----------------------------------------------------------
	
	private void onUIFactoryReset()
	{
		// Send HTTPRequest to Registered VB
		if (mVBRegistration == null) return;

		// A factory reset needs a paired base and a local connection. Otherwise a toast explains
		// why, and no dialog opens.
		if (!PhoneServiceBehaviorVB.isLocallyConnected()) {
			Log.i(DTAG, "Not connected to VB - Disallow factory reset");
			ToastUtils.showVBNotDirectlyConnected(getContext());
			return;
		}

		showFactoryResetDialog();
	}
	
	private void onVBFactoryReset()
	{
		// Reads mVBRegistration without a null check, so it relies on onUIFactoryReset having
		// found it non-null before the dialog opened.
		String vbname = null;
		String vbaddr = null;
		String authkey = null;
		
		Log.i(DTAG, "Sending factory reset to VB...");

		vbname = mVBRegistration.basename();
		authkey = mVBRegistration.authkey();
		// The connection is checked again because it may have changed while the dialog was open.
		// If it is not local, vbaddr stays null and nothing is sent or removed.
		if (PhoneServiceBehaviorVB.isLocallyConnected()) {
			vbaddr = mVBRegistration.getIpAddress();
		}

		// The address and key are already copied into locals, so the request can still be built
		// after the registration is removed from the manager.
		if (vbaddr != null && !vbaddr.isEmpty()){
			Log.i(DTAG, "Factory RESET " + vbname + " IP: " + vbaddr);
			// Unregister Phsical VB
			mVBRegistrationManager.removeVBRegistration(mVBRegistration);
			// Send Reset HTTP Request
			RequestQueue httpQueue = mHttpRequestManager.getRequestQueue();
			StringRequest request = new StringRequest(Request.Method.GET, getVBFactoryResetUrl(vbaddr, authkey), httpVBRequestResponseListener, httpVBRequestErrorListener);
			httpQueue.add(request);
			// Cleared before unbindAllSettings, so later taps on reboot, reset or unregister stop
			// at their null checks.
			mVBRegistration = null;
			// Reset all fields
			unbindAllSettings();
		}  else {
			Log.i(DTAG, "VB IP address is unknown");
		}
	}
	
	//---------------
	// Reboot
	//---------------

	private void bindCurrentVBReboot(VBRegistration vbreg)
	{
		final Context appContext = mVBRebootText.getContext();
		// The enabled look needs both a registration and a local connection, the same two
		// conditions onUIReboot checks before opening its dialog.
		boolean isEnable = (vbreg != null) && PhoneServiceBehaviorVB.isLocallyConnected();
		
		int rebootColor = appContext.getResources().getColor(isEnable ? R.color.list_item_text : R.color.disabled);
		int avatarColor = isEnable ? R.color.accent : R.color.disabled;
		
		UIUtils.setDrawableColorFilter(appContext, mVBRebootAvatar, avatarColor);
		mVBRebootText.setTextColor(rebootColor);
	}
	
	private void showRebootDialog()
	{
		TextView cancelView = (TextView) mRebootDialog.findViewById(R.id.vb_base_reboot_dialod_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				mRebootDialog.dismiss();
			}
		});

		TextView rebootView = (TextView) mRebootDialog.findViewById(R.id.vb_base_reboot_dialod_reboot);
		rebootView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mRebootDialog.dismiss();
				
				onVBReboot();
			}
		});
		
		mRebootDialog.show();
	}
	
	private void onUIReboot()
	{
		// Send HTTPRequest to Registered VB
		if (mVBRegistration == null) return;

		// Same guard as for factory reset: without a local connection the user gets a toast and no
		// dialog.
		if (!PhoneServiceBehaviorVB.isLocallyConnected()) {
			Log.i(DTAG, "Not connected to VB - Disallow reboot");
			ToastUtils.showVBNotDirectlyConnected(getContext());
			return;
		}

		showRebootDialog();
	}
	
	private void onVBReboot()
	{
		String vbname = null;
		String vbaddr = null;
		String authkey = null;

		Log.i(DTAG, "Sending Reboot to VB...");

		// Like onVBFactoryReset, this reads mVBRegistration without a null check and so depends on
		// the guard in onUIReboot having passed.
		vbname = mVBRegistration.basename();
		authkey = mVBRegistration.authkey();
		// If the connection was lost while the dialog was open, vbaddr stays null and only the log
		// line below runs.
		if (PhoneServiceBehaviorVB.isLocallyConnected()) {
			vbaddr = mVBRegistration.getIpAddress();
		}

		// Unlike factory reset, reboot keeps the registration: the base comes back with it.
		if (vbaddr != null && !vbaddr.isEmpty()){
			Log.i(DTAG, "Reboot " + vbname + " IP: " + vbaddr);
			// Send Reboot HTTP Request
			RequestQueue httpQueue = mHttpRequestManager.getRequestQueue();
			StringRequest request = new StringRequest(Request.Method.GET, getVBRebootUrl(vbaddr, authkey), httpVBRequestResponseListener, httpVBRequestErrorListener);
			httpQueue.add(request);
		}  else {
			Log.i(DTAG, "VB IP address is unknown");
		}
	}
	
	//---------------
	//  UnRegister
	//---------------
	
	private void bindCurrentVBFactoryReset(VBRegistration vbreg)
	{
		final Context appContext = mVBFactoryResetText.getContext();
		// Uses the same enable rule as the reboot row: a registration and a local connection.
		boolean isEnable = (vbreg != null) && PhoneServiceBehaviorVB.isLocallyConnected();
		
		int factoryResetColor = appContext.getResources().getColor(isEnable ? R.color.list_item_text : R.color.disabled);
		int avatarColor = isEnable ? R.color.accent : R.color.disabled;
		
		UIUtils.setDrawableColorFilter(appContext, mVBFactoryResetAvatar, avatarColor);
		mVBFactoryResetText.setTextColor(factoryResetColor);
	}

	private void showUnregisterDialog()
	{
		final Context appContext = mUnregisterView.getContext();
		
		// The title puts the base name into a format string. It reads mVBRegistration directly, so
		// callers must have checked that it is not null.
		String titleStr = String.format(appContext.getString(R.string.base_forgetalert_title_fmt), mVBRegistration.basename());
		TextView titleView = (TextView) mUnregisterView.findViewById(R.id.vb_base_unregister_dialod_title);
		titleView.setText(titleStr);
		
		// The message format receives the literal word Android as its argument.
		String contentStr = String.format(appContext.getString(R.string.base_forgetalert_msg), "Android");
		TextView contentView = (TextView) mUnregisterView.findViewById(R.id.vb_base_unregister_dialod_content);
		contentView.setText(contentStr);
		
		TextView cancelView = (TextView) mUnregisterView.findViewById(R.id.vb_base_unregister_dialod_cancel);
		// The cancel and forget listeners are replaced on each show, so repeated opens still run
		// onVBUnregister at most once per tap.
		cancelView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				mUnregisterDialog.dismiss();
			}
		});
		
		TextView forgetView = (TextView) mUnregisterView.findViewById(R.id.vb_base_unregister_dialod_forget);
		forgetView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				mUnregisterDialog.dismiss();
				
				onVBUnregister();
			}
		});
		mUnregisterDialog.show();
	}
	
	private void onUIVBUnregister()
	{
		// Check Physical VB is defined
		if (mVBRegistration == null) return;
		
		// Same local-connection guard as reboot and reset; without it the user gets a toast and no
		// dialog opens.
		if (!PhoneServiceBehaviorVB.isLocallyConnected()) {
			Log.i(DTAG, "Not connected to VB - Disallow Unregister");
			ToastUtils.showVBNotDirectlyConnected(getContext());
			return;
		}

		// Present confirmation message for the user
		showUnregisterDialog();
	}

	private void onVBUnregister()
	{
		final Context appContext = mVBNameText.getContext();
		// Get VB name/IP/Auth_key to configure HTTP request
		String vbname = null;
		String vbuuid = null;
		String vbaddr = null;
		String authkey = null;
		
		// Try to unregister from the VB (from IP address)
		vbuuid = mVBRegistration.devuuid();
		vbname = mVBRegistration.basename();
		authkey = mVBRegistration.authkey();
		if (PhoneServiceBehaviorVB.isLocallyConnected()) {
			vbaddr = mVBRegistration.getIpAddress();
		}

		// Update UI
		mVBNameText.setText(appContext.getText(R.string.not_paired));
		mVBIPAddrText.setText(appContext.getText(R.string.not_paired));
		mVBStatusText.setText("");
		mWifiViewGroup.removeAllViews();
		
		// Delete and store VB Registration
		mVBRegistrationManager.removeVBRegistration(mVBRegistration);
		// Reads the name from mVBRegistration, so this line must stay before the assignment to
		// null below.
		Log.i(DTAG, "VBRegistration "+mVBRegistration.basename()+" removed");
		mVBRegistration = null;
		
		// When vbaddr is null or empty, no request is sent and unbindAllSettings is not called.
		// The texts already show not paired, but the colours stay as the last bind left them.
		if (vbaddr != null && !vbaddr.isEmpty()){
			Log.i(DTAG, "Unregister from " + vbname + " IP: " + vbaddr);
			mHttpRequestManager.getRequestQueue().add(new StringRequest(Request.Method.GET, getUnregisterUrl(vbaddr, vbuuid, authkey), httpVBRequestResponseListener, httpVBRequestErrorListener));
			// Reset all fields
			unbindAllSettings();
		}
	}


}
