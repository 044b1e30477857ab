/*
 * Registers a second device at the base, opens the devices page and checks that this phone is
 * listed first in the normal text color and the other device in the disabled color. Renaming this
 * phone refuses an empty name, then saves the new name both in the row and in the stored VBDevice
 * list. Swiping the other row opens an unregister dialog whose confirmation removes that device at
 * the base and locally. Fifteen more devices are then added and the page reopened and scrolled,
 * and no visible row may show the info drawable.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import harness.Host;
import harness.World;

/**
 * Devices: the base's list; rename (an empty name refused); unregister another device.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesPageTest {

    @Test
    public void devices() throws Exception {
        World.start();
        VBRegistration reg = World.stored();
        World.base.register("other-uuid", "Tablet");
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        View page = Pages.open(R.id.settings_voicebridge_devices_btn, VBSettingsDevices.class);
        RecyclerView list = page.findViewById(R.id.vb_devices_list);
        // Two rows: this phone, registered by World.stored, and the tablet registered before
        // launch.
        Host.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Tablet", name(list.getChildAt(1)));
        // This phone, at home, is marked connected in the fetched list; the tablet is not
        assertEquals(Host.app().getColor(R.color.list_item_text), color(list.getChildAt(0)));
        assertEquals(Host.app().getColor(R.color.disabled), color(list.getChildAt(1)));

        // Rename this phone: an empty name is refused
        list.getChildAt(0).performClick();
        Host.run();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.vb_device_rename_name_wrapper).getRootView();
        EditText edit = dialog.findViewById(R.id.vb_device_rename_name);
        // Cleared so the first confirm meets an empty name.
        edit.setText("");
        dialog.findViewById(R.id.vb_device_rename_dialod_confirm).performClick();
        assertTrue(((TextInputLayout) dialog.findViewById(R.id.vb_device_rename_name_wrapper)).isErrorEnabled());
        edit.setText("Kitchen");
        dialog.findViewById(R.id.vb_device_rename_dialod_confirm).performClick();
        Host.run();
        assertEquals("Kitchen", name(list.getChildAt(0)));
        assertEquals("Kitchen", VBDevice.listAll(reg.baseuuid()).get(0).getDisplayName());

        // Swipe the tablet away and confirm: the base forgets it
        swipe(list, list.getChildAt(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.vb_device_unregister_dialod_confirm).performClick();
        Host.waitFor(() -> World.base.devices().size() == 1);
        // Waits on both the view and the stored rows, since they update separately.
        Host.waitFor(() -> list.getChildCount() == 1 && VBDevice.listAll(reg.baseuuid()).size() == 1);

        // A long list scrolled down: only this phone's row, the first, shows the done icon
        for (int i = 0; i < 15; i++) {
            World.base.register("device-" + i, "Device " + i);
        }
        // Leaving and reopening the page makes it fetch the longer list: this phone plus 15 new
        // devices gives the 16 items awaited.
        Host.back();
        RecyclerView longList = Pages.open(R.id.settings_voicebridge_devices_btn, VBSettingsDevices.class)
                .findViewById(R.id.vb_devices_list);
        Host.waitFor(() -> longList.getAdapter().getItemCount() == 16);
        // Four scrolls of one row's height move this phone's row, the first, out of view, so every
        // row still visible belongs to another device.
        for (int i = 0; i < 4; i++) {
            longList.scrollBy(0, longList.getChildAt(0).getHeight());
            Host.run();
        }
        // Rows are rebound while scrolling, so each visible row's icon must have been cleared when
        // it took another device.
        for (int i = 0; i < longList.getChildCount(); i++) {
            View row = longList.getChildAt(i);
            assertNull(((ImageView) row.findViewById(R.id.vb_device_info)).getDrawable());
        }
        World.stop();
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.vb_device_name)).getText().toString();
    }

    private static int color(View row) {
        return ((TextView) row.findViewById(R.id.vb_device_name)).getCurrentTextColor();
    }

    /** A finger slides the row to the right across the list. */
    private static void swipe(RecyclerView list, View row) throws Exception {
        // Every event shares the down time t; each move is stamped x ms later, so the gesture
        // crosses the list's width in 20-pixel steps.
        long t = SystemClock.uptimeMillis();
        // The vertical centre of the row is used for every event, so the motion is purely
        // horizontal.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int x = 20; x <= list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The final up lands at the list's right edge, 20 ms after the latest time a move could
        // carry.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + list.getWidth() + 20, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // The swipe counts as done only when the unregister dialog exists and is showing, so the
        // caller can press confirm at once.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.vb_device_unregister_dialod_confirm) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
