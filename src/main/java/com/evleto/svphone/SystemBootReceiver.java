/*
 * Starts PhoneService from a broadcast when the stored settings enable auto-start. onReceive reads
 * the settings and initialises Debug before logging. A boot-completed broadcast goes to
 * onDeviceBooted, which checks only the auto-start setting. Any other action also needs the
 * service not to be running already.
 */
package com.evleto.svphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.Log;

public class SystemBootReceiver extends BroadcastReceiver {
    private static final String DTAG = "SystemBootReceiver";

    // Contexts
    // --------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
        APPSettings appsettings = APPSettingsManager.getInstance(context).getSettings();
        Debug.init(context);
        Log.i(DTAG,"onReceive()");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            onDeviceBooted(context,appsettings);
        } else {
            // Outside the boot path isStarted is checked, so a repeated broadcast does not call
            // start on a running service.
            if (!PhoneService.isStarted() && appsettings.autoStartEnabled()) {
                Log.i(DTAG, "Starting PhoneService after boot");
                PhoneService.start(context);
            }
        }
    }

    private void onDeviceBooted(Context context, APPSettings appsettings) {
        Log.i(DTAG,"Device boot event received");
        if (appsettings.autoStartEnabled()) {
            Log.i(DTAG, "Auto starting PhoneService");
            PhoneService.start(context);
        }
    }
}
