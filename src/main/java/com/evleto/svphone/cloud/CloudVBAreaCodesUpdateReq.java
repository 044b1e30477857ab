/*
 * Pushes the registration's area codes to the base as a line edit and reports the outcome through
 * the dispatcher. send builds the URL through CloudSettings, which can throw
 * UnsupportedEncodingException; in that case the request is not sent, and the exception is only
 * logged, with no event posted. Success posts the line-details-fetched event and failure posts the
 * line-details fetch error, so listeners treat the edit like a details refresh.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.UnsupportedEncodingException;

class CloudVBAreaCodesUpdateReq {
    private static final String DTAG = "CloudVBAreaCodesUpdateReq";

    private final CloudSettings mSettings;
    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBRegistration mVBRegistration;

    CloudVBAreaCodesUpdateReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration registration) {
        mSettings = settings;
        mDispatcher = dispatcher;
        mVBRegistration = registration;
    }

    void send() {
        try {
            // A new XMLVBLineReq is built on every call, so each call to send issues its own
            // request.
            XMLVBLineReq xmlReq = new XMLVBLineReq(mSettings.getRequestQueue(), mVBRegistration, mSettings.getVBAreaCodesUpdateUrl(mVBRegistration), mResponseListener, mErrorListener);
            xmlReq.send();
        } catch (UnsupportedEncodingException e) {
            Log.e(DTAG, "Exception while sending REQ", e);
        }
    }

    /**
     * The parsed VBLineEntry is not read here; only the registration is passed on to listeners.
     */
    private final Response.Listener<VBLineEntry> mResponseListener = new Response.Listener<VBLineEntry>() {
        @Override
        public void onResponse(VBLineEntry response) {
            Log.i(DTAG, "Area codes successfully updated");
            mDispatcher.postVBLineDetailsFetched(mVBRegistration);
        }
    };

    /**
     * The Volley error is passed on to the dispatcher together with the registration it belongs
     * to.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(DTAG, "Area codes update error " + error);
            mDispatcher.postVBLineDetailsFetchError(mVBRegistration, error);
        }
    };
}
