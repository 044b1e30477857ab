/*
 * Sends a boot broadcast and expects the service to connect and post the status notification with
 * id 4 carrying the connected text. It then kills the service, starts it again and uses a
 * registered Phone listener to check that one incoming call is reported exactly once. World.stop
 * runs in tearDown, so it runs even when an assertion fails.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * Boot: SystemBootReceiver starts PhoneService, which posts its status notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void bootStartsPhoneServiceWithStatusNotification() throws Exception {
        World.start();
        World.stored();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification status = shadowOf(manager).getNotification(4);
        assertEquals(Host.app().getString(R.string.pref_system_network_connected),
                status.extras.getString(Notification.EXTRA_TEXT));

        // Ended by the system and started again: only the new service handles a call
        Host.kill(PhoneService.class);
        Phone phone = new Phone();
        // Both listeners are registered before start, so the new service's CONNECTED state is
        // seen.
        PhoneService.registerCallStateListener(phone);
        PhoneServiceBehaviorVB.registerVBRegistrationListener(phone);
        PhoneService.start(Host.app());
        Host.waitFor(() -> phone.states.contains(VBRegistrationState.CONNECTED));
        World.peer("EV=CALL_INCOMING;JACCOUNT=${JACCOUNT};DIR=incoming;CLIP=0612345678;CNIP=Alice");
        Host.waitFor(() -> !phone.calls.isEmpty());
        // Half a second more gives any second handler time to report a duplicate before the count
        // is taken.
        Host.idle(500);
        assertEquals(1, Collections.frequency(phone.calls, "INCOMING 0612345678"));
    }
}
