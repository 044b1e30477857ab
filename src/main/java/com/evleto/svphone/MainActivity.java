package com.evleto.svphone;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.Log;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String DTAG = "MainActivity";

    /** The main UI fragment */
    private UIMain mUIMain = null;
    private FragmentManager mFragmentManager;
    private PhoneService mPhoneService = null;
    /**
     * Static so other classes (for example EventNotifyManager) can read it without an Activity
     * reference. It is set in onResume and cleared in onPause.
     */
    private static boolean mIsInForeground;

    // Enable vector drawables from resources on older Android versions
    static {
        // Runs once when the class loads, before any layout inflates vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mFragmentManager = getSupportFragmentManager();

        final Debug debug = Debug.getInstance(this);

        // Set the AppKit version as accessory key
        final APPSettings settings = APPSettingsManager.getInstance(this).getSettings();
        final String appKitVersion = getString(R.string.appkit_version);
        debug.setAccessoryKey("APPKIT", appKitVersion);

        Log.i(DTAG, "onCreate()");
        Log.i(DTAG, "--------- Versions ---------");
        Log.i(DTAG, "APP    v" + settings.getVersion());
        Log.i(DTAG, "APPKIT v" + appKitVersion);


        final Intent callerIntent = getIntent();
        // Set when the launch intent carries the INCOMING_CALL_CLIP extra.
        boolean incomingCall = false;

        // Check with caller intent if app launched with an incoming call
        if ((callerIntent != null)
            && (callerIntent.getStringExtra("com.evleto.svphone.PhoneService.INCOMING_CALL_CLIP") != null)) {
            // Initial setup for incoming call features
            // This is applied on main Activity
            incomingCall = true;

            // KeepScreen ON
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        // FLAG_KEEP_SCREEN_ON is added to the window before the content view is set.
        setContentView(R.layout.activity_main);


        // Start PhoneService if not already running
        if (!PhoneService.isStarted()) {
            Log.i(DTAG, "Starting PhoneService as it is off");
            PhoneService.start(this);

        } else {
            Log.i(DTAG, "PhoneService is running...");
        }

        // Apply incoming call context
        if (incomingCall) {
            Log.i(DTAG, "onCreate while there is an incoming call");
            setInComingCallScreenMode();
        }

        // Check if we have to restore previous fragment -- Only if RESTART ACTIVITY due to Activity disposal by system.
        // Keep in mind that this is NOT ACTIVITY restart due to rotation.
        if ((savedInstanceState == null) || (mUIMain == null)) {
            // mUIMain is still null in a new activity instance, so this branch runs on every
            // onCreate. The tag lookup below is what reuses a fragment restored by the system.
            Log.i(DTAG, "Launching UIMain...");

            if (mUIMain == null) {
                // Reuse an existing UIMain fragment if the fragment manager still holds one
                mUIMain = (UIMain) mFragmentManager.findFragmentByTag(UIMain.class.getName());
                Log.i(DTAG, "OLD UIMain: " + mUIMain);
            }

            if (mUIMain == null) {
                // Allocate new main frame
                Log.i(DTAG, "Allocating new UIMain");
                mUIMain = new UIMain();
            }

            // Start the main activity
            final FragmentTransaction transaction = mFragmentManager.beginTransaction();
            // replace() swaps in UIMain under its own tag, so a restored copy is not added twice.
            transaction.replace(R.id.main_dummy, mUIMain, mUIMain.getUIBaseTag()).commit();

        } else {
            Log.i(DTAG, "Saved instance not null - Do not launch UIMain");
        }
    }

    /**
     * GUI starts for us with this method
     */
    @Override
    public void onResume() {
        Log.i(DTAG, "onResume()");
        super.onResume();



        // Restore phone service
        if (mPhoneService == null) {
            mPhoneService = PhoneService.getInstance();
        }


        // Set before handling the intents below, so notifications stay suppressed from this point
        // on.
        mIsInForeground = true;

        // Notifies PhoneService that UI enters in foreground
        if (mPhoneService != null) {
            mPhoneService.onEnterForeground();
        }

        if (mUIMain != null) {
            mUIMain.onUIEnterForeground();
        }

        // Get INCOMING CALL intent
        final Intent intent = getIntent();

        // Should contain the CLIP from intent
        if ((intent != null)
            && (intent.getStringExtra("com.evleto.svphone.PhoneService.INCOMING_CALL_CLIP") != null)) {
            // An incoming call takes priority over notification actions. Clearing the intent stops
            // it from being replayed on the next resume.
            onIncomingCall(intent);
            // No further processing here
            setIntent(null);
            return;
        }

        // Should contain the INTENT from background notification (eventing)
        String intentAction = null;
        if (intent != null) {
            intentAction = intent.getAction();
            // Cleared so a later return to the activity does not repeat the notification action.
            setIntent(null);
        }

        if (intentAction != null) {
            if (intentAction.equals("com.evleto.svphone.notify.events")) {
                onLaunchFromEventNotification(intent);
            } else if (intentAction.equals("com.evleto.svphone.notify.incall")) {
                onLaunchFromInCallNotification(intent);
            }
        }

        // Set the screen mode again if an incoming call is pending
        if (mPhoneService != null) {
            PhoneService.CallType callType = mPhoneService.getCallType();
            PhoneService.CallState callState = mPhoneService.getCallState();

            // The incoming-call screen flags are re-applied whenever the UI resumes while a call
            // is still ringing.
            if ((callType == PhoneService.CallType.INCOMING_CALL) &&
                (callState != PhoneService.CallState.ESTABLISHED)) {
                setInComingCallScreenMode();
            }
        }
    }


    /** onDestroy is not always called - look at activity lifecycle */
    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * If the Activity is already launched then Android will call this onNewIntent() method instead of calling onCreate()
     * when a new Intent starts the activity.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // The intent is only stored here. onResume(), which follows, does the processing.
        Log.i(DTAG, "onNewIntent()");

        // Set the new Intent to be processed as main Intent
        setIntent(intent);
    }

    /**
     * Called when the main Activity is no more visible
     */
    @Override
    protected void onPause() {
        Log.i(DTAG, "onPause()");
        super.onPause();

        // Notifications are allowed again from this point on.
        mIsInForeground = false;
    }

    public static boolean isInForeground() {
        return mIsInForeground;
    }

    /**
     * @see android.app.Activity#onTrimMemory(int)
     */
    @Override
    public void onTrimMemory(final int level) {
        Log.i(DTAG, "onTrimMemory - Level: " + level);
    }

    //----------------------------------------------------------------------------------------------
    //
    // Call start/stop managed by notifications
    //
    //----------------------------------------------------------------------------------------------

    private void setInComingCallScreenMode() {
        Log.i(DTAG, "Setup screen for Incoming Call");

        // Turn the screen on/unlock when the alert dialog is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    private void onIncomingCall(@NonNull final Intent intent) {
        Log.i(DTAG, "Incoming call - Forward to UIMain");

        final KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        myKM.inKeyguardRestrictedInputMode();
        // The screen flags are applied only when the keyguard is active. UIMain is told the lock
        // state in both cases.
        final boolean phoneIsLocked = myKM.inKeyguardRestrictedInputMode();

        // get CLIP from caller intent
        final String clip = intent.getStringExtra("com.evleto.svphone.PhoneService.INCOMING_CALL_CLIP");

        // Is the phone locked ?
        if (phoneIsLocked) {
            // Setup the screen
            setInComingCallScreenMode();
        }

        // Forward the incoming call to UIMain
        UIMain.onIncomingCall(clip, phoneIsLocked);

    }

    /**
     * Action from notification drawer triggered this activity (eventing notification)
     */
    private void onLaunchFromEventNotification(@NonNull final Intent intent) {
        Log.i(DTAG, "Launched from notification - Forward to UIMain");
        mUIMain.onShowHistoryFromNotification(intent);
    }

    /**
     * Action from notification drawer triggered this activity (InCall notification)
     */
    private void onLaunchFromInCallNotification(@NonNull final Intent intent) {
        Log.i(DTAG, "Launched from In call notification - Forward to UIMain");
        mUIMain.onLaunchFromInCallNotification(intent);
    }


    @Override
    public void onBackPressed() {
        final boolean execute = returnBackStackImmediate(mFragmentManager);

        if (!execute) {
            super.onBackPressed();
        }
    }

    /**
     * Only the first fragment whose child back stack is not empty is examined. The search descends
     * into its child manager when nothing could be popped.
     */
    private boolean returnBackStackImmediate(final FragmentManager fragmentManager) {
        final List<Fragment> frags = fragmentManager.getFragments();

        // List of registered fragments
        if ((frags != null) && (frags.size() > 0)) {
            // Loop in order to find the current fragment container with a backstack
            for (final Fragment mFrag : frags) {
                //if Fragment exists
                if ((mFrag != null) && (mFrag.getChildFragmentManager().getBackStackEntryCount() > 0)) {

                    if ((mFrag instanceof UIMain) && ((UIMain) mFrag).onBackPressed()) {
                        // UIMain has handled the event with its backstack
                    } else if (mFrag.getChildFragmentManager().popBackStackImmediate()) {
                        // No UIMain to handle the event or UIMain has triggered event on CHILD FRAGMENT
                    } else {
                        // Else recursive call to returnBackStackImmediate()
                        return returnBackStackImmediate(mFrag.getChildFragmentManager());
                    }
                    // The back press was consumed, so the activity is not finished.
                    return true;
                }
            }
        }
        // Nothing to pop, so the default back behaviour runs.
        return false;
    }
}
