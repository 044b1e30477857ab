/*
 * Asks the base to unregister one device from a registration and reports success through the
 * dispatcher. The URL and the XMLVBDevicesReq are built once in the constructor, so send only
 * fires that prebuilt request. On success the device-unregistered event carries both the
 * registration and the device, and the returned device list is not read; errors are only logged
 * and no event is posted.
 */
package com.evleto.svphone.cloud;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;

class CloudVBDeviceUnregisterReq {
    private static final String DTAG = "CloudVBDeviceUnregisterReq";
    private final XMLVBDevicesReq xmlReq;
    private final CloudManager.CloudEventDispatcher mDispatcher;
    private final VBDevice mVBDevice;
    private final VBRegistration mVBRegistration;

    CloudVBDeviceUnregisterReq(CloudSettings settings, CloudManager.CloudEventDispatcher dispatcher, VBRegistration registration, VBDevice vb) {
        mDispatcher = dispatcher;
        mVBDevice = vb;
        mVBRegistration = registration;
        // The listener fields declared below already hold their values here, because Java runs
        // field initialisers before the constructor body.
        xmlReq = new XMLVBDevicesReq(settings.getRequestQueue(), registration, settings.getVBDeviceUnregisterUrl(registration, vb), xmlResponseListener, xmlErrorListener);
    }

    void send() {
        xmlReq.send();
    }

    /**
     * The response body is ignored; the event uses the device given to the constructor.
     */
    private final Response.Listener<XMLVBDevicesReq.VBDeviceListResponse> xmlResponseListener = new Response.Listener<XMLVBDevicesReq.VBDeviceListResponse>() {
        @Override
        public void onResponse(XMLVBDevicesReq.VBDeviceListResponse response) {
            Log.i(DTAG, "VBDevice unpaired: " + mVBDevice);
            mDispatcher.postVBDeviceUnregistered(mVBRegistration, mVBDevice);
        }
    };

    /**
     * No dispatcher event is posted on failure, so listeners hear nothing when unregistering
     * fails.
     */
    private final Response.ErrorListener xmlErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.i(DTAG, "VBDevice unpair error: " + error);
        }
    };
}
