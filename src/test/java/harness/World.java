package harness;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.evleto.svphone.APPSettingsManager;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.BaseStation;
import stubs.FollowmeCloud;

/**
 * The world around the phone for a test or a run: a base on the home Wi-Fi, the follow-me
 * cloud, and the SIP engine stand-in's files.
 */
public final class World {

    public static final String HOME_SSID = "HomeNet";

    public static BaseStation base;
    public static FollowmeCloud cloud;

    private World() {
    }

    /**
     * Starts the base and the cloud, joins the home Wi-Fi, allows the microphone and points the
     * app at the cloud stand-in.
     */
    public static void start() throws Exception {
        // Each test JVM of a parallel run has its own loopback address for the base's port 443.
        base = new BaseStation("VoiceBridge-1A2B", "127.0.0." + (10 + Integer.getInteger("fork", 1)));
        base.start();
        cloud = new FollowmeCloud(base);
        cloud.start();
        APPSettingsManager.getInstance(Host.app()).getSettings().setCloudUrl(cloud.url());
        Host.allow(Manifest.permission.RECORD_AUDIO);
        Host.wifi(HOME_SSID);
    }

    public static void stop() {
        if (cloud != null) {
            cloud.stop();
        }
        if (base != null) {
            base.stop();
        }
    }

    /**
     * The phone as an earlier pairing left it: known to the base, its registration stored.
     */
    public static VBRegistration stored() {
        String installId = APPSettingsManager.getInstance(Host.app()).getSettings().installID();
        VBRegistrationManager manager = VBRegistrationManager.getInstance(Host.app());
        BaseStation.Device device = base.register(installId, Build.MODEL);
        VBRegistration reg = new VBRegistration("\"" + HOME_SSID + "\"", base.name(), base.uuid(), device.sipUser,
                device.sipPassword, device.uuid, device.name, device.authKey);
        reg.setIpAddress(base.ip()).setBaseCountry(base.line().country);
        manager.updateRegistrations(reg);
        // Pairing found the base on the Wi-Fi, which needs the location permission the user gave;
        // the user also took the app off battery optimisation when the app asked.
        Host.allow(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
        return reg;
    }

    /**
     * The commands the SIP engine got so far.
     */
    public static String engineCommands() throws Exception {
        File log = new File(Host.app().getFilesDir(), "baresip_commands.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Events a SIP peer sends to the engine (separated by lines of "%%"; ${JACCOUNT} is the
     * registered account); waits until the engine took them.
     */
    public static void peer(String events) throws Exception {
        File inject = new File(Host.app().getFilesDir(), "baresip_inject");
        File tmp = new File(Host.app().getFilesDir(), "baresip_inject.tmp");
        Host.waitFor(() -> !inject.exists());
        Files.write(tmp.toPath(), events.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(inject)) {
            throw new IllegalStateException("cannot write " + inject);
        }
        Host.waitFor(() -> !inject.exists());
    }
}
