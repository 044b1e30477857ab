package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import harness.Host;
import harness.World;
import stubs.ContactsProvider;

/**
 * Joining the line's current call; dialing a number on the dialpad, calling it and hanging up.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    @Test
    public void joinThenDialCallAndRelease() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .add("Dora", "0388776655", Phone.TYPE_HOME);
        Host.allow(Manifest.permission.READ_CONTACTS);
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);

        // Right after the start, the line goes into use from another phone of the house: a
        // contact's call to join
        line("InCall\nRemote-Number: 0388776655");
        Host.waitFor(() -> Screen.text(R.id.header_status).equals("Join call (Dora)"));
        // Left and reopened: the registration is checked again, and the call can still be joined
        Host.home();
        Host.reopen();
        Host.idle(2000);
        Screen.click(R.id.dialpad_join_btn);
        Host.waitFor(() -> World.engineCommands().contains("CMD=CALL;"));
        Screen.click(R.id.dialpad_release_btn);
        Host.waitFor(() -> World.engineCommands().contains("CMD=RELEASE"));
        line("Idle");
        Host.waitFor(() -> !PhoneService.hasCallOngoing() && PhoneService.getInstance().hasLineIdle());

        Screen.dial("06112233449");
        assertEquals("06112233449", Screen.text(R.id.header_status));
        Screen.click(R.id.header_info);
        assertEquals("06 11 22 33 44", Screen.text(R.id.header_status));

        List<String> states = Screen.record(R.id.dialpad_call_status);
        Screen.click(R.id.dialpad_call_btn);
        assertEquals("06 11 22 33 44", Screen.text(R.id.dialpad_remote_number));
        Host.waitFor(() -> Screen.view(R.id.dialpad_mute_btn).isEnabled());
        assertEquals(Arrays.asList("Outgoing call", ""), states);
        assertTrue(World.engineCommands().contains("CMD=CALL;DEST=0611223344"));

        // The join call may have been released twice: once by the user, and again by the app if
        // the engine's CALL_ESTABLISHED crossed that release
        int releases = World.engineCommands().split("CMD=RELEASE", -1).length;
        Screen.click(R.id.dialpad_release_btn);
        assertEquals("", Screen.text(R.id.header_status));
        Host.waitFor(() -> World.engineCommands().split("CMD=RELEASE", -1).length > releases);
        World.stop();
    }

    /** The base tells the line's status (and peer). */
    private static void line(String status) throws Exception {
        World.peer("EV=UNSOLICITED_NOTIFY;JACCOUNT=${JACCOUNT};\nEvent: line-summary\nLineID: 1\n"
                + "Line-Country: FR\nLine-Status: " + status);
    }
}
