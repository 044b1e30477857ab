/*
 * First wizard page. It fills its help text by formatting a string resource with the literal
 * "Android" in the default locale. Its other overrides only log and defer to UIPage.
 */
package com.evleto.svphone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIPage;

import java.util.Locale;

public class UIWizardStep1 extends UIPage {
	private static final String DTAG = "UIWizardStep1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DTAG, "onCreate()");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(DTAG, "onViewCreated()");
		// The resource string is expected to hold one placeholder that receives "Android".
		// Formatting uses the device's default locale.
		final String lMessage = String.format(Locale.getDefault(), getString(R.string.wizard_welcome_msg1), "Android");
		final TextView mHelp = (TextView) view.findViewById(R.id.wizard_step1_help);
		mHelp.setText(lMessage);
	}

	@Override
	public void onResume() {
		Log.i(DTAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.i(DTAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.i(DTAG, "onStop()");
		super.onStop();
	}
}
