/*
 * Opens the country page for a base set to France, scrolls the RecyclerView to Argentina's index
 * taken from VBSupportedCountries and taps it, then waits for the base's line to report AR. From
 * there it opens the area-code page and checks that the add dialog flags an empty code. It adds a
 * code typed with spaces and expects the trimmed code at the base, then removes it.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBSupportedCountries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import harness.Host;
import harness.World;

/**
 * Country: the list, choosing one changes the base's country. Area codes: add (an empty code
 * refused), remove; the base is updated.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    @Test
    public void countryAndAreaCodes() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        View page = Pages.open(R.id.settings_voicebridge_country_btn, VBSettingsCountry.class);
        assertEquals("France", ((TextView) page.findViewById(R.id.settings_country_current)).getText().toString());

        // Argentina, further down the list
        RecyclerView list = page.findViewById(R.id.voicebridge_country_list);
        VBSupportedCountries countries = VBCountryManager.getInstance(Host.app()).getVBSupportedCountries();
        int ar = countries.indexOf(countries.getByIsoName("AR"));
        // Rows off screen have no holder, so the list scrolls to the position and waits until a
        // holder is laid out before clicking.
        list.scrollToPosition(ar);
        Host.waitFor(() -> list.findViewHolderForAdapterPosition(ar) != null);
        list.findViewHolderForAdapterPosition(ar).itemView.performClick();
        Host.waitFor(() -> World.base.line().country.equals("AR"));
        assertEquals("Argentina", ((TextView) page.findViewById(R.id.settings_country_current)).getText().toString());

        // Its area codes: an empty one is refused, one added, then removed
        page.findViewById(R.id.settings_country_areacodes_info).performClick();
        Host.run();
        View codes = Pages.shown(VBSettingsAreaCodes.class);
        codes.findViewById(R.id.settings_voicebridge_areacodes_fab).performClick();
        // The dialog's root view is reached through one of its fields, and all further lookups go
        // through that root.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.settings_voicebridge_areacode_wrapper).getRootView();
        // Pressing add with the field still empty must turn on the wrapper's error state.
        dialog.findViewById(R.id.settings_voicebridge_areacode_dialog_add).performClick();
        assertTrue(((TextInputLayout) dialog.findViewById(R.id.settings_voicebridge_areacode_wrapper)).isErrorEnabled());
        ((EditText) dialog.findViewById(R.id.settings_voicebridge_areacode)).setText(" 11 ");
        dialog.findViewById(R.id.settings_voicebridge_areacode_dialog_add).performClick();
        // The text was typed with spaces around it; the base must receive the code trimmed to 11.
        Host.waitFor(() -> World.base.line().areaCodes.equals(Arrays.asList("11")));

        RecyclerView areaCodes = codes.findViewById(R.id.settings_voicebridge_areacodes_list);
        Host.waitFor(() -> areaCodes.getChildCount() == 1);
        // Tapping the info view of the only row removes the code, leaving the base's list empty.
        areaCodes.getChildAt(0).findViewById(R.id.voicebridge_areacode_info).performClick();
        Host.waitFor(() -> World.base.line().areaCodes.equals(Collections.emptyList()));
        World.stop();
    }
}
