package com.evleto.svphone.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.http.GsonHttpRequest;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

/**
 * Used to retrieve and save Follow-me line details of the given line
 */
final class FollowmeLineDetailsReq {
    private static final String DTAG = "FollowmeLineDetailsReq";

    /**
     * Cloud settings
     */
    private final CloudSettings mSettings;
    /**
     * The initiating cloud event dispatcher/publisher
     */
    private final Followme.FollowmeEventDispatcher mDispatcher;
    /**
     * Registration instance of the associated line
     */
    private final VBRegistration mVBRegistration;
    /**
     * request body
     */
    private final String mBody;

    /**
     * Create a new line details fetching request
     *
     * @param settings           Cloud settings to use
     * @param followmeDispatcher The initiating cloud event dispatcher/publisher
     * @param vbRegistration     A local registration instance of the associated line
     */
    FollowmeLineDetailsReq(CloudSettings settings,
                           Followme.FollowmeEventDispatcher followmeDispatcher,
                           VBRegistration vbRegistration) {

        this.mSettings = settings;
        this.mDispatcher = followmeDispatcher;
        this.mVBRegistration = vbRegistration;
        // The body is built once, from the auth key the registration holds at construction. Every
        // send of this object reuses it, as {"auth_key": <key>}.
        ReqFormat req = new ReqFormat(vbRegistration.authkey());
        mBody = GsonUtils.mGson.toJson(req);
    }

    /**
     * Send the line details fetching request
     */
    void send() {
        // Each call builds a new request object with the same body and URL.
        new LineDetailsReq().send();
    }

    /**
     * <b>Listener Callback Method</b><br/>
     * <p>This callback is invoked upon the successful retrieval of the line details.</p>
     */
    private final Response.Listener<RespFormat> mResponseListener = new Response.Listener<RespFormat>() {

        @Override
        public void onResponse(RespFormat response) {
            // Volley runs parseNetworkResponse before delivering here, so the line entry is
            // already stored when listeners react to this event.
            Log.i(DTAG, "Successfully fetched Line details for " + mVBRegistration);
            /**
             * Post that line details have been loaded from network: the bus listeners may want to react and refresh
             * the data of their own
             */
            mDispatcher.postVBLineDetailsFetched(mVBRegistration);
        }
    };

    /**
     * <b>Listener Callback Method</b><br/>
     * <p>This callback is invoked in case of issue during the line details loading.</p>
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures are only logged: no event is posted, and the stored line entry is left as
            // it was.
            Log.i(DTAG, "Error while fetching line details: " + error);
        }
    };

    /**
     * The actual retrieve line details request of the given Follow-me line
     */
    private final class LineDetailsReq
            extends GsonHttpRequest<RespFormat> {

        /**
         * Create a new line details fetching request
         */
        LineDetailsReq() {
            super(mVBRegistration, mSettings.getRequestQueue(), RespFormat.class,
                    mSettings.getFollowmeLineStatusUrl(mVBRegistration), mBody, mResponseListener, mErrorListener);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Response<RespFormat> parseNetworkResponse(NetworkResponse response) {
            // This runs on a Volley worker thread, so the store writes below happen off the main
            // thread and before mResponseListener is called.
            String respAsString = parseNetworkResponseAsString(response);
            RespFormat repObj;
            try {
                repObj = GsonUtils.mGson.fromJson(respAsString, RespFormat.class);
            } catch (JsonSyntaxException e) {
                // Malformed JSON becomes a ParseError, which goes to mErrorListener, and nothing
                // is stored.
                return Response.error(new ParseError(e));
            }
            /**
             * Parse the response and update local line details entry
             */
            String vbUuid = mVBRegistration.baseuuid();
            FollowmeLineDetails mFollowmeLineDetails = repObj.getLine();
            // VoIP settings are always copied, even when the response has no "line" object.
            final VBLineEntry vbLineEntry =
                    new VBLineEntry(vbUuid).
                            setVoIPEnabled(repObj.isVoIPEnabled())
                            .setVoIPUuid(repObj.getVoIPUuid())
                            .setSecureVoIPServer(repObj.getSecureVoipServer())
                            .setNonSecureVoIPServer(repObj.getNonSecureVoipServer());
            // Without a "line" object the entry carries only the base uuid and the VoIP settings.
            if (mFollowmeLineDetails != null) {
                vbLineEntry
                        .setLineId(mFollowmeLineDetails.id())
                        .setName(mFollowmeLineDetails.name())
                        .setRemoteName(mFollowmeLineDetails.getRemoteName())
                        .setRemoteNumber(mFollowmeLineDetails.getRemoteNumber())
                        .setStatus(mFollowmeLineDetails.status())
                        .setCountry(mFollowmeLineDetails.getCountry())
                        .setAreaCode(mFollowmeLineDetails.getAreaCodes());
            }
            VBLineEntry lineEntryInStore = mVBRegistration.getVBLineEntry();
            // An existing entry for this registration is updated in place. Otherwise the new entry
            // is saved as the first one.
            if (lineEntryInStore != null) {
                lineEntryInStore.update(vbLineEntry);
            } else {
                vbLineEntry.save();
            }
            // Cache headers come from the HTTP response; the listener receives the parsed object,
            // not the stored entry.
            return Response.success(repObj, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * {@link com.evleto.svphone.cloud.FollowmeLineDetailsReq}'s
     * request data class
     */
    private static class ReqFormat {
        /**
         * Line authentication key
         */
        final String auth_key;

        /**
         * Create new instance
         *
         * @param authKey line's authentication key
         */
        ReqFormat(String authKey) {
            // Gson uses the field name as the JSON key, so renaming this field changes the request
            // body.
            this.auth_key = authKey;
        }
    }

    /**
     * {@link com.evleto.svphone.cloud.FollowmeLineDetailsReq}'s
     * response data class
     */
    private static class RespFormat {
        /**
         * Line details
         */
        final FollowmeLineDetails line = null;
        /**
         * Base device details
         */
        final FollowmeBase base = null;
        /**
         * Line voice over IP enabling status
         */
        private final String voip_on = null;
        /**
         * Line voice over IP uuid
         */
        private final String voip_uuid = null;
        /**
         * Line non secure VoIP server address
         */
        private final String voip_server = null;
        /**
         * Line secure VoIP server address
         */
        private final String voip_secure = null;


        /**
         * Getter of the line details
         *
         * @return Line details
         */
        FollowmeLineDetails getLine() {
            // Null when the response has no "line" object. Gson writes these final fields by
            // reflection, and null is not a compile-time constant, so the getters return the
            // parsed values.
            return line;
        }

        /**
         * Getter of the base details
         *
         * @return Base details
         */
        FollowmeBase getBase() {
            return base;
        }

        /**
         * Getter of the line voice over IP enabling status
         *
         * @return True in case voice over IP enabled, false otherwise
         */
        boolean isVoIPEnabled() {
            // Only the exact lowercase string "true" enables VoIP; "TRUE", "1" or a missing key
            // give false.
            return (voip_on != null) && (voip_on.equals("true"));
        }

        /**
         * Getter of the line voice over IP uuid
         *
         * @return Voice over IP uuid
         */
        String getVoIPUuid() {
            return voip_uuid;
        }

        /**
         * Getter of the line secure VoIP server address
         *
         * @return Voice over IP secure server address
         */
        String getSecureVoipServer() {
            return voip_secure;
        }

        /**
         * Getter of the line non secure VoIP server address
         *
         * @return Voice over IP non secure server address
         */
        String getNonSecureVoipServer() {
            return voip_server;
        }
    }
}
