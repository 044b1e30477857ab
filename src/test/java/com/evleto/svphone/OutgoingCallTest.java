/*
 * Runs an outgoing call against the simulated engine through PhoneService. It checks the text
 * commands the engine receives and the events the Phone listener hears back. The call needs a
 * registered phone. The in-call controls are checked as the tail of World.engineCommands, so the
 * order of the service calls must match the expected string. releaseCall leaves the service in the
 * CLEARED state.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import harness.Host;
import harness.World;

/**
 * An outgoing call: the engine dials the dialable number; in the call DTMF, mute and hold reach
 * the engine and the duration comes back; release clears the call.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void outgoingCallIsPlacedControlledAndReleased() throws Exception {
        Phone phone = Phone.registered();
        PhoneService service = Phone.service();
        long start = System.currentTimeMillis();
        // The typed "+33 1 23 45 67 89" is sent in its French dialable form, 0123456789, in the
        // CALL command.
        service.outgoingCall("+33 1 23 45 67 89", "Bob");
        Host.waitFor(() -> phone.calls.contains("ESTABLISHED null"));
        assertTrue(World.engineCommands().contains("CMD=CALL;DEST=0123456789\n"));

        service.sendCallDTMF("12#");
        service.setCallMute(true);
        service.setCallHold(true);
        // One second is idled so that the duration reported next is at least 1.
        Host.idle(1000);
        service.getCallDuration();
        Host.waitFor(() -> phone.calls.get(phone.calls.size() - 1).startsWith("DURATION"));
        // "DURATION " is 9 characters long, so substring(9) leaves only the seconds.
        long seconds = Long.parseLong(phone.calls.get(phone.calls.size() - 1).substring(9));
        // The reported duration must be at least the idled second and no more than the wall-clock
        // seconds since before the call was placed.
        assertTrue(seconds >= 1 && seconds <= (System.currentTimeMillis() - start) / 1000);
        // The commands arrive in the order the service was called, each ending with a newline.
        assertTrue(World.engineCommands().endsWith("CMD=DTMF;VAL=12#\nCMD=MUTE;VAL=1\nCMD=HOLD;VAL=1\nCMD=CALL_DURATION\n"));

        service.releaseCall();
        Host.waitFor(() -> World.engineCommands().endsWith("CMD=RELEASE\n"));
        // The ESTABLISHED event carries null as its remote number. The other events carry the
        // number as typed, not its dialable form.
        assertEquals(Arrays.asList("OUTGOING +33 1 23 45 67 89", "ESTABLISHED null", "DURATION " + seconds,
                "CLEARED +33 1 23 45 67 89"), phone.calls);
        assertEquals(PhoneService.CallState.CLEARED, service.getCallState());
    }
}
