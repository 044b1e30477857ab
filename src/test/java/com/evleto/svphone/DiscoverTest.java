/*
 * Walks the Discover settings page from listing to pairing. The page's list must fill with the one
 * base the stubbed world announces, showing its name. Tapping that row must pair the phone with
 * the base and start a local SIP registration. The settings must then hand back to the main pager.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * Discover: the base found through DNS-SD is listed; tapping it pairs, SIP registration starts
 * and the settings return to the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Test
    public void discoverAndPair() throws Exception {
        World.start();
        // Set before launch so the activity starts with the wizard already marked as shown.
        APPSettingsManager.getInstance(Host.app()).getSettings().setWizardShown(true);
        Host.launch(MainActivity.class);
        View page = Pages.open(R.id.settings_voicebridge_discover_btn, VBSettingsDiscover.class);
        RecyclerView list = page.findViewById(R.id.settings_discover_voicebridge_list);
        // Exactly one row, since the world holds a single base.
        Host.waitFor(() -> list.getChildCount() == 1);
        TextView name = list.getChildAt(0).findViewById(R.id.settings_vb_name);
        assertEquals(World.base.name(), name.getText().toString());

        list.getChildAt(0).performClick();
        // Pairing is asynchronous; the REGISTER check below only makes sense once the local
        // connection is up.
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        assertTrue(World.engineCommands().contains("REGISTER"));
        // The phone is now the base's only device.
        assertEquals(1, World.base.devices().size());
        Host.waitFor(() -> Pages.shown(UIMainPager.class) != null);
        World.stop();
    }
}
