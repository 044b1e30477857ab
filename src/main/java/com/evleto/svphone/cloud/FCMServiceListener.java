package com.evleto.svphone.cloud;

import com.lanvalio.appkit.GenericServiceListener;

import java.util.Map;

/**
 * Listener that allow to get events from the FCMService.
 *
 */
interface FCMServiceListener extends GenericServiceListener {
	/**
	 * Event fired when a token is received
	 * @param token Token received
	 */
	void onTokenReceived(String token);

    /**
     * Event fired when a FCM message is received
     * @param data Data received
     */
    void onMessageReceived(Map<String, String> data);

}
