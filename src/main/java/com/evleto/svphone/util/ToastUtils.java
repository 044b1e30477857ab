/*
 * Static helpers that show a toast from a string resource. Call and connection messages are shown
 * briefly, and the Wi-Fi message is shown longer.
 */
package com.evleto.svphone.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.evleto.svphone.R;

/**
 * The app's toasts.
 */
public final class ToastUtils {

    /**
     * Only static helpers, so no instances.
     */
    private ToastUtils() {
    }

    /**
     * Toast needs a thread with a Looper, normally the main thread.
     */
    public static void showShortDurationMsg(Context context, @StringRes int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongDurationMsg(Context context, @StringRes int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showCallNotPossible(Context context) {
        showShortDurationMsg(context, R.string.NO_CALL_CURRENTLY_POSSIBLE);
    }

    public static void showNoInternetConnection(Context context) {
        showShortDurationMsg(context, R.string.no_internet_connection_msg);
    }

    /**
     * The action needs the phone on the base's Wi-Fi.
     */
    public static void showVBNotDirectlyConnected(Context context) {
        showLongDurationMsg(context, R.string.vb_not_directly_connected);
    }
}
