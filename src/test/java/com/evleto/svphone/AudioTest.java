/*
 * Opens the audio settings page and flips the notification and vibrator switches, checking that
 * the stored settings turn both off. It then picks a bundled ringtone and checks that its resource
 * URI is saved and that a media player was started on it. The shadow media player hooks are set
 * before the app starts, so every player it creates is collected in players.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import harness.Host;
import harness.World;

/**
 * Audio: the notification and vibrator switches are saved; choosing a ringtone saves it and
 * previews it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void audio() throws Exception {
        // The device plays any sound file; the players the app makes are watched
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives every data source a 30000 ms duration and no preparation delay, so any URI the app
        // plays can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Collects each shadow as it is created; the final wait searches this list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        View page = Pages.open(R.id.settings_voicebridge_audio_btn, VBSettingsAudio.class);
        assertEquals("Sounds and notifications", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());

        APPSettings settings = APPSettingsManager.getInstance(Host.app()).getSettings();
        page.findViewById(R.id.vb_settings_audio_notification_switch).performClick();
        page.findViewById(R.id.vb_settings_audio_vibrator_switch).performClick();
        // One click on each switch leaves both off in the same settings object that the page
        // writes.
        assertFalse(settings.isNotificationEnabled());
        assertFalse(settings.isVibratorOn());

        // The second entry (after the system tone and a divider): lemon
        ViewGroup tones = page.findViewById(R.id.vb_settings_audio_ringtone_list);
        tones.getChildAt(2).performClick();
        // The saved ringtone is the android.resource URI built from the package name and the raw
        // resource id.
        String lemon = "android.resource://" + Host.app().getPackageName() + "/" + R.raw.lemon_time_ringtone_mono;
        assertEquals(lemon, settings.getRingTone());
        // Compared as a DataSource because the shadow player records its source that way, not as
        // the URI string.
        DataSource played = DataSource.toDataSource(Host.app(), Uri.parse(lemon));
        Host.waitFor(() -> players.stream().anyMatch(p -> played.equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED));
        World.stop();
    }
}
