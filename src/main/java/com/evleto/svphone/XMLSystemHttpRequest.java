package com.evleto.svphone;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.Log;

import java.io.ByteArrayInputStream;

/**
 * GET request to the base's system.lp, whose XML reply is parsed into a VBSystemInfo
 */
public class XMLSystemHttpRequest extends Request<XMLSystemParser.VBSystemInfo> {

    private static final String DTAG = "XMLSystemHttpRequest";

    private final Response.Listener<XMLSystemParser.VBSystemInfo> mListener;

    /**
     * Create a new system request
     *
     * @param url           The system.lp url, with its action and auth key
     * @param listener      The listener that handles the parsed reply
     * @param errorListener The listener that handles errors
     */
    public XMLSystemHttpRequest(String url,
                                Response.Listener<XMLSystemParser.VBSystemInfo> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        mListener = listener;
        setShouldCache(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Response<XMLSystemParser.VBSystemInfo> parseNetworkResponse(NetworkResponse response) {
        try {
            XMLSystemParser.VBSystemInfo info =
                    new XMLSystemParser().parse(new ByteArrayInputStream(response.data));
            return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            Log.w(DTAG, "Bad system reply: " + e);
            return Response.error(new ParseError(e));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void deliverResponse(XMLSystemParser.VBSystemInfo response) {
        mListener.onResponse(response);
    }
}
