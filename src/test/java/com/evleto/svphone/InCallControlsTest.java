package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * The in-call controls reach the phone service, the SIP engine and the audio manager; the in-call
 * notification brings the established call back.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    @Test
    public void muteHoldKeypadSpeaker() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        Calls calls = new Calls();
        PhoneService.registerCallStateListener(calls.as(PhoneService.CallStateListener.class));
        Screen.dial("0611223344");
        Screen.click(R.id.dialpad_call_btn);
        Host.waitFor(() -> Screen.view(R.id.dialpad_mute_btn).isEnabled());
        // The call's duration, asked for when it was established, has come back
        Host.waitFor(() -> calls.stream().anyMatch(c -> c.startsWith("onCallDurationAvailable ESTABLISHED")));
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

        // Back to the call from its notification: the call screen shows it established
        Host.home();
        shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2).contentIntent.send();
        Host.run();
        assertEquals("", Screen.text(R.id.dialpad_call_status));
        World.stop();
    }
}
