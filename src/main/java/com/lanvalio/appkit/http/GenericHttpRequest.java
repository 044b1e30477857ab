/*
 * A Volley JSON request base class that tracks whether it is in flight and owns its own header
 * map, including an optional Basic Authorization header. It can swap its body for a multipart
 * form. Any add…Part or set…Content call switches the request to multipart mode. The first later
 * call to getBody or getBodyContentType then builds the multipart body once and keeps it. Both the
 * content type and the body bytes come from that one build, so they share a boundary. Subclasses
 * supply the response parsing.
 */
package com.lanvalio.appkit.http;

import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.lanvalio.appkit.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

public abstract class GenericHttpRequest<T> extends JsonRequest<T> {

    private static final String DTAG = "GenericHttpRequest";

    /**
     * Tag given to Volley and used again by cancel to drop every queued request that shares it.
     */
    final private Object mTag;
    final private RequestQueue mRequestQueue;
    final private String mRequestBody;
    /**
     * Collects form parts until the first body or content-type read freezes them into
     * mMultipartBody.
     */
    final private MultipartBody.Builder mMultipartBuilder = new MultipartBody.Builder();

    private MultipartBody mMultipartBody = null;
    private boolean hasMultipart = false;
    /**
     * Set true by send and cleared by cancel, deliverResponse and deliverError.
     */
    private boolean mPending = false;
    /**
     * Returned live by getHeaders, so setHeader, clearHeader and the credential methods change
     * what Volley sends.
     */
    final private Map<String,String> headers = new HashMap<>();
    private String mUsername = null;
    private String mPassword = null;


    public GenericHttpRequest(Object tag, RequestQueue requestQueue, int method, String url, String requestBody, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        setTag(tag);
        // Volley adds timeout × multiplier on each retry, so the single retry of a POST waits 7000
        // + 7000 = 14000 ms.
        if(method == Method.POST) {
            // POST calls get a longer timeout and one retry
            setRetryPolicy(new DefaultRetryPolicy(7000, 1, 1));
        }
        mTag = tag;
        mRequestQueue = requestQueue;
        mRequestBody = requestBody;
    }


    /**
     * Synchronized with cancel so the pending flag and queue membership change together.
     */
    public synchronized void send() {
        mRequestQueue.add(this);
        mPending = true;
    }


    public boolean isPending() {
        return mPending;
    }


    /**
     * Cancels every queued request with the same tag, not only this one, but only while pending.
     * It always marks this request cancelled in Volley.
     */
    synchronized public void cancel() {
        if (mPending) {
            mPending = false;
            mRequestQueue.cancelAll(mTag);
        }
        super.cancel();
    }

    @Override
    public Object getTag() {
        return mTag;
    }

    /**
     * Encodes "username:password" as Base64 with no line breaks. For example, "a" and "b" give
     * "a:b", which becomes the header "Basic YTpi". The bytes come from the platform default
     * charset.
     */
    public void setCredentials(final String username, final String password) {
        mUsername = username;
        mPassword = password;

        String token = String.format("Basic %s", Base64.encodeToString(String.format("%s:%s",mUsername,mPassword).getBytes(), Base64.NO_WRAP));
        setHeader("Authorization", token);
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void clearCredentials() {
        mUsername = null;
        mPassword = null;
        // Removing the header undoes setCredentials even if the map entry was set by setHeader
        // directly.
        headers.remove("Authorization");
    }

    /**
     * Null or empty names and null values are ignored silently. An empty string value is still
     * stored.
     */
    public void setHeader(final String name, final String value) {
        if (name == null || name.isEmpty() || value == null) {
            return;
        }
        headers.put(name,value);
    }

    public void clearHeader(final String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        headers.remove(name);
    }


    // Calling super.parseNetworkResponse() will automatically convert networkResponse.data into
    // an application-specific object.
    // This is an utility function to convert the raw networkRespone.data into a plain String.
    public static String parseNetworkResponseAsString(NetworkResponse response) {
        String result;
        try {
            String utf8String = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            result = utf8String;
        } catch (UnsupportedEncodingException e) {
            result = new String(response.data);
        }
        return result;
    }


    /**
     * Parts must be added before Volley reads the body or content type. Once mMultipartBody is
     * built, later parts never reach it.
     */
    synchronized public GenericHttpRequest<T> addBinaryFilePart(String partName, File file, String mimeType, String fileName) {
        mMultipartBuilder.setType(MultipartBody.FORM)
                         .addFormDataPart(
                                 partName,
                                 fileName,
                                 RequestBody.create(MediaType.parse(mimeType),file));
        hasMultipart = true;
        return this;
    }


    synchronized public GenericHttpRequest<T> addZipFilePart(String partName, File file, String filename) {
        return addBinaryFilePart(partName, file, "application/octet-stream", filename);
    }


    /**
     * Wraps the constructor's requestBody string as a form part with no file name, under the given
     * part name and MIME type.
     */
    synchronized public GenericHttpRequest<T> setTextBodyContentHeader(String contentName, String mimeType) {
        mMultipartBuilder.setType(MultipartBody.FORM)
                         .addFormDataPart(contentName,
                                          null,
                                          RequestBody.create(MediaType.parse(mimeType), mRequestBody));
        hasMultipart = true;
        return this;
    }


    synchronized public GenericHttpRequest<T> setJsonBodyContentName(String contentName) {
        return setTextBodyContentHeader(contentName, "application/json");
    }


    synchronized public GenericHttpRequest<T> addTextPart(String partName, String text, String mimeType) {
        mMultipartBuilder.setType(MultipartBody.FORM)
                         .addFormDataPart(partName, null, RequestBody.create(MediaType.parse(mimeType), text));
        hasMultipart = true;
        return this;
    }


    synchronized public GenericHttpRequest<T> addJsonPart(String partName, String jsonText) {
        mMultipartBuilder.setType(MultipartBody.FORM)
                         .addFormDataPart(partName, null, RequestBody.create(MediaType.parse("application/json"), jsonText));
        hasMultipart = true;
        return this;
    }


    @Override
    public Map<String,String> getHeaders() {
        return headers;
    }


    /**
     * The multipart content type carries the boundary, so it is built from the same cached body
     * that getBody serializes.
     */
    @Override
    public String getBodyContentType() {
        if(!hasMultipart) {
            return super.getBodyContentType();
        } else {
            if(mMultipartBody == null) {
                mMultipartBody = mMultipartBuilder.build();
            }
            return mMultipartBody.contentType().toString();
        }
    }

    // No mp -> super's method
    // mp -> compute mp
    @Override
    public byte[] getBody() {
        if(!hasMultipart) {
            return super.getBody();
        } else {
            if(mMultipartBody == null) {
                mMultipartBody = mMultipartBuilder.build();
            }
            Buffer buffer = new Buffer();
            try {
                mMultipartBody.writeTo(buffer);
            } catch (Throwable t) {
                Log.e(DTAG,"Exception white returning multipart body", t);
                throw new RuntimeException(t);
            }
            return buffer.readByteArray();
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Clearing the flag before delivery lets listeners see isPending() as false.
        mPending = false;
        super.deliverResponse(response);
    }


    @Override
    public void deliverError(VolleyError error) {
        mPending = false;
        super.deliverError(error);
    }
}
