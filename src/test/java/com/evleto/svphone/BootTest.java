package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
    }
}
