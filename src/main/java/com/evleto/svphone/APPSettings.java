/*
 * Adds app-specific preferences to GenericSettings: terms acceptance, soft audio, autostart, gcm
 * availability, shown-once flags for the wizard and dialogs, silent incoming calls, a follow-me
 * token and a log-sending timestamp. Each setter is synchronized, assigns the field, reports the
 * change through the inherited onPropertyChanged with a key equal to the field name and the new
 * value, and returns this so calls can be chained. Getters read the fields without taking the
 * lock.
 */
package com.evleto.svphone;

import android.support.annotation.Keep;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.GenericSettings;

@Keep
public final class APPSettings
	extends GenericSettings
{
	/**
	 * Static and transient, so it belongs to no instance's state; it serves only as the fallback
	 * in getFollowmeUrl.
	 */
	private final static transient String followme_url = "https://followme.example";

	private String followmeToken = null;
	private boolean softAudio = false;
	private boolean autoStart = true;
	private boolean wizardShown = false;
	private boolean gcmAvailable = false;
	private boolean gcmDialogShown = false;
	private boolean wifiWarningShown = false;
	private boolean silentIncomingCalls = false;
	private boolean hasAcceptedTermsOfUse = false;
	/**
	 * Zero until setSendLogTimestamp stores a value.
	 */
	private long sendLogTimestamp = 0L;

	public boolean hasAcceptedTermsOfUse()
	{
		return hasAcceptedTermsOfUse;
	}
	/**
	 * The key passed to onPropertyChanged matches the field name, as in every setter here, so a
	 * renamed field needs its key changed with it.
	 */
	public synchronized
	APPSettings setAcceptedTermsOfUse( final boolean hasAcceptedTermsOfUse )
	{
		this.hasAcceptedTermsOfUse = hasAcceptedTermsOfUse;
		onPropertyChanged( "hasAcceptedTermsOfUse", hasAcceptedTermsOfUse );
		return this;
	}

	public boolean softAudioEnabled()
	{
		return softAudio;
	}
	public synchronized
	APPSettings setSoftAudio( final boolean softAudio )
	{
		this.softAudio = softAudio;
		onPropertyChanged( "softAudio", softAudio );
		return this;
	}

	public String getFollowmeToken()
	{
		return followmeToken;
	}
	public synchronized
	APPSettings setFollowmeToken( final String followmeToken )
	{
		this.followmeToken = followmeToken;
		onPropertyChanged( "followmeToken", followmeToken );
		return this;
	}

	/**
	 * The cloudUrl setting, when set, takes the place of the constant URL.
	 */
	public String getFollowmeUrl()
	{
		// Any non-null cloud URL wins; only null selects the constant.
		return getCloudUrl() != null ? getCloudUrl() : followme_url;
	}

	public boolean gcmAvailable()
	{
		return gcmAvailable;
	}
	public synchronized
	APPSettings setGcmAvailable( final boolean gcmAvailable )
	{
		this.gcmAvailable = gcmAvailable;
		onPropertyChanged( "gcmAvailable", gcmAvailable );
		return this;
	}

	public boolean wizardShown()
	{
		return wizardShown;
	}
	public synchronized
	APPSettings setWizardShown( final boolean wizardShown )
	{
		this.wizardShown = wizardShown;
		onPropertyChanged( "wizardShown", wizardShown );
		return this;
	}

	public boolean wifiWarningShown()
	{
		return wifiWarningShown;
	}
	public synchronized
	APPSettings setWifiWarningShown( final boolean wifiWarningShown )
	{
		this.wifiWarningShown = wifiWarningShown;
		onPropertyChanged( "wifiWarningShown", wifiWarningShown );
		return this;
	}


	public boolean autoStartEnabled()
	{
		return autoStart;
	}
	public synchronized
	APPSettings setAutoStart( final boolean autoStart )
	{
		this.autoStart = autoStart;
		onPropertyChanged( "autoStart", autoStart );
		return this;
	}

	public long getSendLogTimestamp()
	{
		return sendLogTimestamp;
	}
	public synchronized
	APPSettings setSendLogTimestamp( final long sendLogTimestamp )
	{
		this.sendLogTimestamp = sendLogTimestamp;
		onPropertyChanged( "sendLogTimestamp", sendLogTimestamp );
		return this;
	}

	public boolean silentIncomingCalls()
	{
		return silentIncomingCalls;
	}
	public synchronized
	APPSettings setSilentIncomingCalls( final boolean silent )
	{
		silentIncomingCalls = silent;
		onPropertyChanged( "silentIncomingCalls", silent );
		return this;
	}


	/**
	 * Appends only the wizard and silent-calls flags to the parent's string, so the other fields
	 * here do not appear in the output.
	 */
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper( this )
			.addValue( super.toString() )
			.add( "A-Wizard", wizardShown )
			.add( "A-SilentIncomingCalls", silentIncomingCalls )
			.toString();
	}
}
