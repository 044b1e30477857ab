package com.evleto.svphone.cloud;

import com.evleto.svphone.telephony.VBRegistration;

/**
 * This interface is used to communicate with activity from FollowMe event. Ex line registered,
 * unregistered
 *
 */
public interface FollowmeEventListener extends FollowmeBaseStatusListener {
    /**
     * Callback called whenever a line has been registered or un-registered.
     *
     * @param v VBRegistration which line got registered or un-registered
     */
    void onLineStatusChanged(VBRegistration v);
}
