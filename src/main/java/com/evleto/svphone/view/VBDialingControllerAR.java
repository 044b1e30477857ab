/*
 * Drives a bottom sheet with mobile and landline checkboxes that lets the user pick the number
 * type for AR dialing, which VBCountryManager handles. Manager callbacks are acted on only while
 * setSelected(true) is in force. A number-type request clears both boxes and opens the sheet,
 * while resolved numbers and errors are passed to the abstract UI hooks a subclass supplies.
 * Checking one box unchecks the other and reports the choice to the manager, so at most one box
 * stays checked.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanvalio.appkit.Log;
import com.evleto.svphone.R;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBDialARListener;

public abstract class VBDialingControllerAR extends VBDialingController implements VBDialARListener {

    private final static String TAG = "VBDialingControllerAR";

    private final CheckBox mMobileDialingCheckBox;
    private final CheckBox mLandlineDialingCheckBox;
    /**
     * Obtained through getInstance with the constructor's context.
     */
    private final VBCountryManager mVBCountryManager;

    /**
     * Starts false, so every manager callback is ignored until setSelected(true) is called.
     */
    private boolean isSelected = false;

    public VBDialingControllerAR(Context context) {
        super(context, R.layout.voicebridge_dialing_bottomsheet_ar);

        mVBCountryManager = VBCountryManager.getInstance(context);
        mMobileDialingCheckBox = getCheckBox(R.id.voicebridge_dialing_bottomsheet_ar_mobile_checkbox);
        // The listener field is declared below the constructor, but field initializers run before
        // the constructor body, so it is already set here.
        mMobileDialingCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mLandlineDialingCheckBox = getCheckBox(R.id.voicebridge_dialing_bottomsheet_ar_landline_checkbox);
        mLandlineDialingCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    public VBDialingControllerAR setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        return this;
    }

    /**
     * Hands the number straight to the manager; the isSelected flag does not gate this call.
     */
    public void startVBDialingAR(String phoneNumber) {
        mVBCountryManager.startVBDialingAR(phoneNumber);
    }

    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only checking a box reports that box's number type to the manager.
            if (!isChecked) return;
            switch (buttonView.getId()) {
                case R.id.voicebridge_dialing_bottomsheet_ar_landline_checkbox:
                    onUINumberTypeSelected(false);
                    break;
                case R.id.voicebridge_dialing_bottomsheet_ar_mobile_checkbox:
                    onUINumberTypeSelected(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Example: the landline box is checked and the user checks mobile. Landline is unchecked with
     * its listener detached, the listener is reattached so later taps still report, and the
     * manager is told isMobileNumber=true.
     */
    private void onUINumberTypeSelected(boolean isMobileNumber) {
        Log.i(TAG, "AR dialing type selected - Mobile: " + isMobileNumber);

        if (isMobileNumber) {
            mLandlineDialingCheckBox.setOnCheckedChangeListener(null);
            mLandlineDialingCheckBox.setChecked(false);
            mLandlineDialingCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        } else {
            mMobileDialingCheckBox.setOnCheckedChangeListener(null);
            mMobileDialingCheckBox.setChecked(false);
            mMobileDialingCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }

        mVBCountryManager.setVBDialingARNumberType(isMobileNumber);
    }

    /**
     * Sets both boxes with their listener detached, so these programmatic changes report no number
     * type to the manager.
     */
    private void resetDialingCheckBoxes(boolean isMobileNumberChecked
                                        , boolean isLandlineNumberChecked) {
        if (mLandlineDialingCheckBox != null) {
            mLandlineDialingCheckBox.setOnCheckedChangeListener(null);
            mLandlineDialingCheckBox.setChecked(isLandlineNumberChecked);
            mLandlineDialingCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }

        if (mMobileDialingCheckBox != null) {
            mMobileDialingCheckBox.setOnCheckedChangeListener(null);
            mMobileDialingCheckBox.setChecked(isMobileNumberChecked);
            mMobileDialingCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }

    @Override
    public void onNumberTypeChoose(String number) {
        // An unselected controller ignores the request and shows no sheet.
        if (!isSelected) return;

        Log.i(TAG, "Request to choose Number type for: " + number);
        // Both boxes start unchecked each time, so the user must choose again. Because the
        // listeners are detached during the reset, no choice is sent.
        resetDialingCheckBoxes(false, false);
        showBottomSheet();
    }

    @Override
    public void onNumberResolved(final String number) {
        if (!isSelected) return;

        Log.i(TAG, "Resolved Number for dialing: " + number);
        onUINumberResolved(number);
    }

    @Override
    public void onNumberResolvingError(String error) {
        if (!isSelected) return;

        Log.i(TAG, "Number Resolving Error: " + error);
        onUINumberResolvingError(error);
    }

    /**
     * Subclass hooks, called only while this controller is selected.
     */
    public abstract void onUINumberResolved(String number);
    public abstract void onUINumberResolvingError(String error);
}
