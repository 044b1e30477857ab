package com.lanvalio.appkit;

import android.support.annotation.Keep;

/**
 * Service event listener.
 */
@Keep
public interface GenericServiceListener extends GenericEventListener {

    /**
     * Indicate service started.
     */
    void onServiceStarted();

    /**
     * Indicate service stopped.
     */
    void onServiceStopped();
}
