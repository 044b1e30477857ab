/*
 * Shows the details of one call-log entry, which must be handed in beforehand through the static
 * prepareCLDetails. onCreate fetches the contacts, country and timestamp singletons. onCreateView
 * inflates the layout and, for an entry linked to a contact, puts the contact photo behind the
 * header. onViewCreated then fills the toolbar, name, call type, number line and date, and lists
 * either the contact's numbers or a mobile/fixed-line choice for an unlinked number. Tapping the
 * call data or a listed number places a call through UIHistory and returns to the parent when that
 * call reports success.
 */
package com.evleto.svphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.ContactsManager.CTNumber;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBUserFormattedNumber;
import com.evleto.svphone.util.TimestampUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

public class UICLDetails extends UIBase {
    private static final String DTAG = "UICLDetails";

    // Contexts
    // --------------------------------------------------------------------------------------------
    private ContactsManager             mContactsManager = null;
    private TimestampUtils              mTimestampUtils = null;
    private VBCountryManager            mVBCountryManager = null;
    /**
     * Static, so every instance shows the entry last passed to prepareCLDetails. onViewCreated
     * fills nothing in when it is null.
     */
    private static CLentry mCLentry;
    /**
     * Taken from CLentry, so the date line is formatted by the entry class's own format.
     */
    private final DateFormat mDateFormat = CLentry.getDateFormat();

    private Bitmap mResizedBitmap = null;
    private Bitmap mPhotoBitmap = null;


    // Send request to recall temporary contacts
    private final View.OnClickListener mOnRecallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Contact number rows carry their CTNumber as tag, so tapping one calls that exact
            // number; the call data views have no such tag and fall back to calling the whole
            // entry.
            Object object = v.getTag();
            if (object instanceof CTNumber) {
                // The screen is left only when onCallFromDetails returns true; otherwise the user
                // stays on the details.
                if (UIHistory.onCallFromDetails((CTNumber)object)) {
                    onUIBaseBackToParent();
                }
            } else {
                if (UIHistory.onCallFromDetails(mCLentry)) {
                    onUIBaseBackToParent();
                }
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Both radio ids share one branch; the button's tag holds the VBUserFormattedNumber
            // set when the block was built in onViewCreated.
            switch (buttonView.getId()) {
                case R.id.cldetails_user_formatted_data_option1:
                case R.id.cldetails_user_formatted_data_option2: {
                    VBUserFormattedNumber vbufn = (VBUserFormattedNumber)buttonView.getTag();
                    onUIUserFormattedNumberChange(vbufn,isChecked);
                    break;
                }
            }
        }
    };

    // Contexts and activities
    // --------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG,"onCreate()");

        // Get context handler
        Context context = getContext();

        // Get singleton
        mContactsManager = ContactsManager.getInstance(context);
        mVBCountryManager = VBCountryManager.getInstance(context);
        mTimestampUtils = TimestampUtils.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG,"onCreatedView()");

        View v = inflater.inflate(R.layout.cldetails, container, false);

        Context context = getContext();

        // Contact detail
        if (mCLentry == null || mCLentry.getContactID() == -1L) {
            // A contact ID of -1 means no linked contact, so there is no photo; the field is
            // cleared because onViewCreated picks the toolbar colour from it.
            mPhotoBitmap = null;
        } else {
            // Get contact photo
            mPhotoBitmap = mContactsManager.getContactPhoto(mCLentry.getContactID());
            if (mPhotoBitmap != null) {
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                View cldetails_header = v.findViewById(R.id.cldetails_header);
                // The photo is center-cropped to the screen width and the call header height from
                // resources, so it matches the header's size.
                Bitmap croppedBitmap = UIUtils.centerCropBitmap(mResizedBitmap, mPhotoBitmap, size.x, getResources().getDimensionPixelSize(R.dimen.call_header_height));
                cldetails_header.setBackground(new BitmapDrawable(context.getResources(), croppedBitmap));
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(DTAG,"onViewCreated()");

        // Get context handler
        Context context = getContext();

        if (mCLentry == null) {
            return;
        }
        String formattedNumberLabel = mCLentry.getFormattedLabel();

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.settings);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUIBaseBackToParent();
            }
        });
        // With a photo the toolbar is transparent so the header image shows through; without one
        // it takes the primary colour.
        toolbar.setBackgroundColor(UIUtils.getColor(context, mPhotoBitmap != null ? android.R.color.transparent : R.color.primary));

        // Change icon color of call data viewgroup
        UIUtils.setViewGroupIconColorFilter(context, (ViewGroup)view.findViewById(R.id.cldetails_data_container), R.color.accent);

        ImageView recall = (ImageView) view.findViewById(R.id.cldetails_data_image);
        recall.setOnClickListener(mOnRecallListener);
        // Neither view has a tag, so a tap on either calls the entry itself rather than a specific
        // contact number.
        view.findViewById(R.id.cldetails_data_info).setOnClickListener(mOnRecallListener);

        // Set Name or Number
        TextView textView = (TextView)view.findViewById(R.id.cldetails_name);
        // Fallback order: the literal name "Hidden" shows the localized hidden text, then a
        // non-empty name, then the formatted number, and if the number is also empty the hidden
        // text again.
        textView.setText(
                mCLentry.name().equals("Hidden")?
                        context.getString(R.string.hidden):
                        mCLentry.name().length() != 0 ?
                                mCLentry.name():
                                mCLentry.number().length() != 0 ?
                                        mCLentry.getFormattedNumber():
                                        context.getString(R.string.hidden));

        // Set type
        textView = (TextView) view.findViewById(R.id.cldetails_data_type);
        // Any entry that is neither incoming nor outgoing is shown as missed.
        if (mCLentry.isIncoming()) {
            textView.setText(context.getText(R.string.INCOMING_CALL));
        } else if (mCLentry.isOutgoing()) {
            textView.setText(context.getText(R.string.OUTGOING_CALL));
        } else {
            textView.setText(context.getText(R.string.missed_singular));
        }

        // Set call line number
        String line = formattedNumberLabel.length() != 0 ? String.format("%s %s", formattedNumberLabel, mCLentry.getFormattedNumber()) : mCLentry.number();
        textView = (TextView)view.findViewById(R.id.cldetails_data_number);
        textView.setText(line);

        // Format date
        Date date = new Date(mCLentry.getTimestamp());
        textView = (TextView)view.findViewById(R.id.cldetails_data_date);
        Duration duration = null;
        // Missed calls get no duration; for others it runs from the entry timestamp to its ISO
        // 8601 end time.
        if (!mCLentry.isMissed()) {
            try {
                long starttime = mCLentry.getTimestamp();
                long endtime = mTimestampUtils.timestampFromIso8601(mCLentry.endtime());
                duration = new Duration(starttime,endtime);
            } catch (ParseException ex) {
                // Duration is just not set
            }
        }
        String durationText = "";
        if (duration != null) {
            Period period = duration.toPeriod();
            PeriodFormatter formatter = PeriodFormat.wordBased();
            // For example a 90 000 ms duration becomes a period of 1 minute and 30 seconds, which
            // the word-based formatter prints in words after the date.
            durationText = formatter.print(period);
        }
        textView.setText(durationText.length() != 0 ? String.format("%s %s", mDateFormat.format(date), durationText) : mDateFormat.format(date));

        ViewGroup contactDetails = (ViewGroup)view.findViewById(R.id.cldetails_contact);
        // A linked contact lists all of its numbers; an unlinked entry gets the formatted-number
        // block and the empty hint instead.
        if (mCLentry.getContactID() != -1L) {
            long id = mCLentry.getContactID();
            List<CTNumber> numbers = mContactsManager.getContactNumbers(id);
            if (numbers != null && !numbers.isEmpty()) {
                for (int i = 0; i < numbers.size(); i++) {
                    CTNumber curNumber = numbers.get(i);
                    View line_v;
                    // Only the first number uses the main row layout; every later one uses the
                    // alternate layout.
                    if (i == 0) {
                        line_v = LayoutInflater.from(context).inflate(R.layout.contact_details_number, contactDetails, false);
                    } else {
                        line_v = LayoutInflater.from(context).inflate(R.layout.contact_details_number_alt, contactDetails, false);
                    }
                    TextView label = (TextView) line_v.findViewById(R.id.contact_details_number);
                    label.setText(curNumber.getFormattedNumber());
                    label = (TextView) line_v.findViewById(R.id.contact_details_number_label);
                    String restext = curNumber.getFormattedNumberLabel();
                    label.setText(restext);

                    contactDetails.addView(line_v);

                    // Each row is followed by a divider, so three numbers add six views.
                    contactDetails.addView(LayoutInflater.from(context).inflate(R.layout.vlist_item_divider, contactDetails, false));

                    line_v.setOnClickListener(mOnRecallListener);
                    // The tag is what lets mOnRecallListener call this number instead of the
                    // entry's.
                    line_v.setTag(curNumber);
                }

                // Change icon color of contacts (details) viewgroup
                UIUtils.setViewGroupIconColorFilter(context, contactDetails, R.color.accent);
            }
        } else {
            // The number is looked up first as a dialed user-formatted number, then as an original
            // one.
            VBUserFormattedNumber vbufn = mVBCountryManager.getByDialedUserFormattedNumber(mCLentry.number());
            if (vbufn == null) {
                vbufn = mVBCountryManager.getByOriginalUserFormattedNumber(mCLentry.number());
            }
            if (vbufn != null) {
                boolean isMobile = vbufn.isMobile();
                View v = LayoutInflater.from(context).inflate(R.layout.cldetails_user_fomatted_data, contactDetails, false);
                v.setTag(vbufn);

                // The mobile/fixed-line choice is only set up when the stored format concerns that
                // distinction.
                if (vbufn.isAboutMobileLandline()) {
                    RadioButton option1 = (RadioButton)v.findViewById(R.id.cldetails_user_formatted_data_option1);
                    option1.setTag(vbufn);
                    option1.setText(context.getString(R.string.ab_mobile));
                    option1.setChecked(isMobile);
                    // The listener is attached after setChecked, so setting the initial state does
                    // not fire it and flip the stored flag.
                    option1.setOnCheckedChangeListener(OnCheckedChangeListener);

                    RadioButton option2 = (RadioButton)v.findViewById(R.id.cldetails_user_formatted_data_option2);
                    option2.setTag(vbufn);
                    option2.setText(context.getString(R.string.fixed_line));
                    option2.setChecked(!isMobile);
                }
                contactDetails.addView(v);
            }
            // The empty hint is appended for every unlinked entry, after the formatted-number
            // block when one was found.
            emptyList(context, contactDetails);

            // Change icon color of contacts (details) viewgroup
            UIUtils.setViewGroupIconColorFilter(context, contactDetails, R.color.accent);
        }
    }

    // Set empty list hint
    private void emptyList(Context context, ViewGroup contactDetails) {
        LayoutInflater inflator = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the parent's layout params apply, then added
        // explicitly.
        contactDetails.addView(inflator.inflate(R.layout.evlist_empty, contactDetails, false));
    }

    @Override
    public void onResume() {
        Log.i(DTAG,"onResume()");
        super.onResume();
    }

    // Prepare call details
    public static void prepareCLDetails(CLentry clentry) {
        // Must be called before the view is created, because onViewCreated shows nothing
        // without an entry.
        mCLentry = clentry;
    }

    /**
     * isChecked is not consulted: each call inverts the stored mobile flag, whichever state the
     * button moved to.
     */
    private void onUIUserFormattedNumberChange(VBUserFormattedNumber vbufn, boolean isChecked) {
        Log.i(DTAG, "Request to change user formatted number");
        if (vbufn.isAboutMobileLandline()) {
            boolean isMobile = vbufn.isMobile();
            // The formatted number is cleared along with the flag change before the change is
            // saved.
            vbufn.setFormattedNumber("").setMobile(!isMobile).save();
        }
    }
}
