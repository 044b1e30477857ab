/*
 * Android service that hosts the SIP stack for bound clients. onCreate records component versions
 * in debug metadata and installs an uncaught-exception handler that ends the process. It then
 * starts a background handler thread and waits until that thread runs before building the
 * VoIPServiceHandler and a Messenger on it. A bind can pass a bundle with debug keys and a network
 * interface; the bind then asks the handler to start the native SIP threads and returns the
 * Messenger's binder. Destroying the service stops all three threads and exits the process.
 */
package com.lanvalio.jbsip;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Process;

import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.Log;

public class VoIPService extends Service {
    /**
     * Resource ids of version strings; onCreate resolves them into text for the log and the debug
     * metadata.
     */
    private static final int JBSIP_VERSION = R.string.jbsip_version;
    private static final int APPKIT_VERSION = com.lanvalio.appkit.R.string.appkit_version;
    private static final int LIBRESSL_VERSION = com.lanvalio.security.libressl.R.string.libressl_version;

    private static String DTAG = "VoIPService";

    private final VoIPServiceUEH mVoIPServiceUEH = new VoIPServiceUEH();
    private Messenger mMessenger = null;
    private VoIPServiceHandler mVoIPServiceHandler = null;

    @Override
    public void onCreate() {
        final Debug debug = Debug.getInstance(this);
        final GenericSettings settings = GenericSettingsManager.getInstance(this)
                                                               .getSettings();
        Log.i(DTAG, "OnCreate()");

        final String arch = Baresip.getArch();
        final String jbsipVersion = getString(JBSIP_VERSION);
        final String appkitVersion = getString(APPKIT_VERSION);
        final String libresslVersion = getString(LIBRESSL_VERSION);
        debug.setAccessoryKey("ARCH", arch);
        debug.setAccessoryKey("JBSIP", jbsipVersion);
        debug.setAccessoryKey("APPKIT", appkitVersion);
        debug.setAccessoryKey("LIBRESSL", libresslVersion);
        Log.i(DTAG, "--------- Versions(" + arch + ") ---------");
        Log.i(DTAG, "JBSIP    v" + jbsipVersion);
        Log.i(DTAG, "APPKIT   v" + appkitVersion);
        Log.i(DTAG, "LIBRESSL v" + libresslVersion);

        // The handler is installed both as the process default and on the handler thread. Any
        // uncaught error therefore logs, reports and exits instead of leaving the service half
        // alive.
        Thread.setDefaultUncaughtExceptionHandler(mVoIPServiceUEH);
        final VoIPServiceHandlerThread serviceHandlerThread = new VoIPServiceHandlerThread(DTAG + "Handler", Process.THREAD_PRIORITY_BACKGROUND);
        serviceHandlerThread.setUncaughtExceptionHandler(mVoIPServiceUEH);
        serviceHandlerThread.start();

        // The handler is built on this thread's looper, so construction waits until run has begun,
        // polling every 200 ms. Interrupts are ignored and polling simply continues.
        while (!serviceHandlerThread.isStarted()) {
            Log.i(DTAG, "Waiting handler thread to start...");
            try {
                Thread.sleep(200L);
            }
            catch (InterruptedException ie) { }
        }

        mVoIPServiceHandler = new VoIPServiceHandler(serviceHandlerThread, settings);
        mMessenger = new Messenger(mVoIPServiceHandler);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "OnDestroy()");
        if (mVoIPServiceHandler != null) {
            // The handler thread is quit first, and quitting its looper drops queued requests, so
            // no command is processed while the native threads are being stopped.
            mVoIPServiceHandler.quit();
            mVoIPServiceHandler.quitSIPClientEvThread();
            mVoIPServiceHandler.quitSIPClientMainLoopThread();
        }
        mVoIPServiceHandler = null;
        super.onDestroy();
        Log.i(DTAG, "Stopping VM...");
        // This ends the whole process, so the next start of the service runs in a new process.
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(DTAG, "OnBind()");
        // A missing intent or bundle is allowed. The debug entries are then skipped, but the SIP
        // threads still start, with a null interface.
        Bundle clientBundle = intent == null ? null : intent.getBundleExtra("com.evleto.svphone.VoIPService.bundle");
        if (clientBundle != null) {
            Debug debug = Debug.getInstance(this);
            final String debugKey = clientBundle.getString("com.evleto.svphone.VoIPService.debug.key");
            final String debugValue = clientBundle.getString("com.evleto.svphone.VoIPService.debug.value");
            if (debugKey != null && !debugKey.isEmpty()) {
                debug.setAccessoryKey(debugKey, debugValue);
            }
            final String emailKey = clientBundle.getString("com.evleto.svphone.VoIPService.debug.email");
            if (emailKey != null && !emailKey.isEmpty()) {
                debug.setAccessoryKey("Email", emailKey);
            }
        }
        // Each onBind call posts a start request to the handler thread, which creates the main
        // loop thread and the event thread there.
        mVoIPServiceHandler.startSIPClientThreads(clientBundle);
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(DTAG, "OnUnbind()");
        // Returning false tells the system not to call onRebind for later binds.
        return false;
    }


    /**
     * Uncaught exception handler for Voip service thread
     */
    private static class VoIPServiceUEH implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Reports the failure, then exits the process with status 0 from whichever thread
            // failed.
            Log.e(DTAG, "Fatal VoIPService issue", ex);
            Debug.reportException(ex);
            System.exit(0);
        }
    }
}
