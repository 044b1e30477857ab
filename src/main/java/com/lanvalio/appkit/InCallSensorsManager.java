/*
 * Keeps the screen from reacting while something is near the proximity sensor, using one of two
 * modes chosen once on the first getInstance call. If the platform reports the screen-off
 * proximity wake lock level as supported, start and stop only acquire and release that lock.
 * Otherwise start listens to the proximity sensor, and the listener dims the given Activity's
 * window, blocks its touches and holds a partial wake lock while near. All state is static and
 * shared, so every caller sees the same mode, sensor and Activity, and stop undoes whichever mode
 * is active.
 */
package com.lanvalio.appkit;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Proximity sensors and low level management.
 */
 public final class InCallSensorsManager {

    /**
     * Distance in centimetres below which a reading counts as near; isProximitySensorNearby lowers
     * it to the sensor's maximum range when that is smaller.
     */
    private static final float MAXIMUM_PROXIMITY_RANGE = 4.001F;

    /** Singleton instance.*/
    private static InCallSensorsManager instance;
    private static Context mContext;
    /**
     * Window owner in sensor mode: set by start, cleared by stop, and checked by the listener so
     * that events arriving after stop change nothing.
     */
    private static Activity mActivity;

    /** Sensor management.*/
    private static SensorManager mSensorManager;
    private static Sensor mProximitySensor;
    private static PowerManager mPowerManager;

    /** Partial wake lock held while the proximity sensor reports near.*/
    private static PowerManager.WakeLock mPartialWakeLock;
    /** Proximity Wake lock turn off the screen when using Native Proximity.*/
    private static PowerManager.WakeLock mProximityWakeLock;

    private InCallSensorsManager() {
    }

    private static void init(Context context) {
        Log.i( "InCallSensorsManager", "Initializing...");
        mContext = context.getApplicationContext();
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

        // Proximity sensor
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Proximity wake lock
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // Reflection replaces this value when it reads the field. newWakeLock uses the level only when
        // the whole reflection chain succeeds, so this initial value is never passed to it.
        int proximityWakeLockLevel = 0x00000020;
        // Stays false when the field, the hidden method or the call is missing or throws, which
        // selects the sensor and partial wake lock mode.
        boolean isProximityWakeLockSupported = false;
        try {
            // Reads the level constant by reflection, then asks the PowerManager whether that
            // level is supported; a false answer also selects sensor mode.
            Field proximityScreenOffWakeLock = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            proximityWakeLockLevel = proximityScreenOffWakeLock.getInt(null);
            Method isSupportedMethod = mPowerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported",  int.class);
            isProximityWakeLockSupported = (Boolean)isSupportedMethod.invoke(mPowerManager, proximityWakeLockLevel);
        } catch (Exception ignored) {
        }

        // Only one of the two wake locks is created here; useProximityWakeLock relies on that to
        // pick the mode for start and stop.
        if (isProximityWakeLockSupported) {
            Log.i( "InCallSensorsManager", "Native Proximity sensor wake lock SUPPORTED");
            mProximityWakeLock = mPowerManager.newWakeLock(proximityWakeLockLevel, "InCallSensorsManager");
        }
        else {
            Log.i( "InCallSensorsManager", "Native Proximity sensor wake lock NOT SUPPORTED");
            // In sensor mode this lock is acquired by the listener while near and released on FAR
            // or by stop, keeping the CPU running while the screen is dark.
            mPartialWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "InCallSensorsManager");
        }
        // instance is assigned after every static field is set, and getInstance is synchronized,
        // so callers never see a half-built manager.
        instance = new InCallSensorsManager();
    }

    /**
     * Gets the singleton instance.
     *
     * @param context Any context; its application context is kept.
     * @return Singleton instance.
     */
    public static synchronized InCallSensorsManager getInstance(Context context) {
        if (null == instance) {
            init(context);
        }
        return instance;
    }

    /**
     * In proximity mode, an already held lock is left alone so repeated calls don't add acquires.
     * In sensor mode the Activity is stored before the listener is registered, so the first event
     * already has a window to change.
     */
    public synchronized void start(Activity curActivity) {
        if (useProximityWakeLock()) {
            if ( mProximityWakeLock.isHeld()) {
              Log.i( "InCallSensorsManager", "Proximity Wake lock already started");
            }
            else {
                Log.i( "InCallSensorsManager", "Starting Proximity Wake lock");
                mProximityWakeLock.acquire();
            }
        }
        else {
            Log.i( "InCallSensorsManager", "Starting Proximity sensor track");
            mActivity = curActivity;
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public synchronized void stop() {
        if (useProximityWakeLock()) {
           if (mProximityWakeLock.isHeld()) {
              Log.i( "InCallSensorsManager", "Releasing Proximity wake lock");
              mProximityWakeLock.release();
            } else {
              Log.w( "InCallSensorsManager", "Proximity wake lock already released");
            }
        } else {
            if (mPartialWakeLock.isHeld()) {
                Log.i( "InCallSensorsManager", "Releasing Partial wake lock");
                mPartialWakeLock.release();
            } else {
                Log.w( "InCallSensorsManager", "Partial wake lock already released");
            }

            // A NEAR event may have left the window dark and untouchable; no FAR event arrives
            // once the listener is removed, so both are restored here.
            if (null != mActivity) {
                Window window = mActivity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                window.setAttributes(params);
            }
            mActivity = null;
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    private static boolean useProximityWakeLock() {
        return null != mProximityWakeLock;
    }

    private static final SensorEventListener mSensorEventListener = new SensorEventListener() {

        // Near means the reading is below 4.001 cm or the sensor's maximum range, whichever is
        // smaller. Example: with maximum range 5.0 the threshold is 4.001, so 3.0 is near and 5.0
        // is far; a two-state sensor with maximum 1.0 gets threshold 1.0, so 0.0 is near and 1.0
        // is far.
        private Boolean isProximitySensorNearby(final SensorEvent event) {
            float threshold = MAXIMUM_PROXIMITY_RANGE;

            float distanceInCm = event.values[0];
            float maxRange = event.sensor.getMaximumRange();
            if (maxRange <= threshold) {
                threshold = maxRange;
            }
            return distanceInCm < threshold;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if( null == mActivity ) {
                //The Activity can be Destroyed
                return;
            }
            boolean isNear = isProximitySensorNearby(event);

            Window window = mActivity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            if (isNear) {
                Log.i( "InCallSensorsManager", "Proximity sensor: NEAR");

                // Wake locks count acquires by default; the isHeld checks keep repeated NEAR or
                // FAR events from stacking acquires or releasing a lock that isn't held.
                if (!mPartialWakeLock.isHeld()) {
                    mPartialWakeLock.acquire();
                }

                // Brightness 0 darkens the window, and FLAG_NOT_TOUCHABLE stops touches from
                // reaching it while something covers the sensor.
                params.screenBrightness = 0f;
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                Log.i( "InCallSensorsManager", "Proximity sensor: FAR");

                if (mPartialWakeLock.isHeld()) {
                    mPartialWakeLock.release();
                }

                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            // Changes to params take effect only when they are set back on the window.
            window.setAttributes(params);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
}
