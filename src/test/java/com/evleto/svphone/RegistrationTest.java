/*
 * Registers the stored pairing through Phone.registered. It checks that the engine got REGISTER
 * for the account, and that the last two states heard were CONNECTING then CONNECTED. It then
 * sends an event type the app does not handle and reads the jlog file in the log directory. The
 * file must log the event but must not contain the SIP password.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvalio.appkit.GenericSettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import harness.Host;
import harness.World;

/**
 * A stored registration: PhoneService registers it with the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void storedRegistrationIsRegistered() throws Exception {
        Phone phone = Phone.registered();
        // On failure, the assertion message shows the full command log.
        assertTrue(World.engineCommands(), phone.engineGot("REGISTER"));
        // Only the last two states are compared, since earlier ones may come before the final
        // connection.
        assertEquals(Arrays.asList(VBRegistrationState.CONNECTING, VBRegistrationState.CONNECTED),
                phone.states.subList(phone.states.size() - 2, phone.states.size()));

        // An event type the app does not handle is logged without the account's password
        World.peer("EV=CALL_TRANSFER;JACCOUNT=${JACCOUNT}");
        File log = new File(GenericSettingsManager.LOGDIR, "jlog");
        Host.waitFor(() -> read(log).contains("Received unhandled VoIPClient event"));
        // The password check runs only after the line has been written, so it reads the entry for
        // this event.
        assertFalse(read(log).contains(phone.registration.sippassword()));
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
