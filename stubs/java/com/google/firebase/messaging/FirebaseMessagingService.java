// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no push service exists here, so a
// push "arrives" when a run hands a RemoteMessage to onMessageReceived, as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started service that receives push messages.
 */
public abstract class FirebaseMessagingService extends Service {

    /** Not bound: returns null. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each push message delivered to this service. Does nothing by default.
     *
     * @param remoteMessage the message and its data
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
