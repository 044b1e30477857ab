/*
 * Launches MainActivity with a stored pairing and checks the pager. It has three tabs, identified
 * by their content descriptions, and starts on the dialpad page. The header status text follows
 * the Wi-Fi network. Screen.record captures each distinct header text in order, so the final list
 * also proves that no extra state was shown between the expected ones.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import harness.Host;
import harness.World;

/**
 * A paired phone starts on the pager, whose header follows the registration state.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    @Test
    public void pagerShowsTabsAndRegistrationState() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        TabLayout tabs = Screen.view(R.id.tabs_container);
        assertEquals("UIHistory", tabs.getTabAt(0).getContentDescription());
        assertEquals("DialPad", tabs.getTabAt(1).getContentDescription());
        assertEquals("Contacts", tabs.getTabAt(2).getContentDescription());
        // Page 1, the dialpad, is the starting page.
        assertEquals(1, ((ViewPager) Screen.view(R.id.viewpager)).getCurrentItem());

        TextView status = Screen.view(R.id.header_status);
        // Recording starts before any wait, so the registering text shown at launch is captured
        // too.
        List<String> header = Screen.record(R.id.header_status);
        // The header is empty once the phone is registered on the home Wi-Fi.
        Host.waitFor(() -> status.getText().length() == 0);
        // Joining a network other than home makes the header show a prompt to connect to the home
        // Wi-Fi.
        Host.wifi("Cafe");
        Host.waitFor(() -> status.getText().length() > 0);
        Host.wifi(World.HOME_SSID);
        Host.waitFor(() -> status.getText().length() == 0);
        String registering = "Registering with VoiceBridge-1A2B…";
        // Each text appears once: registering, cleared, the away prompt, registering again after
        // returning home, then cleared.
        assertEquals(Arrays.asList(registering, "", "Connect your Android phone to the home Wi-Fi", registering, ""),
                header);
        World.stop();
    }
}
