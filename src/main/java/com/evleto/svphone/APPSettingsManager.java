/*
 * Lazily creates one shared wrapper around the GenericSettingsManager instance and exposes its
 * settings as APPSettings. On first creation only, once the wrapped manager is set, it stores a
 * default terminated tone that points at a raw resource of this package.
 */
package com.evleto.svphone;

import android.content.Context;
import android.net.Uri;

import com.lanvalio.appkit.GenericSettingsManager;

final public class APPSettingsManager {

    private static APPSettingsManager instance;

    private GenericSettingsManager mGenericSettingsManager = null;

    private APPSettingsManager(Context context) {
        init(context);
    }

    private void init(Context context) {
        mGenericSettingsManager = GenericSettingsManager.getInstance(context);
    }

    public static synchronized APPSettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new APPSettingsManager(context);
            instance.initCustoms(context);
        }
        return instance;
    }

    public APPSettings getSettings() {
        // Casts the generic settings, so a ClassCastException follows if the object held is not an
        // APPSettings.
        return (APPSettings) mGenericSettingsManager.getSettings();
    }

    // Put default custom settings here
    private void initCustoms(Context context) {
        APPSettings settings = getSettings();
        Uri terminatedToneUri = android.net.Uri.parse(
                "android.resource://" + context.getPackageName() +
                        "/" + com.evleto.svphone.R.raw.terminated);
        settings.setTerminatedTone(terminatedToneUri.toString());
    }
}
