// Stand-in for Firebase's FirebaseInstanceId: hands out a push token without contacting anything
// remote. The token is a random UUID made once per process.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives this app instance's push token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    /** Returns the single instance. */
    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /** Returns the push token, the same for the life of the process. */
    public String getToken() {
        return mToken;
    }
}
