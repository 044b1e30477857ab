package com.evleto.svphone;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.ContactsManager.CTEntry;
import com.evleto.svphone.ContactsManager.CTNumber;
import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.view.UICallManager;
import com.evleto.svphone.view.VBDialingControllerAR;

import java.util.List;

/****
 * ContactCallController is used to handle Call related operations in UIContact* classes
 * It also has a very specific way to handle VB Dial-Around.
 */
class ContactCallController {

	private final static String DTAG = "ContactCallController";

	private final UIBase									mUIBase;
	private final UIBase.UIBaseController								mUIBaseController;

	private final Context                              mContext;
	private final UICallManager                        mCallManager;
	private Dialog                                     mBottomSheetDialog = null;
	private VBCountryManager                           mVBCountryManager = null;
	private ContactsManager                            mContactsManager = null;
	private ContactDialingControllerAR                 mVBDialingControllerAR = null;

	/*************************************************************************
	 * ContactDialingController                                              *
	 *************************************************************************/

	/**
	 * ContactDialingControllerAR implements VBDialingControllerAR for Contacts
	 * On number resolve, initiate an outgoing call
	 */
	private static class ContactDialingControllerAR extends VBDialingControllerAR {

		private final UICallManager mCallManager;

		ContactDialingControllerAR(Context ctx,
						UICallManager cmanager) {
			super(ctx);
			mCallManager = cmanager;
		}

		@Override public void onUINumberResolved(String number) {
			// The tag is the CTNumber set by onCall just before startVBDialingAR, so the contact
			// name is read from it here rather than passed with the resolved number.
			CTNumber  ctnumber = (CTNumber)getTag();
			dismissBottomSheet();
			mCallManager.onCallOutgoing(number, ctnumber.getName(), false);
		}

		@Override public void onUINumberResolvingError(String number) {
			Log.i(DTAG, "Error while resolving number: " + number);
		}
	}

	/*************************************************************************
	 * ContactCallController                                                 *
	 *************************************************************************/

	/**
	 * ContactCallController constructor
	 *
	 * @param context
	 * @param uibase
	 * @param uibasecontroller
	 * @param cmanager
	 */
	ContactCallController(Context context,
	                      UIBase uibase, UIBase.UIBaseController uibasecontroller,
	                      UICallManager cmanager) {
		mUIBase = uibase;
		mContext = context;
		mCallManager = cmanager;
		mUIBaseController = uibasecontroller;
		mContactsManager = ContactsManager.getInstance(mContext);
		mVBCountryManager = VBCountryManager.getInstance(mContext);

		// Made also outside AR, as the country may become AR later
		mVBDialingControllerAR = new ContactDialingControllerAR(mContext, mCallManager);
	}

	/**
	 * Call this (UIContact* objects) when parent's onResume() is called
	 */
	void onResume() {
		Log.i(DTAG, "OnResume()");
		// Registered on every resume and unregistered only in onDestroy.
		VBCountryManager.registerVBDialARListener(mVBDialingControllerAR);
	}

	/**
	 * Call this (UIContact* objects) when parent's onDestroy() is called
	 */
	void onDestroy() {
		Log.i(DTAG, "onDestroy()");
		VBCountryManager.unregisterVBDialARListener(mVBDialingControllerAR);
	}

	/**
	 * Inform ContactCallController when an UIBase view is either selected or deselected
	 * If it's selected again, VBDialingController needs to be active.
	 * If it's not selected, VBDialingController should be deactive
	 *
	 * @param selected true if an UIBase item is selected
	 */
	void onDialingControllerSelected(boolean selected) {
		mVBDialingControllerAR.setSelected(selected);
	}

	/**
	 * Make a call on a contact
	 *
	 * @param contactEntry contact entry on which the call will be made
	 */
	void call(CTEntry contactEntry) {
		onCall(contactEntry);
	}

	/**
	 * Make a call on a phone number
	 * @param phoneNumber phone number on witch the call will be made
	 */
	void call(CTNumber phoneNumber) {
		onCall(phoneNumber);
	}

	/**
	 * Show contact details
	 * @param entry
	 */
	void showDetails(CTEntry entry) {

		// The entry and this controller are handed over before the details view is allocated and
		// shown.
		UIContactDetails.prepareContactDetails(entry, this);
		UIContactDetails contactView = UIBase.Allocate(UIContactDetails.class, mUIBase);
		mUIBaseController.onUIBaseShowChild(mUIBase, contactView);
	}

	/**
	 * Get list of numbers for a given entry
	 * @param contact
	 * @return list of numbers
	 */
	List<CTNumber> getNumbers(CTEntry contact) {
		long cid = contact.getContactID();
		return mContactsManager.getContactNumbers(cid);
	}

	/*************************************************************************
	 * Private Implementation                                                *
	 *************************************************************************/

	private void onCall(CTEntry contact) {

		List<CTNumber>  numbers = getNumbers(contact);
		// A null or empty number list means nothing can be dialled, so no call and no sheet.
		if (numbers == null || numbers.size() == 0) {
			Log.w(DTAG, "Invalid contact entry supplied to Select Listener");
			return;
		}
		// With several numbers the user picks one from the bottom sheet, and the call starts from
		// its click listener.
		if (numbers.size() > 1) {
			showContactBottomSheet(contact, numbers);
			return;
		}
		CTNumber  ctnumber = numbers.get(0);
		// A single number is dialled only if its string is non-empty.
		if (ctnumber != null && ctnumber.getNumber().length() > 0)
			onCall(ctnumber);
		else
			Log.i(DTAG, "Call not possible on this contact entry " + contact.getDisplayName());
	}

	private void onCall(CTNumber contactnumber) {
		PhoneService svphone = PhoneService.getInstance();
		// A null PhoneService does not block the call; only a present service reporting that
		// calling is impossible stops it here.
		if (svphone != null &&
				!svphone.isCallPossible()) {
			Log.i(DTAG, "Not connected to VB - Call not possible");
			return;
		}
		Log.i(DTAG, "Request to call Name: " + contactnumber.getName() + " - Number: " + contactnumber.getNumber());

		if (mVBCountryManager.isCurrentCountryAR()) {
			// Set the tag before starting resolution, because onUINumberResolved casts it back to
			// CTNumber to get the caller name.
			mVBDialingControllerAR.setTag(contactnumber);
			mVBDialingControllerAR.startVBDialingAR(contactnumber.getNumber());
		}
		else
			mCallManager.onCallOutgoing(contactnumber.getNumber(), contactnumber.getName(), false);
	}

	/**
	 * One listener serves every row; the number comes from the row tag set in
	 * showContactBottomSheet.
	 */
	private final OnClickListener  onCallFromBottomSheet = new OnClickListener() {
		@Override public void onClick(View view) {
			CTNumber ctnumber = (CTNumber) view.getTag();
			// Dismisses the most recently created sheet, which is the one holding the clicked row,
			// before the call starts.
			mBottomSheetDialog.dismiss();
			onCall(ctnumber);
		}
	};

	private void showContactBottomSheet(final CTEntry contact, final List<CTNumber> numbers) {

		LayoutInflater 	inflater = LayoutInflater.from(mContext);
		View               view = inflater.inflate(R.layout.contact_bottomsheet, null);
		ViewGroup          group = (ViewGroup) view.findViewById(R.id.contact_bottomsheet_numbers);
		TextView           name = (TextView) view.findViewById(R.id.contact_bottomsheet_name);

		name.setText(contact.getDisplayName());
		ImageView avatar = (ImageView) view.findViewById(R.id.contact_bottomsheet_avatar);
		UIUtils.setImageViewRoundText(mContext, avatar, contact.getAvatar(), R.color.accent);

		for (int i = 0; i < numbers.size(); ++i) {

			CTNumber ctnumber = numbers.get(i);
			View rowitem;
			// The first number uses its own row layout and later numbers use the alternate one; a
			// divider follows every row, including the last.
			if (i == 0 )
				rowitem = LayoutInflater.from(view.getContext()).inflate(R.layout.contact_details_number, group, false);
			else
				rowitem = LayoutInflater.from(view.getContext()).inflate(R.layout.contact_details_number_alt, group, false);
			TextView textview = (TextView) rowitem.findViewById(R.id.contact_details_number);
			textview.setText(ctnumber.getFormattedNumber());
			textview = (TextView) rowitem.findViewById(R.id.contact_details_number_label);
			textview.setText(ctnumber.getFormattedNumberLabel());
			group.addView(rowitem);
			group.addView(LayoutInflater.from(view.getContext()).inflate(R.layout.vlist_item_divider, group, false));

			rowitem.setOnClickListener(onCallFromBottomSheet);
			rowitem.setTag(ctnumber);
		}
		UIUtils.setViewGroupIconColorFilter(mContext, group, R.color.accent);
		// Each showing builds a new Dialog and replaces the field, so only the latest sheet can be
		// dismissed through it.
		mBottomSheetDialog = new Dialog(mContext, R.style.BottomSheet);
		mBottomSheetDialog.setContentView(view);
		Window window = mBottomSheetDialog.getWindow();
		// getWindow() may return null; when present, the sheet spans the full width, wraps its
		// height and sits at the bottom.
		if (window != null) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);
		}
		mBottomSheetDialog.show();
	}
}
