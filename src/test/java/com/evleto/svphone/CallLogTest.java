/*
 * Seeds the base with two calls and starts the service. On each missed-call notice sent through
 * World.peer, it waits until the app's cache holds the base's new entries, newest first. A Calls
 * proxy records what the EventsManager listener receives, so the computed sections are read from
 * the last onEventSectionsComputed call. Removing cache entry 0 must remove that call at the base,
 * in the cache, and in the stored CLentry rows.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.timeline.CLCache;
import com.evleto.svphone.timeline.EventsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import harness.Host;
import harness.World;
import stubs.BaseStation;

/**
 * Call log: when the base's line reports a missed call, the app fetches the base's new entries,
 * saves them newest first and computes their sections; a deleted entry goes at the base and in the
 * app.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /**
     * The same notice text is sent twice; each time it prompts a fetch of the entries the cache
     * lacks.
     */
    private static final String MISSED_CALLS = "EV=UNSOLICITED_NOTIFY;JACCOUNT=${JACCOUNT};\n"
            + "Event: missed-call-summary\nMissed-Calls-Waiting: yes\nMissed-Calls: 1/0";

    @Test
    public void callLogFetchedAndDeleted() throws Exception {
        World.start();
        VBRegistration reg = World.stored();
        World.base.addCall("incoming", "0140000001", "Ada");
        World.base.addCall("outgoing", "0140000002", "Bob");
        Calls calls = new Calls();
        EventsManager events = EventsManager.getInstance(Host.app());
        events.registerCallLogsChangeListener(calls.as(EventsManager.CallLogsChangeListener.class));
        PhoneService.start(Host.app());
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        CLCache cache = events.getCLCache();

        World.base.addCall("missed", "0140000003", "Cy");
        World.peer(MISSED_CALLS);
        // The wait also requires a non-empty section list, since an earlier computation may have
        // reported none.
        Host.waitFor(() -> cache.size() == 3 && calls.contains("onEventSectionsComputed")
                && !((List<?>) calls.args("onEventSectionsComputed")[0]).isEmpty());
        assertEquals("0140000003", cache.get(0).number());
        // The missed call sits at index 0 and the first seeded call at index 2, so the order is
        // newest first.
        assertEquals("0140000001", cache.get(2).number());
        List<?> sections = (List<?>) calls.args("onEventSectionsComputed")[0];
        EventsManager.EventSection today = (EventsManager.EventSection) sections.get(0);
        assertEquals(EventsManager.EventSectionType.TODAY, today.getType());
        assertEquals(0, today.getFirstPosition());

        BaseStation.Call newest = World.base.addCall("missed", "0140000004", "Di");
        World.peer(MISSED_CALLS);
        Host.waitFor(() -> cache.size() == 4);
        assertEquals("0140000004", cache.get(0).number());
        assertEquals(4, CLentry.listAll(reg.baseuuid()).size());

        events.removeCLentry(0); // swiped away in History
        Host.waitFor(() -> World.base.calls().size() == 3);
        // The removed call is identified by uuid, because the count alone would not show which
        // call went.
        for (BaseStation.Call call : World.base.calls()) {
            assertFalse(call.uuid == newest.uuid);
        }
        assertEquals(3, cache.size());
        assertEquals(3, CLentry.listAll(reg.baseuuid()).size());
        World.stop();
    }
}
