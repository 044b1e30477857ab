/*
 * Fills the contacts provider with one contact that has a single number and one that has two,
 * grants READ_CONTACTS and opens the contacts tab. Tapping the single-number contact dials at
 * once. Tapping the other opens a bottom sheet; choosing a number there dials it and closes the
 * sheet.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Dialog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import harness.Host;
import harness.World;
import stubs.ContactsProvider;

/**
 * Calling a contact: one with a single number at once, one with several through the sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCallTest {

    @Test
    public void callContacts() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .add("Alice", "0611223344", Phone.TYPE_MOBILE)
                .add("Bob", "0140000001", Phone.TYPE_HOME)
                .add("Bob", "0611000002", Phone.TYPE_MOBILE);
        Host.allow(Manifest.permission.READ_CONTACTS);
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        // Tab index 2 holds the contacts page.
        Screen.tab(2);
        Screen.click("Alice");
        assertEquals("Alice", Screen.text(R.id.dialpad_remote_name));
        Host.waitFor(() -> World.engineCommands().contains("CMD=CALL;DEST=0611223344"));
        // Releasing the first call returns to the list before the second contact is tapped.
        Screen.click(R.id.dialpad_release_btn);

        Screen.click("Bob");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup numbers = sheet.findViewById(R.id.contact_bottomsheet_numbers);
        // Rows alternate number and divider, so index 2 is the second number: 0 is the first, 1 a
        // divider.
        numbers.getChildAt(2).performClick(); // second number (each is followed by a divider)
        // Runs the queued work so the sheet's choice reaches the dial screen before it is checked.
        Host.run();
        assertEquals("Bob", Screen.text(R.id.dialpad_remote_name));
        Host.waitFor(() -> World.engineCommands().contains("CMD=CALL;DEST=0611000002"));
        assertFalse(sheet.isShowing());
        World.stop();
    }
}
