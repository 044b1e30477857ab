/*
 * Process-wide entry point for cloud requests. Each public request method checks its arguments and
 * returns false if one is missing. Otherwise it creates a one-shot request object that sends
 * itself, and the method returns true. Results come back through one static dispatcher built on
 * the main looper. The dispatcher either passes them to registered listeners, chosen by listener
 * interface, or forwards them to the registration manager. init stores that manager in a static
 * field that several dispatcher paths call, so those paths rely on getInstance having run.
 * Listener registration is static and needs no instance.
 */
package com.evleto.svphone.cloud;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.android.volley.VolleyError;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.ErrorUtil;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.VBSRVResolver;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.telephony.VBRegistrationParam;

public class CloudManager
{
	private static final String DTAG = "CloudManage";
	
	/**
	 * Created lazily by the first getInstance call and kept for the life of the process.
	 */
	private static CloudManager instance = null;

	/**
	 * Built with the main looper, so the events that request callbacks post are handled on that
	 * looper rather than on the thread that posted them.
	 */
	private static final CloudEventDispatcher mEventDispatcher = new CloudEventDispatcher(Looper.getMainLooper());
	private CloudSettings mSettings = null;
	/**
	 * Static so the static nested dispatcher can reach it; it is set once in init.
	 */
	private static VBRegistrationManager mVBRegistrationManager = null;

	private CloudManager(Context context, String caller)
	{
		init(context, caller);
	}
	
	/**
	 * The application context is used, so the singletons fetched here do not keep the
	 * shorter-lived context that was passed in.
	 */
	private void init(Context context, String caller)
	{
		Log.i(DTAG, "Initializing from ..." + caller);
		Context appContext = context.getApplicationContext();
		mSettings = CloudSettings.getInstance(appContext);
		mVBRegistrationManager = VBRegistrationManager.getInstance(appContext);
		Log.i(DTAG, "Initialize END from " + caller + " ...");
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. Later calls ignore
	 * their context argument.
	 */
	public synchronized static CloudManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new CloudManager(context, Log.getCaller());
		}
		return instance;
	}
	
	/**
	 * Pairing and CL listeners share one dispatcher list. The dispatcher filters by instanceof, so
	 * a listener that implements both interfaces receives both kinds of event.
	 */
	public static void registerVBPairingListener(CloudVBPairingListener l)
	{
		Log.i(DTAG, "Request to register VBPairing listener: " + l);
		mEventDispatcher.register(l);
	}
	
	public static void unregisterVBPairingListener(CloudVBPairingListener l)
	{
		Log.i(DTAG, "Request to unregister VBPairing listener: " + l);
		mEventDispatcher.unregister(l);
	}
	
	public static void registerCLEventListener(CloudCLEventListener l)
	{
		Log.i(DTAG, "Request to register CL event listener: " + l);
		mEventDispatcher.register(l);
	}
	
	public static void unregisterCLEventListener(CloudCLEventListener l)
	{
		Log.i(DTAG, "Request to unregister CL event listener: " + l);
		mEventDispatcher.unregister(l);
	}
	
	/**
	 * Returning true means the request was started, not that it succeeded; the outcome reaches
	 * listeners through the dispatcher.
	 */
	public boolean sendVBPairing(VBSRVResolver.VBSRVResolverResult result, String deviceName, String installId)
	{
		if(result == null)
		{
			Log.i(DTAG, "Null VBResolverResult supplied");
			return false;
		}
		
		new CloudVBPairingReq(mSettings, mEventDispatcher, result, deviceName, installId).send();
		return true;
	}
	
	public boolean fetchVBLineDetails(VBRegistration reg)
	{
		if(reg == null)
		{
			Log.i(DTAG, "Null VBRegistration supplied");
			return false;
		}
		
		new CloudVBLineDetailsReq(mSettings, mEventDispatcher, reg).send();
		return true;
	}
	
	public boolean fetchVBDevices(VBRegistration reg)
	{
		if(reg == null)
		{
			Log.i(DTAG, "Null VBRegistration supplied");
			return false;
		}
		
		new CloudVBDevicesReq(mSettings, mEventDispatcher, reg).send();
		return true;
	}
	
	public boolean unregisterVBDevice(VBRegistration reg, VBDevice device)
	{
		if(reg == null)
		{
			Log.i(DTAG, "Null VBRegistration supplied");
			return false;
		}
		
		if(device == null)
		{
			Log.i(DTAG, "Null VBDevice supplied");
			return false;
		}
		
		new CloudVBDeviceUnregisterReq(mSettings, mEventDispatcher, reg, device).send();
		return true;
	}
	
	/**
	 * Also requires a VBLineEntry, because the request constructor reads hasVoIPEnabled from it
	 * and would throw without one.
	 */
	public boolean sendRemoteVoIPEnable(VBRegistration reg)
	{
		Log.i(DTAG, "Request to update VoIP parameters for: " + reg);
		if(reg == null)
		{
			Log.w(DTAG, "Request not sent - Null VBRegistration supplied");
			return false;
		}
		VBLineEntry entry = reg.getVBLineEntry();
		if(entry == null)
		{
			Log.w(DTAG, "Request not sent - No VBLineEntry");
			return false;
		}
		
		new CloudRemoteVoIPUpdateReq(mSettings, mEventDispatcher, reg).send();
		return true;
	}
	
	public boolean sendUpdateAreaCodes(VBRegistration reg)
	{
		Log.i(DTAG, "Request to update Area Codes for: " + reg);
		if(reg == null)
		{
			Log.w(DTAG, "Request not sent - Null VBRegistration supplied");
			return false;
		}
		
		new CloudVBAreaCodesUpdateReq(mSettings, mEventDispatcher, reg).send();
		return true;
	}
	
	public boolean sendUpdateCountryCode(VBRegistration reg)
	{
		Log.i(DTAG, "Request to update Country code for: " + reg);
		if(reg == null)
		{
			Log.w(DTAG, "Request not sent - Null VBRegistration supplied");
			return false;
		}
		
		new CloudVBCountryUpdateReq(mSettings, mEventDispatcher, reg).send();
		return true;
	}
	
	/**
	 * The remotely flag only affects which fetch URL CloudSettings returns.
	 */
	public boolean fetchCallLogs(VBRegistration reg, boolean remotely)
	{
		Log.i(DTAG, "request to fetch CL for: " + reg + " - Remotely: " + remotely);
		if(reg == null)
		{
			Log.w(DTAG, "Invalid VBRegistration supplied");
			return false;
		}
		new CloudCLReq(mSettings, mEventDispatcher, reg).setRemotely(remotely).send();
		return true;
	}
	
	/**
	 * Uses the same request class as the fetch, so the outcome of a delete reaches listeners as a
	 * CL-fetched or CL fetch error event.
	 */
	public boolean deleteCLentry(VBRegistration reg, CLentry entry)
	{
		Log.i(DTAG, "request to delete CL for: " + reg);
		if(reg == null)
		{
			Log.w(DTAG, "Invalid VBRegistration supplied");
			return false;
		}
		if(entry == null)
		{
			Log.w(DTAG, "Invalid CLentry supplied");
			return false;
		}
		new CloudCLReq(mSettings, mEventDispatcher, reg).setDelete(entry).send();
		return true;
	}
	
	public boolean sendVBLogReport(VBRegistration reg)
	{
		Log.i(DTAG, "Request to send log report REQ for: " + reg);
		if(reg == null)
		{
			Log.w(DTAG, "Invalid VBRegistration supplied");
			return false;
		}
		new CloudVBLogReportReq(mSettings, mEventDispatcher, reg).send();
		return true;
	}
	
	/**
	 * Message codes are grouped by feature: pairing and line details from 0, log reports from 4,
	 * follow-me from 30, and CL events from 60. handleMessage casts msg.obj according to the code,
	 * so each post method must pass the object type its case expects.
	 */
	static class CloudEventDispatcher extends GenericEventDispatcher<GenericEventListener>
	{
		private static final int MSG_VBLINEDETAILS_FETCHED = 0;
		private static final int MSG_VBLINEDETAILS_FETCH_ERROR = 1;
		private static final int MSG_VBPAIRING_SUCCESS = 2;
		private static final int MSG_VBPAIRING_ERROR = 3;
		
		// Log report
		private static final int MSG_VB_LOG_REPORT_SUCCESS = 4;
		private static final int MSG_VB_LOG_REPORT_ERROR = 5;
		
		// Follow-me
		private static final int MSG_VBREGISTRATION_VOIP_UPDATED = 30;
		private static final int MSG_VBREGISTRATION_VOIP_UPDATE_ERROR = 31;
		
		// Call Logs
		private static final int MSG_CALLLOGS_FETCHED = 60;
		private static final int MSG_CALLLOGS_FETCH_ERROR = 61;

		/**
		 * Pairs the subject of a failed request, either a registration or a resolver result, with
		 * its VolleyError, so both fit in one Message obj.
		 */
		private static class ErrorData
		{
			final Object object;
			final VolleyError error;
			
			private ErrorData(Object object, VolleyError error)
			{
				this.object = object;
				this.error = error;
			}
		}
		
		private CloudEventDispatcher(Looper looper)
		{
			super(looper);
		}

		/**
		 * Runs on the dispatcher's looper. Only the codes listed here lead to any callback.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VBLINEDETAILS_FETCHED:
				onVBLineDetailsFetched((VBRegistration) msg.obj);
				break;
			case MSG_VBPAIRING_SUCCESS:
				onVBPairingSuccess((VBRegistration) msg.obj);
				break;
			// Only the resolver result is passed on; the VolleyError is not given to pairing
			// listeners.
			case MSG_VBPAIRING_ERROR:
				ErrorData data = (ErrorData) msg.obj;
				onVBPairingError((VBSRVResolver.VBSRVResolverResult) data.object);
				break;
			case MSG_CALLLOGS_FETCHED:
				onCLFetched((CloudCLResponse) msg.obj);
				break;
			case MSG_CALLLOGS_FETCH_ERROR:
				ErrorData errorData = (ErrorData) msg.obj;
				onCLFetchError((VBRegistration) errorData.object, errorData.error);
				break;
			case MSG_VBREGISTRATION_VOIP_UPDATED:
				onVoIPParametersUpdated((VBRegistration) msg.obj);
				break;
	        }
		}
		
		void postVBPairingSuccess(VBRegistration reg)
		{
			postEvent(MSG_VBPAIRING_SUCCESS, reg);
		}

		void postVBPairingError(VBSRVResolver.VBSRVResolverResult result, VolleyError error)
		{
			postEvent(MSG_VBPAIRING_ERROR, new ErrorData(result, error));
		}

		void postVBLineDetailsFetched(VBRegistration reg)
		{
			postEvent(MSG_VBLINEDETAILS_FETCHED, reg);
		}
		
		void postVBLineDetailsFetchError(VBRegistration reg, VolleyError error)
		{
			postEvent(MSG_VBLINEDETAILS_FETCH_ERROR, new ErrorData(reg, error));
		}
		
		/**
		 * Unlike the other post methods, this one and postVBDeviceUnregistered skip the message
		 * queue. They call the registration manager directly on the calling thread.
		 */
		void postVBDevicesChanged(VBRegistration reg)
		{
			mVBRegistrationManager.notifyVBDevicesChanged(reg);
		}
		
		void postVBDeviceUnregistered(VBRegistration reg, VBDevice device)
		{
			mVBRegistrationManager.removeVBDevice(reg, device);
		}
		
		void postVBLogReportSuccess(VBRegistration reg)
		{
			postEvent(MSG_VB_LOG_REPORT_SUCCESS, reg);
		}
		
		void postVBLogReportError(VBRegistration reg, VolleyError error)
		{
			postEvent(MSG_VB_LOG_REPORT_ERROR, new ErrorData(reg, error));
		}
		
		void postVoIPParametersUpdated(VBRegistration reg)
		{
			postEvent(MSG_VBREGISTRATION_VOIP_UPDATED, reg);
		}
		
		void postVoIPParametersUpdateError(VBRegistration reg, VolleyError error)
		{
			postEvent(MSG_VBREGISTRATION_VOIP_UPDATE_ERROR, new ErrorData(reg, error));
		}
		
		void postCLFetched(CloudCLResponse response)
		{
			postEvent(MSG_CALLLOGS_FETCHED, response);
		}
		
		void postCLFetchError(VBRegistration reg, VolleyError error)
		{
			postEvent(MSG_CALLLOGS_FETCH_ERROR, new ErrorData(reg, error));
		}

		private void onVBPairingSuccess(VBRegistration reg)
		{
			// Holds the lock on mListeners for the whole loop, so code that changes the list under
			// the same lock waits until every listener has been called.
			synchronized (mListeners)
			{
				for (GenericEventListener l : mListeners)
				{
					if (l instanceof CloudVBPairingListener)
					{
						((CloudVBPairingListener) l).onPairingSuccess(reg);
					}
				}
			}
		}

		private void onVBPairingError(VBSRVResolver.VBSRVResolverResult result)
		{
			synchronized (mListeners)
			{
				for (GenericEventListener l : mListeners)
				{
					if (l instanceof CloudVBPairingListener)
					{
						((CloudVBPairingListener) l).onPairingError(result);
					}
				}
			}
		}
		
		/**
		 * Reported as a registration change with the follow-me mode parameter.
		 * Registration-manager listeners learn about it there, not through this dispatcher's
		 * listener list.
		 */
		private void onVoIPParametersUpdated(VBRegistration reg)
		{
			mVBRegistrationManager.notifyVBRegistrationChanged(reg, VBRegistrationParam.PARAM_FOLLOWME_MODE);
		}
		
		/**
		 * Line details arrive as a registration change tagged with the line PSTN parameter.
		 */
		private void onVBLineDetailsFetched(VBRegistration reg)
		{
			mVBRegistrationManager.notifyVBRegistrationChanged(reg, VBRegistrationParam.PARAM_LINE_PSTN);
		}
		
		private void onCLFetched(CloudCLResponse result)
		{
			synchronized (mListeners)
			{
				for (GenericEventListener l : mListeners)
				{
					if (l instanceof CloudCLEventListener)
					{
						((CloudCLEventListener) l).onCLFetched(result);
					}
				}
			}
		}
		
		/**
		 * Checks run in the order auth, timeout, server error, and the first match wins. An error
		 * that matches none of the three reaches no listener.
		 */
		private void onCLFetchError(VBRegistration reg, VolleyError error)
		{
			if(ErrorUtil.isAuthFailureError(error))
			{
				onCLFetchAuthError(reg);
			}
			else
			if(ErrorUtil.isTimeoutError(error))
			{
				onCLFetchTimeoutError(reg);
			}
			else
			if(ErrorUtil.isServerError(error))
			{
				onCLFetchServerError(reg);
			}
		}
		
		private void onCLFetchAuthError(VBRegistration reg)
		{
			synchronized (mListeners)
			{
				for (GenericEventListener l : mListeners)
				{
					if (l instanceof CloudCLEventListener)
					{
						((CloudCLEventListener) l).onServerAuthFailure(reg);
					}
				}
			}
		}
		
		private void onCLFetchTimeoutError(VBRegistration reg)
		{
			synchronized (mListeners)
			{
				for (GenericEventListener l : mListeners)
				{
					if (l instanceof CloudCLEventListener)
					{
						((CloudCLEventListener) l).onServerTimeout(reg);
					}
				}
			}
		}
		
		private void onCLFetchServerError(VBRegistration reg)
		{
			synchronized (mListeners)
			{
				for (GenericEventListener l : mListeners)
				{
					if (l instanceof CloudCLEventListener)
					{
						((CloudCLEventListener) l).onServerError(reg);
					}
				}
			}
		}
	}
}
