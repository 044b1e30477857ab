/*
 * Drives call audio on Android through process-wide static state: ringing, ring-back and
 * end-of-call tones, vibration, audio modes, the speakerphone and Bluetooth SCO routing.
 * getInstance must run first. Its init call fetches the system services and settings and starts
 * the background HandlerThread whose AudioManagerCmdHandler runs every queued tone and mode
 * command in order. Most public start, stop and set methods only post a message id to that
 * handler. A registered SCO broadcast receiver tracks the link state, combines it with the
 * requested headset state, and posts connected or disconnected events through
 * PhoneAudioEventDispatcher to registered listeners. All tones share one MediaPlayer, so a new
 * tone starts only when nothing is playing.
 */
package com.lanvalio.appkit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;

@SuppressLint("StaticFieldLeak")
public final class PhoneAudioManager
{
    private static final String LOG_ID = "PhoneAudioManager";

    /**
     * Callbacks fired when an SCO state update arrives; connected is reported only when headset
     * audio was requested and the SCO link is up.
     */
    public interface PhoneAudioEventListener extends GenericEventListener
    {
        public void onBlueToothHeadsetConnected();
        public void onBlueToothHeadsetDisconnected();
    }

    /**
     * Vibrator patterns alternate off and on durations in milliseconds, starting with off. With
     * repeat index 1 this pattern loops from index 1: vibrate 1000 ms, pause 1000 ms, until
     * STOP_RINGING cancels it.
     */
    private static final long[] mVibratorPattern = { 0, 1000, 1000 };
    /**
     * Played with repeat -1, so it runs once: two 100 ms pulses separated by a 100 ms pause.
     */
    private static final long[] mVibratorOncePattern = { 0, 100, 100, 100 };
    /**
     * One player shared by the ringing, ring-back and terminated tones; only
     * AudioManagerCmdHandler methods use it, so it is driven from the handler thread.
     */
    private static final MediaPlayer mMediaPlayer = new MediaPlayer();
    private static Context mContext;
    private static Vibrator mVibrator;
    private static AudioManager mAudioManager;
    private static GenericSettings mSettings;
    private static AudioManagerCmdHandler mAudioManagerCmdHandler;
    private static BluetoothHeadset mBlueToothHeadset = null;
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Last SCO link state seen, first from the sticky intent in init and then from each broadcast;
     * isBlueToothHeadsetOn returns it directly.
     */
    private static boolean isBlueToothSCOConnected = false;
    /**
     * Set by setBlueToothHeadsetOn and cleared when normal mode is restored; the receiver turns
     * SCO routing on and reports connected only while this is true.
     */
    private static boolean wantBlueToothHeadsetOn = false;
    private static PhoneAudioManager instance;

    private static final BroadcastReceiver BlueToothSCOReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_ID, "New BlueTooth SCO event received");

            isBlueToothSCOConnected = isSCOConnected(intent);
            Log.i(LOG_ID, "BlueTooth SCO connected: " + isBlueToothSCOConnected);

            // Example: after startBluetoothSco with want true, the link comes up, so routing is
            // switched on and CONNECTED is posted. If the link comes up while want is false, or
            // goes down, nothing is switched on and DISCONNECTED is posted.
            boolean setSCOOn = wantBlueToothHeadsetOn && isBlueToothSCOConnected;

            if (setSCOOn) {
                Log.i(LOG_ID, "Setting BlueTooth SCO to ON");
                // This receiver only switches routing on and never switches it off.
                mAudioManager.setBluetoothScoOn(true);
            }

            int bluetoothEvent = setSCOOn ? PhoneAudioEventDispatcher.BTH_HEADSET_CONNECTED :
                         PhoneAudioEventDispatcher.BTH_HEADSET_DISCONNECTED;

            mPhoneAudioEventDispatcher.postEvent(bluetoothEvent);
        }
    };

    /**
     * Turns event ids posted from the SCO receiver into listener callbacks, holding the lock on
     * the inherited listener collection while iterating so each event reaches a stable set.
     */
    private static class PhoneAudioEventDispatcher extends GenericEventDispatcher<PhoneAudioEventListener>
    {
        private static final int BTH_HEADSET_CONNECTED = 0;
        private static final int BTH_HEADSET_DISCONNECTED = 1;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case BTH_HEADSET_CONNECTED:
                    synchronized (mListeners) {
                        for (PhoneAudioEventListener listener : mListeners) {
                            Log.i(LOG_ID, "Notifying BlueTooth Headset connected to listener " + listener);
                            listener.onBlueToothHeadsetConnected();
                        }
                    }
                    break;

                case BTH_HEADSET_DISCONNECTED:
                    synchronized (mListeners) {
                        for (PhoneAudioEventListener listener : mListeners) {
                            Log.i(LOG_ID, "Notifying BlueTooth Headset disconnected to listener " + listener);
                            listener.onBlueToothHeadsetDisconnected();
                        }
                    }
                    break;

                default:
                    // unknown event id
                    break;
            }
        }
    }

    /**
     * Receives the headset proxy requested in init; hasBlueToothHeadset treats a null proxy as no
     * headset, so the field is cleared when the service unbinds.
     */
    private static final BluetoothProfile.ServiceListener mBlueToothHeadsetProxy = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Only HEADSET is requested, but any other profile is ignored rather than cast.
            if (profile != BluetoothProfile.HEADSET) {
                Log.i(LOG_ID, "Ignore unhandled BlueTooth profile connection");
                return;
            }

            Log.i(LOG_ID, "BlueTooth headset Bound");
            mBlueToothHeadset = (BluetoothHeadset) proxy;
            Log.i(LOG_ID, "Headset Connected: " + !mBlueToothHeadset.getConnectedDevices().isEmpty());
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) {
                Log.i(LOG_ID, "Ignore unhandled BlueTooth profile disconnection");
                return;
            }

            Log.i(LOG_ID, "BlueTooth headset unbound");
            mBlueToothHeadset = null;
        }
    };

    /**
     * Declared after the receiver that uses it; that works because the receiver reads it only when
     * a broadcast arrives, after class initialization.
     */
    private static final PhoneAudioEventDispatcher mPhoneAudioEventDispatcher = new PhoneAudioEventDispatcher();

    /**
     * Runs on the background thread made in init and executes commands one at a time in the order
     * they were posted, so a STOP_RINGING sent after START_RINGING runs after it.
     */
    private static class AudioManagerCmdHandler extends Handler
    {
        private static final int SET_IN_CALL_AUDIO_MODE = 0;
        private static final int SET_NORMAL_AUDIO_MODE = 1;
        private static final int START_RINGING = 2;
        private static final int STOP_RINGING = 3;
        private static final int START_RING_BACK = 4;
        private static final int START_TERMINATED = 5;
        private static final int PLAY_VIBRATE_ONCE = 6;

        private AudioManagerCmdHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_RINGING:
                    Log.i(LOG_ID, "Start Ringing...");

                    // Silent mode does nothing and vibrate mode only vibrates. Normal mode
                    // vibrates if settings allow it and loops the configured ring tone in ring
                    // mode. Any other value does nothing.
                    switch (mAudioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            break;

                        case AudioManager.RINGER_MODE_VIBRATE:
                            playVibrator();
                            break;

                        case AudioManager.RINGER_MODE_NORMAL:
                            playVibrator();
                            playRingTone(mSettings.getRingTone(), true, true);
                            break;
                    }
                    break;

                case STOP_RINGING:
                    Log.i(LOG_ID, "Stop Ringing...");
                    // reset returns the shared player to idle so the next playRingTone can set a
                    // new data source.
                    if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                    mMediaPlayer.reset();
                    // Also cancels the looping vibration started by playVibrator.
                    mVibrator.cancel();
                    break;

                case START_RING_BACK:
                    String ringbackTone = mSettings.getRingBackTone();
                    // A tone missing from settings is logged and skipped rather than passed to the
                    // player.
                    if (ringbackTone == null) {
                        Log.e(LOG_ID, "Request start ring back tone while not set");
                        break;
                    }
                    Log.i(LOG_ID, "Start RingBack...");
                    // Ring-back loops on the voice-call stream in normal mode until STOP_RINGING.
                    playRingTone(ringbackTone, false, true);
                    break;

                case START_TERMINATED:
                    String terminatedTone = mSettings.getTerminatedTone();
                    if (terminatedTone == null) {
                        Log.e(LOG_ID, "Request start terminated tone while not set");
                        break;
                    }
                    Log.i(LOG_ID, "Start terminated tone...");
                    // The terminated tone plays once without looping, so it ends on its own.
                    playRingTone(terminatedTone, false, false);
                    break;

                case PLAY_VIBRATE_ONCE:
                    playVibratorOnce();
                    break;

                case SET_IN_CALL_AUDIO_MODE:
                    onSetInCallAudioMode();
                    break;

                case SET_NORMAL_AUDIO_MODE:
                    onSetNormalAudioMode();
                    break;

                default:
                    Log.w(LOG_ID, "Unknown AudioManager cmd: " + msg.what);
                    break;
            }
        }

        private void onSetInCallAudioMode() {
            Log.i(LOG_ID, "Setting in call Audio Mode");

            // Switches to communication mode and unmutes the microphone; speaker and Bluetooth
            // routing are left as they are.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setMicrophoneMute(false);
        }

        private void onSetNormalAudioMode() {
            Log.i(LOG_ID, "Setting normal Audio Mode");
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
            // Cleared before stopping SCO so the broadcast that follows reports DISCONNECTED and
            // the receiver does not switch routing back on.
            wantBlueToothHeadsetOn = false;
            mAudioManager.stopBluetoothSco();
        }

        private void playVibrator() {
            Log.i(LOG_ID, "Request to play vibrator");
            // The settings flag gates only ringing vibration; the short pulse in playVibratorOnce
            // does not check it.
            if (!mSettings.isVibratorOn()) {
                Log.i(LOG_ID, "Vibrator is disabled...");
                return;
            }

            Log.i(LOG_ID, "Starting vibrator...");
            mVibrator.vibrate(mVibratorPattern, 1);
        }

        private void playVibratorOnce() {
            Log.i(LOG_ID, "Playing vibrator once shortly");
            mVibrator.vibrate(mVibratorOncePattern, -1);
        }

        private void playRingTone(String tone, boolean modeInCall, boolean isLooping) {
            Log.i(LOG_ID, "Preparing play of ring tone");

            // Keeps the shared player from being reloaded mid-tone; a second START_RINGING while a
            // tone plays is dropped.
            if (mMediaPlayer.isPlaying()) {
                Log.w(LOG_ID, "Already playing Ring tone");
                return;
            }

            // modeInCall picks the setup: ring mode with ringtone usage on the ring stream, or
            // normal mode on the voice-call stream for ring-back and terminated tones.
            if (modeInCall) {
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttribute = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_RING).build();
                    // If applying the attributes throws, the legacy ring stream type is applied
                    // instead.
                    try {
                        mMediaPlayer.setAudioAttributes(audioAttribute);
                    }
                    catch (Throwable setAudioAttributesEx) {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    }

                } else
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            }
            else {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

            try {
                if (tone.startsWith("content://")) {
                    Uri ringUri = toneUriMap(Uri.parse(tone));
                    Log.i(LOG_ID, "Trying to play Content URI: " + ringUri.toString());
                    mMediaPlayer.setDataSource(mContext, ringUri);
                } else {
                    Log.i(LOG_ID, "Trying to play File URI: " + tone);
                    mMediaPlayer.setDataSource(mContext, Uri.parse(tone));
                }
            }
            catch (IOException ex) {
                // Resetting on failure leaves the player idle so later tones can still be loaded.
                Log.e(LOG_ID, "IOException while setting data source", ex);
                mMediaPlayer.reset();
                return;
            }

            // prepare is synchronous, so start can follow at once, with looping set in between.
            try {
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping(isLooping);
                mMediaPlayer.start();
            }
            catch(IOException ex) {
                Log.w(LOG_ID, "IOException while start playing ring tone");
                mMediaPlayer.reset();
            }
        }
    }

    private PhoneAudioManager()
    {
    }

    /**
     * Must run before any instance method, since those rely on the handler and services set here;
     * getInstance ensures this by publishing the instance last.
     */
    private static void init(Context ctx)
    {
        Log.i(LOG_ID, "Initializing...");

        // The application context is stored so the static field does not hold on to an activity.
        mContext = ctx.getApplicationContext();
        mSettings = GenericSettingsManager.getInstance(mContext).getSettings();
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);


        // A failed adapter lookup is logged and treated as no Bluetooth, leaving the adapter null.
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (RuntimeException ex) {
            Log.e(LOG_ID, "Exception while trying to get default Bluetooth adapter", ex);
        }

        if (mBluetoothAdapter != null)
        {
            // registerReceiver returns the current sticky SCO state intent, or null, so the
            // initial link state is known without waiting for a change.
            Intent bthIntent = mContext.registerReceiver(BlueToothSCOReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            isBlueToothSCOConnected = isSCOConnected(bthIntent);
            // Binding is asynchronous; until onServiceConnected runs, mBlueToothHeadset stays null
            // and hasBlueToothHeadset returns false.
            mBluetoothAdapter.getProfileProxy(mContext, mBlueToothHeadsetProxy, BluetoothProfile.HEADSET);
        }

        // A dedicated background looper for audio commands keeps player and mode calls off the
        // caller's thread.
        HandlerThread mAudioManagerThread = new HandlerThread("PhoneAudioManager", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mAudioManagerThread.start();
        mAudioManagerCmdHandler = new AudioManagerCmdHandler(mAudioManagerThread.getLooper());

        Log.i(LOG_ID, "------ Audio device specs ------");
        // These device audio properties are only logged.
        String samplingRateString = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String nativeBufferSizeString = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        Log.i(LOG_ID, "Samples Rate : " + samplingRateString);
        Log.i(LOG_ID, "Native buff  : " + nativeBufferSizeString);

        Log.i(LOG_ID, "AEC available: " + AcousticEchoCanceler.isAvailable());
        Log.i(LOG_ID, "AGC available: " + AutomaticGainControl.isAvailable());
        Log.i(LOG_ID, "NS available : " + NoiseSuppressor.isAvailable());

        Log.i(LOG_ID, "Low latency supported: " + mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY));

        Log.i(LOG_ID, "BlueTooth SCO        : " + isBlueToothSCOConnected);
        Log.i(LOG_ID, "Bluetooth supported  : " + (mBluetoothAdapter != null));

        Log.i(LOG_ID, "------ End audio device specs ------");

        // Assigned last, so a non-null instance means every static service above is ready.
        instance = new PhoneAudioManager();
    }
    
    /**
     * Synchronized so concurrent first calls run init only once; the context passed to later calls
     * is ignored.
     */
    public static synchronized PhoneAudioManager getInstance(Context ctx)
    {
        if (instance == null) {
            init(ctx);
        }
        return instance;
    }

    /**
     * Static and usable before init; listeners get events posted by the SCO receiver.
     */
    public static void registerAudioEventListener(PhoneAudioEventListener listener)
    {
        Log.i(LOG_ID, "Request to register Audio event listener " + listener);
        mPhoneAudioEventDispatcher.register(listener);
    }

    public static void unregisterAudioEventListener(PhoneAudioEventListener listener)
    {
        Log.i(LOG_ID, "Request to unregister Audio event listener " + listener);
        mPhoneAudioEventDispatcher.unregister(listener);
    }

    /**
     * Queues the command and returns at once; playback happens later on the handler thread.
     */
    public void startRinging()
    {
        Log.i(LOG_ID, "Request to start Ringing...");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.START_RINGING);
    }

    public void startTerminatedTone()
    {
        Log.i(LOG_ID, "Request to start terminated...");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.START_TERMINATED);
    }

    public void stopRinging()
    {
        Log.i(LOG_ID, "Request to Stop ringing...");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.STOP_RINGING);
    }

    public void setInCallAudioMode()
    {
        Log.i(LOG_ID, "Request to set in CALL Audio Mode");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.SET_IN_CALL_AUDIO_MODE);
    }

    public void setNormalAudioMode()
    {
        Log.i(LOG_ID, "Request to set normal Audio Mode");
        mAudioManagerCmdHandler.sendEmptyMessage(AudioManagerCmdHandler.SET_NORMAL_AUDIO_MODE);
    }

    /**
     * Unlike the queued commands, speaker changes and queries call AudioManager directly on the
     * caller's thread.
     */
    public void setSpeakerPhoneOn(boolean on)
    {
        Log.i(LOG_ID, "set speaker on: " + on);
        mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean speakerPhoneOn()
    {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * True only when the adapter exists and is enabled, the headset proxy is bound, at least one
     * headset device is connected, and the platform allows SCO outside a call.
     */
    public boolean hasBlueToothHeadset()
    {
        boolean bluetoothHeadsetAvailable = false;

        Log.i(LOG_ID, "Request to check if BlueTooth headset available");

        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
            Log.i(LOG_ID, "BlueTooth not available or disabled");
        }
        else if (mBlueToothHeadset == null) {
            Log.i(LOG_ID, "No BlueTooth headset connected");
        }
        else {
            bluetoothHeadsetAvailable = !mBlueToothHeadset.getConnectedDevices().isEmpty();
            bluetoothHeadsetAvailable = bluetoothHeadsetAvailable && mAudioManager.isBluetoothScoAvailableOffCall();
            Log.i(LOG_ID, "BlueTooTh headset available: " + bluetoothHeadsetAvailable);
        }

        return bluetoothHeadsetAvailable;
    }

    public boolean isBlueToothHeadsetOn()
    {
        return isBlueToothSCOConnected;
    }

    /**
     * Example: on=true with the link down and a headset present starts SCO, and the later
     * broadcast switches routing on. On=true with no headset stops SCO instead. On=true with the
     * link already up only forces routing on if it is off. On=false with the link down does
     * nothing.
     */
    public void setBlueToothHeadsetOn(boolean on)
    {
        Log.i(LOG_ID, "Request to set BlueTooth headset to ON: " + on);

        wantBlueToothHeadsetOn = on;

        if (on != isBlueToothSCOConnected) {
            if (on && hasBlueToothHeadset()){
                Log.i(LOG_ID, "Starting BlueTooth SCO");
                mAudioManager.startBluetoothSco();
            }
            else {
                Log.i(LOG_ID, "Stopping BlueTooth SCO");
                mAudioManager.stopBluetoothSco();
            }
        }
        else if (on && !mAudioManager.isBluetoothScoOn()) {
            Log.i(LOG_ID, "Setting BlueTooth SCO ON");
            mAudioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * For a URI with the settings authority, returns the tone URI stored in that entry; after an
     * empty result or a query exception, the original URI is returned unchanged.
     */
    private static Uri toneUriMap(Uri uri)
    {
        if (uri.getAuthority().equals(Settings.AUTHORITY)) {
            // settings URI: resolve the tone URI stored in its value column
            Cursor cursor  = null;
            // Only the value column is needed, read as column 0 of the first row.
            String[] PROJECTION = new String[]{
                    Settings.Global.VALUE
            };

            try {
                cursor = mContext.getContentResolver().query(uri, PROJECTION, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    uri = Uri.parse(cursor.getString(0));
                }
            } catch (Exception ex) {
                // keep the unresolved URI
            } finally {
                // close cursor
                if (cursor != null) {
                    // Close errors are swallowed so they cannot replace the resolved URI.
                    try {
                        cursor.close();
                    } catch (Throwable ex) {
                    }
                }
            }
        }

        return uri;
    }

    /**
     * True only for an SCO state update whose state extra is CONNECTED; a null intent, a missing
     * action, another action or a missing extra (default -1) all give false.
     */
    private static boolean isSCOConnected(Intent intent)
    {
        boolean connected = false;

        if (intent == null) {
            Log.i(LOG_ID, "Null intent received on BlueTooth SCO");
        }
        else {
            String action = intent.getAction();
            if (action == null) {
                Log.i(LOG_ID, "Null action received in BlueTooTh SCO intent");
            }
            else if (!action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.i(LOG_ID, "Unhandled action received in SCO intent " + action);
            }
            else {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                connected = (state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
            }
        }

        return connected;
    }
}
