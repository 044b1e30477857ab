/*
 * Plays an incoming call once the service connects and presses decline. It then expects a RELEASE
 * command at the engine, the caller's name gone, the tab pager back and no ongoing call in the
 * service.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * A call comes in from the line and the user declines it: the pager returns.
 */
@RunWith(RobolectricTestRunner.class)
public class DeclineCallTest {

    @Test
    public void incomingCallDeclined() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        World.peer("EV=CALL_INCOMING;JACCOUNT=${JACCOUNT};CLIP=0611223344;CNIP=Bob;");
        Host.waitFor(() -> Screen.shown(R.id.dialpad_intcall_answer));
        Screen.click(R.id.dialpad_decline_btn);
        // Screen checks follow only once the decline has reached the engine as RELEASE.
        Host.waitFor(() -> World.engineCommands().contains("CMD=RELEASE"));
        assertFalse(Screen.texts().contains("Bob"));
        assertTrue(Screen.shown(R.id.tabs_container));
        assertFalse(PhoneService.hasCallOngoing());
        World.stop();
    }
}
