package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import harness.Host;
import harness.World;

/**
 * Dialing a number on the dialpad, calling it and hanging up.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    @Test
    public void dialCallAndRelease() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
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

        Screen.click(R.id.dialpad_release_btn);
        assertEquals("", Screen.text(R.id.header_status));
        Host.waitFor(() -> World.engineCommands().contains("CMD=RELEASE"));
        World.stop();
    }
}
