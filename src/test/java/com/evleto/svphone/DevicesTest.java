/*
 * Checks the base's device list through CloudManager against the stubbed base. A tablet is
 * registered at the base before this phone's stored registration is created. The list is then
 * fetched, and the test waits for the listener callback before reading it. Unregistering the
 * tablet must leave only this phone, both at the base and in the devices stored for the base's
 * uuid. The Calls recorder is registered before the fetch so the change notification cannot be
 * missed.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.telephony.VBRegistrationManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import harness.Host;
import harness.World;
import stubs.BaseStation;

/**
 * Devices: the base's list is fetched with this phone first; unregistering another device removes
 * it at the base and in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void devicesListedAndUnregistered() throws Exception {
        World.start();
        // Although paired earlier, the tablet is expected at index 1 after the fetch, with this
        // phone at index 0.
        BaseStation.Device tablet = World.base.register(null, "Tablet"); // paired before this phone
        VBRegistration reg = World.stored();
        Calls calls = new Calls();
        VBRegistrationManager.registerVBRegistrationChangeListener(calls.as(VBRegistrationManagerListener.class));
        CloudManager cloud = CloudManager.getInstance(Host.app());

        cloud.fetchVBDevices(reg);
        // The fetch completes asynchronously, so reg.getDevices() is only read once
        // onVBDevicesChanged has been recorded.
        Host.waitFor(() -> calls.contains("onVBDevicesChanged"));
        List<VBDevice> devices = reg.getDevices();
        assertEquals(2, devices.size());
        assertEquals(reg.devuuid(), devices.get(0).getUUID());
        assertEquals(tablet.uuid, devices.get(1).getUUID());
        assertEquals("Tablet", devices.get(1).getName());

        cloud.unregisterVBDevice(reg, devices.get(1));
        // The wait is on the in-memory list. The lines below check that the base and the per-base
        // stored list (VBDevice.listAll) both dropped the tablet too.
        Host.waitFor(() -> reg.getDevices().size() == 1);
        assertEquals(1, World.base.devices().size());
        assertEquals(reg.devuuid(), World.base.devices().get(0).uuid);
        assertEquals(reg.devuuid(), reg.getDevices().get(0).getUUID());
        assertEquals(1, VBDevice.listAll(reg.baseuuid()).size());
        World.stop();
    }
}
