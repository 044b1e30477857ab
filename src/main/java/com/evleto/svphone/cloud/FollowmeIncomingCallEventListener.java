package com.evleto.svphone.cloud;

import com.lanvalio.appkit.GenericEventListener;
import com.evleto.svphone.telephony.VBRegistration;

/**
 * A generic event listener interface to be notified when an incoming call arrives on a Follow-me line.
 *
 */
public interface FollowmeIncomingCallEventListener
        extends GenericEventListener {

    /**
     * <b>Callback Method</b><br/>
     * <p>This callback is invoked when a call comes in for the line provided as an argument</p>
     *
     * @param vbRegistration An instance of the {@link com.evleto.svphone.telephony.VBRegistration} of the line
     */
    void onIncomingCall(VBRegistration vbRegistration);
}
