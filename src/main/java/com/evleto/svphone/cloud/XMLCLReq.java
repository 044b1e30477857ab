/*
 * Fetches a line's call log as XML with a GET request. The raw body is decoded and parsed into
 * CLentry objects for vbuuid. Entries already stored for that uuid are dropped, and the rest are
 * saved and handed to the success listener inside a CloudCLResponse.
 */
package com.evleto.svphone.cloud;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.http.GenericHttpRequest;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.XMLCalllogsParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Used to retrieve and save XML calllogs of the given line
 */
public class XMLCLReq
        extends GenericHttpRequest<CloudCLResponse> {

    /**
     * Used to tag each parsed entry and to list the entries already stored.
     */
    private final String vbuuid;

    XMLCLReq(Object tag, RequestQueue queue, String vbuuid, String url, Response.Listener<CloudCLResponse> resp_listener, Response.ErrorListener error_listener)
    {

        // No request body is sent; the tag and queue go straight to the base request.
        super(tag, queue, Request.Method.GET, url, null, resp_listener, error_listener);
        this.vbuuid = vbuuid;

    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected Response<CloudCLResponse> parseNetworkResponse(NetworkResponse response) {

        String XMLCalllogs;
        try {
            // The charset comes from the response headers, or UTF-8 when none is given; an
            // unsupported name falls back to the platform default.
            XMLCalllogs = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            XMLCalllogs = new String(response.data);
        }

        ByteArrayInputStream bIS;
        bIS = new ByteArrayInputStream(XMLCalllogs.getBytes());
        XMLCalllogsParser parser = new XMLCalllogsParser();
        List<CLentry> entries;
        try {
            entries = parser.CLentriesParse(bIS, vbuuid);
        } catch (XmlPullParserException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }

        // A null or empty parse result is returned as it is, without touching the store.
        if (entries == null || entries.isEmpty()) {
            return Response.success(new CloudCLResponse(entries), HttpHeaderParser.parseCacheHeaders(response));
        }

        /* Check if calllog is already saved */
        List<CLentry> cls = CLentry.listAll(vbuuid);
        // Matching relies on CLentry equality, so only unseen entries remain: parsing 5 entries
        // with 3 already stored leaves 2 to save and return.
        entries.removeAll(cls);
        if (!entries.isEmpty()) {
            CLentry.saveInTx(entries);
            // Runs after saving and orders only the returned list, in the reverse of CLentry's
            // natural order.
            Collections.sort(entries, Collections.reverseOrder());
        }

        return Response.success(new CloudCLResponse(entries), HttpHeaderParser.parseCacheHeaders(response));

    }

}
