/*
 * Runs follow-me registration and remote-VoIP toggling against the stubbed cloud. Starting
 * PhoneService must post this phone to the cloud with its push token, base uuid and auth key. It
 * must also store the line's VoIP uuid, server and country. A later line-status change at the base
 * reaches the registration through fetchVBLineDetails. Toggling remote VoIP is checked by counting
 * mode-change callbacks on the shared Calls recorder. Both listeners are registered before the
 * service starts so no callback is lost.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.cloud.FollowmeEventListener;
import com.evleto.svphone.telephony.VBLineEntry;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.telephony.VBRegistrationManagerListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;
import stubs.FollowmeCloud;

/**
 * Follow-me: the running app registers the phone (push token, line and VoIP fields stored), reads
 * the line status, and switches remote VoIP on and off through the conf PATCH.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowmeTest {

    /**
     * The recorded form of the follow-me mode callback. It is counted rather than just looked for
     * because both toggles produce the same string.
     */
    private static final String MODE = "onVBParametersChanged PARAM_FOLLOWME_MODE";

    @Test
    public void registrationLineStatusAndRemoteVoip() throws Exception {
        World.start();
        VBRegistration reg = World.stored();
        Calls calls = new Calls();
        Followme.registerFollowmeEventListener(calls.as(FollowmeEventListener.class));
        VBRegistrationManager.registerVBRegistrationChangeListener(calls.as(VBRegistrationManagerListener.class));
        // Read before the service starts so it can be compared with what the cloud received.
        String token = FirebaseInstanceId.getInstance().getToken();
        PhoneService.start(Host.app());
        // Three conditions are needed: the cloud got a phone entry, that entry carries the current
        // token, and the base's version has been copied into the registration.
        Host.waitFor(() -> !World.cloud.phones().isEmpty() && token.equals(World.cloud.phones().get(0).token)
                && World.base.version().equals(reg.getVersion()));
        FollowmeCloud.Phone phone = World.cloud.phones().get(0);
        assertEquals(World.base.uuid(), phone.base);
        assertEquals(reg.authkey(), phone.authKey);
        VBLineEntry line = reg.getVBLineEntry();
        assertEquals(World.cloud.voipUuid(), line.getVoIPUuid());
        assertEquals(World.cloud.voipServer(), line.getNonSecureVoIPServer());
        // Remote VoIP starts off; the toggling below turns it on and back off.
        assertFalse(line.hasVoIPEnabled());
        assertEquals("FR", line.getCountry());
        assertTrue(reg.hasLineIdle());

        // Changing the stub alone notifies nothing; the explicit fetch below is what pulls the new
        // status into the registration.
        World.base.setLineStatus("InCall");
        Followme.getInstance(Host.app()).fetchVBLineDetails(reg);
        Host.waitFor(() -> calls.contains("onLineStatusChanged"));
        assertTrue(reg.hasLineInUse());

        CloudManager cloud = CloudManager.getInstance(Host.app());
        // The flag is set on the registration first because sendRemoteVoIPEnable sends the value
        // held by reg.
        reg.setLineRemoteVoIPEnabled(true); // the Follow-me page's switch
        cloud.sendRemoteVoIPEnable(reg);
        // The first toggle yields mode callback number 1; the second must yield number 2.
        Host.waitFor(() -> calls.count(MODE) == 1);
        assertTrue(World.cloud.voipOn());
        assertTrue(reg.hasLineRemoteVoIPEnabled());
        reg.setLineRemoteVoIPEnabled(false);
        cloud.sendRemoteVoIPEnable(reg);
        Host.waitFor(() -> calls.count(MODE) == 2);
        assertFalse(World.cloud.voipOn());
        World.stop();
    }
}
