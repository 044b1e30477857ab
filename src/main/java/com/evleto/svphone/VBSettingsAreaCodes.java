/*
 * Shows the area codes of the current registration in a list, adds a code typed into a dialog
 * opened from the floating button, and removes a code when its entry's info view is tapped. The
 * adapter is made in onCreate from the registration's codes. onViewCreated wires the toolbar, list
 * and button, and builds the dialog and its fields, so the keyboard and add handlers depend on it
 * having run. Adding and removing both require a registration and a local connection. Each then
 * changes the registration, refreshes the adapter from the registration's own list and sends the
 * registration through the cloud manager.
 */
package com.evleto.svphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.util.ToastUtils;
import com.evleto.svphone.view.HorizontalDividerItemDecoration;
import com.evleto.svphone.view.UIListItemListener;
import com.evleto.svphone.view.VBAreaCodeAdapter;

import java.util.List;

public class VBSettingsAreaCodes extends UIBase {

    private static final String DTAG = "VBSettingsAreaCodes";

    /**
     * Built in onViewCreated and dismissed in onDestroyView, so its window never stays up after
     * the fragment's view is gone.
     */
    private Dialog mAddAreaCodeDialog;
    private TextInputLayout mAddAreaCodeTextWrapper;
    private TextInputEditText mAddAreaCodeText;
    /**
     * Kept across onCreate calls: the first call builds it from the registration, and later calls
     * only swap in the new context, so the list it already holds is kept.
     */
    private VBAreaCodeAdapter mVBAreaCodeAdapter;
    /**
     * Passed to the adapter, so clicks on list entries come back here and reach
     * onUIRemoveAreaCode.
     */
    private final VBAreaCodeSelectListener mVBAreaCodeSelectListener = new VBAreaCodeSelectListener();
    /**
     * Set in onCreate and used only by hideKeyboard.
     */
    private InputMethodManager imm;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Only the floating button is handled; any other view given this listener is ignored.
            if (view.getId() == R.id.settings_voicebridge_areacodes_fab) {
                onUIShowAreaCodeDialog();
            }
        }
    };

    private final TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Clearing only while the field has focus means a typing user removes the error set by
            // onAddAreaCode, while text changes made without focus leave it shown.
            if (mAddAreaCodeText.isFocused()) {
                // Reset error
                mAddAreaCodeTextWrapper.setError(null);
                mAddAreaCodeTextWrapper.setErrorEnabled(false);
            }
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Nothing to do
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Nothing to do
        }
    };

    /**
     * <p>Hides the soft keyboard whenever the view is touched, so that this fragment
     * keeps control of the soft input.</p>
     */
    private final View.OnTouchListener mEditTextTouchListenerHack = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs after the keyboard is hidden.
            return false;
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        final Context context = getContext();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The registration may be null, in which case the adapter starts with a null list.
        final VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(getContext());

        if (mVBAreaCodeAdapter == null) {
            // First time setup, create and bind the control mechanism
            mVBAreaCodeAdapter = new VBAreaCodeAdapter(context, registration == null ? null : registration.areaCodes(),
                mVBAreaCodeSelectListener);
        } else {
            // Set created instance with new context
            mVBAreaCodeAdapter.setContext(context);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");
        return inflater.inflate(R.layout.settings_voicebridge_areacodes, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i(DTAG, "onViewCreated()");

        final Context context = getContext();

        // Put on the root view so a touch anywhere on the screen hides the keyboard.
        view.setOnTouchListener(mEditTextTouchListenerHack);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.settings);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onUIBaseBackToParent();
            }
        });
        toolbar.setTitle(getText(R.string.area_code));
        toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
        toolbar.setBackgroundColor(getResources().getColor(R.color.primary));

        final RecyclerView listView = (RecyclerView) view.findViewById(R.id.settings_voicebridge_areacodes_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(linearLayoutManager);
        listView.setAdapter(mVBAreaCodeAdapter);
        listView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
            .marginResId(R.dimen.list_item_divider_marginStart, R.dimen.list_item_divider_marginEnd).build());

        final View fab = view.findViewById(R.id.settings_voicebridge_areacodes_fab);
        fab.setOnClickListener(mOnClickListener);

        // Inflated with no parent because the dialog takes it over through setContentView below.
        final View addAreaCodeLayout = LayoutInflater.from(context)
            .inflate(R.layout.settings_voicebridge_areacode_dialog, null);

        mAddAreaCodeDialog = new Dialog(context, R.style.APPKITDialog);
        mAddAreaCodeDialog.setContentView(addAreaCodeLayout);

        // The dialog can find these views only after setContentView has been called above.
        final View dialogCancel = mAddAreaCodeDialog.findViewById(R.id.settings_voicebridge_areacode_dialog_cancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                mAddAreaCodeDialog.dismiss();
            }
        });

        final View dialogAdd = mAddAreaCodeDialog.findViewById(R.id.settings_voicebridge_areacode_dialog_add);
        dialogAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAreaCode();
            }
        });

        mAddAreaCodeTextWrapper = (TextInputLayout)
                mAddAreaCodeDialog.findViewById(R.id.settings_voicebridge_areacode_wrapper);

        mAddAreaCodeText = (TextInputEditText)
                mAddAreaCodeDialog.findViewById(R.id.settings_voicebridge_areacode);
        mAddAreaCodeText.addTextChangedListener(mEditTextWatcher);
    }

    @Override
    public void onResume() {
        Log.i(DTAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The null check covers a fragment whose view is destroyed before onViewCreated has built
        // the dialog.
        if (mAddAreaCodeDialog != null) {
            mAddAreaCodeDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        super.onDestroy();
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when the dialog's field has focus, using that field's window
        // token.
        if (mAddAreaCodeText.isFocused()) {
            imm.hideSoftInputFromWindow(mAddAreaCodeText.getWindowToken(), 0);
        }
    }

    private void onUIShowAreaCodeDialog() {
        Log.i(DTAG, "Request to show area code dialog");
        mAddAreaCodeDialog.show();
    }

    private void onAddAreaCode() {
        // Trimming makes input of only spaces count as empty in the check below.
        final String newAreaCode = mAddAreaCodeText.getText().toString().trim();
        Log.i(DTAG, "Request to add area code: " + newAreaCode);

        hideKeyboard();

        final Context context = getContext();
        final CloudManager cloudManager = CloudManager.getInstance(context);
        final VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration();
        final boolean isConnected = PhoneServiceBehaviorVB.isLocallyConnected();

        // Only allow the user to add an area code when registered and connected
        if ((registration == null) || !isConnected) {
            Log.i(DTAG, "Unable to send the request - Not connected");
            ToastUtils.showShortDurationMsg(context, R.string.pref_system_network_not_connected);
            return;
        }

        // Validate area code
        if (newAreaCode.isEmpty()) {
            Log.i(DTAG, "Empty area code supplied");
            mAddAreaCodeTextWrapper.setError(getString(R.string.error));
            mAddAreaCodeTextWrapper.setErrorEnabled(true);
            return;
        }

        // The error is cleared before dismissing, so the dialog has no error showing when it is
        // next opened.
        mAddAreaCodeTextWrapper.setError(null);
        mAddAreaCodeDialog.dismiss();

        // Send registration update, with the new area code added to the registration
        registration.addAreaCode(newAreaCode);
        final List<String> areaCodes = registration.areaCodes();
        mVBAreaCodeAdapter.setList(areaCodes);
        cloudManager.sendUpdateAreaCodes(registration);
    }

    /**
     * Called with the tag of the clicked info view, and it removes the code at once with no
     * confirmation step.
     */
    private void onUIRemoveAreaCode(final String areaCode) {
        Log.i(DTAG, "Request to remove area code " + areaCode);

        final Context context = getContext();
        final CloudManager cloudManager = CloudManager.getInstance(context);
        final VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration();
        final boolean isConnected = PhoneServiceBehaviorVB.isLocallyConnected();

        // Only allow the user to remove an area code when registered and connected
        if ((registration == null) || !isConnected) {
            Log.i(DTAG, "Unable to send the request - Not connected");
            ToastUtils.showShortDurationMsg(context, R.string.pref_system_network_not_connected);
            return;
        }

        // Send registration update, with the area code removed from the registration
        registration.removeAreaCode(areaCode);
        final List<String> areaCodes = registration.areaCodes();
        mVBAreaCodeAdapter.setList(areaCodes);
        cloudManager.sendUpdateAreaCodes(registration);
    }

    private class VBAreaCodeSelectListener extends UIListItemListener {

        @Override
        public void onClick(final View view) {
            final Object tag = view.getTag();
            // The tag is cast to String, so the info view of each entry must carry its area code
            // as a String tag.
            if (view.getId() == R.id.voicebridge_areacode_info) {
                onUIRemoveAreaCode((String) tag);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false so long presses are not consumed.
            return false;
        }
    }

}
