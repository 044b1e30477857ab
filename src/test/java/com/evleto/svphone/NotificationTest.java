/*
 * Starts MainActivity with two notification actions and checks which pager page each one selects.
 * The stub world and a stored pairing come first. The test waits for a connection so both taps
 * reach a pager that is already running. tap starts the activity again in a new, cleared task,
 * then draws a frame so the ViewPager finishes scrolling before its page is read.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * Tapping the app's notifications: the events one shows History, the in-call one the Dialpad.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void notificationsOpenTheirPage() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        tap("com.evleto.svphone.notify.events");
        // The events action selects page 0, the history page.
        assertEquals(0, ((ViewPager) Screen.view(R.id.viewpager)).getCurrentItem());
        // Moving to tab 2 first means the in-call action has to move the pager to page 1, rather
        // than find it there already.
        Screen.tab(2);
        tap("com.evleto.svphone.notify.incall");
        assertEquals(1, ((ViewPager) Screen.view(R.id.viewpager)).getCurrentItem());
        World.stop();
    }

    /** The notification's PendingIntent (as EventNotifyManager makes it) starts the main activity. */
    private static void tap(String action) {
        // With NEW_TASK and CLEAR_TASK the old task is cleared, so a newly created activity reads
        // the action from its starting intent.
        Host.app().startActivity(new Intent(Host.app(), MainActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Host.run();
        // Drawing a frame lets the pager's scroll finish, so getCurrentItem gives the page the
        // action chose.
        Screen.frame();
    }
}
