/*
 * Simulates an incoming call from the engine on a registered phone. PhoneService must bring
 * MainActivity to the front with the caller's number in the launch intent and put audio in
 * ringtone mode. Accepting through the service sends ACCEPT to the engine. The recorded call
 * states must then go from INCOMING to ESTABLISHED, with audio switching to communication mode.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * An incoming call: PhoneService shows MainActivity with the caller and rings; accepting it
 * establishes the call.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Stopping the world here runs even when an assertion fails part way through.
     */
    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void incomingCallRingsShowsCallerAndIsAccepted() throws Exception {
        Phone phone = Phone.registered();
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // CLIP carries the caller's number and CNIP the caller's name.
        World.peer("EV=CALL_INCOMING;JACCOUNT=${JACCOUNT};DIR=incoming;CLIP=0612345678;CNIP=Alice");
        Host.waitFor(() -> Host.activity() instanceof MainActivity);
        assertEquals("0612345678", Host.launched().getStringExtra(PhoneService.EXTRA_INCOMING_CALL_CLIP));
        Host.waitFor(() -> audio.getMode() == AudioManager.MODE_RINGTONE);

        Phone.service().acceptCall();
        Host.waitFor(() -> phone.calls.contains("ESTABLISHED null"));
        assertTrue(World.engineCommands().contains("CMD=ACCEPT\n"));
        // The first recorded state is the incoming one, with the number from CLIP.
        assertEquals("INCOMING 0612345678", phone.calls.get(0));
        // Audio leaves ringtone mode only after the call is established.
        Host.waitFor(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
    }
}
