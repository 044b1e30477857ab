/*
 * Pushes the registration's base country to the base as a line edit and reports the outcome
 * through the dispatcher. send builds a fresh XMLVBLineReq from the country update URL on every
 * call. Success posts the line-details-fetched event and failure posts the line-details fetch
 * error, the same events used for a plain details fetch.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

final class CloudVBCountryUpdateReq {
    private static final String DTAG = "CloudVBAreaCodesUpdateReq";

    private final CloudSettings mSettings;
    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBRegistration mVBRegistration;

    CloudVBCountryUpdateReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration registration) {
        mSettings = settings;
        mDispatcher = dispatcher;
        mVBRegistration = registration;
    }

    void send() {
        // Unlike the area-code update, building this URL throws no checked exception, so there is
        // no early exit.
        XMLVBLineReq xmlReq = new XMLVBLineReq(mSettings.getRequestQueue(), mVBRegistration, mSettings.getVBCountryUpdateUrl(mVBRegistration), mResponseListener, mErrorListener);
        xmlReq.send();
    }

    /**
     * The returned VBLineEntry is not read here; only the registration is posted.
     */
    private final Response.Listener<VBLineEntry> mResponseListener = new Response.Listener<VBLineEntry>() {
        @Override
        public void onResponse(VBLineEntry response) {
            Log.i(DTAG, "Country code successfully updated");
            mDispatcher.postVBLineDetailsFetched(mVBRegistration);
        }
    };

    /**
     * The error is logged and forwarded with the registration, so listeners can tell which base
     * failed.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(DTAG, "Country code update error " + error);
            mDispatcher.postVBLineDetailsFetchError(mVBRegistration, error);
        }
    };
}
