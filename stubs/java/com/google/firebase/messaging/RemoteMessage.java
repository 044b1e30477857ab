// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message built by the run that
// delivers it to FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push data message.
 */
public class RemoteMessage {

    private final Map<String, String> mData;

    /**
     * @param data the key/value pairs of the message
     */
    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    /** Returns the key/value pairs given to the constructor. */
    public Map<String, String> getData() {
        return mData;
    }
}
