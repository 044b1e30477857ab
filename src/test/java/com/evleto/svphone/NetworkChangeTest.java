package com.evleto.svphone;

import static org.junit.Assert.assertNull;

import com.lanvalio.jbsip.VoIPService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * Network changes: back on the home Wi-Fi PhoneService resets the transport; losing every network
 * (NetworkController's NETWORK_CHANGED start) stops the VoIP service once the grace time is over.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void networkChangesResetTransportOrStopVoIP() throws Exception {
        Phone phone = Phone.registered();
        Host.mobile();
        Host.wifi(World.HOME_SSID);
        Host.waitFor(() -> phone.engineGot("RESET_TRANSPORT"));

        Host.mobile();
        Host.offline();
        Host.waitFor(() -> phone.states.get(phone.states.size() - 1) == VBRegistrationState.NO_NETWORK);
        assertNull(Host.service(VoIPService.class));
    }
}
