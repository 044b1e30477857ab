/*
 * Moves a registered phone off the home Wi-Fi so that it registers through follow-me. It then
 * hands JSON follow-me events to FCMService.onMessageReceived as a push would deliver them, and
 * checks the effect of each. The events cover call-log fetches and a missed-call notification, the
 * base status, the line status, a transport reset for an incoming call, and a log upload. push
 * drains the queue after each event, so most checks can follow at once. The last event repeats a
 * base status with ts 3 and must change nothing.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evleto.svphone.cloud.FCMService;
import com.evleto.svphone.cloud.FCMTokenListener;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.cloud.FollowmeEventListener;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.timeline.CLCache;
import com.evleto.svphone.timeline.EventsManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;

import harness.Host;
import harness.World;

/**
 * Push: away from home, registered through follow-me, each follow-me event handed to FCMService as the push service would has
 * its effect; an event older than the last one handled is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushEventsHaveTheirEffect() throws Exception {
        World.start();
        // With follow-me VoIP on in the stub cloud, the registration receives a remote VoIP server
        // line.
        World.cloud.setVoipOn(true);
        VBRegistration reg = World.stored();
        World.base.addCall("incoming", "0140000001", "Ada");
        Calls calls = new Calls();
        Followme.registerFollowmeEventListener(calls.as(FollowmeEventListener.class));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        PhoneService.start(Host.app());
        // Both the local registration and the remote server must be ready before the phone leaves
        // home.
        Host.waitFor(() -> PhoneServiceBehaviorVB.isLocallyConnected() && reg.hasLineRemoteVoIPServer());
        Host.mobile(); // leaves home: registers through the follow-me VoIP server
        Host.waitFor(PhoneServiceBehaviorVB::isRemotelyConnected);
        String base = "\"base\":{\"uuid\":\"" + reg.baseuuid() + "\",\"status\":";
        // The push service reaches the app's services through their actions
        assertEquals(FCMService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
        assertEquals(FCMTokenListener.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));

        // A calllog-notify event with no call entry makes the app fetch the log through follow-me,
        // which finds the one call added to the base.
        push("{\"event\":\"calllog-notify\"," + base + "\"Online\"},\"ts\":1}");
        CLCache cache = EventsManager.getInstance(Host.app()).getCLCache();
        Host.waitFor(() -> cache.size() == 1); // fetched through follow-me
        // This event carries a missed call inline. It is stored at once and raises the
        // notification with id 1, and the cache catches up afterwards.
        push("{\"event\":\"calllog-notify\"," + base + "\"Online\"},\"call\":{\"uuid\":2,\"lineid\":1,"
                + "\"type\":\"missed\",\"name\":\"Bob\",\"number\":\"\",\"time\":\"" + Instant.now() + "\"},\"ts\":2}");
        Host.waitFor(() -> notifications.getNotification(1) != null);
        assertEquals(2, CLentry.listAll(reg.baseuuid()).size());
        Host.waitFor(() -> cache.size() == 2);

        // An Offline status marks the registration offline right away and posts the notification
        // with id 3.
        push("{\"event\":\"basestatus-notify\"," + base + "\"Offline\"},\"ts\":3}");
        assertFalse(reg.isOnline());
        assertNotNull(notifications.getNotification(3));
        // A linestatus event with InCall marks the registration's line as in use, records the
        // remote number, and tells the follow-me listener.
        push("{\"event\":\"linestatus\"," + base + "\"Online\"},\"line\":{\"status\":\"InCall\","
                + "\"remote_number\":\"0140000009\",\"area_code\":\"01\"},\"ts\":4}");
        assertTrue(reg.hasLineInUse());
        assertEquals("0140000009", reg.getLineRemoteNumber());
        assertTrue(calls.contains("onLineStatusChanged"));

        // Splitting with limit -1 keeps the trailing empty part, so the count is the number of
        // resets plus one. For example, a log with 2 resets splits into 3 parts. A larger count
        // later proves that a new reset happened.
        int resets = World.engineCommands().split("RESET_TRANSPORT", -1).length;
        push("{\"event\":\"incoming-call-notify\"," + base + "\"Online\"},\"ts\":5}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app waits a second
        // The incoming-call event only resets the transport, and it does so after the delay idled
        // above.
        Host.waitFor(() -> World.engineCommands().split("RESET_TRANSPORT", -1).length > resets);
        // send_log names no base and is acted on despite its ts of 1. It sends exactly one log
        // report to the stub cloud.
        push("{\"event\":\"send_log\",\"ts\":1}");
        Host.waitFor(() -> World.cloud.logReports().size() == 1);

        // This Online status repeats ts 3, which was already handled, so it is dropped. If it were
        // applied, the base would read as online.
        push("{\"event\":\"basestatus-notify\"," + base + "\"Online\"},\"ts\":3}"); // already handled
        assertFalse(reg.isOnline());
        // The listener heard exactly one offline status and never an online one.
        assertEquals(1, calls.count("onBaseStatusEvent false"));
        assertFalse(calls.contains("onBaseStatusEvent true"));
        World.stop();
    }

    /**
     * Looks up the service this package declares for the action and returns its class name from
     * the manifest.
     */
    private static String serviceFor(String action) {
        Intent intent = new Intent(action).setPackage(Host.app().getPackageName());
        return Host.app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    /** Hands a follow-me event to the app as the push service delivers it. */
    private static void push(String payload) {
        // The event JSON is placed under the "payload" key of the message data, the key this test
        // delivers it in.
        FCMService.getInstance().onMessageReceived(new RemoteMessage(Collections.singletonMap("payload", payload)));
        Host.run();
    }
}
