/*
 * A process-wide singleton that sets up Volley over an OkHttp-backed stack. Its TLS trust comes
 * from a bundled BKS store, and it uses a 100 MB disk cache. It also creates an ImageLoader with
 * an in-memory byte-sized LRU bitmap cache. A separate background HandlerThread runs
 * ForcedCacheTask, which writes entries straight into the same DiskBasedCache the queue reads.
 * Their lifetimes come from a ForcedCachePolicy rather than from response headers. The static
 * computeForcedCache methods build those entries. getInstance builds everything once from the
 * application context of the first caller.
 */
package com.lanvalio.appkit.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public final class HttpRequestManager {

    private static final String LOG_TAG = "HttpRequestManager";

    /**
     * Message payload for ForcedCacheTask: the object to cache, its key or URL, and the lifetimes
     * to apply.
     */
    private class ForcedCacheData {
        Object object;
        String key;
        ForcedCachePolicy policy;
    }


    /**
     * Runs on the background looper given at construction, so all forced-cache disk writes happen
     * one at a time off the caller's thread.
     */
    private static class ForcedCacheTask extends Handler {

        private final DiskBasedCache mDiskCache;


        private ForcedCacheTask(Looper looper, DiskBasedCache cache) {
            super(looper);
            mDiskCache = cache;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any existing entry for the key wins, and objects of other types are dropped without
            // a write.
            ForcedCacheData data = (ForcedCacheData) msg.obj;

            // First we compute the cache key and compared it to the diskCache.
            // We won't do anything if the cache is present.
            String cacheKey = getCacheKey(data.key);
            if (mDiskCache.get(cacheKey) != null) {
                return; // cache already present, won't override it
            }

            if (data.object instanceof Bitmap) {
                // First case : the object is a Bitmap
                onCacheBitmap(cacheKey, (Bitmap) data.object, data.policy);
            } else if (data.object instanceof NetworkResponse) {
                // 2nd case, the object is a NetworkResponse, as received from Volley
                onCacheNetworkResponse(cacheKey, (NetworkResponse) data.object, data.policy);
            } else if (data.object instanceof byte[]) {
                // 3rd case, the object is directly byte array
                onCacheBytes(cacheKey, (byte[]) data.object, data.policy);
            }
        }

        //-----------------------------------------------
        //
        // Forced cache from byte array
        //
        //-----------------------------------------------
        private void onCacheBytes(String url, byte[] bytes, ForcedCachePolicy policy) {
            Cache.Entry cache = HttpRequestManager.computeForcedCache(bytes, policy);
            mDiskCache.put(url, cache);
        }


        //-----------------------------------------------
        //
        // Forced cache from response
        //
        //-----------------------------------------------
        private void onCacheNetworkResponse(String url, NetworkResponse response, ForcedCachePolicy policy) {
            Cache.Entry cache = HttpRequestManager.computeForcedCache(response, policy);
            mDiskCache.put(url, cache);
        }

        //-----------------------------------------------
        //
        // Forced cache from Bitmap
        //
        //-----------------------------------------------
        private void onCacheBitmap(String url, Bitmap bitmap, ForcedCachePolicy policy) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect. The compressed bytes are what
            // get cached, not the raw pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, baos);
            byte[] bitmapdata = baos.toByteArray();
            Cache.Entry cache = HttpRequestManager.computeForcedCache(bitmapdata, policy);
            mDiskCache.put(url, cache);
        }


        private String getCacheKey(String url) {
            int idx = url.indexOf("http");
            return (idx > 0) ? url.substring(idx) : url;
        }
    }


    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static HttpRequestManager instance = null;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private ForcedCacheTask mForcedCacheTask;
    private DiskBasedCache mDiskCache;


    //-----------------------------------------------
    //
    // Singleton private constructor
    //
    //-----------------------------------------------

    private HttpRequestManager(Context context, String caller) {
        mContext = context.getApplicationContext();
        init(caller);
    }


    //-----------------------------------------------
    //
    // Singleton acquisition method
    //
    //-----------------------------------------------

    synchronized public static HttpRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequestManager(context, Log.getCaller());
        }
        return instance;
    }


    //-----------------------------------------------
    //
    // Queue accessor
    //
    //-----------------------------------------------

    public RequestQueue getRequestQueue() {
        // Null if init returned early because the TLS setup threw.
        return this.mRequestQueue;
    }


    //-----------------------------------------------
    //
    // setup the forced cache
    //
    //-----------------------------------------------

    public static Cache.Entry computeForcedCache(NetworkResponse response, ForcedCachePolicy policy) {

        long now = System.currentTimeMillis();
        long serverDate = 0;
        Cache.Entry entry = null;

        Map<String, String> headers = response.headers;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        headerValue = headers.get("ETag");

        entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headerValue;
        entry.softTtl = now + policy.getSoftExpires();
        entry.ttl = now + policy.getExpires();
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }


    /**
     * Without headers, the entry gets a random UUID as its ETag, the current time as its server
     * date, and no response headers. Both lifetimes get an extra 1000 ms beyond the policy values.
     */
    public static Cache.Entry computeForcedCache(byte[] data, ForcedCachePolicy policy) {

        String headerValue;

        long now = System.currentTimeMillis();
        Cache.Entry entry;

        headerValue = UUID.randomUUID().toString();

        entry = new Cache.Entry();
        entry.data = data;
        entry.etag = headerValue;
        entry.softTtl = now + policy.getSoftExpires() + 1000;
        entry.ttl = now + policy.getExpires() + 1000;
        entry.serverDate = now;

        return entry;
    }


    //-----------------------------------------------
    //
    // private cache size computation
    //
    //-----------------------------------------------

    private static int getImageCacheSize(Context ctx) {
        // Assumes 4 bytes per pixel. A 1080×1920 screen gives 8,294,400 bytes, times 3 is
        // 24,883,200, which is below the 52,428,800 cap, so it is used as is.
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        final int bytes = screenBytes * 3;
        return Math.min(bytes, 50 * 1024 * 1024); // max 3 framebuffers or 50mb, whichever is smaller
    }


    private static final HostnameVerifier SSL_HOST_VERIFIER = new HostnameVerifier() {
        public boolean verify(String string, SSLSession ssls) {
            return true;
        }
    };

    /**
     * Keeps HurlStack's request handling but opens each connection through OkHttp's URL factory.
     * The socket factory passed to super is applied by HurlStack to the HTTPS connections it
     * opens.
     */
    public class OkHttpStack extends HurlStack {

        private final OkUrlFactory mOkUrlFactory;

        public OkHttpStack(SSLSocketFactory factory, HostnameVerifier hostnameVerifier) {
            super(null, factory);
            OkHttpClient client = new OkHttpClient.Builder().hostnameVerifier(hostnameVerifier).build();
            mOkUrlFactory = new OkUrlFactory(client);
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            return mOkUrlFactory.open(url);
        }
    }


    //-----------------------------------------------
    //
    // Initialization
    //
    //-----------------------------------------------

    private void init(String callerLocation) {
        // Init
        Log.i(LOG_TAG, "Init from " + callerLocation);

        // Disable Volley internal logs
        VolleyLog.DEBUG = false;

        // Setup KeyStore and TrustStore
        SSLContext sslContext;
        try {
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            InputStream in = mContext.getResources().openRawResource(R.raw.ca_evleto);
            localTrustStore.load(in, "basilic".toCharArray());
            in.close();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(localTrustStore);

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is presented. Server certificates are
            // checked only against the bundled store.
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (IOException e) {
            Log.i(LOG_TAG, "IO exception");
            return;
        } catch (KeyStoreException e) {
            Log.i(LOG_TAG, "KeyStoreException");
            return;
        } catch (NoSuchAlgorithmException e) {
            Log.i(LOG_TAG, "NoSuchAlgorithmException");
            return;
        } catch (KeyManagementException e) {
            Log.i(LOG_TAG, "KeyManagementException");
            return;
        } catch (CertificateException e) {
            Log.i(LOG_TAG, "CertificateException");
            return;
        }

        // Setup Volley with SSL
        // Cache size is given @ backend level
        mDiskCache = new DiskBasedCache(mContext.getCacheDir(), 104857600); // 100Mo  backend cache size

        OkHttpStack httpStack = new OkHttpStack(sslContext.getSocketFactory(), SSL_HOST_VERIFIER);
        BasicNetwork network = new BasicNetwork(httpStack);
        // The queue and ForcedCacheTask share mDiskCache, so forced entries are served to later
        // requests with matching cache keys.
        mRequestQueue = new RequestQueue(mDiskCache, network);

        // Start Volley processing requests
        mRequestQueue.start();

        // Image loader backed by an in-memory bitmap cache
        mImageLoader = new ImageLoader(mRequestQueue,
                new BitmapCache(mContext));

        // Background priority keeps disk writes from competing with UI work. The thread is never
        // quit, so it lives as long as the process.
        HandlerThread diskCacheThread = new HandlerThread("HttpRequestManager-ForcedCacheDisk",
                Process.THREAD_PRIORITY_BACKGROUND);
        diskCacheThread.start();
        mForcedCacheTask = new ForcedCacheTask(diskCacheThread.getLooper(), mDiskCache);

        Log.i(LOG_TAG, "Init end from " + callerLocation);
    }


    //-----------------------------------------------
    //
    // Bitmap cache
    //
    //-----------------------------------------------

    private class BitmapCache implements ImageLoader.ImageCache {

        private CacheImpl mCache = null;
        private final int maxCacheSize;

        private class CacheImpl extends LruCache<String, Bitmap> {
            CacheImpl(int maxSize) {
                super(maxSize);
            }

            /**
             * Counts each bitmap by its pixel bytes, so maxCacheSize bounds memory in bytes, not
             * the number of images.
             */
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in bytes rather than number of items.
                return value.getRowBytes() * value.getHeight();
            }
        }

        public BitmapCache(int maxsize) {
            // Logs the size in kilobytes, using integer division by 1024.
            Log.i(LOG_TAG, "Bitmap LRU Cache SZ (ko): " + maxsize / 1024);
            maxCacheSize = maxsize;
        }

        public BitmapCache(Context ctx) {
            this(getImageCacheSize(ctx));
        }

        synchronized public Bitmap getBitmap(String url) {
            if (mCache == null) {
                mCache = new CacheImpl(maxCacheSize);
            }
            return mCache.get(url);
        }

        synchronized public void putBitmap(String url, Bitmap bitmap) {
            if (mCache == null) {
                mCache = new CacheImpl(maxCacheSize);
            }
            mCache.put(url, bitmap);
        }
    }
}
