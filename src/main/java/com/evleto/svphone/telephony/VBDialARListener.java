/*
 * Callbacks through which VBDialingAR reports a resolved number, asks for a mobile or landline
 * choice, or reports a failure.
 */
package com.evleto.svphone.telephony;

import com.lanvalio.appkit.GenericEventListener;

/**
 * <b>Description:</b> {@link com.evleto.svphone.telephony.VBDialingAR} listener.<br>
 */
public interface VBDialARListener extends GenericEventListener {

    void onNumberResolved(final String number);

    void onNumberTypeChoose(final String rawNumber);

    void onNumberResolvingError(final String rawNumber);
}
