/*
 * Location permission for Wi-Fi scanning that shows an explanatory pre-rationale. On Android
 * versions below 8.1 it reports success without requesting anything.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.lanvalio.appkit.view.LocationPermission;
import com.evleto.svphone.R;

public class WiFiLocationPermission extends LocationPermission {
    public WiFiLocationPermission(Context context) {
        this(context, null);
    }

    public WiFiLocationPermission(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WiFiLocationPermission(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTitle(R.string.APPKIT_EMPTY);
        setUsePreRationale(true);
        setPreRationaleHelp(R.string.WIFI_SCAN_LOCATION_EXPLANATION);
        setPreRationaleIcon(R.drawable.ic_location_wifi_permission);
    }

    @Override
    public boolean request() {
        // Short-circuit: below API 27 super.request() is never called and the method returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || super.request();
    }

    @Override
    public WiFiLocationPermission setLocationOff() {
        // The parent method runs first, then the Wi-Fi rationale is set afterwards so that it is
        // the text left in place.
        super.setLocationOff();
        setRationale(R.string.WIFI_SCAN_LOCATION_ENABLE_RATIONALE);
        return this;
    }

    @Override
    public WiFiLocationPermission setLocationDenied() {
        super.setLocationDenied();
        setRationale(R.string.WIFI_SCAN_LOCATION_EXPLANATION);
        return this;
    }
}
