package com.lanvalio.appkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class ManifestUtils {

    public static String getMetaDataString(Context context, String keyName)
    {
        final PackageManager packageManager = context.getPackageManager();
        String data = null;
        try {
            ApplicationInfo antApplicationInfo = packageManager.getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA);
            // Any failure yields null instead of an exception, including a manifest without
            // meta-data, where metaData is null.
            data = antApplicationInfo.metaData.getString(keyName);
        } catch (Throwable e) {
            // Fail silent, META flags assume there will be ones so it is not a general application error.
        }
        return data;
    }

    public static Class getMetaDataClass(Context context, String keyName)
    {
        final PackageManager packageManager = context.getPackageManager();
        Class data = null;
        try {
            ApplicationInfo antApplicationInfo = packageManager.getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA);
            String className = antApplicationInfo.metaData.getString(keyName);

            // Returns null for a missing or empty name and for a class that cannot be loaded or
            // initialized. Class.forName also runs the class's static initializer.
            if (null != className && !className.isEmpty()) {
                data = Class.forName(className);
            }
        } catch (Throwable e) {
            // Fail silent, META flags assume there will be ones so it is not a general application error.
        }
        return data;
    }
}
