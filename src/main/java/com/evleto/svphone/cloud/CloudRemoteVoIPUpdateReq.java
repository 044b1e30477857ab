/*
 * Sends a PATCH to the registration's follow-me configuration URL, carrying the line's current
 * VoIP-enabled flag as JSON, and applies the server's reply to the same line entry. The body is
 * built once in the constructor from the registration's VBLineEntry, so that entry must exist when
 * the object is created. When the reply parses, parseNetworkResponse copies the returned VoIP
 * fields into the entry and saves it, before the success listener posts the update event. Failures
 * go to the dispatcher as VoIP update errors.
 */
package com.evleto.svphone.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.GsonHttpRequest;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

/*
 * Request to enable/disable Remote VoIP for a certain line
 */
final class CloudRemoteVoIPUpdateReq
{
	private static final String DTAG = "CloudRemoteVoIPUpdateReq";

	private final CloudSettings mSettings;
	private final CloudManager.CloudEventDispatcher mDispatcher;
	private final VBRegistration mVBRegistration;
	private final String mBody;
	
	private final Response.Listener<RespFormat> mResponseListener = new Response.Listener<RespFormat>() {
		@Override
		public void onResponse(RespFormat response)
		{
			Log.i(DTAG, "Successfully updated VoIP Param for " + mVBRegistration);
			mDispatcher.postVoIPParametersUpdated(mVBRegistration);
		}
	};
	private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error)
		{
			Log.i(DTAG, "Error while updating VoIP conf: " + error);
			mDispatcher.postVoIPParametersUpdateError(mVBRegistration, error);
		}
	};

	CloudRemoteVoIPUpdateReq(CloudSettings settings,
							 CloudManager.CloudEventDispatcher dispatcher,
							 VBRegistration reg)
	{
		mSettings = settings;
		mDispatcher = dispatcher;
		mVBRegistration = reg;
		VBLineEntry entry = reg.getVBLineEntry();
		// Gson writes the single field, so an enabled line gives the body {"voip_on":true}.
		ReqFormat req = new ReqFormat(entry.hasVoIPEnabled());
		mBody = GsonUtils.mGson.toJson(req);
	}

	void send()
	{
		new RemoteVoIPUpdateReq().send();
	}

	/**
	 * Non-static so the constructor can read the outer request's registration, settings, body and
	 * listeners. The URL is computed when this object is created.
	 */
	private class RemoteVoIPUpdateReq extends GsonHttpRequest<RespFormat>
	{
		private RemoteVoIPUpdateReq()
		{
			super(mVBRegistration,
				  mSettings.getRequestQueue(),
				  RespFormat.class,
				  Request.Method.PATCH,
				  mSettings.getFollowmeConfUrl(mVBRegistration),
				  mBody,
				  mResponseListener, 
				  mErrorListener);
		}
		
		@Override
		protected Response<RespFormat> parseNetworkResponse(NetworkResponse response)
		{
			// Volley calls this on its network thread before delivering the result, so the entry
			// is updated and saved before the success listener runs.
			String string = parseNetworkResponseAsString(response);
			RespFormat respFormat = null;
			try
			{
				// A body that is not valid JSON becomes a ParseError, which reaches the error
				// listener instead of the success listener.
				respFormat = GsonUtils.mGson.fromJson(string, RespFormat.class);
			}
			catch(JsonSyntaxException e)
			{
				return Response.error(new ParseError(e));
			}
			VBLineEntry entry = mVBRegistration.getVBLineEntry();
			// If there is no entry or no parsed response, the entry is left unchanged, but the
			// request still reports success, with the parsed value.
			if(entry != null && respFormat != null)
			{
				// All four fields are overwritten. A field the server omits keeps its value from
				// the RespFormat constructor, false or null, and that value is stored.
				entry.setVoIPEnabled(respFormat.voip_on)
					 .setSecureVoIPServer(respFormat.voip_secure)
					 .setNonSecureVoIPServer(respFormat.voip_server)
					 .setVoIPUuid(respFormat.voip_uuid)
					 .save();
			}
			
			return Response.success(respFormat, HttpHeaderParser.parseCacheHeaders(response));
		}
	}

	private static class RespFormat
	{
		private RespFormat()
		{
			// Assigned here so the values filled in by Gson are not inlined as constants
			voip_on = false;
			voip_secure = null;
			voip_server = null;
			voip_uuid = null;
		}
		
		final boolean voip_on;
		final String voip_secure;
		final String voip_server;
		final String voip_uuid;
	}
	
	/**
	 * Only the enabled flag is sent; the server's reply supplies the remaining VoIP fields.
	 */
	private static class ReqFormat
	{
		private ReqFormat(boolean enabled)
		{
			voip_on = enabled;
		}
		
		final boolean voip_on;
	}
}
