/*
 * Keeps one process-wide helper that checks Android runtime permissions, asks a Fragment to
 * request them, and reads whether device location is on. Each request is recorded in
 * GenericSettings before the system dialog opens. hasPermissionNeverAsk later combines that record
 * with the grant status and the Fragment's rationale flag. Call getInstance before anything else:
 * it captures the application context and the settings object that every other method uses.
 */
package com.lanvalio.appkit.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.lanvalio.appkit.GenericSettings;
import com.lanvalio.appkit.GenericSettingsManager;
import com.lanvalio.appkit.Log;

/**
 * The suppression covers the static instance holding a Context; init stores the application
 * context, not the passed one, so no Activity is kept by the singleton.
 */
@SuppressLint("StaticFieldLeak")
public final class PermissionUtils {

    private Context mContext = null;
    private GenericSettings mSettings = null;

    private static PermissionUtils instance;

    private PermissionUtils(Context context, String caller) {
        init(context, caller);
    }

    private void init(Context context, String caller) {
        Log.i("PermissionUtils", "Initializing from " + caller + " ...");
        mContext = context.getApplicationContext();
        mSettings = GenericSettingsManager.getInstance(mContext).getSettings();
    }

    /**
     * Only the first call's context is used to build the instance; contexts passed on later calls
     * are ignored.
     */
    public static synchronized PermissionUtils getInstance(Context context) {
        if (instance == null)
            instance = new PermissionUtils(context, Log.getCaller());
        return instance;
    }

    /* General functions */

    public boolean hasGranted(@NonNull String permission) {
        // Below API 23 permissions are granted at install time, so status stays PERMISSION_GRANTED
        // and the check returns true.
        int status = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            status = ContextCompat.checkSelfPermission(mContext, permission);
        return(status == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasMicrophoneGranted() {
        return hasGranted(Manifest.permission.RECORD_AUDIO);
    }

    public boolean hasReadContactsGranted() {
        return hasGranted(Manifest.permission.READ_CONTACTS);
    }

    public boolean hasFineLocationGranted() {
        return hasGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean shouldShowPermissionRationale(Fragment fragment,
                                                 @NonNull String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }

    public boolean shouldShowMicrophoneRationale(Fragment fragment) {
        return shouldShowPermissionRationale(fragment, Manifest.permission.RECORD_AUDIO);
    }

    public boolean shouldShowReadContactsRationale(Fragment fragment) {
        return shouldShowPermissionRationale(fragment, Manifest.permission.READ_CONTACTS);
    }

    public boolean shouldShowFineLocationRationale(Fragment fragment) {
        return shouldShowPermissionRationale(fragment, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean fineLocationRationaleShown() {
        return mSettings.permissionRationaleShown(Manifest.permission.ACCESS_FINE_LOCATION);
    }

	/**
	 * Reports denied-forever: not granted, requested before through requestPermission, and the
	 * system no longer offers a rationale. The requested check matters because
	 * shouldShowRequestPermissionRationale is also false before the first request, so without it a
	 * never-asked permission would look permanently denied.
	 */
	public boolean hasPermissionNeverAsk(Fragment fragment,
                                         @NonNull String permission) {
		boolean never = (!hasGranted(permission) &&
                mSettings.isRequestedPermission(permission) &&
                !shouldShowPermissionRationale(fragment, permission));
		return never;
	}

	public boolean hasMicrophoneNeverAsk(Fragment fragment) {
		return hasPermissionNeverAsk(fragment, Manifest.permission.RECORD_AUDIO);
	}

	public boolean hasReadContactsNeverAsk(Fragment fragment) {
		return hasPermissionNeverAsk(fragment, Manifest.permission.READ_CONTACTS);
	}

	public boolean hasFineLocationNeverAsk(Fragment fragment) {
		return hasPermissionNeverAsk(fragment, Manifest.permission.ACCESS_FINE_LOCATION);
	}

    /**
     * On KitKat and later, any location mode other than off counts as enabled. Any failure reading
     * the setting is swallowed, and the method returns false. Older versions count location as
     * enabled when the allowed-providers string is non-null and non-empty.
     */
    public boolean isLocationEnabled() {
        ContentResolver resolver = mContext.getContentResolver();
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE);
                enabled = (mode != Settings.Secure.LOCATION_MODE_OFF);
            }
            catch(Throwable t) {}
        } else {
            String allowed = Settings.Secure.getString(resolver,Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = (allowed != null && !allowed.isEmpty());
        }
        return enabled;
    }

    /**
     * The permission is recorded as requested before the dialog is launched; hasPermissionNeverAsk
     * depends on that record. The result arrives in the fragment's onRequestPermissionsResult with
     * requestCode, so the fixed codes below (0 microphone, 1 contacts, 4 fine location) must stay
     * distinct there.
     */
    public void requestPermission(Fragment fragment,
                                  @NonNull String permission, int requestCode) {
        mSettings.addRequestedPermission(permission);
        fragment.requestPermissions(new String[] { permission }, requestCode);
    }

    public void requestMicrophone(Fragment fragment) {
        requestPermission(fragment, Manifest.permission.RECORD_AUDIO, 0);
    }

    public void requestContacts(Fragment fragment) {
        requestPermission(fragment, Manifest.permission.READ_CONTACTS, 1);
    }

    public void requestFineLocation(Fragment fragment) {
        requestPermission(fragment, Manifest.permission.ACCESS_FINE_LOCATION, 4);
    }

    /**
     * Records in settings that the rationale for this permission was shown;
     * fineLocationRationaleShown reads it back for fine location.
     */
    public void setPermissionRationaleShown(@NonNull String permission) {
        mSettings.addPermissionRationaleShown(permission);
    }

    public void setFineLocationRationaleShown() {
        setPermissionRationaleShown(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
