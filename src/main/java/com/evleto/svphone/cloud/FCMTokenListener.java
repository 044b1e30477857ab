package com.evleto.svphone.cloud;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.Log;

/**
 * Class listening to the token refresh event. It requests the token from the FCMService,
 * or starts that service if it is not running.
 *
 */
public class FCMTokenListener extends FirebaseInstanceIdService {
	private static final String DTAG = "FCMTokenListener";

	@Override
    public void onTokenRefresh() {
		// Setup debug
		Debug.getInstance(this);
		Log.i(DTAG, "onTokenRefresh()");

        // A running service fetches and broadcasts the current token itself.
        if (FCMService.isStarted()) {
            Log.i(DTAG, "Followme Receiver is running...");

            // Request token
            FCMService.retrieveToken();
        } else {
            // This path posts only a service-started event; no token request is sent.
            Log.i(DTAG, "Starting Followme receiver Service");

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, FCMService.class);
            startService(intent);
        }
	}
}
