/*
 * Tracks network state, Wi-Fi locks and the Wi-Fi network in use. A single instance, made by
 * getInstance, keeps the last seen availability and SSID. Its broadcast receiver rereads both on
 * each connectivity or Wi-Fi state broadcast. A change of SSID is posted to the static dispatcher,
 * which calls the registered listeners on the main thread. A change of availability alone starts
 * this app's service for NETWORK_CHANGED. The lock methods keep one lock per owner class and kind,
 * so start and stop calls pair by class.
 */
package com.lanvalio.appkit;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Network state: connectivity, the Wi-Fi network in use and Wi-Fi locks.
 * <p/>
 * A change of the Wi-Fi network (joined, left or another SSID) goes to the listeners registered
 * with {@link #registerWifiEventListener}; any other change of connectivity (such as mobile data
 * coming or going) is sent to the application's service that handles {@link #NETWORK_CHANGED}.
 */
@SuppressLint("StaticFieldLeak")
public final class NetworkController {
    private static final String DTAG = "NetworkController";

    /**
     * Action of the intent given to startService, limited to this app's package.
     */
    public static final String NETWORK_CHANGED = "com.lanvalio.appkit.NetworkController.NETWORK_CHANGED";

    public enum NetEvent {
        WIFI_CONNECTED,
        WIFI_DISCONNECTED
    }

    public interface NetEventListener extends GenericEventListener {
        void onNetStateChanged(String ssid, NetEvent event);
    }

    /**
     * Set once by getInstance; it keeps its receiver registered for as long as it lives.
     */
    private static NetworkController instance = null;
    /**
     * Static, so listeners can register before any instance exists, but events start only once
     * getInstance has run.
     */
    private static final NetEventDispatcher mDispatcher = new NetEventDispatcher();

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;
    /**
     * Keyed by owner class: a second start by the same class does nothing, and one stop releases
     * the lock.
     */
    private final Map<Class<?>, WifiManager.WifiLock> mWifiLocks = new HashMap<>();
    private final Map<Class<?>, WifiManager.WifiLock> mWifiFullLocks = new HashMap<>();
    private final Map<Class<?>, WifiManager.MulticastLock> mMulticastLocks = new HashMap<>();

    /**
     * Last seen state, compared with fresh values in the receiver to decide what changed.
     */
    private boolean mNetworkAvailable;
    private String mWifiSSID;

    private NetworkController(Context context) {
        // The application context is kept, so the singleton holds no Activity.
        mContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // The snapshot taken here is what the first broadcast is compared with.
        mNetworkAvailable = networkAvailable();
        mWifiSSID = getWifiSSID();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Both actions reach the same receiver, which reads fresh state instead of the intent's
        // extras.
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Synchronized so that two threads cannot make two instances with two receivers; the context
     * is used only on the first call.
     */
    public static synchronized NetworkController getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkController(context);
        }
        return instance;
    }

    public static void registerWifiEventListener(NetEventListener listener) {
        mDispatcher.register(listener);
    }

    public static void unregisterWifiEventListener(NetEventListener listener) {
        mDispatcher.unregister(listener);
    }

    /**
     * @return true when a network is connected.
     */
    public boolean networkAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true when the connected network is Wi-Fi.
     */
    public boolean wifiAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // Only TYPE_WIFI counts; a connected mobile or other network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true when the connected Wi-Fi network is one of the SSIDs.
     */
    public boolean wifiAvailable(List<String> ssids) {
        // The SSIDs are compared as the system gives them, so a list has to hold quoted names,
        // such as "\"Home\"", to match.
        String ssid = getWifiSSID();
        return ssid != null && ssids != null && ssids.contains(ssid);
    }

    /**
     * @return the SSID of the connected Wi-Fi network as the system gives it (in quotes for a
     * text SSID), or null when not on Wi-Fi or when the SSID can't be read.
     */
    public String getWifiSSID() {
        if (!wifiAvailable()) {
            return null;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // An empty or unknown SSID becomes null, so the receiver treats it as no Wi-Fi and reports
        // WIFI_DISCONNECTED.
        return ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid) ? null : ssid;
    }

    /**
     * @return the interface name of the connected Wi-Fi network (such as wlan0), or null.
     */
    public String getWifiInterface() {
        if (!wifiAvailable()) {
            return null;
        }
        // The active network can change after the check above, so the properties may be null.
        LinkProperties properties = mConnectivityManager.getLinkProperties(mConnectivityManager.getActiveNetwork());
        return properties == null ? null : properties.getInterfaceName();
    }

    public synchronized void startWifiLock(Class<?> owner) {
        // The mode is WIFI_MODE_FULL here and WIFI_MODE_FULL_HIGH_PERF for the full lock; each
        // mode has its own map.
        acquire(mWifiLocks, owner, WifiManager.WIFI_MODE_FULL);
    }

    public synchronized void stopWifiLock(Class<?> owner) {
        release(mWifiLocks, owner);
    }

    public synchronized void startWifiFullLock(Class<?> owner) {
        acquire(mWifiFullLocks, owner, WifiManager.WIFI_MODE_FULL_HIGH_PERF);
    }

    public synchronized void stopWifiFullLock(Class<?> owner) {
        release(mWifiFullLocks, owner);
    }

    public synchronized void startWifiMultiCastLock(Class<?> owner) {
        if (!mMulticastLocks.containsKey(owner)) {
            WifiManager.MulticastLock lock = mWifiManager.createMulticastLock(owner.getName());
            lock.acquire();
            mMulticastLocks.put(owner, lock);
        }
    }

    public synchronized void stopWifiMultiCastLock(Class<?> owner) {
        // The entry is removed even when the lock is no longer held, and release is called only on
        // a held lock, since releasing an unheld one would throw.
        WifiManager.MulticastLock lock = mMulticastLocks.remove(owner);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    private void acquire(Map<Class<?>, WifiManager.WifiLock> locks, Class<?> owner, int mode) {
        if (!locks.containsKey(owner)) {
            // The owner's class name is the lock's tag.
            WifiManager.WifiLock lock = mWifiManager.createWifiLock(mode, owner.getName());
            lock.acquire();
            locks.put(owner, lock);
        }
    }

    private void release(Map<Class<?>, WifiManager.WifiLock> locks, Class<?> owner) {
        WifiManager.WifiLock lock = locks.remove(owner);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean available = networkAvailable();
            String ssid = getWifiSSID();
            // Example: null to "\"Home\"" or "\"Home\"" to "\"Work\"" counts as changed; null to
            // null does not.
            boolean wifiChanged = ssid == null ? mWifiSSID != null : !ssid.equals(mWifiSSID);
            boolean networkChanged = available != mNetworkAvailable;
            mNetworkAvailable = available;
            mWifiSSID = ssid;
            // A Wi-Fi change takes precedence: when Wi-Fi is joined while offline, only the
            // listeners hear of it, and the service is not started.
            if (wifiChanged) {
                Log.i(DTAG, "Wi-Fi changed: " + ssid);
                // The SSID is the message object, which handleMessage reads back.
                mDispatcher.postEvent(0, ssid);
            } else if (networkChanged) {
                Log.i(DTAG, "Network changed - available: " + available);
                // setPackage keeps the intent inside this app, so the app's own service has to
                // declare the action.
                mContext.startService(new Intent(NETWORK_CHANGED).setPackage(mContext.getPackageName()));
            }
        }
    };

    private static final class NetEventDispatcher extends GenericEventDispatcher<NetEventListener> {
        private NetEventDispatcher() {
            // The main looper makes every listener callback run on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            String ssid = (String) msg.obj;
            // A switch from one network to another is reported as WIFI_CONNECTED with the new
            // SSID.
            NetEvent event = ssid == null ? NetEvent.WIFI_DISCONNECTED : NetEvent.WIFI_CONNECTED;
            // Iterating a copy lets a listener unregister during its callback without disturbing
            // the loop.
            for (NetEventListener listener : mListeners.toArray(new NetEventListener[0])) {
                listener.onNetStateChanged(ssid, event);
            }
        }
    }
}
