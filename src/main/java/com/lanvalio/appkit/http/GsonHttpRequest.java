/*
 * Sends an HTTP request through the GenericHttpRequest base and turns the reply body into an
 * instance of the given class with the shared Gson from GsonUtils. Volley then receives either
 * that object together with cache headers, or a ParseError.
 */
package com.lanvalio.appkit.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lanvalio.appkit.GsonUtils;

/**
 * A request whose reply is JSON read by Gson into the given class.
 */
public class GsonHttpRequest<T> extends GenericHttpRequest<T> {

    private final Class<T> mClass;

    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Class<T> clazz, int method, String url,
                           String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(tag, requestQueue, method, url, requestBody, listener, errorListener);
        mClass = clazz;
    }

    /**
     * POST when there is a body, GET otherwise.
     */
    public GsonHttpRequest(Object tag, RequestQueue requestQueue, Class<T> clazz, String url, String requestBody,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // A null body picks Method.GET; any other body picks Method.POST.
        this(tag, requestQueue, clazz, requestBody != null ? Method.POST : Method.GET, url, requestBody,
                listener, errorListener);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body text is read by the base class, parsed into mClass, and paired with the
            // cache entry built from the response headers.
            return Response.success(GsonUtils.mGson.fromJson(parseNetworkResponseAsString(response), mClass),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (RuntimeException e) {
            // Any runtime failure while parsing, such as malformed JSON rejected by Gson, becomes
            // a ParseError wrapping it instead of escaping from the request.
            return Response.error(new ParseError(e));
        }
    }
}
