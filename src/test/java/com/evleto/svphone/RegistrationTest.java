package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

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
        assertTrue(World.engineCommands(), phone.engineGot("REGISTER"));
        assertEquals(Arrays.asList(VBRegistrationState.CONNECTING, VBRegistrationState.CONNECTED),
                phone.states.subList(phone.states.size() - 2, phone.states.size()));
    }
}
