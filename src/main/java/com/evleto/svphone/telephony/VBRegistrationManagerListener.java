/*
 * Callbacks that VBRegistrationManager invokes on each registered listener: parameter changes,
 * removed registrations, removed devices and device-list changes.
 */
package com.evleto.svphone.telephony;

import com.lanvalio.appkit.GenericEventListener;

/**
 * This class provides the interface for VBRegistrationManager listening events
 */
public interface VBRegistrationManagerListener extends GenericEventListener {
    void onVBParametersChanged(VBRegistration vbr, VBRegistrationParam param);

    void onVBRegistrationRemoved(VBRegistration vbr);

    void onVBDeviceRemoved(VBRegistration vbr, VBDevice vbDev);

    void onVBDevicesChanged(VBRegistration vb);
}
