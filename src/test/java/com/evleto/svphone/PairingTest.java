/*
 * Pairs with the stub base through CloudManager.sendVBPairing and checks what the registered
 * CloudVBPairingListener hears. On success the base records a device under this install id and
 * model. The VBRegistration given to onPairingSuccess carries the base's uuid, name, address and
 * country, the found SSID, and that device's credentials. After World.base.stop, the same request
 * ends in onPairingError, which receives the result that was passed in.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.evleto.svphone.VBSRVResolver.VBSRVResolverResult;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.CloudVBPairingListener;
import com.evleto.svphone.telephony.VBRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import harness.Host;
import harness.World;
import stubs.BaseStation;

/**
 * Pairing with a discovered base: the registration carries the base's credentials; a base that
 * does not answer gives a pairing error.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void pairingGivesTheBaseCredentialsOrAnError() throws Exception {
        World.start();
        Calls calls = new Calls();
        CloudManager.registerVBPairingListener(calls.as(CloudVBPairingListener.class));
        String installId = APPSettingsManager.getInstance(Host.app()).getSettings().installID();
        // This is a discovery result as the resolver would give it. The SSID is wrapped in double
        // quotes, the form Android uses for Wi-Fi network names.
        VBSRVResolverResult found = new VBSRVResolverResult(World.base.name(), World.base.ip(),
                "\"" + World.HOME_SSID + "\"");
        CloudManager cloud = CloudManager.getInstance(Host.app());

        cloud.sendVBPairing(found, Build.MODEL, installId);
        Host.waitFor(() -> calls.contains("onPairingSuccess"));
        // The first argument of onPairingSuccess is the new registration.
        VBRegistration reg = (VBRegistration) calls.args("onPairingSuccess")[0];
        // The base's first recorded device is this phone, and its credentials must match the ones
        // in the registration.
        BaseStation.Device device = World.base.devices().get(0);
        assertEquals(installId, device.uuid);
        assertEquals(Build.MODEL, device.name);
        assertEquals(World.base.uuid(), reg.baseuuid());
        assertEquals(World.base.name(), reg.basename());
        assertEquals(World.base.ip(), reg.getIpAddress());
        assertEquals("FR", reg.basecountry());
        // The registration lists exactly the SSID it was paired on, quotes included.
        assertEquals(Collections.singletonList(found.ssid()), reg.ssids());
        assertEquals(device.authKey, reg.authkey());
        assertEquals(device.sipUser, reg.sipusername());
        assertEquals(device.sipPassword, reg.sippassword());
        assertEquals(installId, reg.getSelfDevice().getUUID());

        // A stopped base cannot answer, so the next pairing request fails.
        World.base.stop();
        cloud.sendVBPairing(found, Build.MODEL, installId);
        Host.waitFor(() -> calls.contains("onPairingError"));
        // The error hands back the same discovery result, so the caller can tell which base
        // failed.
        assertEquals(found, calls.args("onPairingError")[0]);
        World.stop();
    }
}
