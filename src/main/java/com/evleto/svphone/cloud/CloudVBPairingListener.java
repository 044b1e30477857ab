/*
 * Callback contract for a pairing attempt: success delivers the new registration, and error
 * delivers the resolver result of the base that failed.
 */
package com.evleto.svphone.cloud;

import com.lanvalio.appkit.GenericEventListener;
import com.evleto.svphone.VBSRVResolver;
import com.evleto.svphone.telephony.VBRegistration;

public interface CloudVBPairingListener extends GenericEventListener {
    void onPairingSuccess(VBRegistration mObj);

    void onPairingError(VBSRVResolver.VBSRVResolverResult result);
}
