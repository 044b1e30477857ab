/*
 * Fills the Feedback settings page and sends it twice. The first time the email has no '@' and the
 * form's email field must show an error. The second time the email is valid, so the app uploads a
 * log report to the follow-me cloud and asks the base for its logs. The email is also saved in the
 * app settings. The page must then close back to the main pager. The phone has to be locally
 * connected first so the request to the base can go through.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.Host;
import harness.World;

/**
 * Feedback: an invalid email is refused; a valid form uploads the logs to follow-me and, at home,
 * asks the base for its report.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedback() throws Exception {
        World.start();
        World.stored();
        Host.launch(MainActivity.class);
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);
        View page = Pages.open(R.id.settings_voicebridge_feedback_btn, VBSettingsFeedback.class);
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        ((EditText) page.findViewById(R.id.feedback_email)).setText("ada.example.org");
        ((EditText) page.findViewById(R.id.feedback_description)).setText("Calls drop after a minute");
        // The send action is triggered through the toolbar menu, as a user tap would do.
        toolbar.getMenu().performIdentifierAction(R.id.menu_feedback_send, 0);
        // The malformed address must be caught on the form itself, shown as an error on the email
        // field's wrapper.
        assertTrue(((TextInputLayout) page.findViewById(R.id.feedback_email_wrapper)).isErrorEnabled());

        ((EditText) page.findViewById(R.id.feedback_email)).setText("ada@example.org");
        toolbar.getMenu().performIdentifierAction(R.id.menu_feedback_send, 0);
        // The cloud upload and the base request finish independently, so both counts are waited on
        // together. Each must be exactly 1, so the refused first send produced neither.
        Host.waitFor(() -> World.cloud.logReports().size() == 1 && World.base.logsReports() == 1);
        assertTrue(World.cloud.logReports().get(0).parts.containsKey("logfile"));
        // A successful send also stores the entered address in the app settings.
        assertEquals("ada@example.org", APPSettingsManager.getInstance(Host.app()).getSettings().email());
        Host.waitFor(() -> Pages.shown(UIMainPager.class) != null);
        World.stop();
    }
}
