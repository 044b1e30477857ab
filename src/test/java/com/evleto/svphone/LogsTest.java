/*
 * Sends feedback from code once PhoneService is locally connected to the base. It checks that the
 * follow-me cloud got one log report, tagged with this install's id. The report's logfile must be
 * a zip archive. The base must also get one log request.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import harness.Host;
import harness.World;
import stubs.FollowmeCloud;

/**
 * Logs: sending feedback while at home uploads the zipped app logs to follow-me and asks the base
 * for its log report.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void feedbackUploadsLogsAndAsksTheBase() throws Exception {
        World.start();
        World.stored();
        // The base is only reachable once the service is locally connected, which the wait below
        // ensures.
        PhoneService.start(Host.app());
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);

        VBSettingsFeedback.sendFeedback(Host.app());
        Host.waitFor(() -> World.cloud.logReports().size() == 1 && World.base.logsReports() == 1);
        FollowmeCloud.LogReport report = World.cloud.logReports().get(0);
        assertEquals(APPSettingsManager.getInstance(Host.app()).getSettings().installID(), report.installId);
        // A zip archive begins with the bytes "PK". ISO-8859-1 maps each byte to one character, so
        // the first two bytes decode exactly.
        assertEquals("PK", new String(report.parts.get("logfile"), 0, 2, StandardCharsets.ISO_8859_1));
        World.stop();
    }
}
