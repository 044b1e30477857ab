/*
 * Checks that line settings round-trip through the base via CloudManager. The line is fetched and
 * stored with its country and name. Area codes are then added, removed, and sent. Finally the
 * country is saved and sent. After each send the test waits for one more PARAM_LINE_PSTN callback,
 * then checks that the stub base and the stored line entry agree.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.telephony.VBRegistrationManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import harness.Host;
import harness.World;

/**
 * Line details: fetched from the base and stored; area code and country edits made as the
 * settings pages make them reach the base and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class LineDetailsTest {

    /**
     * Each fetch or send produces one such callback, so the expected count climbs 1, 2, 3, 4 in
     * step with the four round trips.
     */
    private static final String CHANGED = "onVBParametersChanged PARAM_LINE_PSTN";

    @Test
    public void lineDetailsAndEditsGoThroughTheBase() throws Exception {
        World.start();
        VBRegistration reg = World.stored();
        Calls calls = new Calls();
        VBRegistrationManager.registerVBRegistrationChangeListener(calls.as(VBRegistrationManagerListener.class));
        CloudManager cloud = CloudManager.getInstance(Host.app());

        cloud.fetchVBLineDetails(reg);
        Host.waitFor(() -> calls.count(CHANGED) == 1);
        assertEquals("FR", reg.getVBLineEntry().getCountry());
        assertEquals("Line 1", reg.getVBLineEntry().getName());

        // Edits only change the local registration; nothing reaches the base until
        // sendUpdateAreaCodes.
        reg.addAreaCode("01");
        reg.addAreaCode("02");
        cloud.sendUpdateAreaCodes(reg);
        Host.waitFor(() -> calls.count(CHANGED) == 2);
        assertEquals(Arrays.asList("01", "02"), World.base.line().areaCodes);
        // The line entry stores the codes as one comma-joined string, so ["01","02"] reads back as
        // "01,02".
        assertEquals("01,02", reg.getVBLineEntry().getAreaCodes());

        reg.removeAreaCode("01");
        cloud.sendUpdateAreaCodes(reg);
        Host.waitFor(() -> calls.count(CHANGED) == 3);
        assertEquals(Collections.singletonList("02"), World.base.line().areaCodes);
        assertEquals(Collections.singletonList("02"), reg.areaCodes());

        // The country is saved before sending, as the settings page does, so the send reads the
        // new value.
        reg.setBaseCountry("IT").save();
        cloud.sendUpdateCountryCode(reg);
        Host.waitFor(() -> calls.count(CHANGED) == 4);
        assertEquals("IT", World.base.line().country);
        assertEquals("IT", reg.getVBLineEntry().getCountry());
        World.stop();
    }
}
