/*
 * Shows a feedback form (email, feedback type, description) and sends it along with a log report.
 * The form is validated in a fixed order, the typed email is stored in the app settings, and the
 * shared static sendFeedback path does the upload. View references, the context and the managers
 * are held in static fields, set in onCreate and onViewCreated, so that the static helpers and the
 * shared listeners can reach them; onCreate must therefore run before onViewCreated, and both must
 * run before any listener fires. prepareBugReport sets a flag in a static bundle, and the next
 * onResume consumes it to preselect the Bug entry.
 */
package com.evleto.svphone;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.appkit.TextUtils;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.cloud.CloudManager;
import com.evleto.svphone.cloud.CloudSettings;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.telephony.VBRegistration;

import java.util.ArrayList;
import java.util.List;

public class VBSettingsFeedback extends UIBase {
  private final static String DTAG = "VBSettingsFeedBack";

  // -- Constants

  private final static String PREPARE_BUGREPORT = "com.evleto.svphone.settings.feedback_bugreport";

  // -- Static objects

  private static AppCompatActivity mActivity = null;
  /**
   * Assigned in onCreate; static helpers use it for strings and toasts, so they fail before
   * onCreate has run.
   */
  private static Context mContext = null;
  private static VBSettingsFeedback mVBSettingsFeedback = null;
  private static InputMethodManager imm = null;
  private static NetworkController mNetworkController = null;
  private static APPSettingsManager mAPPSettingsManager = null;

  // -- Private objects

  private static TextView mVBNameText = null;
  /**
   * These view fields are static and are reassigned in every onViewCreated, so the static helpers
   * and the shared watcher act on the most recently inflated layout.
   */
  private static TextView mVBVersionText = null;
  private static EditText mEmailText = null;
  private static EditText mDescriptionText = null;
  private static Spinner mSpinner = null;
  private static TextInputLayout mEmailTextWrapper = null;
  private static TextInputLayout mDescriptionTextWrapper = null;

  /**
   * Attached to both the form container and the toolbar, so a tap anywhere outside the text fields
   * hides the keyboard.
   */
  private final static View.OnTouchListener mEditTextTouchListenerHack = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      hideKeyboard();

      // This will propagate the event to other view.onTouch()
      return false;
    }
  };

  private final static TextWatcher mEditTextWatcher = new TextWatcher() {
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
      // Only the focused field's error is cleared, so typing in one field leaves the other field's
      // error visible.
      if (mEmailText.isFocused())
        mEmailTextWrapper.setErrorEnabled(false);

      if (mDescriptionText.isFocused())
        mDescriptionTextWrapper.setErrorEnabled(false);
    }

    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    public void afterTextChanged(Editable s) {

    }
  };

  /**
   * Static, so the bug-report flag outlives fragment instances and can be set before this screen
   * exists.
   */
  private final static Bundle mBundle = new Bundle();
  /**
   * Order matters: index 1 must stay Bug, because onResume selects that index for a prepared bug
   * report.
   */
  private final static List<CharSequence> mFeedbackTypes = new ArrayList<>();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(DTAG, "onCreate()");

    mActivity = (AppCompatActivity) getActivity();
    mContext = mActivity;

    mVBSettingsFeedback = this;
    imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

    // The list is static and onCreate runs once per new instance, so clearing it first keeps the
    // four entries from doubling.
    mFeedbackTypes.clear();
    mFeedbackTypes.add(getString(R.string.Comments));
    mFeedbackTypes.add(getString(R.string.Bug));
    mFeedbackTypes.add(getString(R.string.Idea));
    mFeedbackTypes.add(getString(R.string.Question));

    // Must be set before onViewCreated, because bindCurrentVBStatus reads the settings manager.
    mAPPSettingsManager = APPSettingsManager.getInstance(mContext);
    mNetworkController = NetworkController.getInstance(mContext);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    Log.i(DTAG, "onCreateView()");
    return inflater.inflate(R.layout.settings_feedback, container, false);
  }

  @Override
  public void onViewCreated(View view,
                            Bundle savedInstanceState) {
    Log.i(DTAG, "onViewCreated()");

    // Null when no device is paired; bindCurrentVBStatus shows placeholders in that case.
    VBRegistration vbRegistration = PhoneServiceBehaviorVB.getVBRegistration(mContext);

    view.findViewById(R.id.settings_feedback_container).setOnTouchListener(mEditTextTouchListenerHack);

    // Toolbar

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.feedback);
    toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideKeyboard();
        onUIBaseBackToParent();
      }
    });

    toolbar.setTitle(getString(R.string.feedback_title));
    toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_text));
    toolbar.setBackgroundColor(getResources().getColor(R.color.primary));

    // Allow hiding of virtual keyboard when clicking outside EditText
    toolbar.setOnTouchListener(mEditTextTouchListenerHack);

    // Assumes the send action is the first menu item; the id check makes any other item return
    // false.
    MenuItem listItem = toolbar.getMenu().getItem(0);
    listItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_feedback_send) {
          hideKeyboard();
          onSendFeedback();
          return true;
        }
        return false;
      }
    });

    // Header

    ViewGroup headerContainer = (ViewGroup) view.findViewById(R.id.feedback_header_container);
    UIUtils.setViewGroupIconColorFilter(mContext, headerContainer, R.color.accent);

    mEmailTextWrapper = (TextInputLayout) view.findViewById(R.id.feedback_email_wrapper);
    mEmailTextWrapper.setHint(getString(R.string.wizard_input_name));
    // The error text is preset but hidden; onSendFeedback only turns it on after validation fails.
    mEmailTextWrapper.setError(getString(R.string.INVALID_EMAIL));
    mEmailTextWrapper.setErrorEnabled(false);
    mEmailText = (EditText) view.findViewById(R.id.feedback_email);
    mEmailText.addTextChangedListener(mEditTextWatcher);

    // VB Verbose

    ImageView imageView = (ImageView) view.findViewById(R.id.vb_current_avatar);
    UIUtils.setImageViewRoundText(mContext, imageView, "VB", R.color.accent);

    mVBNameText = (TextView) view.findViewById(R.id.vb_current_name);
    // Temporary text; bindCurrentVBStatus at the end of this method overwrites it.
    mVBNameText.setText(getString(R.string.not_paired));
    mVBVersionText = (TextView) view.findViewById(R.id.vb_current_status);
    mVBVersionText.setText("");

    ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<>(mContext,
        android.R.layout.simple_spinner_dropdown_item, mFeedbackTypes);

    mSpinner = (Spinner) view.findViewById(R.id.feedback_type_spinner);
    mSpinner.setPrompt(getString(R.string.feedback_type_select));
    mSpinner.setAdapter(spinnerArrayAdapter);

    mDescriptionTextWrapper = (TextInputLayout) view.findViewById(R.id.feedback_description_wrapper);
    mDescriptionTextWrapper.setHint(getString(R.string.feedback_title));
    mDescriptionTextWrapper.setError(getString(R.string.feedback_title));
    mDescriptionTextWrapper.setErrorEnabled(false);
    mDescriptionText = (EditText) view.findViewById(R.id.feedback_description);
    mDescriptionText.addTextChangedListener(mEditTextWatcher);

    // Runs last because it writes into the name, version and email views looked up above.
    bindCurrentVBStatus(vbRegistration);
  }

  @Override
  public void onResume() {
    Log.i(DTAG, "onResume()");
    super.onResume();

    // One-shot flag: index 1 (Bug) is selected and the flag is cleared, so later resumes keep the
    // user's choice. This needs mSpinner from onViewCreated.
    if (mBundle.getBoolean(PREPARE_BUGREPORT, false)) {
      mSpinner.setSelection(1);
      mBundle.putBoolean(PREPARE_BUGREPORT, false);
    }
  }


  @Override
  public void onDestroy() {
    Log.i(DTAG, "onDestroy()");

    super.onDestroy();
  }

  // -- Public methods

  public static void prepareBugReport() {
    // Consumed and reset by the next onResume.
    mBundle.putBoolean(PREPARE_BUGREPORT, true);
  }

  // -- Private methods

  private static void hideKeyboard() {
    // Acts only on a focused field; if neither field has focus, the keyboard is left as it is.
    if (mEmailText.isFocused())
      imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);

    if (mDescriptionText.isFocused())
      imm.hideSoftInputFromWindow(mDescriptionText.getWindowToken(), 0);
  }

  // Bind VB Registration to views (Name and Version)
  private static void bindCurrentVBStatus(VBRegistration item) {
    // Null registration: name becomes "VoiceBridge-" plus the unknown label, version is cleared,
    // and the email field is left untouched.
    if (item == null) {
      // Set unknown placeholders
      Log.i(DTAG, "VB Registration empty - Set status to not paired");

      mVBNameText.setText(String.format("VoiceBridge-%s", mContext.getString(R.string.unknown_capitalized)));
      mVBVersionText.setText("");
    } else {
      mVBNameText.setText(item.basename());

      String version = item.getVersion();
      // For example, "2.1" is shown as the software-version label followed by "2.1"; a null or
      // empty version clears the text.
      if (version != null && !version.isEmpty()) {
        version = String.format("%s %s", mContext.getText(R.string.pref_system_sw_version), version);
        mVBVersionText.setText(version);
      } else
        mVBVersionText.setText("");

      // The email field is prefilled only when a device is registered and a non-empty email is
      // already saved.
      String email = mAPPSettingsManager.getSettings().email();
      if (email != null && !email.isEmpty())
        mEmailText.setText(email);     // Set default email in case of registered current VB
    }
  }

  // -- Handlers

  private void onSendFeedback() {
    Log.i(DTAG, "Request to send feedback");
    // Checks run in this order: email, then description, then network. The email is saved before
    // the later checks, so it persists even if the description or the network check then fails.
    String email = mEmailText.getText().toString();
    String description = mDescriptionText.getText().toString();

    if (!TextUtils.isEmailValid(email)) {
      mEmailTextWrapper.setError(mContext.getString(R.string.INVALID_EMAIL));
      mEmailTextWrapper.setErrorEnabled(true);
      return;
    }

    final APPSettings settings = mAPPSettingsManager.getSettings();
    String savedEmail = settings.email();
    // Writes only when the email changed or none was saved; typing the saved address again causes
    // no write.
    if (savedEmail == null || !email.equals(savedEmail)) {
      settings.setEmail(email);
    }

    // Trimming rejects a description made only of whitespace.
    if (description.trim().isEmpty()) {
      Log.i(DTAG, "Invalid description!");
      mDescriptionTextWrapper.setError(mContext.getString(R.string.feedback_title));
      mDescriptionTextWrapper.setErrorEnabled(true);
      return;
    }

    if (!mNetworkController.networkAvailable()) {
      Log.i(DTAG, "Unable to send feedback - No internet connection available");
      Toast.makeText(mContext, mContext.getString(R.string.no_internet_msg), Toast.LENGTH_LONG).show();
      return;
    }

    // The displayed, localized label is sent as the type, not a fixed key.
    String feedbackType = mSpinner.getSelectedItem().toString();

    // The typed email serves as both the sender and the contact address; noUser is false for
    // user-submitted feedback.
    sendFeedback(mContext, feedbackType, email, email, description, false);

    Toast.makeText(mContext, mContext.getString(R.string.pref_application_send_bug_report), Toast.LENGTH_LONG).show();
    // The main settings screen is notified before navigating back.
    UIMainSettings.onFeedbackSent();
    onUIBaseBackToParent();
  }

  // -- Public methods - send log

  public static void sendFeedback(Context context) {
    // Log-only report: fixed address and type, no description and noUser set. It uses only the
    // given context, so it works without this fragment.
    final String email = "logs@mailer.example";
    final String type = "Log Report";
    final boolean noUser = true;

    sendFeedback(context, type, email, email, null, noUser);
  }

  /**
   * Shared send path: register with follow-me if not paired, log the settings and registration,
   * upload through Debug to the cloud log-report URL, then ask the device for its own log report
   * if it is reachable.
   */
  private static void sendFeedback(Context context, String type, String email,
                                   String contactEmail, String description, boolean noUser) {

    final CloudManager cloudManager = CloudManager.getInstance(context);
    final VBRegistration item = PhoneServiceBehaviorVB.getVBRegistration(context);
    final Debug debug = Debug.getInstance(context);
    final String logReportUrl = CloudSettings.getInstance(context).getFollowmeLogReportUrl();
    final String title = "[Feedback] VoiceBridge android";

    final APPSettings appSettings = APPSettingsManager.getInstance(context).getSettings();

    // Not paired: followme.register(null) runs before the upload.
    if (item == null) {
      // NOT PAIRED
      final Followme followme = Followme.getInstance(context);
      followme.register(null);
    }

    Log.i(DTAG, "SETTINGS: " + appSettings);
    // With no registration, Gson serializes the null item as "null".
    Log.i(DTAG, "VBREGISTRATION: " + GsonUtils.mGsonPretty.toJson(item));

    debug.sendFeedback(
        logReportUrl,
        type,
        email,
        contactEmail,
        title,
        description,
        noUser);

    // The device log report is requested only over a local connection; otherwise only a log line
    // is written.
    if (PhoneServiceBehaviorVB.isLocallyConnected())
      cloudManager.sendVBLogReport(item);
    else
      Log.i(DTAG, "Not locally connected - VB log report not requested");
  }
}
