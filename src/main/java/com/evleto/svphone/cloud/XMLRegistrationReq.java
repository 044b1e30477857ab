/*
 * Sends a GET that pairs this device with a base found by the resolver. Volley parses the reply
 * off the main thread in parseNetworkResponse. There each child of the base and device sections is
 * flattened into a map keyed "section.child", and the request fails unless both uuids and the auth
 * key are present. The resolver result then supplies the SSID, instance name and IP address that
 * the reply lacks. deliverResponse hands the finished VBRegistration to the listener.
 */
package com.evleto.svphone.cloud;

import android.text.TextUtils;
import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.VBSRVResolver;
import com.evleto.svphone.XMLHelper;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pairing request to a resolved base. The reply is
 * {@code <list><base><uuid/><version/><country/></base>
 * <device><uuid/><name/><auth_key/><sip_username/><sip_password/></device></list>}.
 */
class XMLRegistrationReq extends Request<VBRegistration> {

    private static final String DTAG = "XMLRegistrationReq";

    /**
     * We don't use namespaces
     */
    private static final String ns = null;

    /**
     * The resolver result gives the SSID, DNS-SD name and IP address put into the registration.
     */
    private final VBSRVResolver.VBSRVResolverResult mResult;
    private final String mFallbackCountry;
    private final Response.Listener<VBRegistration> mListener;

    /**
     * Create a new pairing request
     *
     * @param result          The resolved base: its name, address and the current SSID
     * @param url             The pairing url
     * @param fallbackCountry Country used when the base gives none
     * @param listener        The listener that handles the new registration
     * @param errorListener   The listener that handles errors
     */
    XMLRegistrationReq(VBSRVResolver.VBSRVResolverResult result, String url, String fallbackCountry,
                       Response.Listener<VBRegistration> listener,
                       Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        mResult = result;
        mFallbackCountry = fallbackCountry;
        mListener = listener;
        // Caching is off, so every pairing attempt reaches the base.
        setShouldCache(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Response<VBRegistration> parseNetworkResponse(NetworkResponse response) {
        // The map is keyed "section.child". For example, an auth_key child of device holding k
        // gives "device.auth_key" mapped to "k".
        Map<String, String> values = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(response.data), null);
            parser.nextTag();
            // A root other than list throws here, and the request fails with a ParseError.
            parser.require(XmlPullParser.START_TAG, ns, "list");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String section = parser.getName();
                if (section.equals("base") || section.equals("device")) {
                    readSection(parser, section, values);
                } else {
                    XMLHelper.skip(parser);
                }
            }
            // TextUtils.isEmpty fails both a missing key and an empty element. Other values may be
            // absent and then reach VBRegistration as null.
            for (String key : new String[]{"base.uuid", "device.uuid", "device.auth_key"}) {
                if (TextUtils.isEmpty(values.get(key))) {
                    throw new XmlPullParserException("Missing " + key);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Only parser and IO failures become a ParseError for the error listener.
            Log.w(DTAG, "Bad pairing reply: " + e);
            return Response.error(new ParseError(e));
        }

        // The base name must stay the DNS-SD instance name, which the resolver matches on.
        VBRegistration reg = new VBRegistration(mResult.ssid(), mResult.name(),
                values.get("base.uuid"), values.get("device.sip_username"),
                values.get("device.sip_password"), values.get("device.uuid"),
                values.get("device.name"), values.get("device.auth_key"));
        // A missing or empty country falls back to the value given by the caller.
        String country = values.get("base.country");
        reg.setIpAddress(mResult.ipaddr())
                .setBaseCountry(TextUtils.isEmpty(country) ? mFallbackCountry : country)
                .setVersion(values.get("base.version"));
        return Response.success(reg, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Store the text children of a section as "section.child" values
     */
    private static void readSection(XmlPullParser parser, String section, Map<String, String> values)
            throws XmlPullParserException, IOException {
        // Each child must be a plain text element, since readPair fails on nested children. A
        // repeated child, or a repeated section, overwrites the earlier value in the map.
        parser.require(XmlPullParser.START_TAG, ns, section);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            XMLHelper.Pair pair = XMLHelper.readPair(parser, parser.getName());
            values.put(section + "." + pair.name, pair.value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void deliverResponse(VBRegistration response) {
        mListener.onResponse(response);
    }
}
