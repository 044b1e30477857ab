/*
 * Copies a number to the clipboard, pastes it into the dialpad from the popup menu the header
 * shows on a long click, and calls it. The test waits for a connection first. The header then
 * shows the pasted number in display form, and the call button sends its dialable form to the
 * engine.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * A number copied elsewhere is pasted from the header's menu into the dialpad, and called.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteTest {

    @Test
    public void pasteNumberIntoDialpad() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isConnected);
        ((ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("number", "06-11-22-33-44"));
        // A long click on the header opens the popup, and Host.run lets it show before
        // Robolectric's latest popup window is read.
        Screen.view(R.id.header_status).performLongClick();
        Host.run();
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // The test takes the first menu entry to be paste.
        items.performItemClick(items.getChildAt(0), 0, 0);
        Host.run();
        // The dashes are replaced by the display grouping, so "06-11-22-33-44" becomes "06 11 22
        // 33 44".
        assertEquals("06 11 22 33 44", Screen.text(R.id.header_status));
        Screen.click(R.id.dialpad_call_btn);
        // The CALL command carries the digits only: 0611223344.
        Host.waitFor(() -> World.engineCommands().contains("CMD=CALL;DEST=0611223344"));
        World.stop();
    }
}
