/*
 * A wizard page that only logs each lifecycle callback under its tag. onCreate, onResume, onStop
 * and onDestroy also pass through to the page base class.
 */
package com.evleto.svphone;

import android.os.Bundle;
import android.view.View;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIPage;

public class UIWizardStep3 extends UIPage {
    private static final String DTAG = "UIWizardStep3";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");
    }

    @Override
    public void onResume() {
        // The log entry is written before the base class runs its resume work.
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
