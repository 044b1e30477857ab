package com.evleto.svphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * The in-call controls reach the phone service, the SIP engine and the audio manager.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    @Test
    public void muteHoldKeypadSpeaker() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        Screen.dial("0611223344");
        Screen.click(R.id.dialpad_call_btn);
        Host.waitFor(() -> Screen.view(R.id.dialpad_mute_btn).isEnabled());
        PhoneService service = PhoneService.getInstance();

        Screen.click(R.id.dialpad_mute_btn);
        Screen.click(R.id.dialpad_pause_btn);
        assertTrue(service.hasCallMuted());
        assertTrue(service.hasCallHeld());
        Screen.click(R.id.dialpad_digits_btn);
        Screen.dial("5");
        Screen.click(R.id.dialpad_speaker_btn);
        assertTrue(((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(Screen.view(R.id.dialpad_speaker_btn).isSelected());
        Screen.click(R.id.dialpad_mute_btn);
        assertFalse(service.hasCallMuted());
        Host.waitFor(() -> World.engineCommands().contains("CMD=MUTE;VAL=0"));
        assertTrue(World.engineCommands().contains("CMD=MUTE;VAL=1\nCMD=HOLD;VAL=1\nCMD=DTMF;VAL=5\n"));
        World.stop();
    }
}
