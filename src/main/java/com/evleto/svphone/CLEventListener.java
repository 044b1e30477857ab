/*
 * Callback set for call-log changes reported per base registration. Missed and answered calls each
 * come in two overloads, one carrying a full CLentry and one carrying only the type and line id
 * strings. Every callback also says whether the base is the active one.
 */
package com.evleto.svphone;

import com.lanvalio.appkit.GenericEventListener;
import com.evleto.svphone.telephony.VBRegistration;

/*
 CL is for Call Log
 */
public interface CLEventListener
	extends GenericEventListener
{
	public void
	onCallListChangedEvent( final VBRegistration vb,
				final boolean isActiveBase );
	public void
	onMissedCallEvent( final VBRegistration vb,
			   final CLentry missedCall,
			   final boolean isActiveBase );

	public void
	onMissedCallEvent( final VBRegistration vb,
				final String type,
				final String lineid,
				final boolean isActiveBase );
	public void
	onAnsweredCallEvent( final VBRegistration vb,
			     final CLentry answeredCall,
			     final boolean isActiveBase );
	public void
	onAnsweredCallEvent( final VBRegistration vb,
			     final String type,
			     final String lineid,
				 final boolean isActiveBase );
}
