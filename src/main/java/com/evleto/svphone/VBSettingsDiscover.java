/*
 * A settings screen that discovers VB entries on the current Wi-Fi network and pairs the phone
 * with one of them. In onResume it binds a resolver service through a Handler that runs on the
 * main looper. Results come back as messages, and each one is either added to a static shared list
 * shown by a RecyclerView adapter or used to enable re-pairing with the VB that is already
 * registered. Tapping an entry blocks further taps and sends a pairing request through
 * CloudManager. On success the registration is saved, the current-VB panel is updated, and 1500 ms
 * later a delayed message returns to the parent screen. Wi-Fi listeners rebind or unbind the
 * resolver and clear the list, and onDestroy cancels the delayed message, unregisters the
 * listeners and unbinds.
 */
package com.evleto.svphone;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.VBSRVResolver.VBSRVResolverResult;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.CloudVBPairingListener;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.UIListItemListener;
import com.evleto.svphone.view.VBSRVResultAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/*
 * Manages UI work flow for detecting and pairing with VB
 * 
 */

public class VBSettingsDiscover extends UIBase {
	private final static String DTAG = "VBDiscover";

	/**
	 * Static, so discovered entries outlive this screen instance and are shared by every adapter
	 * built on it. The synchronized wrapper guards single calls only, so iterating it requires
	 * holding the list's own lock, as done in onViewCreated.
	 */
	private static final List<VBSRVResolverResult> mVBList = 
			Collections.synchronizedList(new ArrayList<VBSRVResolverResult>());
	private View mCurrentVBView;
	private ImageView mWifiAvatar;
	private ImageView mVBAvatar;

	private RecyclerView mRecyclerView;
	private TextView mDiscoverMsgText;
	private TextView mWifiText;
	private TextView mVBNameText;
	private TextView mVBStatusText;

	private Dialog mReregisterDialog;
	private View mReregisterView;

	private CloudManager mCloudManager;
	private NetworkController mNetworkController;

	/**
	 * The event itself is ignored: the current wifiAvailable() state decides which handler runs,
	 * so repeated events of the same kind simply redo the same work.
	 */
	private final NetworkController.NetEventListener mWifiEventListener = new NetworkController.NetEventListener() {
		@Override
		public void onNetStateChanged(final String tag,
				final NetworkController.NetEvent event) {
			if (mNetworkController.wifiAvailable()) {
				Log.i(DTAG, "Wifi connected");
				onWifiNetworkAvailable();
			} else {
				Log.i(DTAG, "Wifi disconnected");
				onWifiNetworkUnavailable();	
			}
		}
	};

	/**
	 * Both callbacks ignore the registration passed in and re-read the stored one from
	 * PhoneServiceBehaviorVB, so the panel always shows the saved state, or "not paired" when it
	 * returns null.
	 */
	private final VBRegistrationListener mVBRegistrationListener = new VBRegistrationListener() {
		@Override
		public void onVBRegistrationChanged(VBRegistration vbregistration,
				VBRegistrationState state) {
			Log.i(DTAG, "VBRegistration changed");

			Context context = getContext();
			VBSettingsDiscover.this.mVBRegistration = 
					PhoneServiceBehaviorVB.getVBRegistration(context);
			bindCurrentVB(mVBRegistration);

		}
		@Override
		public void onVBRegistrationRemoved(VBRegistration vbregistration) {
			Log.i(DTAG, "VBRegistration removed");

			Context context = getContext();
			VBSettingsDiscover.this.mVBRegistration = 
					PhoneServiceBehaviorVB.getVBRegistration(context);
			bindCurrentVB(mVBRegistration);

		}
	};

	/**
	 * The tag is set in onVBSRVResultReceived just before this listener is attached, so it carries
	 * the rediscovered result; a null tag does nothing.
	 */
	private final View.OnClickListener mVBReRegisterListener = 
			new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			VBSRVResolverResult result = 
					(VBSRVResolverResult) view.getTag();
			if (result == null) return;
			showReregisterDialog(result);
		}
	}; 


	/**
	 * The adapter uses this for list rows. The disabled flag is set by disableVBSelect while a
	 * pairing is in flight and cleared on pairing error or in onDestroy; while it is set, taps are
	 * only logged.
	 */
	private class VBSRVResultSelectListener extends UIListItemListener {
		@Override
		public void onClick(View view) {
			if (isDisabled()) {
				Log.i(DTAG, "VB Selection disabled");
				return;
			}

			VBSRVResolverResult result = 
					(VBSRVResolverResult) view.getTag();
			Log.i(DTAG, "Selected VB for registration: " + result);
			onVBSelected(result);
		}

		@Override
		public boolean onLongClick(View view) {
			// Returning false leaves long clicks unconsumed.
			return false;
		}
	}

	private final VBSRVResultSelectListener mVBSRVSelectListener = 
			new VBSRVResultSelectListener();
	private VBSRVResultAdapter mVBSRVResultAdapter = null;
	/**
	 * The entry whose pairing was last requested. It is set in onVBSelected before the cloud
	 * request so that onPairingSuccess and bindCurrentVB can read it.
	 */
	private VBSRVResolverResult mVBSRVResultSelected = null;
	private VBRegistration mVBRegistration = null;

	/**
	 * Created in onCreate on the main looper, so resolver results and the delayed paired message
	 * are all handled on the UI thread.
	 */
	private VBSettingsDiscoverHandler mVBSettingsDiscoverHandler = null;

	/*
	 * Message handler which uses callbacks to notify receiving updates from VB
	 */
	private class VBSettingsDiscoverHandler extends Handler {

		/**
		 * Local message code for the delayed return after a successful pairing, handled next to
		 * VBSRV_MSG_RESULT in handleMessage.
		 */
		private static final int DISCOVER_MSG_PAIRED = 100;

		/**
		 * Holds bindService's return value. It is cleared only by unbindResolver, not by
		 * onServiceDisconnected.
		 */
		private boolean isBound = false;
		private final Messenger mMessenger;

		private final Context mContext;

		private final ServiceConnection mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, 
					IBinder service) {
				Log.i(DTAG, "VBSRVResolver connected - Starting resolution");
				// we've bound to the resolver service using 
				// a messenger. 
				Messenger resMessenger = new Messenger(service);
				// The zero arguments carry nothing. replyTo below gives the service this handler's
				// messenger, which is the only route by which VBSRV_MSG_RESULT messages reach
				// handleMessage.
				Message msg = Message.obtain(null, VBSRVResolver.VBSRV_MSG_START, 0, 0);

				msg.replyTo = mMessenger;

				try {
					// If the send fails, the error is logged and no results will arrive, although
					// the service stays bound.
					resMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(DTAG, "Error while trying to start resolution", e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.i(DTAG, "VBResolver Service disconnected");
			}
		};

		VBSettingsDiscoverHandler(final Looper looper, 
				final Context context) {
			super(looper);
			mContext = context;
			// The Messenger wraps this handler, so anything sent to it is dispatched to
			// handleMessage on the looper passed in.
			mMessenger = new Messenger(this);
		}

		@Override
		public void handleMessage(final android.os.Message msg) {
			VBSRVResolverResult result = null;

			switch (msg.what) {
			case VBSRVResolver.VBSRV_MSG_RESULT:
				// A resolver result from the VBSRVResolver service
				result = VBSRVResolver.unmarshalMsg(msg);
				onVBSRVResultReceived(result);
				break;
			case DISCOVER_MSG_PAIRED:
				// Notifies the main settings screen, then closes this one.
				UIMainSettings.onVBParingSucceeded();
				onUIBaseBackToParent();
				break;
			default:
				Log.w(DTAG, "Received unknown message: " + msg.what);
				break;
			}

		}

		synchronized void bindResolver() {
			Log.i(DTAG, "Request to bind VB SRV resolver");

			Intent intent = new Intent(mContext, VBSRVResolver.class);

			// bindService returns false when the service cannot be bound. isBound then stays
			// false, so the next Wi-Fi-available event tries again through onWifiNetworkAvailable.
			this.isBound = mContext.bindService(intent, mConnection,  
					Context.BIND_AUTO_CREATE);
		}

		synchronized void unbindResolver() {
			Log.i(DTAG, "Request to unbind VB SRV resolver");
			/*
			 * If we haven't unbind, then just do so
			 */
			if (isBound)
				mContext.unbindService(mConnection);

			isBound = false;
		}

		boolean isBound() {
			return isBound;
		}

		private synchronized void postDiscoverPaired(long delay) {
			// Posting again before the first message fires queues a second one;
			// cancelDiscoverPaired removes every queued copy.
			sendEmptyMessageDelayed(DISCOVER_MSG_PAIRED, delay);
		}

		private synchronized void cancelDiscoverPaired() {
			removeMessages(DISCOVER_MSG_PAIRED);
		}
	}

	private final CloudVBPairingListener mCloudVBPairingListener = 
			new CloudVBPairingListener() {
		@Override
		public void onPairingSuccess(final VBRegistration registration) {
			// The result is taken from mVBSRVResultSelected, not from the callback, so it refers
			// to the entry chosen in the last onVBSelected.
			onVBRegistrationSucceeded(mVBSRVResultSelected, registration);
		}

		@Override
		public void onPairingError(final VBSRVResolverResult result) {
			Log.i(DTAG, "Pairing failed with " + result);
			Context context  = getContext();
			/*
			 * We do not actually know the cause of the error
			 */
			Toast.makeText(context, 
					context.getString(R.string.base_registration_rejected), 
					Toast.LENGTH_LONG).show();
			// Two long toasts are queued one after the other, because the cause of the rejection
			// is unknown.
			Toast.makeText(context, 
					context.getString(R.string.base_registration_error_full), 
					Toast.LENGTH_LONG).show();
			// Re-enables list taps so the user can choose a VB again.
			mVBSRVSelectListener.setDisabled(false);
		}

	};

	@Override   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DTAG, "onCreate()");
		Context context = getContext();			

		/*
		 * This view has its own discovery,
		 * no global bind
		 */
		if (mVBSRVResultAdapter == null)
			mVBSRVResultAdapter = new VBSRVResultAdapter(mVBList, mVBSRVSelectListener);

		mVBSettingsDiscoverHandler = new VBSettingsDiscoverHandler(Looper.getMainLooper(), context);

		mCloudManager = CloudManager.getInstance(context);
		mNetworkController = NetworkController.getInstance(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(DTAG, "onCreatedView()");

		View view =  inflater.inflate(R.layout.settings_voicebridge_discover, 
				container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i(DTAG, "onViewCreated()");
		Context context = getContext();

		// Loaded before the view binding at the end of this method, which paints the current-VB
		// panel from it.
		mVBRegistration = PhoneServiceBehaviorVB.getVBRegistration(context);
		/**
		 * Init Toolbar for fragment
		 */
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		/*
		 * TOOLBAR
		 */
		toolbar.inflateMenu(R.menu.settings);
		toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp) ;
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUIBaseBackToParent();
			}
		});
		toolbar.setTitle(getText(R.string.menu_discover_base));
		toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
		toolbar.setBackgroundColor(getResources().getColor(R.color.primary));

		ViewGroup vwg = (ViewGroup) view.findViewById(R.id.settings_discover_current);
		UIUtils.setViewGroupIconColorFilter(context, vwg, R.color.accent);
		mVBAvatar = (ImageView) view.findViewById(R.id.vb_current_avatar);
		UIUtils.setImageViewRoundText(context, mVBAvatar, "VB", R.color.accent);


		mRecyclerView = (RecyclerView) 
				view.findViewById(R.id.settings_discover_voicebridge_list);
		final LinearLayoutManager linearLayoutManager = 
				new LinearLayoutManager(context);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(mVBSRVResultAdapter);
		mRecyclerView.addItemDecoration( new HorizontalDividerItemDecoration.Builder(context)
				.marginResId(R.dimen.list_item_divider_marginStart, R.dimen.list_item_divider_marginEnd)
				.build());

		mWifiText = (TextView) view.findViewById(R.id.settings_discover_current_wifi);
		mVBNameText = (TextView) view.findViewById(R.id.vb_current_name);
		mVBStatusText =  (TextView) view.findViewById(R.id.vb_current_status);
		mDiscoverMsgText =  (TextView) view.findViewById(R.id.settings_discover_message);

		mCurrentVBView = view.findViewById(R.id.settings_discover_current_voicebridge);
		// No listener until the current VB is rediscovered. Keeping the view clickable makes the
		// row consume taps while doing nothing.
		mCurrentVBView.setOnClickListener(null);
		mCurrentVBView.setClickable(true);

		mWifiAvatar = (ImageView) view.findViewById(R.id.settings_discover_wifi_avatar);

		// Housekeeping for the static list. With no Wi-Fi, any old entries are dropped. On Wi-Fi,
		// one entry from another SSID empties the whole list: for example, entries from "A" while
		// connected to "B" fail the equals check, so isDirty becomes true.
		boolean wifiConnected = mNetworkController.wifiAvailable();
		/*
		 * Coming from outside discover, no wifi. Just clean list and bail
		 */
		if (!wifiConnected && !mVBList.isEmpty()) {
			mVBList.clear();
			mVBSRVResultAdapter.notifyDataSetChanged();
		}
		/*
		 * Make sure to clean list if entries were gathered from different SSID
		 */
		else if (wifiConnected && !mVBList.isEmpty()) {
			boolean isDirty = false;
			String ssid = mNetworkController.getWifiSSID();
			// A lock on the synchronized list is required while iterating, or a concurrent add
			// could break the loop.
			synchronized (mVBList) {
				for (VBSRVResolverResult result : mVBList) {
					if (!ssid.equals(result.ssid())) {
						isDirty = true;
						break;
					}
				}
			}
			if (isDirty) {
				Log.i(DTAG, "House keeping - VB List is dirty with old discovered VB");
				mVBList.clear();
				mVBSRVResultAdapter.notifyDataSetChanged();
			}			
		}

		// The dialog is built once per view and reused. showReregisterDialog rewires its buttons
		// on each call.
		mReregisterView = LayoutInflater.from(context).inflate(R.layout.voicebridge_reregister_dialog, null);

		mReregisterDialog= new Dialog(context, R.style.Dialog);
		mReregisterDialog.setContentView(mReregisterView);


		Log.i(DTAG, "Binding view");
		bindCurrentWifi();
		bindCurrentVB(mVBRegistration);
		bindDiscoverMsg();		
	}

	@Override
	public void onResume() {
		Log.i(DTAG, "onResume()");
		super.onResume();
		/*
		 * Assure empty view is correct
		 */
		int listBg = ( mVBList.isEmpty()) ? 
				android.R.color.transparent :
					R.color.list_bg;
		int color = UIUtils.getColor(getContext(), 
				listBg);
		mRecyclerView.setBackgroundColor(color);
		// These three listeners stay registered until onDestroy.
		PhoneServiceBehaviorVB.registerVBRegistrationListener(mVBRegistrationListener);
		NetworkController.registerWifiEventListener(mWifiEventListener);		
		CloudManager.registerVBPairingListener(mCloudVBPairingListener);

		/*
		 * Only bind to resolver if we're connected to wifi. 
		 */
		if (mNetworkController.wifiAvailable()) {
			mVBSettingsDiscoverHandler.bindResolver();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(DTAG, "onDestroy()");
		// Cancelled first so a pending DISCOVER_MSG_PAIRED cannot call onUIBaseBackToParent after
		// this screen is gone.
		mVBSettingsDiscoverHandler.cancelDiscoverPaired();

		PhoneServiceBehaviorVB.unregisterVBRegistrationListener(mVBRegistrationListener);
		NetworkController.unregisterWifiEventListener(mWifiEventListener);		
		CloudManager.unregisterVBPairingListener(mCloudVBPairingListener);

		mVBSRVSelectListener.setDisabled(false);
		mVBSettingsDiscoverHandler.unbindResolver();
		super.onDestroy();
	}

	private void bindCurrentWifi() {
		Context context = getContext();	
		if (mNetworkController.wifiAvailable()) {
			// Double quotes are removed for display only, for example "\"Home\"" becomes Home.
			// Comparisons elsewhere use the raw getWifiSSID value.
			mWifiText.setText(mNetworkController.getWifiSSID().replace("\"", ""));
			mWifiText.setTextColor(context.getResources().getColor(R.color.text_normal));
			UIUtils.setDrawableColorFilter(context, mWifiAvatar,R.color.accent);							
		} else {
			mWifiText.setText(context.getText(R.string.no_wifi));
			mWifiText.setTextColor(context.getResources().getColor(R.color.disabled));
			UIUtils.setDrawableColorFilter(context, mWifiAvatar,R.color.disabled);
		}
	}

	private void bindCurrentVB(VBRegistration vbregistration) {
		Context context = getContext();	
		int color = context.getResources().getColor(R.color.text_normal);
		int statusColor = context.getResources().getColor(R.color.text_secondary);
		int avatarColor = R.color.accent;

		PhoneService phoneService = PhoneService.getInstance();
		boolean hasVoIP = (phoneService != null && phoneService.hasVoIPAvailable());

		// Counts as registered only when the VB chosen on this screen has the same name as the
		// registration. On a fresh open with an existing pairing, mVBSRVResultSelected is null, so
		// the panel is greyed out until a rediscovery repaints it in onVBSRVResultReceived.
		final boolean isRegistered = 
				(vbregistration != null && mVBSRVResultSelected != null && 
				mVBSRVResultSelected.name().equals(vbregistration.basename()));

		if (!isRegistered) {
			color = context.getResources().getColor(R.color.disabled);
			statusColor = context.getResources().getColor(R.color.disabled);
			avatarColor = R.color.disabled;
		} 

		UIUtils.setImageViewRoundText(context, mVBAvatar, "VB", avatarColor);	
		mVBNameText.setTextColor(color);
		mVBStatusText.setTextColor(statusColor);

		if (vbregistration == null) {
			mVBNameText.setText(context.getText(R.string.not_paired));
			mVBStatusText.setText("");
		} else {
			mVBNameText.setText(vbregistration.basename());
			// The status reflects whether PhoneService currently reports VoIP available, not
			// whether this VB was found on the network.
			String msg = context.getString(hasVoIP ?
					R.string.pref_system_network_connected :
						R.string.pref_system_network_not_connected);
			mVBStatusText.setText(msg);	
			// Linkify.ALL turns any web address, email, phone number or map address in the status
			// text into clickable links.
			Linkify.addLinks(mVBStatusText, Linkify.ALL);
		}

	}

	private void bindDiscoverMsg() {
		Context context = getContext();
		if (!mNetworkController.wifiAvailable()) { 
			String msgText = getString(R.string.discover_head_footer_nowifi_fmt);
			// The format string's argument is filled with "Android", using the default locale. The
			// Wi-Fi branch below formats without an explicit locale.
			String formatted = String.format(Locale.getDefault(), msgText, "Android");
			mDiscoverMsgText.setText(formatted);
		} else {
			String msgText = String.format(context.getString(R.string.discover_wifi_on_off_msg),	"Android");
			mDiscoverMsgText.setText(msgText);
		}
	}

	/**
	 * Each call replaces both button listeners with new ones capturing this result, so the confirm
	 * button always acts on the entry that opened the dialog.
	 */
	private void showReregisterDialog(final VBSRVResolverResult vbSRVResolverResult) {
		final TextView vbName = (TextView) mReregisterView.findViewById(R.id.vb_base_reregister_dialod_title);
		vbName.setText(vbSRVResolverResult.name());
		final TextView cancel = (TextView) mReregisterView.findViewById(R.id.vb_base_reregister_dialod_cancel);
		cancel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mReregisterDialog.dismiss();
					}
				}
				);
		TextView ok = (TextView) mReregisterView.findViewById(R.id.vb_base_reregister_dialod_confirm);
		ok.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mReregisterDialog.dismiss();
						VBSettingsDiscover.this.onVBReregister(vbSRVResolverResult);
					}
				}
				);
		mReregisterDialog.show();
	}

	private void onVBReregister(final VBSRVResolverResult result) {
		Log.i(DTAG, "Request to register again with " + result);
		String ssid = mNetworkController.getWifiSSID();

		/* Only pair again when the VB was discovered on the current SSID.
		 */
		if (!result.ssid().equals(ssid)) {
			Log.i(DTAG, "VB resolver result and current ssid mismatch - Do nothing");
			return;
		}

		onVBSelected(result);


	}

	/*
	 * When we receive a new entry on the queue, notify the caller
	 */
	private void onVBSRVResultReceived(VBSRVResolverResult result) {
		PhoneService phoneService =  PhoneService.getInstance();
		Context context = getContext();

		if (result == null) {
			Log.i(DTAG, "[BUG] Null VBResolver result received");
			return;
		}
		Log.i(DTAG, "Handling " + result);

		// Reads the currently stored registration to decide whether this result is the VB already
		// in use.
		VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration();

		// The VB already in use is never added to the list. Instead the current panel becomes
		// tappable for re-pairing and is repainted in accent colours. The status text is
		// overwritten only when VoIP is unavailable.
		if (vbRegistration != null &&
				result.name().equals(vbRegistration.basename())) {
			Log.i(DTAG, "Current used VB " + vbRegistration + " discovered again - Allow reconnect");
			mCurrentVBView.setTag(result);
			mCurrentVBView.setOnClickListener(mVBReRegisterListener);
			if (phoneService == null || !phoneService.hasVoIPAvailable())
				mVBStatusText.setText(context.getString(R.string.pref_system_network_not_connected));
			UIUtils.setImageViewRoundText(context, mVBAvatar, "VB", R.color.accent);	
			mVBNameText.setTextColor(context.getResources().getColor(R.color.text_normal));
			mVBStatusText.setTextColor(context.getResources().getColor(R.color.text_secondary));
		} else if (!mVBList.contains(result)) {	
			/*
			 * Update list background
			 */
			mRecyclerView.setBackgroundColor(context.getResources().getColor(R.color.list_bg));
			mVBList.add(result);
			// The entry was appended, so its position is size minus one, for example 2 after
			// adding a third entry.
			mVBSRVResultAdapter.notifyItemInserted(mVBList.size()-1);
		} else {
			Log.i(DTAG, "Already known: " + result);
			int idx = mVBList.indexOf(result);
			mVBList.set(idx,result);
		}
	}

	private void onWifiNetworkAvailable() {
		/* Update our wifi status view in dialog and restart 
		 * discovery if needed.
		 */
		bindCurrentWifi();
		bindDiscoverMsg();
		if (!mVBSettingsDiscoverHandler.isBound())
			mVBSettingsDiscoverHandler.bindResolver();

	}

	private void onWifiNetworkUnavailable() {
		/* Update our wifi status view in dialog and clear 
		 * known VB list.
		 */
		Context context = getContext();	
		bindCurrentWifi();
		bindDiscoverMsg();

		// Resets to the empty state: transparent background, cleared list, re-pair listener
		// removed, resolver unbound. onWifiNetworkAvailable rebinds it later.
		mRecyclerView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		mVBList.clear();
		mVBSRVResultAdapter.notifyDataSetChanged();

		mCurrentVBView.setOnClickListener(null);
		mCurrentVBView.setClickable(true);

		mVBSettingsDiscoverHandler.unbindResolver();
	}

	/**
	 * The steps run in a fixed order. The IP is saved onto the new registration, the paired entry
	 * leaves the list, the panel is repainted, the previous VB is pushed to the top of the list,
	 * and only then is the new registration stored.
	 */
	private void onVBRegistrationSucceeded(VBSRVResolverResult vbresolverresult, VBRegistration vbregistration) {
		Log.i(DTAG, "VB Pairing with " + vbregistration + " succeeded");

		vbregistration.setIpAddress(vbresolverresult.ipaddr()).save();

		// indexOf returns -1 when no equal entry is listed, which is only logged.
		int idx = mVBList.indexOf(vbresolverresult);
		if (idx != -1) {
			mVBList.remove(idx);
			mVBSRVResultAdapter.notifyItemRemoved(idx);
		} else {
			Log.w(DTAG, "[BUG] " + vbresolverresult + " not found in list");
		}
		bindCurrentVB(vbregistration);

		// Read before setVBRegistration below, so it still returns the previously paired VB, or
		// null if there was none.
		VBRegistration vbRegistration = 
				PhoneServiceBehaviorVB.getVBRegistration();
		/*
		 * Handle previous VB - If unique then add it to discover list and 
		 * highlight the paired one.
		 */

		if (vbRegistration != null && !vbregistration.equals(vbRegistration)) {			
			Log.i(DTAG, "We were paired with another VB: " + vbRegistration);
			// Rebuilds a list entry from the old registration using its first stored SSID, so
			// ssids() must hold at least one element.
			vbresolverresult = new VBSRVResolverResult(
					vbRegistration.basename(), 
					vbRegistration.getIpAddress(), 
					vbRegistration.ssids().get(0)
					);

			mVBList.add(0, vbresolverresult);
			mVBSRVResultAdapter.notifyItemInserted(0);
		}
		((PhoneServiceBehaviorVB) PhoneService.getInstance().getPhoneServiceBehavior()).setVBRegistration(vbregistration);

		// DISCOVER_MSG_PAIRED fires 1500 ms later on the main looper, notifying UIMainSettings and
		// returning to the parent. onDestroy cancels it if the screen closes first.
		mVBSettingsDiscoverHandler.postDiscoverPaired(1500);
	}

	/**
	 * Blocks list taps and the re-pair panel while a pairing request is outstanding. Only a
	 * pairing error or onDestroy clears the list flag.
	 */
	private void disableVBSelect() {
		mVBSRVSelectListener.setDisabled(true);
		mCurrentVBView.setOnClickListener(null);
		mCurrentVBView.setClickable(true);
	}

	private void onVBSelected(final VBSRVResolverResult resolverresult) {
		// Fetched before the null check. A null result returns early without disabling selection.
		APPSettings settings = APPSettingsManager.getInstance(getContext()).getSettings();

		if (resolverresult == null) {
			Log.i(DTAG, "Request to onVBSelected with invalid resolver result");
			return;
		}

		disableVBSelect();
		// Set before the cloud request so that onPairingSuccess and bindCurrentVB see the chosen
		// entry.
		mVBSRVResultSelected = resolverresult;

		// The device model string is sent with the install ID as part of the pairing request.
		String modelName = Build.MODEL;

		/* Start pairing with the selected VB through the cloud. 
		 */
		mCloudManager.sendVBPairing(resolverresult, modelName, settings.installID());
	}

}
