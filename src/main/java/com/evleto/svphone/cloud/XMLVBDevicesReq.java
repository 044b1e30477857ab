package com.evleto.svphone.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.http.GenericHttpRequest;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * Used to retrieve and save XMLDevices
 */
class XMLVBDevicesReq
        extends GenericHttpRequest<XMLVBDevicesReq.VBDeviceListResponse> {

    /**
     * Class tag
     */
    private static final String DTAG = "XMLVBDevicesReq";

    /**
     * The registered line's instance we fetch devices for
     */
    private final VBRegistration mVBRegistration;

    /**
     * Create a new devices fetching request
     *
     * @param queue                The network request queue to use to send this request
     * @param vbReg                The registered line's instance we fetch devices for
     * @param url                  The XML request device url resource
     * @param successListener      The listener that handles successful responses
     * @param errorListener        The listener that handles error responses
     */
    XMLVBDevicesReq(RequestQueue queue,
                    VBRegistration vbReg,
                    String url,
                    Response.Listener<VBDeviceListResponse> successListener,
                    Response.ErrorListener errorListener) {

        super(vbReg, queue, Request.Method.GET, url, null, successListener, errorListener);
        this.mVBRegistration = vbReg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Response<VBDeviceListResponse> parseNetworkResponse(NetworkResponse response) {

        String XMLDevices = parseNetworkResponseAsString(response);

        ByteArrayInputStream bIS = new ByteArrayInputStream(XMLDevices.getBytes());
        XMLDevicesParser parser = new XMLDevicesParser(mVBRegistration);
        List<VBDevice> devices;

        try {
            devices = parser.parse(bIS);
        } catch (Throwable t) {
            return Response.error(new ParseError(t));
        }

        /**
         * In case we already cached devices once, retrieve them and update the newly parsed instances
         * with their cached values.
         */
        List<VBDevice> cachedDevices = VBDevice.listAll(mVBRegistration.baseuuid());

        int cachedIndex;
        VBDevice selfDevice = null;
        for (VBDevice devFromXML : devices) {
            // Matching relies on VBDevice.equals, and it decides which cached values carry over to
            // the new instance.
            cachedIndex = cachedDevices.indexOf(devFromXML);

            /**
             * Check if the given device is the current one, and keep it.
             */
            if ((selfDevice == null) && mVBRegistration.isSelfDevice(devFromXML)) {
                // If several devices match, only the first one in XML order is kept as the self
                // device.
                selfDevice = devFromXML;
            }

            /**
             * Update the newly parsed instance from the matching cached device
             */
            if (cachedIndex != -1) {
                // Cached values must be copied before the cached rows are deleted below.
                devFromXML.updateInternals(cachedDevices.get(cachedIndex));
            }
        }
        /**
         * Replace the cached devices with the parsed ones in the DB
         */
        if (!cachedDevices.isEmpty()) {
            // All cached rows are removed, so devices missing from the new XML disappear from the
            // store. With an empty XML list, nothing is saved back.
            VBDevice.deleteInTx(cachedDevices);
        }
        if (!devices.isEmpty()) {

            /**
             * Move the self device to the top of the list
             */
            if (selfDevice != null) {
                // Example: [A, B, self] becomes [self, A, B], so the self device is saved first
                // and comes first in the returned list.
                int idx = devices.indexOf(selfDevice);
                if (idx != -1) {
                    devices.remove(idx);
                    devices.add(0, selfDevice);
                }
            }
            VBDevice.saveInTx(devices);
        }

        /**
         * Reload the local devices cache
         */
        mVBRegistration.loadCachedVBDevices();

        // This returns the parsed, reordered list, after the registration's device cache has been
        // reloaded from the store.
        return Response.success(new VBDeviceListResponse(mVBRegistration, devices),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    static class VBDeviceListResponse {

        private final List<VBDevice> mDevices;

        private final VBRegistration mVBRegistration;

        private VBDeviceListResponse(VBRegistration vbRegistration, List<VBDevice> devices) {
            this.mDevices = devices;
            this.mVBRegistration = vbRegistration;
        }

        public List<VBDevice> getVBDevices() {

            return this.mDevices;
        }

        public VBRegistration getVBRegistration() {

            return this.mVBRegistration;
        }
    }
}
