/*
 * Contract for listeners told when a VB registration moves to a new VBRegistrationState, or when
 * it is removed.
 */
package com.evleto.svphone;

import com.lanvalio.appkit.GenericEventListener;
import com.evleto.svphone.telephony.VBRegistration;

public interface VBRegistrationListener extends GenericEventListener {
	public void onVBRegistrationChanged(VBRegistration vbRegistration, VBRegistrationState newState);
	public void onVBRegistrationRemoved(VBRegistration vbRegistration);
}
