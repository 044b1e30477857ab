/*
 * Fetches the line details of a registration from the base and reports the outcome through the
 * dispatcher. send builds a new XMLVBLineReq from the line details URL on every call. Success
 * posts the line-details-fetched event and failure posts the fetch error, with the Volley error
 * attached.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

final class CloudVBLineDetailsReq {
    private static final String DTAG = "CloudVBLineDetailsReq";

    private final CloudSettings mSettings;
    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBRegistration mVBRegistration;

    CloudVBLineDetailsReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration registration) {
        mSettings = settings;
        mDispatcher = dispatcher;
        mVBRegistration = registration;
    }

    void send() {
        // Building the request inside send rather than in the constructor means that calling send
        // again issues a new request.
        XMLVBLineReq xmlReq = new XMLVBLineReq(mSettings.getRequestQueue(), mVBRegistration, mSettings.getVBLineDetailsUrl(mVBRegistration), mResponseListener, mErrorListener);
        xmlReq.send();
    }

    /**
     * The VBLineEntry is not used here; the event passes only the registration.
     */
    private final Response.Listener<VBLineEntry> mResponseListener = new Response.Listener<VBLineEntry>() {
        @Override
        public void onResponse(VBLineEntry response) {
            Log.i(DTAG, "Successfully fetched VBLine info for: " + mVBRegistration);
            mDispatcher.postVBLineDetailsFetched(mVBRegistration);
        }
    };

    /**
     * The error is forwarded with the registration so listeners can match it to a base.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(DTAG, "Error while fetching VBLine info: " + error);
            mDispatcher.postVBLineDetailsFetchError(mVBRegistration, error);
        }
    };
}
