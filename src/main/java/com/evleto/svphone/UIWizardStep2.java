/*
 * Second wizard page. It labels three action avatars with round badges numbered 1 to 3 in the
 * accent color. Its other lifecycle overrides only log and call the superclass.
 */
package com.evleto.svphone;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIPage;
import com.lanvalio.appkit.UIUtils;

public class UIWizardStep2 extends UIPage {
	private static final String DTAG = "UIWizardStep2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(DTAG, "onCreate()");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(DTAG, "onViewCreated()");

		final Context lContext = getContext();
		final ImageView lStep1AvatarImage = (ImageView) view.findViewById(R.id.wizard_action1_avatar);
		// Each avatar gets fixed text rather than a computed index, so the layout must provide
		// exactly these three ids. The badges share one color, so they do not show progress the
		// way the wizard's step bullets do.
		UIUtils.setImageViewRoundText(lContext, lStep1AvatarImage, "1", R.color.accent);
		final ImageView lStep2AvatarImage = (ImageView) view.findViewById(R.id.wizard_action2_avatar);
		UIUtils.setImageViewRoundText(lContext, lStep2AvatarImage, "2" ,R.color.accent);
		final ImageView lStep3AvatarImage = (ImageView) view.findViewById(R.id.wizard_action3_avatar);
		UIUtils.setImageViewRoundText(lContext, lStep3AvatarImage, "3" ,R.color.accent);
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
