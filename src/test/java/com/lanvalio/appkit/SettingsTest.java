/*
 * Checks that the settings manager builds the app's own settings class, that changed settings
 * persist, and that file logging writes log lines to jlog.
 */
package com.lanvalio.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evleto.svphone.APPSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import harness.Host;

/**
 * appkit's settings store and file log.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsFromManifestAreSavedAndFileLogWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GenericSettings settings = GenericSettingsManager.getInstance(context).getSettings();
        assertTrue(settings instanceof APPSettings);
        settings.setEmail("ada@example.org");
        settings.setFLogging(true);

        Log.i("SettingsTest", "written to the file log");
        File jlog = new File(GenericSettingsManager.LOGDIR, "jlog");
        // Polls until the file holds the logged line, because the write may finish after Log.i
        // returns.
        Host.waitFor(() -> jlog.exists()
                && new String(Files.readAllBytes(jlog.toPath()), StandardCharsets.UTF_8).contains("written to the file log"));

        // Clears the manager's static singleton so that the next getInstance reloads the settings
        // from storage rather than returning the cached object.
        Field instance = GenericSettingsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GenericSettings restored = GenericSettingsManager.getInstance(context).getSettings();
        assertEquals("ada@example.org", restored.email());
        assertTrue(restored.flogging());
    }
}
