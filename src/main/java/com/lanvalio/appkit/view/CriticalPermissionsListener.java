package com.lanvalio.appkit.view;

/**
 * Receives the actions of a {@link CriticalPermissions} card.
 */
public abstract class CriticalPermissionsListener {

    /**
     * The user acknowledged the card; nothing is done by default.
     */
    void onPermissionsAck() {
    }

    /**
     * The user asked for the settings where the permission is granted.
     */
    abstract void onPermissionsSettingsShow();

    /**
     * The user asked for the permission request.
     */
    abstract void onPermissionsRequest();
}
