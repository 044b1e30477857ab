/*
 * Walks through the base settings page for one registered phone, starting with its header fields.
 * It then covers the firmware upgrade offered when the base reports a newer version, moving the
 * home Wi-Fi to a new network, reboot, and unregistering. Last, it pairs again and runs a factory
 * reset. Each dialog action goes through confirm, which runs pending work between the tap and the
 * dialog button.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import harness.Host;
import harness.World;

/**
 * The base page: what it shows, home Wi-Fi networks, firmware upgrade, reboot, unregister and
 * factory reset, against the base stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePageTest {

    @Test
    public void basePage() throws Exception {
        World.start();
        VBRegistration reg = World.stored();
        // Set before launch so the firmware check finds 1.5.0 newer than the base's 1.4.2 shown
        // below, and offers the snackbar.
        World.base.setAvailableVersion("1.5.0");
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        View page = Pages.open(R.id.settings_voicebridge_base_btn, VBSettingsBase.class);
        assertEquals(World.base.name(), text(page, R.id.vb_current_name));
        assertEquals(Host.app().getString(R.string.pref_system_network_connected), text(page, R.id.vb_current_status));
        assertEquals("Version 1.4.2", text(page, R.id.vb_current_version));
        assertEquals(World.base.ip(), text(page, R.id.vb_base_ipaddr));

        // The firmware check offers the upgrade; its action starts it
        Host.waitFor(() -> page.findViewById(R.id.snackbar_action) != null);
        page.findViewById(R.id.snackbar_action).performClick();
        Host.waitFor(() -> World.base.upgrades() == 1);
        assertEquals(Host.app().getString(R.string.update_starting), ShadowToast.getTextOfLatestToast());

        // On another network the page offers to add it; the old one is then removed
        Host.wifi("Office");
        ViewGroup wifi = page.findViewById(R.id.vb_base_wifi_list);
        // Three rows appear once the page sees the new network. Index 2 is confirmed first to add
        // it, then index 0 to remove the old home network.
        Host.waitFor(() -> wifi.getChildCount() == 3);
        confirm(wifi.getChildAt(2), R.id.appkit_dialog_noyes_action_confirm);
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        confirm(wifi.getChildAt(0), R.id.appkit_dialog_noyes_action_confirm);
        // After both changes the registration holds only the new network, stored with surrounding
        // quotes.
        assertEquals(Arrays.asList("\"Office\""), reg.ssids());
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);

        confirm(page.findViewById(R.id.vb_base_reboot), R.id.vb_base_reboot_dialod_reboot);
        Host.waitFor(() -> World.base.reboots() == 1);
        assertEquals(World.base.name(), text(page, R.id.vb_current_name));

        // Unregister: the base forgets the phone, the registration goes
        confirm(page.findViewById(R.id.vb_current_info), R.id.vb_base_unregister_dialod_forget);
        Host.waitFor(() -> World.base.devices().isEmpty());
        // Unregistering also clears the local registration, so the service is no longer connected.
        assertNull(PhoneServiceBehaviorVB.getVBRegistration(Host.app()));
        assertFalse(PhoneServiceBehaviorVB.isConnected());

        // Paired again, then factory reset
        World.stored();
        Host.wifi(World.HOME_SSID);
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        confirm(page.findViewById(R.id.vb_base_factory_reset), R.id.vb_base_factoryreset_dialod_factoryreset);
        Host.waitFor(() -> World.base.factoryResets() == 1);
        // After the reset no registration of any base remains stored.
        assertTrue(VBRegistrationManager.getInstance(Host.app()).registrationsEmpty());
        World.stop();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the view, then the dialog's button. */
    static void confirm(View view, int button) {
        // Host.run after the tap lets the dialog open; the second Host.run lets the chosen
        // action's queued work proceed before the caller checks results.
        view.performClick();
        Host.run();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Host.run();
    }
}
