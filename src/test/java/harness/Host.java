package harness;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanvalio.jbsip.VoIPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the part of the Android system for tests and the start command, and no more: starts the
 * services the app asked to start, binds the app's services for real, launches the activities it
 * starts, delivers broadcasts, sets the device's network, and runs the main looper while
 * background threads work.
 */
public final class Host {

    private static final Map<ComponentName, Service> mServices = new HashMap<>();
    private static final Map<ComponentName, IBinder> mBinders = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> mConnections = new HashMap<>();
    private static ActivityController<? extends Activity> mActivity;
    private static Intent mLaunched;
    private static int mStartId = 0;
    private static Application mInstalled;
    private static long mClock;
    private static boolean mStopped;

    private Host() {
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != mInstalled) {
            // Install time: the permissions Android grants without asking the user.
            mInstalled = app;
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.WAKE_LOCK,
                    Manifest.permission.VIBRATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE);
            // The device has every sound an app asks it to play (ring tones, the app's tones).
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        }
        return app;
    }

    /**
     * The user allows the permissions when the app asks.
     */
    public static void allow(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /**
     * Launches the activity as the launcher would and runs until things settle.
     */
    public static <T extends Activity> T launch(Class<T> activity) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), activity);
        mActivity = Robolectric.buildActivity(activity, intent).setup();
        mStopped = false;
        run();
        return activity.cast(mActivity.get());
    }

    /**
     * The user leaves the app for the home screen: its activity is paused and stopped.
     */
    public static void home() {
        mActivity.pause().stop();
        mStopped = true;
        run();
    }

    /**
     * The user comes back to the app left with {@link #home()}.
     */
    public static void reopen() {
        mActivity.restart().resume();
        mStopped = false;
        run();
    }

    /**
     * The user presses back: the activity handles it, and goes if that finishes it.
     */
    public static void back() {
        mActivity.get().onBackPressed();
        if (mActivity.get().isFinishing()) {
            (mStopped ? mActivity : mActivity.pause().stop()).destroy();
        }
        run();
    }

    public static Activity activity() {
        return mActivity == null ? null : mActivity.get();
    }

    /**
     * The intent of the last activity start the app asked for.
     */
    public static Intent launched() {
        return mLaunched;
    }

    /**
     * The running instance of one of the app's services, or null.
     */
    public static <T extends Service> T service(Class<T> service) {
        return service.cast(mServices.get(new ComponentName(app(), service)));
    }

    /**
     * Delivers a system broadcast, then runs until things settle.
     */
    public static void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        run();
    }

    /**
     * Connects the device to a Wi-Fi network (SSID without quotes) and tells the apps.
     */
    public static void wifi(String ssid) throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Connects the device to mobile data only and tells the apps.
     */
    public static void mobile() throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Disconnects the device from every network and tells the apps.
     */
    public static void offline() throws Exception {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Runs the main looper, starting the services and activities the app asked for, until
     * nothing is pending. The device's clock follows the real time that passed since the last run,
     * so that delayed work falls due as it would on a device.
     */
    public static void run() {
        long now = System.nanoTime() / 1000000L;
        long passed = mClock == 0 ? 0 : now - mClock;
        mClock = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        boolean pending = true;
        while (pending) {
            shadowOf(Looper.getMainLooper()).idle();
            pending = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                startService(intent);
                pending = true;
            }
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                startActivity(intent);
                pending = true;
            }
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 s, so that a slow machine
     * still meets the app's own 10 s delays.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper for a while, as time passes.
     */
    public static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run();
            Thread.sleep(10);
        }
    }

    /**
     * The system ends one of the app's started services to free memory; a later start makes a
     * new one.
     */
    public static void kill(Class<? extends Service> service) {
        mServices.remove(new ComponentName(app(), service)).onDestroy();
        run();
    }

    private static void startService(Intent intent) {
        ComponentName component = resolve(intent);
        Service service = service(component, intent);
        service.onStartCommand(intent, 0, ++mStartId);
    }

    private static void startActivity(Intent intent) {
        mLaunched = intent;
        if (intent.getComponent() == null) {
            // A system screen (permission request, settings, browser): not played here.
            System.out.println("Host: not shown: " + intent);
            return;
        }
        Class<? extends Activity> type = loadClass(intent.getComponent());
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (clearTask && mActivity != null && !mActivity.get().isDestroyed()) {
            // The task is cleared: its activity goes, a new one is created.
            (mStopped ? mActivity : mActivity.pause().stop()).destroy();
            mStopped = false;
        }
        if (!clearTask && mActivity != null && type.isInstance(mActivity.get()) && !mActivity.get().isFinishing()) {
            // A resumed activity is paused to get its new intent, then resumed (as on Android).
            mActivity.pause().newIntent(intent).resume();
        } else {
            mActivity = Robolectric.buildActivity(type, intent).setup();
        }
    }

    static boolean bind(final Intent intent, final ServiceConnection connection) {
        final ComponentName component = resolve(intent);
        mConnections.put(connection, component);
        // As on Android, the service is created and bound later, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mConnections.get(connection) != component) {
                return;
            }
            IBinder binder = mBinders.get(component);
            if (binder == null) {
                binder = service(component, intent).onBind(intent);
                if (!app().getPackageName().equals(processOf(component))) {
                    binder = new RemoteBinder(binder);
                }
                mBinders.put(component, binder);
            }
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        ComponentName component = mConnections.remove(connection);
        if (component == null || mConnections.containsValue(component)) {
            return;
        }
        Service service = mServices.remove(component);
        mBinders.remove(component);
        if (service == null) {
            return;
        }
        service.onUnbind(new Intent().setComponent(component));
        // VoIPService runs in its own process, which it ends on destroy: on Android the process
        // goes with its last client, and the SIP engine's threads with it. Here that process is
        // this JVM, so the service's threads are ended as its onDestroy ends them, and the service
        // is dropped.
        if (service instanceof VoIPService) {
            endThreads(service);
        } else {
            service.onDestroy();
        }
    }

    private static void endThreads(Service voipService) {
        try {
            Field field = VoIPService.class.getDeclaredField("mVoIPServiceHandler");
            field.setAccessible(true);
            Handler handler = (Handler) field.get(voipService);
            for (String quit : new String[]{"quit", "quitSIPClientEvThread", "quitSIPClientMainLoopThread"}) {
                Method method = handler.getClass().getDeclaredMethod(quit);
                method.setAccessible(true);
                method.invoke(handler);
                // The handler's thread ends first, with any start of the SIP threads under way
                handler.getLooper().getThread().join();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Service service(ComponentName component, Intent intent) {
        Service service = mServices.get(component);
        if (service == null) {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Created as on Android: onCreate runs alone, without the main looper's other work.
            service = Robolectric.buildService(Host.<Service>loadClass(component), intent).get();
            service.onCreate();
            // The VoIP service sets a handler for its own process; it must not end this JVM.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            mServices.put(component, service);
        }
        return service;
    }

    private static String processOf(ComponentName component) {
        try {
            return app().getPackageManager().getServiceInfo(component, 0).processName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The binder of an object in another of the app's processes (the VoIP service's :voip): calls
     * travel as parcels, so the receiver gets a copy of what was sent, as between processes.
     */
    static final class RemoteBinder extends Binder {
        private final IBinder mTarget;

        RemoteBinder(IBinder target) {
            mTarget = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return mTarget.transact(code, data, reply, flags);
        }
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> loadClass(ComponentName component) {
        try {
            return (Class<? extends T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
