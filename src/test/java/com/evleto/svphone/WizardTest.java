package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * First run: the wizard's three steps, then the pager opens the Discover page.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @Test
    public void wizardLeadsToDiscover() throws Exception {
        World.start();
        Host.allow(Manifest.permission.ACCESS_FINE_LOCATION);
        // Leaving just after the last step: the wizard's delayed exit must not run on a detached
        // wizard, and it shows again at the next launch
        Host.launch(MainActivity.class);
        Screen.click(R.id.wizard_next_step);
        Screen.click(R.id.wizard_next_step);
        Screen.click(R.id.wizard_next_step);
        Host.back();
        Host.idle(1500);
        assertFalse(APPSettingsManager.getInstance(Host.app()).getSettings().wizardShown());

        Host.launch(MainActivity.class);
        ViewPager steps = Screen.view(R.id.wizard_viewpager);
        assertEquals(0, steps.getCurrentItem());
        Screen.click(R.id.wizard_next_step);
        Screen.click(R.id.wizard_next_step);
        assertEquals(2, steps.getCurrentItem());
        assertEquals("Discover base", Screen.text(R.id.wizard_next_step));
        Screen.click(R.id.wizard_next_step);
        Host.waitFor(() -> Screen.shown(R.id.settings_discover_voicebridge_list));
        assertTrue(APPSettingsManager.getInstance(Host.app()).getSettings().wizardShown());
        World.stop();
    }
}
