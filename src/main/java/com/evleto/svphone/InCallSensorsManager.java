package com.evleto.svphone;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.lanvalio.appkit.Log;

import java.lang.reflect.Method;

/**
 * Manage all sensors related to INCALL
 * This includes :
 * - Proximity sensor
 */
public final class InCallSensorsManager {
    /**
     * Used both as the log tag and as the tag of both wake locks.
     */
    private static final String SENSORS = "InCallSensorsManager";

    /** The singleton instance */
    private static InCallSensorsManager instance;

    /** Main Context passed from first init() call */
    private static Context mContext;

    /**
     * Set only on the fallback sensor path. While it is null, sensor events are ignored.
     */
    private static Activity mActivity;

    /** Manage activity power */
    private static PowerManager mPowerManager;
    /** Manage sensors */
    private static SensorManager mSensorManager;
    /** InCall Proximity wake lock - Available only when natively supported */
    private static PowerManager.WakeLock mProximityWakeLock;
    /** InCall partial wake lock - Used when the native proximity wake lock is not supported */
    private static PowerManager.WakeLock mPartialWakeLock;

    /**
     * Registered for events only when the native proximity wake lock is unsupported.
     */
    private static Sensor mProximitySensor;

    /**
     * Registered only in the fallback branch, where mPartialWakeLock was created, so
     * mPartialWakeLock is non-null inside this listener.
     */
    private static final SensorEventListener mSensorEventListener = new SensorEventListener() {

        private Boolean isProximitySensorNearby(SensorEvent event) {
            final float distance = event.values[0];

            // Example: a binary sensor with max range 1.0 gets threshold 1.0, so a reading of 0 is
            // near and 1.0 is far. A 5 cm sensor keeps 4.001, so 3 cm is near and 5 cm is far.
            float threshold = 4.001f; // <= 4 cm is near
            final float maxRange = event.sensor.getMaximumRange();
            if (maxRange <= threshold) {
                // Sensor with a maximum range lower than the threshold
                threshold = maxRange;
            }
            return distance < threshold;
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            // Do nothing
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Do nothing here if activity not started
            // This could happen when screen off
            if (null != mActivity) {
                boolean isNear = isProximitySensorNearby(event);

                final Window w = mActivity.getWindow();
                final WindowManager.LayoutParams lp = w.getAttributes();

                // The window is dimmed and blocked for touches, so cheek presses during a call do
                // nothing.
                if (isNear) {

                    Log.i(SENSORS, "Proximity sensor: NEAR");

                    // is near
                    if (!mPartialWakeLock.isHeld()) {
                        // Grab the partial wake lock while near
                        mPartialWakeLock.acquire();
                    }

                    // Turn off the Display and ignore touches
                    lp.screenBrightness = 0f;
                    // The window ignores touches while it is dark.
                    w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                } else {

                    Log.i(SENSORS, "Proximity sensor: FAR");

                    // Far from screen => Ready to turn on the screen if activity started
                    if (mPartialWakeLock.isHeld()) {
                        // With ON_AFTER_RELEASE, releasing the lock resets the user-activity
                        // timer, so the screen stays on for a while.
                        mPartialWakeLock.release();
                    }

                    // Turn on the Display
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                }
                // Brightness and flag changes take effect only once the attributes are written
                // back.
                w.setAttributes(lp);
            }
        }
    };


    /**
     * No external instantiation possible
     */
    private InCallSensorsManager() {
    }

    /**
     * Called at first public instantiation of the class
     * This helps to init the main context
     */
    private static void init(final Context context) {
        boolean proximityWakeSupported = false;

        Log.i(SENSORS, "Initializing...");

        // Save the context
        mContext = context.getApplicationContext();

        // Create a Sensor manager
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Create a PowerManager instance
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);


        /* Try to find if the native Proximity SENSOR WAKE lock is supported */
        int proximityWakeLockLevel = -1;

        // The native level and the support check are both looked up by reflection. Any exception
        // selects the partial-wake-lock fallback.
        try {
            final Class powerManagerClass = PowerManager.class;
            final java.lang.reflect.Field f = powerManagerClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityWakeLockLevel = f.getInt(null);

            final Method isWakeLockLevelSupportedMethod =
                    mPowerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE);
            // The reflected call returns an Object, which is unboxed to boolean here.
            proximityWakeSupported = (Boolean) isWakeLockLevelSupportedMethod.invoke(mPowerManager, proximityWakeLockLevel);
        } catch (final Exception ex) {
            proximityWakeSupported = false;
        }

        // Exactly one of the two wake locks is created. useProximityWakeLock() tells which one by
        // checking for null.
        if (proximityWakeSupported) {
            Log.i(SENSORS, "Native Proximity sensor wake lock SUPPORTED");
            // Create the native Proximity sensor inCall wake lock if supported
            mProximityWakeLock =
                mPowerManager.newWakeLock(proximityWakeLockLevel, SENSORS);
        } else {
            Log.i(SENSORS, "Native Proximity sensor wake lock NOT SUPPORTED");
            // Create a partial wake lock if the native one is not supported
            mPartialWakeLock = mPowerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, SENSORS);
        }

        instance = new InCallSensorsManager();
    }

    /**
     * Help to get SensorsManager object
     */
    public static synchronized InCallSensorsManager getInstance(final Context context) {
        // Init singleton Manager according to Main context
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Start the Proximity sensor
     */
    public synchronized void start(final Activity activity) {

        // On the native path, the system switches the screen off when near. No listener is
        // registered and no activity is stored.
        if (useProximityWakeLock()) {
            /* Grab and hold the wake lock */
            if (mProximityWakeLock.isHeld()) {
                Log.i(SENSORS, "Proximity Wake lock already started");
            } else {
                Log.i(SENSORS, "Starting Proximity Wake lock");
                mProximityWakeLock.acquire();
            }

        } else {

            Log.i(SENSORS, "Starting Proximity sensor track");

            // Save the current activity UI
            mActivity = activity;
            // Listen to Proximity sensor
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stop the Proximity sensor
     */
    public synchronized void stop() {
        // Must follow the same branch as start(), because only one of the two wake locks exists.
        if (useProximityWakeLock()) {

            if (mProximityWakeLock.isHeld()) {
                Log.i(SENSORS, "Releasing Proximity wake lock");
                mProximityWakeLock.release();
            } else {
                Log.w(SENSORS, "Proximity wake lock already released");
            }

        } else {

            // Release the wake lock
            if (mPartialWakeLock.isHeld()) {
                Log.i(SENSORS, "Releasing Partial wake lock");
                mPartialWakeLock.release();
            } else {
                // Reached when the listener never saw a NEAR event since start().
                Log.w(SENSORS, "Partial wake lock already released");
            }

            // No more activity UI to handle
            mActivity = null;

            //Cancel all SensorManager requests
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Check if we can use the native Proximity sensor wake lock
     * @return True if the native proximity sensor wake lock is supported
     * otherwise return false.
     */
    private static boolean useProximityWakeLock() {
        // Non-null only when init() found the native level supported.
        return (mProximityWakeLock != null);
    }
}
