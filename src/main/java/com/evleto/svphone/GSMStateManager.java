package com.evleto.svphone;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvalio.appkit.Log;

/**
 * Get the state of native GSM call state
 */
public final class GSMStateManager {

    /**
     * Tag for log output only.
     */
    private static final String DTAG = "GSMStateManager";

    /** The singleton instance */
    private static GSMStateManager instance;

    /** Main Context passed from first init() call */
    private static Context mContext;

    /** Telephony manager helps to get the phone state */
    private static TelephonyManager mTelephonyManager;

    /** Listen to the phone state provided by Telephony manager */
    private static final PhoneStateListener mGSMPhoneListener = new PhoneStateListener() {

        // The listener is static and runs on the telephony callback with no reference to the
        // instance.
        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            // Looked up again if it is still unset when the first state change arrives.
            if (mPhoneService == null) {
                mPhoneService = PhoneService.getInstance();
            }

            // VoIP: Get the current state of the call on VoIP
            final PhoneService.CallState voipCallState = mPhoneService.getCallState();

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(DTAG, "New GSM Call state IDLE - VB call state " + voipCallState);
                    // Do nothing for IDLE state
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(DTAG, "New GSM Call state RINGING - VB call state " + voipCallState);
                    // Only a ringing VoIP call is dropped, so the native call can take the screen.
                    // Calls in other VoIP states are left untouched.
                    if (mPhoneService.getCallState() == PhoneService.CallState.INCOMING) {
                        // If VoIP RINGING (__INCOMING call__) then release VoIP call to show native call
                        // NOTE: Hold is not triggered on GSM event here
                        Log.i(DTAG,"Releasing VB current incoming call");
                        mPhoneService.releaseCall();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.i(DTAG, "New GSM Call state OFFHOOK - VB call state " + voipCallState);
                    // Only an established VoIP call is held when the GSM line goes off-hook. Other
                    // VoIP states are left as they are.
                    if (voipCallState == PhoneService.CallState.ESTABLISHED) {
                        // If VoIP has an established call, then HOLD it.
                        Log.i(DTAG, "Hold current VB call");
                        mPhoneService.setCallHold(true);
                    }
                    break;

                default:
                    Log.w(DTAG, "Unhandled GSM call state " + state);
                    break;
            }
        }
    };

    /** PhoneService instance */
    private static PhoneService mPhoneService;


    /**
     * No external instantiation possible
     */
    private GSMStateManager() {
    }

    /**
     * Called at first public instantiation of the class
     * This helps to init the main context
     */
    private static void init(@NonNull final Context context) {
        // Save the context
        mContext = context.getApplicationContext();

        // Create a TelephonyManager instance
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Register the GSM Phone State listener
        mTelephonyManager.listen(mGSMPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        mPhoneService = PhoneService.getInstance();

        // instance is assigned last. getInstance() treats a null instance as "not initialised" and
        // runs init() again.
        instance = new GSMStateManager();
    }

    /**
     * Help to get GSMStateManager object
     */
    public static synchronized GSMStateManager getInstance(final Context context) {
        // Init singleton Manager according to Main context
        if (instance == null) {
            // Only the first caller's context is kept. Later contexts are ignored.
            init(context);
        }
        return instance;
    }

    /**
     * Get the GSM Call state.
     * This is the state of the native GSM call.
     * @return True if there is a current GSM call otherwise false.
     */
    public boolean gsmCallOngoing() {
        // Do not check mTelephonyManager for null
        // Should be initialized when calling getInstance()

        return (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }
}
