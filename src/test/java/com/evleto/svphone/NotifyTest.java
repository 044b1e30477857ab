/*
 * Sends unsolicited NOTIFY events from the simulated peer to a registered phone and checks two
 * paths. A line summary is parsed into a VoIPNotifyLine and given to the registered line-status
 * listener. A missed-call summary makes the app fetch the base's call log into CLentry storage.
 * Phone.registered must run first so the account exists, and tearDown stops the world after the
 * test.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import com.lanvalio.jbsip.VoIPNotifyLine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import harness.Host;
import harness.World;

/**
 * NOTIFYs from the base: a line summary reaches the line status listeners; a missed-call summary
 * makes the app fetch the base's call log.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    @After
    public void tearDown() {
        World.stop();
    }

    @Test
    public void lineSummaryIsHeardAndMissedCallsAreFetched() throws Exception {
        Phone phone = Phone.registered();
        List<VoIPNotifyLine> lines = new ArrayList<>();
        // The listener keeps each parsed line in the order it arrives, so index 0 is the first
        // summary.
        PhoneService.registerLineStatusEventListener(lines::add);
        World.peer("EV=UNSOLICITED_NOTIFY;JACCOUNT=${JACCOUNT};\nEvent: line-summary\nLineID: 1\n"
                + "Line-Country: FR\nLine-Status: InCall\nRemote-Number: 0123456789\nRemote-Name: Bob");
        // Delivery is asynchronous, so the asserts wait for the first line.
        Host.waitFor(() -> !lines.isEmpty());
        assertEquals(VoIPNotifyLine.LineStatus.INCALL, lines.get(0).getLineStatus());
        assertEquals("0123456789", lines.get(0).getRemoteNumber());

        // The call is added to the stub base before the NOTIFY, so the fetch that the NOTIFY
        // triggers finds exactly one entry.
        World.base.addCall("missed", "0611223344", "Carol");
        World.peer("EV=UNSOLICITED_NOTIFY;JACCOUNT=${JACCOUNT};\nEvent: missed-call-summary\n"
                + "Missed-Calls-Waiting: yes\nMissed-Calls: 1/0");
        // Entries are looked up by the base uuid of the stored registration, and the wait ends
        // when exactly one has been stored.
        Host.waitFor(() -> CLentry.listAll(phone.registration.baseuuid()).size() == 1);
        assertEquals("0611223344", CLentry.listAll(phone.registration.baseuuid()).get(0).number());
    }
}
