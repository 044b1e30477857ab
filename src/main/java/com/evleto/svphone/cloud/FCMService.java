package com.evleto.svphone.cloud;

import android.os.Looper;
import android.os.Message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.PhoneService;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
	private static String DTAG = FCMService.class.getSimpleName();

	/**
	 * Set in onCreate and cleared in onDestroy, so isStarted() is true only between the two.
	 */
	private static FCMService instance = null;

	@Override
	public void onCreate() {
		// Setup debug
		Debug.init(this);
		Log.i(DTAG, "OnCreate()");

		// Assigned before the started event is posted, so a listener handling onServiceStarted
		// sees isStarted() return true.
		instance = this;

		// Makes sure PhoneService is running whenever this service is created, including when
		// FCMTokenListener starts it.
		if (!PhoneService.isStarted()) {
			Log.i(DTAG, "Starting PhoneService as it is off");
			PhoneService.start(this);
		} else {
			Log.i(DTAG, "PhoneService is running...");
		}

		// Post event of Service startup
		mEventDispatcher.postServiceStarted();
	}

	@Override
	public void onDestroy() {
		Log.i(DTAG, "OnDestroy()");

	    instance = null;
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// @TODO Is something needing to be done asynchronously?

		// Just post the Message received event
		mEventDispatcher.postMessageReceived(remoteMessage);
	}

    public static FCMService getInstance() {
        return instance;
    }

	/* Deal with static */
	public static boolean isStarted() {
		return instance != null;
	}

	/* ************************** Event Dispatcher stuff **************************** */
	// Event dispatcher (allow to register listener)
	private static final FCMServiceDispatcher mEventDispatcher = new FCMServiceDispatcher(Looper.getMainLooper());

	/** Registers a FCM event listener (must implements FCMServiceListener) */
	public static void registerEventListener(FCMServiceListener listener) {
		Log.i(DTAG, "Request to register Event listener " + listener);

		// Register the listener
		mEventDispatcher.register(listener);
	}

	/** Unregisters a FCM event listener (must implements FCMServiceListener) */
	public static void unregisterEventListener(FCMServiceListener listener) {
		Log.i(DTAG, "Request to unregister Event listener " + listener);

		// Unregister the listener
		mEventDispatcher.unregister(listener);
	}

	/** Request to retrieve the token */
	public static void retrieveToken() {
		Log.i(DTAG, "Request to load token");
	    
		 // Send the retrieve token
		mEventDispatcher.postRetrieveToken();
	}
    
    /**
     * Dispatcher responsible for delivering events to GenericEventListener.
     *
     */
    private static class FCMServiceDispatcher extends GenericEventDispatcher<GenericEventListener> {
        private static final int MSG_SERVICE_STARTED = 0;
        private static final int MSG_RETRIEVE_TOKEN = 1;
        private static final int MSG_MESSAGE_RECV = 2;

        FCMServiceDispatcher(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are silently ignored.
            switch (msg.what) {
                case MSG_SERVICE_STARTED:
                    onServiceStarted();
                    break;
                case MSG_RETRIEVE_TOKEN:
                	onRetrieveToken();
                    break;
                case MSG_MESSAGE_RECV:
                	// The object posted by postMessageReceived; this code and its payload type
                	// must stay paired.
                	onMessageReceived((RemoteMessage) msg.obj);
                    break;
            }
        }

        // Private method to post event
        private void postServiceStarted() {
            postEvent(MSG_SERVICE_STARTED);
        }

        // Private method to post event
        private void postRetrieveToken() {
            postEvent(MSG_RETRIEVE_TOKEN);
        }

        // Private method to post event
         private void postMessageReceived(RemoteMessage remoteMessage) {
            postEvent(MSG_MESSAGE_RECV, remoteMessage);
        }

        // Service started
        private void onServiceStarted() {
			// Held for the whole loop so registering or unregistering from another thread cannot
			// change the list during dispatch.
			synchronized (mListeners) {
				// Trigger all listener service started
				for (GenericEventListener listener : mListeners) {
					// The base dispatcher stores GenericEventListener; only FCMServiceListener
					// instances receive FCM events.
					if (!(listener instanceof FCMServiceListener)) {
						continue;
					}

					FCMServiceListener fcmListener = (FCMServiceListener) listener;

					// post service started event
					fcmListener.onServiceStarted();
				}
			}
        }
        
        // Retrieve token
        private void onRetrieveToken() {
        	// Get token
			String token = FirebaseInstanceId.getInstance().getToken();
			// The token itself is not logged
			Log.i(DTAG, "FCM Token: " + (token != null ? "received" : "null"));
			
			// Listeners receive the token even when it is null.
			synchronized (mListeners) {
				// Post token event to each listener
				for (GenericEventListener listener : mListeners) {
					if (!(listener instanceof FCMServiceListener)) {
						continue;
					}

					FCMServiceListener fcmListener = (FCMServiceListener) listener;

					// post token received event
					fcmListener.onTokenReceived(token);
				}
			}
        }
        
        // Deal with received messages
        private void onMessageReceived(RemoteMessage remoteMessage) {
        	Map<String, String> data = remoteMessage.getData();

			Log.i(DTAG, "Message received: " + GsonUtils.mGsonPretty.toJson(data));

			synchronized (mListeners) {
				// Trigger all listener message received
				for (GenericEventListener listener : mListeners) {
					if (!(listener instanceof FCMServiceListener)) {
						continue;
					}

					FCMServiceListener fcmListener = (FCMServiceListener) listener;

					// post message received event
					fcmListener.onMessageReceived(data);
				}
			}
        }
    }
}
