/*
 * Helpers for inspecting Volley request failures. Three checks test which Volley error type a
 * failure is. Two dump methods turn the server's response attached to an error into text for
 * logging. Both dump methods return an empty string when the error or its response part is
 * missing.
 */
package com.lanvalio.appkit.http;

import com.android.volley.AuthFailureError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanvalio.appkit.GsonUtils;

import java.util.Map;

public final class ErrorUtil {

    // true if VolleyError is a request timeout error
    public static boolean isTimeoutError(Object error) {
        return (error instanceof TimeoutError);
    }

    // true if VolleyError is a server error
    public static boolean isServerError(Object error) {
        return (error instanceof ServerError);
    }

    // true if VolleyError is an authentication error
    public static boolean isAuthFailureError(final Object error) {
        return (error instanceof AuthFailureError);
    }

    /**
     * Serializes the response header map to pretty-printed JSON with the shared Gson instance. It
     * returns "" when the error, its networkResponse or the header map is null.
     */
    public static String dumpServerErrorHeader(final VolleyError error) {
        String msg = "";
        if(error != null && error.networkResponse != null) {
            if (error.networkResponse.headers != null) {
                Map h = error.networkResponse.headers;
                msg = GsonUtils.mGsonPretty.toJson(h);
            }
        }
        return msg;
    }

    /**
     * Decodes the raw response bytes with the platform default charset, ignoring any charset in
     * the headers. It returns "" when the error, its networkResponse or its data is null.
     */
    public static String dumpServerErrorBody(final VolleyError error) {
        String msg = "";
        if(error != null && error.networkResponse != null) {

            if (error.networkResponse.data != null) {
                msg = new String(error.networkResponse.data);
            }
        }
        return msg;
    }
}
