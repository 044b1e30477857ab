package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.github.druk.rxdnssd.ServiceRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import harness.Host;
import harness.World;

/**
 * A refusal of the registration (403): the failure is told, and PhoneService resets the transport
 * after its delay.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusalTest {

    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void forbiddenRegistrationResetsTransportAfterDelay() throws Exception {
        Phone phone = Phone.registered();
        // The base's announcements no longer reach the phone, so only the retry rule can act.
        ServiceRegistry.unregister(World.base.name());
        phone.states.clear();
        World.peer("EV=REGISTER_FAIL;JACCOUNT=${JACCOUNT};SCODE=403;ERRNO=0;ERRNO_STR=Forbidden");
        // 403: the transport is reset 2.5 s later.
        Host.idle(2000);
        assertFalse(World.engineCommands().contains("RESET_TRANSPORT"));
        Host.waitFor(() -> phone.engineGot("RESET_TRANSPORT"));
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        // The failure is told, then the registering again a second later
        assertEquals(Arrays.asList(VBRegistrationState.CONNECTION_FAILED, VBRegistrationState.CONNECTING),
                phone.states.subList(0, 2));
    }
}
