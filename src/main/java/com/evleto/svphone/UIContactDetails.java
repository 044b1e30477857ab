package com.evleto.svphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBUserFormattedNumber;

import java.util.List;

/**
 The Class UIContactDetails is responsible to display contact details
 */

public class UIContactDetails extends UIBase {

  /********************************************************************************/
  /*                                     PRIVATE CONSTANTS                        */
  /********************************************************************************/

  // The Debug TAG
  private static final String DTAG = "UIContactDetails";

  // String CONTACT_DETAILS_NAME
  private static final String CONTACT_DETAILS_NAME =
          "com.evleto.svphone.CONTACT_DETAILS_NAME";
  // String CONTACT_DETAILS_ID
  private static final String CONTACT_DETAILS_ID =
          "com.evleto.svphone.CONTACT_DETAILS_ID";

  /********************************************************************************/
  /*                                     PRIVATE VARIABLES                        */
  /********************************************************************************/

  // Bundle mBundle
  private static final Bundle mBundle = new Bundle();
  // Bitmap mResizedBitmap
  private static Bitmap mResizedBitmap = null;
  // Bitmap mPhotoBitmap
  private static Bitmap mPhotoBitmap = null;
  // long mContactID
  private static long mContactID = -1L;
  // String mContactName
  private static String mContactName = null;
  // ContactCallController mController
  private static ContactCallController mController;

  // ContactsManager mContactsManager
  private ContactsManager mContactsManager = null;
  // VBCountryManager mVBCountryManager
  private VBCountryManager mVBCountryManager = null;

  // OnClickListener mOnClickListener
  private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

    // Only the phone-number rows register this listener. Each row's tag is the CTNumber stored
    // when the row was built.
    @Override
    public void onClick(View v) {
      // Clicks from views without this id are ignored, so the cast below only ever sees a number
      // row's tag.
      if (v.getId() == R.id.contact_details_number_container) {
        ContactsManager.CTNumber tag = (ContactsManager.CTNumber) v.getTag();
        onUICallContactNumber(tag);
      }
    }
  };

  // CompoundButton.OnCheckedChangeListener OnCheckedChangeListener
  private final CompoundButton.OnCheckedChangeListener OnCheckedChangeListener =
          new CompoundButton.OnCheckedChangeListener() {

    // Both radio buttons of an ambiguous number carry the same VBUserFormattedNumber as their tag,
    // so either button resolves to the same record.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      switch (buttonView.getId()) {
        case R.id.cldetails_user_formatted_data_option1:
        case R.id.cldetails_user_formatted_data_option2:
          VBUserFormattedNumber tag = (VBUserFormattedNumber) buttonView.getTag();
          // The handler ignores which button was hit; isChecked is passed on, and the stored
          // status is flipped on each call.
          onUIUserFormattedNumberChange(tag, isChecked);
          break;
      }
    }
  };

  /********************************************************************************/
  /*                                     LIFECYCLE METHODS                        */
  /********************************************************************************/

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The managers are fetched here because onCreateView and onViewCreated both use them, and the
    // fragment must already be attached for getContext().
    Log.i(DTAG,"onCreate()");
    // Initialize super-class
    super.onCreate(savedInstanceState);
    // Get the Context
    Context context = this.getContext();
    // Initialize Contacts Manager
    mContactsManager = ContactsManager.getInstance(context);
    // Initialize mVBCountryManager
    mVBCountryManager = VBCountryManager.getInstance(context);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
   * android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Inflate the View
    final View layout = inflater.inflate(
            R.layout.contact_details, container, false);
    // Get the Context
    Context context = this.getContext();
    // Get the contact ID
    mContactID = mBundle.getLong(CONTACT_DETAILS_ID);
    // Get the contact name
    mContactName = mBundle.getString(CONTACT_DETAILS_NAME);
    // Get the contact photo
    mPhotoBitmap = mContactsManager.getContactPhoto(mContactID);
    // Check the bitmap
    if(mPhotoBitmap != null){
      // Set the Window Manager
      WindowManager windowManager = (WindowManager) context.getSystemService(
              Context.WINDOW_SERVICE);
      // Set the display
      Display display = windowManager.getDefaultDisplay();
      // Set the Size
      Point size = new Point();
      // Set the size
      display.getSize(size);
      // Get the header view
      View header = layout.findViewById(R.id.contact_details_header);
      // Crop the photo to the header size
      Bitmap headerBitmap = UIUtils.centerCropBitmap(mResizedBitmap, mPhotoBitmap, size.x,
              getResources().getDimensionPixelSize(R.dimen.call_header_height));
      // Set the background bitmap
      header.setBackground(new BitmapDrawable(context.getResources(), headerBitmap));
    }
    // Return layout view
    return layout;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Runs after onCreateView, so the ID, name and photo are already read from the shared static
    // bundle. Emails are built whether or not the contact has any numbers.
    Log.i(DTAG, "onViewCreated()");
    // Get the context
    Context context = this.getContext();
    // get the Toolbar
    Toolbar actionToolbar = (Toolbar) view.findViewById(R.id.toolbar);
    // The settings menu and back arrow are set on the page's own toolbar. The arrow returns to the
    // parent page.
    actionToolbar.inflateMenu(R.menu.settings);
    actionToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    actionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onUIBaseBackToParent();
      }
    });
    // If photo background exists set Toolbar transparent
    int colorResId = (mPhotoBitmap != null) ?
            android.R.color.transparent : R.color.primary;
    // A transparent toolbar lets the cropped header photo show through. Without a photo, the
    // primary colour is used instead.
    actionToolbar.setBackgroundColor(UIUtils.getColor(context, colorResId));
    // Get the display name
    TextView displayName = (TextView) view.findViewById(R.id.contact_details_name);
    // Set the name
    displayName.setText(mContactName);
    // Get the data numbers
    ViewGroup numberDataGroup =
            (ViewGroup) view.findViewById(R.id.contact_details_data_numbers);
    // Get the contact numbers
    List<ContactsManager.CTNumber> ctNumbers = mContactsManager.getContactNumbers(mContactID);
    // Check CTNumbers
    if (ctNumbers != null && !ctNumbers.isEmpty()) {
      // Generate horizontal rules to split numbers
      for (int i = 0; i < ctNumbers.size(); i++) {
        // Get the CTNumber
        ContactsManager.CTNumber ctNumber = ctNumbers.get(i);
        // Inflate the view
        View contact;
        // Only the first number uses the main row layout; every later one uses the alt layout. For
        // example, three numbers give one contact_details_number row and two
        // contact_details_number_alt rows. Each number is followed by a divider, including the
        // last.
        if(i == 0){
          contact = LayoutInflater.from(context).inflate(
                  R.layout.contact_details_number, numberDataGroup, false);
        } else {
          contact = LayoutInflater.from(context).inflate(
                  R.layout.contact_details_number_alt, numberDataGroup, false);
        }
        // Get the number
        TextView textView =
                (TextView)contact.findViewById(R.id.contact_details_number);
        // Set the formatted number
        textView.setText(ctNumber.getFormattedNumber());
        // Get the number type label
        textView = (TextView) contact.findViewById(R.id.contact_details_number_label);
        // Set the formatted label
        textView.setText(ctNumber.getFormattedNumberLabel());
        // Add the element
        numberDataGroup.addView(contact);
        // Set the listener
        contact.setOnClickListener(mOnClickListener);
        // Store the number
        contact.setTag(ctNumber);
        /****************************************************************************/
        // User formatted number
        /****************************************************************************/
        // Get VBUserFormattedNumber
        final VBUserFormattedNumber userNumber =
                mVBCountryManager.getByOriginalUserFormattedNumber(ctNumber.getNumber());
        // Check user number
        if (userNumber != null) {
          // Get mobile status
          boolean mobileStatus = userNumber.isMobile();
          // Inflate the view
          contact = LayoutInflater.from(context).inflate(
                  R.layout.cldetails_user_fomatted_data, numberDataGroup, false);
          // Store the user number
          contact.setTag(userNumber);
          // If the number is ambiguous
          if (userNumber.isAboutMobileLandline()) {
            // Get the Radio Button
            RadioButton radioButton = (RadioButton) contact.findViewById(
                    R.id.cldetails_user_formatted_data_option1);
            // The initial checked state is set before the listener is attached, so filling in the
            // row does not report a change. Option1 is checked when the number is mobile; option2
            // is checked when it is not.
            radioButton.setTag(userNumber);
            // Set the MOB label
            radioButton.setText(context.getString(R.string.ab_mobile));
            // Set the mobile status
            radioButton.setChecked(mobileStatus);
            // Set the listener
            radioButton.setOnCheckedChangeListener(OnCheckedChangeListener);
            // Get the Radio Button
            radioButton = (RadioButton) contact.findViewById(
                    R.id.cldetails_user_formatted_data_option2);
            // Option2 gets no change listener here, so only option1's state changes reach
            // onUIUserFormattedNumberChange.
            radioButton.setTag(userNumber);
            // Set the FIX label
            radioButton.setText(context.getString(R.string.fixed_line));
            // Set the mobile status
            radioButton.setChecked(!mobileStatus);
          }
          // Add the element
          numberDataGroup.addView(contact);
        }
        /****************************************************************************/
        // Inflate the divider view
        contact = LayoutInflater.from(context).inflate(
                R.layout.vlist_item_divider, numberDataGroup, false);
        // Add the element
        numberDataGroup.addView(contact);
      }
      // Set the drawable color
      UIUtils.setViewGroupIconColorFilter(context, numberDataGroup, R.color.accent);
    }
    // Get the data emails
    ViewGroup emailDataGroup =
            (ViewGroup) view.findViewById(R.id.contact_details_data_emails);
    // Get the contact emails
    List<ContactsManager.CTEmail> ctEmails = mContactsManager.getContactEmails(mContactID);
    // Check CTEmails
    if (ctEmails != null && !ctEmails.isEmpty()) {
      // Generate horizontal rules to split emails
      for (int i = 0; i < ctEmails.size(); i++) {
        // Get the CTEmail
        ContactsManager.CTEmail ctEmail = ctEmails.get(i);
        // Inflate the view
        View contact;
        if(i == 0){
          contact = LayoutInflater.from(view.getContext()).inflate(
                  R.layout.contact_details_email, emailDataGroup, false);
        } else {
          contact = LayoutInflater.from(view.getContext()).inflate(
                  R.layout.contact_details_alt_email, emailDataGroup, false);
        }
        // Get the email
        TextView textView = (TextView)contact.findViewById(R.id.contact_details_email);
        // Set the email
        textView.setText(ctEmail.getAddress());
        // Get the email label(type)
        textView = (TextView) contact.findViewById(R.id.contact_details_email_label);
        // Set the label
        textView.setText(ctEmail.getLabel());
        // Add the element
        emailDataGroup.addView(contact);
        // Inflate the divider
        contact = LayoutInflater.from(view.getContext()).inflate(
                R.layout.vlist_item_divider, emailDataGroup, false);
        // Add the element
        emailDataGroup.addView(contact);
      }
      // Set the drawable color
      UIUtils.setViewGroupIconColorFilter(context, emailDataGroup, R.color.accent);
    } else {
      // Inflate the contact_email_empty view
      View contact = LayoutInflater.from(view.getContext()).inflate(
              R.layout.contact_email_empty, emailDataGroup, false);
      // Add the element
      emailDataGroup.addView(contact);
      // Set the drawable color
      UIUtils.setViewGroupIconColorFilter(context, emailDataGroup, R.color.disabled);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onResume()
   */
  @Override
  public void onResume() {
    Log.i(DTAG, "onResume()");
    // Resume super class
    super.onResume();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Fragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    // The static fields are reset so that a later instance does not show this contact's photo, ID
    // or name. The bundle itself keeps its values until prepareContactDetails writes new ones.
    Log.i(DTAG, "onDestroy()");
    // Reset the resources
    mResizedBitmap = null;
    mPhotoBitmap = null;
    mContactID = -1L;
    mContactName = null;
    // Kill
    super.onDestroy();
  }

  /********************************************************************************/
  /*                                     PUBLIC METHODS                           */
  /********************************************************************************/

  /**
   Prepares the details to display for the Contact Entry

   @param entry
   CTEntry
   @param controller
   ContactCallController
   */
  public static void prepareContactDetails(final ContactsManager.CTEntry entry, final ContactCallController controller){
    // The the Contact ID
    mBundle.putLong(CONTACT_DETAILS_ID, entry.getContactID());
    // Set the Display Name
    mBundle.putString(CONTACT_DETAILS_NAME, entry.getDisplayName());
    // Store the controller
    mController = controller;
  }

  /********************************************************************************/
  /*                                  PRIVATE/INTERNAL CONTROLLERS                */
  /********************************************************************************/

  /**
   Call
   */
  private void onUICallContactNumber(ContactsManager.CTNumber ctNumber){
    // Try to get the PhoneService instance
    PhoneService service = PhoneService.getInstance();
    // Chec the PhoneService
    if ((service != null) && service.hasVoIPAvailable()) {
      // Create a Handle
      Handler handler = new Handler(Looper.getMainLooper());
      // Store the CT NUmber
      final ContactsManager.CTNumber fnCTNumber = ctNumber;
      // Keep the controller stored at the time of the tap
      final ContactCallController fnController = mController;
      // The page goes back to its parent immediately. The call runs 500 ms later on the main
      // thread, after the page has gone.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (fnController != null) {
            fnController.call(fnCTNumber);
          }
          // The controller is used for one call only; prepareContactDetails must store it again
          // before the next call.
          mController = null;
        }
      }, 500);
      // Go back
      onUIBaseBackToParent();
    } else {
      // When the service is missing or VoIP is unavailable, nothing is called and the page stays
      // open.
      Log.i(DTAG, "VoIP call currently not possible");
    }
  }

  /********************************************************************************/
  /*                                 USER FORMATTED NUMBER                        */
  /********************************************************************************/

  private void onUIUserFormattedNumberChange(VBUserFormattedNumber userNumber, boolean isChecked){
    // Only numbers that are ambiguous between mobile and landline are changed. The formatted
    // number is reset and the mobile status inverted, then saved, on every call.
    Log.i(DTAG, "Request to change user formatted number");
    // Check the mobile status
    if (userNumber.isAboutMobileLandline()) {
      // Get mobile status
      boolean mobileStatus = userNumber.isMobile();
      // Change just the mobile status
      userNumber.setFormattedNumber("")
              .setMobile(!mobileStatus)
              .save();
    }
  }

}
