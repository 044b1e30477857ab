/*
 * Asks the base to produce a log report and reports whether the request went through. send creates
 * an inner VBLogReportReq, a GsonHttpRequest that skips JSON parsing and hands the raw response
 * body to the success listener. Success and failure each post their own log-report event for the
 * registration.
 */
package com.evleto.svphone.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.GsonHttpRequest;
import com.evleto.svphone.telephony.VBRegistration;

final class CloudVBLogReportReq {
    private static final String DTAG = "CloudVBLogReportReq";

    private final CloudSettings mSettings;
    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBRegistration mVBRegistration;

    CloudVBLogReportReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration registration) {
        mSettings = settings;
        mDispatcher = dispatcher;
        mVBRegistration = registration;
    }

    void send() {
        // A new request object is created on each call, so each call to send issues a separate
        // request.
        VBLogReportReq req = new VBLogReportReq();
        req.send();
    }

    /**
     * The response string is not passed on; only the registration is posted.
     */
    private final Response.Listener<String> mResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.i(DTAG, "Successfully send log report request...");
            mDispatcher.postVBLogReportSuccess(mVBRegistration);
        }
    };

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(DTAG, "Error while sending log report request: " + error);
            mDispatcher.postVBLogReportError(mVBRegistration, error);
        }
    };

    /**
     * Being an inner class, it reads the enclosing instance's registration, settings and listeners
     * directly in its constructor.
     */
    private final class VBLogReportReq extends GsonHttpRequest<String> {
        VBLogReportReq() {
            super(mVBRegistration, mSettings.getRequestQueue(), String.class, mSettings.getVBLogReportUrl(mVBRegistration), null, mResponseListener, mErrorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The body is decoded to a string and returned as is, instead of being mapped to an
            // object through Gson.
            String decodedResponse = parseNetworkResponseAsString(response);
            Log.i(DTAG, "Response: " + decodedResponse);
            // A null cache entry tells Volley not to cache this response.
            return Response.success(decodedResponse, null);
        }
    }
}
