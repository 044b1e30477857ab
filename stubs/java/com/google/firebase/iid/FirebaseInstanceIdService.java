// Stand-in for Firebase's FirebaseInstanceIdService: nothing refreshes tokens here, so onTokenRefresh
// runs only when a run calls it, as Firebase would after a token change.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service told when the push token changes.
 */
public class FirebaseInstanceIdService extends Service {

    /** Not bound: returns null. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the push token has changed. Does nothing by default. */
    public void onTokenRefresh() {
    }
}
