/*
 * Decides whether the app should switch to software audio processing. The answer depends only on
 * whether the platform reports an acoustic echo canceler and, when it does not, on a short list of
 * device brands and models. The context is used only to log audio output properties.
 */
package com.evleto.svphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

import com.lanvalio.appkit.Log;

public class AudioSettings
{
	private static final String DBUG = "AudioSettings";


	/**
	 * Keeps the AcousticEchoCanceler reference in its own class, which is reached only when
	 * SDK_INT is at least JELLY_BEAN; older releases use AecLegacy, which always reports false.
	 */
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	private static class Aec16
	{
		public static boolean Available()
		{
			return AcousticEchoCanceler.isAvailable();
		}
	}

	private static class AecLegacy
	{
		public static boolean Available()
		{
			return false;
		}
	}

	public static boolean AecAvailable()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			return Aec16.Available();
		}
		else
		{
			return AecLegacy.Available();
		}
	}

	public static boolean OnBuggyDevice()
	{
		if( AecAvailable() )
		{
			// Devices with an available AEC are assumed to work
			return false;
		}
		else if( Build.BRAND.equalsIgnoreCase( "wiko" ) )
		{
			return true;
		}
		else if( Build.BRAND.equalsIgnoreCase( "google" ) )
		{
			return Build.MODEL.equalsIgnoreCase( "Nexus 7" ) ||
				Build.MODEL.equalsIgnoreCase( "Nexus 10" );
		}
		else
		{
			return false;
		}
	}

	/**
	 * The logging calls AecAvailable once and OnBuggyDevice calls it again, so the platform is
	 * queried twice on each call.
	 */
	public static boolean SoftAudioPorecessingNeeded( final Context context )
	{
		final AudioManager am =
			(AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		Log.i( DBUG, "Samples Rate : " + am.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE ) );
		Log.i( DBUG, "Native buff  : " + am.getProperty( AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER ) );
		Log.i( DBUG, "AEC available: " + AecAvailable() );

		return OnBuggyDevice();
	}

}
