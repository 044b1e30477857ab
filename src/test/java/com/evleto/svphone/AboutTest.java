/*
 * Drives the privacy and version items of the settings page in a Robolectric run that loads the
 * debug build's resource package. A browser activity with an http VIEW filter is registered on the
 * shadow package manager before launch, so the privacy item's intent can resolve and be read back.
 * The long press on the version must show the bug-report toast, and one log report must then reach
 * both the cloud and the base.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Properties;

import harness.Host;
import harness.World;

/**
 * The privacy policy opens in a browser; in a debug build, a long press on the version sends the
 * logs.
 */
@RunWith(AboutTest.DebugBuild.class)
public class AboutTest {

    /**
     * Runs the app as its debug build: the same code and resources under the debug application id
     * (build/aars.sh makes its package with aapt's --rename-manifest-package, as the Android build
     * does for a debug variant).
     */
    public static class DebugBuild extends RobolectricTestRunner {
        public DebugBuild(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // Copies every property Robolectric found, so only the resource package path differs
            // from a normal run.
            properties.putAll(super.getBuildSystemApiProperties());
            // Only the file name changes: a path naming resources.ap_ now names
            // resources-debug.ap_. A path without that name stays as it was.
            properties.setProperty("android_resource_apk",
                    properties.getProperty("android_resource_apk").replace("resources.ap_", "resources-debug.ap_"));
            return properties;
        }
    }

    @Test
    public void privacyPolicyAndLogs() throws Exception {
        World.start();
        World.stored();
        // A browser is installed
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(Host.app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, filter);
        Host.launch(MainActivity.class);
        // The settings items are used only once the service reports a local connection.
        Host.waitFor(PhoneServiceBehaviorVB::isLocallyConnected);

        View settings = Pages.settings();
        settings.findViewById(R.id.settings_privacy_policy_container).performClick();
        // The click must have started exactly the activity read here; its action and data are
        // checked next.
        Intent browse = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.vendor.example/privacy/", browse.getDataString());

        assertTrue(((TextView) settings.findViewById(R.id.settings_app_version)).getText().toString().endsWith("[debug]"));
        settings.findViewById(R.id.settings_app_version_container).performLongClick();
        assertEquals(Host.app().getString(R.string.pref_application_send_bug_report), ShadowToast.getTextOfLatestToast());
        // Both counters must move: one report arrives at the cloud and the base counts one logs
        // request.
        Host.waitFor(() -> World.cloud.logReports().size() == 1 && World.base.logsReports() == 1);
        World.stop();
    }
}
