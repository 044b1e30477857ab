/*
 * Exercises the History tab against the base's call log. One call is present before launch, and a
 * second is added after connecting and announced with a missed-call notification so the list
 * refreshes. Both appear under a single "Today" subheader, newest first. Swiping a row deletes it
 * at the base. Tapping a row calls the number back, and the info button opens the details. When
 * the line's country switches to Argentina, calling back must first offer a mobile-or-landline
 * choice in a bottom sheet.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.BottomSheetDialog;

import com.evleto.svphone.telephony.VBCountryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import harness.Host;
import harness.World;

/**
 * History: the base's call log in sections; tap calls back (in Argentina through the mobile or
 * landline choice), info opens the details, swipe deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyListCallDetailsDelete() throws Exception {
        World.start();
        World.stored();
        // Present before launch, so it is part of the first fetch.
        World.base.addCall("incoming", "0140000001", "Ada");
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        // Added after the connection. Only the missed-call-summary event below makes the app fetch
        // it.
        World.base.addCall("missed", "0611223344", "Carol");
        World.peer("EV=UNSOLICITED_NOTIFY;JACCOUNT=${JACCOUNT};\nEvent: missed-call-summary\n"
                + "Missed-Calls-Waiting: yes\nMissed-Calls: 1/0");
        Screen.tab(0);
        Host.waitFor(() -> Screen.texts(R.id.cl_name_number).size() == 2);
        assertEquals(Arrays.asList("Today"), Screen.texts(R.id.list_subheader_text));
        // Carol, added last, is listed above Ada.
        assertEquals(Arrays.asList("Carol", "Ada"), Screen.texts(R.id.cl_name_number));

        // Index 1 of the content holders is Ada's row, the older call.
        Screen.swipeRight(Screen.find(v -> v.getId() == R.id.cl_content_holder).get(1));
        // The deletion has to reach the base, not just the list.
        Host.waitFor(() -> World.base.calls().size() == 1);
        assertEquals(Arrays.asList("Carol"), Screen.texts(R.id.cl_name_number));

        // Tapping a row calls the number back, so the engine receives a CALL to that number.
        Screen.click(R.id.cl_details);
        assertEquals("Carol", Screen.text(R.id.dialpad_remote_name));
        Host.waitFor(() -> World.engineCommands().contains("CMD=CALL;DEST=0611223344"));
        Screen.click(R.id.dialpad_release_btn);

        Screen.click(R.id.cl_info);
        assertEquals("Carol", Screen.text(R.id.cldetails_name));

        // The base's line turns out to be in Argentina while the list is shown: calling back
        // asks for mobile or landline
        Host.activity().onBackPressed();
        // Runs the tasks queued by leaving the call screen before the country changes.
        Host.run();
        World.peer("EV=UNSOLICITED_NOTIFY;JACCOUNT=${JACCOUNT};\nEvent: line-summary\nLineID: 1\n"
                + "Line-Country: AR\nLine-Status: Idle");
        // The country change is applied asynchronously; the tap below needs it in place.
        Host.waitFor(() -> VBCountryManager.getInstance(Host.app()).isCurrentCountryAR());
        Screen.click(R.id.cl_details);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        World.stop();
    }
}
