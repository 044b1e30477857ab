package com.evleto.svphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import harness.Host;
import harness.World;

/**
 * Follow-me: switching remote VoIP on updates the follow-me cloud; locally and always are saved;
 * with no network the switch is refused with its toast.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowmePageTest {

    @Test
    public void followme() throws Exception {
        World.start();
        VBRegistration reg = World.stored();
        Host.launch(MainActivity.class);
        // The follow-me row shows once the cloud has told the line's remote server
        Host.waitFor(() -> PhoneServiceBehaviorVB.isLocallyConnected() && reg.hasLineRemoteVoIPServer());
        View page = Pages.open(R.id.settings_voicebridge_followme_btn, VBSettingsFollowme.class);
        SwitchCompat enable = page.findViewById(R.id.vb_settings_followme_enable_switch);
        enable.performClick();
        Host.waitFor(World.cloud::voipOn);

        page.findViewById(R.id.vb_settings_followme_always_switch).performClick();
        assertTrue(self(reg).hasRemoteVoIPAlways());
        // Always: the VoIP service just started is replaced, and registers through follow-me
        Host.waitFor(PhoneServiceBehaviorVB::isRemotelyConnected);
        page.findViewById(R.id.vb_settings_followme_locally_switch).performClick();
        assertFalse(self(reg).isRemoteVoIPEnabled());

        Host.offline();
        enable.performClick();
        assertEquals(Host.app().getString(R.string.no_internet_connection_msg), ShadowToast.getTextOfLatestToast());
        Host.waitFor(enable::isChecked);
        assertTrue(World.cloud.voipOn());
        World.stop();
    }

    /** This phone's device as stored. */
    private static VBDevice self(VBRegistration reg) {
        return VBDevice.listAll(reg.baseuuid()).stream().filter(d -> d.getUUID().equals(reg.devuuid())).findFirst().get();
    }
}
