/*
 * Plays an incoming call on the line once the service connects and checks the answer screen's
 * texts. It then presses accept and expects the ACCEPT command at the engine and the hang-up
 * control on screen.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import harness.Host;
import harness.World;

/**
 * A call comes in from the line: the call screen shows the caller, the user accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerCallTest {

    @Test
    public void incomingCallAccepted() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        World.peer("EV=CALL_INCOMING;JACCOUNT=${JACCOUNT};CLIP=0611223344;CNIP=Bob;");
        Host.waitFor(() -> Screen.shown(R.id.dialpad_intcall_answer));
        assertTrue(Screen.texts().containsAll(Arrays.asList("Bob", "0611223344", "Incoming call", "Decline")));
        Screen.click(R.id.dialpad_accept_btn);
        // The mute button becoming enabled marks the in-call state; only then are the sent command
        // and texts checked.
        Host.waitFor(() -> Screen.view(R.id.dialpad_mute_btn).isEnabled());
        assertTrue(World.engineCommands().contains("CMD=ACCEPT"));
        assertTrue(Screen.texts().contains("Hang up"));
        World.stop();
    }
}
