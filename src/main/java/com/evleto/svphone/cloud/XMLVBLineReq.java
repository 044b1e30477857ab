package com.evleto.svphone.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.http.GenericHttpRequest;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Used to retrieve and save line details using the XML format
 */
class XMLVBLineReq
        extends GenericHttpRequest<VBLineEntry> {

    /**
     * Class tag
     */
    private static final String DTAG = "XMLVBLineReq";

    /**
     * The registered line's instance this entry is fetched for
     */
    private final VBRegistration mVBRegistration;

    /**
     * Create a new line details fetching request
     *
     * @param queue                The network request queue to use to send this request
     * @param vbReg                The registered line's instance this line is fetched for
     * @param url                  The XML request line url resource
     * @param successListener A success listener instance that is in charge to handle a successful server answer
     * @param errorListener   An error listener instance that is in charge to handle the error that occurs
     */
    XMLVBLineReq(RequestQueue queue,
                 VBRegistration vbReg,
                 String url,
                 Response.Listener<VBLineEntry> successListener,
                 Response.ErrorListener errorListener) {

        super(vbReg, queue, Request.Method.GET, url, null, successListener, errorListener);
        this.mVBRegistration = vbReg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Response<VBLineEntry> parseNetworkResponse(NetworkResponse response) {

        String xmlLine = parseNetworkResponseAsString(response);
        VBLineEntry vbLineEntry;

        ByteArrayInputStream bIS = new ByteArrayInputStream(xmlLine.getBytes());
        XMLLineDetailsParser parser = new XMLLineDetailsParser();
        try {
            // On a parse error nothing is stored, and the area codes are not updated.
            vbLineEntry = parser.parseXMLLineDetails(mVBRegistration, bIS);
        } catch (XmlPullParserException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
        VBLineEntry lineEntryInStore = mVBRegistration.getVBLineEntry();
        if (lineEntryInStore == null) {
            // The first fetch saves the parsed entry itself.
            vbLineEntry.save();
        } else {
            // Only these four fields are overwritten; other stored fields keep their values. When
            // a tag is absent, its parsed value is passed as it is.
            lineEntryInStore
                    .setAreaCode(vbLineEntry.getAreaCodes())
                    .setCountry(vbLineEntry.getCountry())
                    .setLineId(vbLineEntry.getLineId())
                    .setName(vbLineEntry.getName())
                    .save();

        }
        // Area codes are taken from the parsed entry, so the registration receives the same value
        // on both branches.
        mVBRegistration.updateAreaCodes(vbLineEntry.getAreaCodes());
        // The listener receives the parsed entry, not the stored instance updated above.
        return Response.success(vbLineEntry, HttpHeaderParser.parseCacheHeaders(response));
    }
}
