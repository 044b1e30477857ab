/*
 * Loads three phone rows for two people into the contacts provider and checks that the contacts
 * tab shows each person once. The search field must narrow the list by a partial name in a
 * different case. The details page must list every number of the chosen contact in spaced form.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import harness.Host;
import harness.World;
import stubs.ContactsProvider;

/**
 * The contacts page lists the phone's contacts; search filters them; details show a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void listSearchDetails() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .add("Alice", "0611223344", Phone.TYPE_MOBILE)
                .add("Bob", "0140000001", Phone.TYPE_HOME)
                .add("Bob", "0611000002", Phone.TYPE_MOBILE);
        Host.allow(Manifest.permission.READ_CONTACTS);
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Screen.tab(2);
        // Two names for three rows: entries are grouped by person, not by number.
        Host.waitFor(() -> Screen.texts(R.id.contact_display_name).size() == 2);
        assertEquals(Arrays.asList("Alice", "Bob"), Screen.texts(R.id.contact_display_name));

        Screen.click(R.id.page_contacts_fab);
        ((SearchView) Screen.view(R.id.contact_search)).setQuery("bo", false);
        // Lets the filtering triggered by the query finish before the list is read.
        Host.run();
        assertEquals(Arrays.asList("Bob"), Screen.texts(R.id.contact_display_name));
        Screen.click(R.id.contact_info);
        assertEquals("Bob", Screen.text(R.id.contact_details_name));
        // Numbers are shown in pairs of digits, in the order their rows were added.
        assertEquals(Arrays.asList("01 40 00 00 01", "06 11 00 00 02"), Screen.texts(R.id.contact_details_number));
        World.stop();
    }
}
