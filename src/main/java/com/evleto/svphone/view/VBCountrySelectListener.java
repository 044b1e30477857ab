/*
 * Receives a tapped country row, whose view tag holds the bound country.
 */
package com.evleto.svphone.view;

import android.view.View;

public interface VBCountrySelectListener {
    void onVBCountrySelected(View view);
}
