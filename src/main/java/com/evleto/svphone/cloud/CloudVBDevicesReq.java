/*
 * Fetches the device list of a registration from the base and notifies listeners that the devices
 * changed. The XMLVBDevicesReq is built once in the constructor, so send fires that same request.
 * On success the list is only logged and the event carries just the registration; errors are
 * logged and nothing is posted.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.telephony.VBRegistration;

final class CloudVBDevicesReq {
    private static final String DTAG = "CloudVBDevicesReq";

    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBRegistration mVBRegistration;
    private final XMLVBDevicesReq xmlReq;

    CloudVBDevicesReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration registration) {
        mDispatcher = dispatcher;
        mVBRegistration = registration;
        // The listener fields are set by their initialisers before this constructor body runs, so
        // non-null listeners are passed here.
        xmlReq = new XMLVBDevicesReq(settings.getRequestQueue(), mVBRegistration, settings.getVBDevicesXmlUrl(mVBRegistration), xmlResponseListener, xmlErrorListener);
    }

    void send() {
        xmlReq.send();
    }

    /**
     * Listeners are not handed the device list itself, only the registration whose devices
     * changed.
     */
    private final Response.Listener<XMLVBDevicesReq.VBDeviceListResponse> xmlResponseListener = new Response.Listener<XMLVBDevicesReq.VBDeviceListResponse>() {
        @Override
        public void onResponse(XMLVBDevicesReq.VBDeviceListResponse response) {
            Log.i(DTAG, "VBDevices: " + response.getVBDevices());
            mDispatcher.postVBDevicesChanged(mVBRegistration);
        }
    };

    /**
     * No event is posted on error, so callers get no failure notice.
     */
    private final Response.ErrorListener xmlErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(DTAG, "Request error " + error);
        }
    };
}
