/*
 * Pairs the phone with a base found by VBSRVResolver by sending a register request that carries
 * the phone's name and serial. The URL is computed once in the constructor. Each call to send
 * reads the fallback country from settings, builds an XMLRegistrationReq tagged with the resolver
 * result, and adds it to the shared queue. On the first Volley error the request is resent once,
 * and a second error posts the pairing error. A null parsed registration posts an "Empty Response"
 * error without any retry.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.ErrorUtil;
import com.evleto.svphone.VBSRVResolver;
import com.evleto.svphone.telephony.VBRegistration;

final class CloudVBPairingReq {
    private static final String DTAG = "CloudVBPairingReq";

    private final CloudSettings mSettings;
    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBSRVResolver.VBSRVResolverResult mResolverResult;
    private final String mUrl;
    /**
     * True until the first error and never set back, which caps the resends at one.
     */
    private boolean isFirstRequest;

    CloudVBPairingReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBSRVResolver.VBSRVResolverResult result, String name, String serial) {
        isFirstRequest = true;
        mUrl = settings.getVBPairingXmlUrl(result, name, serial);
        mSettings = settings;
        mDispatcher = dispatcher;
        mResolverResult = result;
    }

    void send() {
        String countryCode = mSettings.getDefaultCountry();

        Log.i(DTAG, "Sending Pairing request - Fallback Country: " + countryCode);
        XMLRegistrationReq xmlReq = new XMLRegistrationReq(mResolverResult, mUrl, countryCode, mResponseListener, mErrorListener);
        // Tagging with the resolver result lets Volley's cancelAll(tag) cancel pending requests
        // for this base.
        xmlReq.setTag(mResolverResult);
        mSettings.getRequestQueue().add(xmlReq);
    }

    private final Response.Listener<VBRegistration> mResponseListener = new Response.Listener<VBRegistration>() {
        @Override
        public void onResponse(VBRegistration response) {
            // A null registration from the parser is reported as an error, but without the retry
            // that network errors get.
            if (response == null)
                mDispatcher.postVBPairingError(mResolverResult, new VolleyError("Empty Response"));
            else
                mDispatcher.postVBPairingSuccess(response);
        }
    };

    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w(DTAG, "VB Pairing Error        : " + error);
            // ErrorUtil dumps the header and body of the server response to help diagnose the
            // failure.
            Log.i(DTAG, "VB Pairing Error HEADER : " + ErrorUtil.dumpServerErrorHeader(error));
            Log.i(DTAG, "VB Pairing Error BODY   : " + ErrorUtil.dumpServerErrorBody(error));

            // Retry once before reporting the error
            if (isFirstRequest) {
                Log.w(DTAG, "Retrying to send the VB Pairing request...");
                isFirstRequest = false;
                // send builds a new XMLRegistrationReq for the same URL rather than re-adding the
                // failed one.
                send();
            } else {
                mDispatcher.postVBPairingError(mResolverResult, error);
            }
        }
    };
}
