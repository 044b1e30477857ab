/*
 * Builds and sends one XML request for a registration that either fetches its CL entries or
 * deletes a single entry, depending on whether setDelete was called before send. Success and
 * failure both go to the shared dispatcher: success as a CL-fetched event that carries the
 * registration, failure as a CL fetch error for that registration.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.telephony.VBRegistration;

/*
 * Request to fetch or delete CL entries using the XML API
 */
final class CloudCLReq
{
	private static final String DTAG = "CloudCLReq";

	private final VBRegistration mReg;
	private final CloudSettings mSettings;
	private final CloudManager.CloudEventDispatcher mDispatcher;

	private boolean mRemotely = false;
	private CLentry mCLentry = null;

	private final Response.Listener<CloudCLResponse> mResponseListener = new Response.Listener<CloudCLResponse>() {
		@Override
		public void onResponse(CloudCLResponse response)
		{
			Log.i(DTAG, "CL successfully fetched for " + mReg);
			// A null response is still posted, just without the registration attached.
			if(response != null)
			{
				response.setVBRegistration(mReg);
			}
			mDispatcher.postCLFetched(response);
		}
	};
	
	private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error)
		{
			Log.i(DTAG, "CL error " + error);
			mDispatcher.postCLFetchError(mReg, error);
		}
	};
	
	CloudCLReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration reg)
	{
		mReg = reg;
		mSettings = settings;
		mDispatcher = dispatcher;
	}
	
	CloudCLReq setRemotely(boolean remotely)
	{
		mRemotely = remotely;
		return this;
	}
	
	CloudCLReq setDelete(CLentry entry)
	{
		mCLentry = entry;
		return this;
	}
	
	void send()
	{
		// A non-null entry makes this a delete, and then the remotely flag is not used.
		String url = (mCLentry == null) ?
					 // CL Fetch
					 mSettings.getCLFetchXmlUrl(mReg, mRemotely)
					 :
					 // CL delete
					 mSettings.getCLDeleteXmlUrl(mReg, mCLentry);
		// The registration is passed both as the request's first argument and as the source of the
		// base uuid.
		XMLCLReq req = new XMLCLReq(mReg, mSettings.getRequestQueue(), mReg.baseuuid(), url, mResponseListener, mErrorListener);
		req.send();
	}
}
