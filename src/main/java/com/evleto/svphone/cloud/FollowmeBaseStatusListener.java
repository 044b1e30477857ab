package com.evleto.svphone.cloud;

import com.lanvalio.appkit.GenericEventListener;
import com.evleto.svphone.telephony.VBRegistration;

/**
 * This interface is used to notify of Online/Offline event. Ex VB offline, VB online.
 *
 */
public interface FollowmeBaseStatusListener extends GenericEventListener {
    /**
     * Callback called whenever the Base status changes
     *
     * @param vbr Registration which online status has changed
     * @param isOnline determines whether or not the Base is Online
     */
    void onBaseStatusEvent(VBRegistration vbr, boolean isOnline);
}
