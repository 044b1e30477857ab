/*
 * Turns a raw dialed number into a dialable form in two posted steps. A start event trims and
 * parses the number, then resolves it, reports an error, or asks listeners to choose mobile or
 * landline; a set-type event then builds the number from the state saved by the most recent start.
 * All results reach listeners through the three notify methods. User choices go into the shared
 * formatted-number store, so the same raw number later resolves from the cache without asking. The
 * phone utils must be set before a start, or it only reports an error.
 */
package com.evleto.svphone.telephony;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.Phonenumber;
import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.Log;

import java.util.Locale;

/**
 * <b>Description:</b> Class which handles the input Number
 *                     according to the AR dialing Strategy.<br>
 */
final class VBDialingAR extends GenericEventDispatcher<VBDialARListener> {

    private static final String DTAG = "VBDialingAR";

    /**
     * Message codes that handleMessage uses to route posted events.
     */
    private static final int MSG_NUMBER_RESOLVING_START    = 0;
    private static final int MSG_NUMBER_RESOLVING_SET_TYPE = 1;

    /**
     * Set by the country manager's init; while null, every start ends in a resolving error.
     */
    private VBPhoneUtils           mVBPhoneUtils           = null;
    /**
     * Optional; when null, cached choices are neither read nor stored.
     */
    private VBUserFormattedNumbers mUserFormattedNumbers = null;

    /**
     * Parse state written by onStartNumberResolving and read by onSetNumberType, so a set-type
     * always completes the latest start.
     */
    private Phonenumber.PhoneNumber phone            = null;
    private String                  mRawNumber       = null;
    private String                  areaCode         = null;
    private String                  subscriberNumber = null;

    private static class FormattedNumberData {
        final String formatted;
        final String stripped;

        FormattedNumberData(final String formatted, final String stripped) {
            this.formatted = formatted;
            this.stripped  = stripped;
        }
    }

    VBDialingAR(final Looper looper) {
        super(looper);
    }

    //=========================================//
    //                SETTERS                  //
    //=========================================//
    synchronized VBDialingAR setVBPhoneUtils(final VBPhoneUtils vbPhoneUtils) {
        this.mVBPhoneUtils = vbPhoneUtils;
        return this;
    }

    synchronized VBDialingAR setUserFormattedNumbers(final VBUserFormattedNumbers userFormattedNumbers) {
        this.mUserFormattedNumbers = userFormattedNumbers;
        return this;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Codes other than the two defined above are ignored.
        switch(msg.what) {
            case MSG_NUMBER_RESOLVING_START:
                this.onStartNumberResolving((String) msg.obj);
                break;
            case MSG_NUMBER_RESOLVING_SET_TYPE:
                this.onSetNumberType((Boolean) msg.obj);
                break;
        }
    }

    void postStartNumberResolving(final String rawNumber) {
        this.postEvent(MSG_NUMBER_RESOLVING_START, rawNumber);
    }

    void postSetNumberType(final boolean isMobile) {
        // The boolean is boxed here and unboxed by the cast in handleMessage.
        this.postEvent(MSG_NUMBER_RESOLVING_SET_TYPE, isMobile);
    }

    private void onStartNumberResolving(final String rawNumber) {
        Log.i(DTAG, "Start resolving number: " + rawNumber);
        if(this.mVBPhoneUtils == null) {
            Log.w(DTAG, "VBPhoneUtils not initialized");
            this.notifyResolvingError(rawNumber);
            return;
        }

        // A null input stays null and is caught with empty or whitespace-only input by the isEmpty
        // check below.
        this.mRawNumber = rawNumber == null ? rawNumber : rawNumber.trim();
        if(TextUtils.isEmpty(this.mRawNumber)) {
            Log.w(DTAG, "Invalid input Number supplied: " + this.mRawNumber);
            this.notifyResolvingError(this.mRawNumber);
            return;
        }

        VBUserFormattedNumber userFormattedNumber = null;
        if(this.mUserFormattedNumbers != null) {
            // The cache is keyed by the trimmed raw number; a hit with a non-empty stored number
            // resolves at once, with that number as both formatted and stripped.
            userFormattedNumber = this.mUserFormattedNumbers.getByOriginalNumber(this.mRawNumber);
            if(userFormattedNumber != null) {
                Log.i(DTAG, "Input Number found in User Formatted Numbers");
                String storedFormattedNumber = userFormattedNumber.getFormattedNumber();
                if(storedFormattedNumber != null  && !storedFormattedNumber.isEmpty()) {
                    this.dumpResolverResult(storedFormattedNumber, storedFormattedNumber);
                    this.notifyNumberResolved(storedFormattedNumber);
                    return;
                }
            }
        }

        this.phone = this.mVBPhoneUtils.parseNumber(this.mRawNumber);
        if(this.phone == null) {
            Log.w(DTAG, "Error while resolving number...");
            this.notifyResolvingError(this.mRawNumber);

        } else {

            this.areaCode         = this.mVBPhoneUtils.getAreaCode(this.phone);
            this.subscriberNumber = this.mVBPhoneUtils.getSubscriberNumber(this.phone);

            String nationalNumber = this.mVBPhoneUtils.getNationalSignificantNumber(this.phone);
            boolean mobileNumber       = this.mVBPhoneUtils.isMobileNumber(this.phone);
            boolean outOfCountryNumber = this.mVBPhoneUtils.isOutOfCountryNumber(this.phone);

            // Remove Mobile 9 indicator
            if(nationalNumber != null && nationalNumber.startsWith("9")) {
                nationalNumber = nationalNumber.substring(1);
            }

            Log.i(DTAG,"Out of Country Number: " + outOfCountryNumber);
            Log.i(DTAG,"Possible Number      : " + this.mVBPhoneUtils.isPossibleNumber(this.phone));
            Log.i(DTAG,"Valid Number         : " + this.mVBPhoneUtils.isValidNumber(this.phone));
            Log.i(DTAG,"Geographical Number  : " + this.mVBPhoneUtils.isNumberGeographical(this.phone));
            Log.i(DTAG,"Is Mobile Number     : " + mobileNumber);
            Log.i(DTAG,"Area CODE            : " + this.areaCode);
            Log.i(DTAG,"National Number      : " + nationalNumber);
            Log.i(DTAG,"Subscriber Number    : " + this.subscriberNumber);

            // A cached entry without a stored number is rebuilt from its saved mobile flag, and
            // the stripped result is saved back so the next lookup returns early.
            if(userFormattedNumber != null) {
                FormattedNumberData numberData = this.computedStrippedNumber(userFormattedNumber.isMobile());
                userFormattedNumber.setFormattedNumber(numberData.stripped).save();
                this.dumpResolverResult(numberData.formatted, numberData.stripped);
                this.notifyNumberResolved(numberData.stripped);

            } else {
                if(outOfCountryNumber) {
                    // Numbers outside the current country skip the mobile or landline question and
                    // use the utils' formatting.
                    String formatted = this.mVBPhoneUtils.formatOutOfCountryNumber(this.phone);
                    String stripped  = this.mVBPhoneUtils.getStrippedNumber(formatted);
                    this.dumpResolverResult(formatted, stripped);
                    this.notifyNumberResolved(stripped);

                } else if(mobileNumber) {
                    // Mobile numbers become 0, area code, 15, subscriber: area "11" with
                    // subscriber "12345678" gives "0111512345678", delivered unstripped.
                    String formatted = String.format(Locale.US, "0%s15%s", this.areaCode, this.subscriberNumber);
                    this.dumpResolverResult(formatted, formatted);
                    this.notifyNumberResolved(formatted);

                } else {
                    if(this.areaCode != null && !this.areaCode.isEmpty()) {
                        // An area code alone cannot tell mobile from landline, so listeners get
                        // the raw number and must answer through postSetNumberType.
                        this.notifyNumberTypeChoose(this.mRawNumber);
                    } else {
                        // With no area code, input starting with "15" is taken as mobile and
                        // delivered stripped without asking.
                        if(this.mRawNumber.startsWith("15")) {
                            String stripped = this.mVBPhoneUtils.getStrippedNumber(this.mRawNumber);
                            this.dumpResolverResult(stripped, stripped);
                            this.notifyNumberResolved(stripped);
                        } else {
                            this.notifyNumberTypeChoose(this.mRawNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Relies on the raw number and parsed phone left by the last start; if either is missing it
     * reports an error instead of guessing.
     */
    private void onSetNumberType(final boolean isMobile) {
        Log.i(DTAG, "Number: " + this.mRawNumber + " - Resolved by user as Mobile: " + isMobile);

        if(TextUtils.isEmpty(this.mRawNumber)) {
            Log.e(DTAG, "RawNumber invalid:" + this.mRawNumber);
            this.notifyResolvingError(this.mRawNumber);
            return;
        }

        if(this.phone == null) {
            Log.e(DTAG, "PhoneNumber null");
            this.notifyResolvingError(this.mRawNumber);
            return;
        }

        FormattedNumberData numberData = this.computedStrippedNumber(isMobile);
        this.dumpResolverResult(numberData.formatted, numberData.stripped);
        // Listeners are told before the choice is stored, so a missing store only skips the
        // caching.
        this.notifyNumberResolved(numberData.stripped);

        if(this.mUserFormattedNumbers == null) {
            Log.w(DTAG, "User Formatted Numbers not supplied");
            return;
        }

        // Stored under "AR" with the raw and stripped numbers and the user's choice, so the next
        // start with the same trimmed number is answered from the cache.
        VBUserFormattedNumber userFormattedNumber = new VBUserFormattedNumber("AR",
                                                                                  this.mRawNumber,
                                                                                  numberData.stripped,
                                                                                  isMobile);
        userFormattedNumber.setAboutMobileLandline(true);
        this.mUserFormattedNumbers.add(userFormattedNumber);
    }

    /**
     * Builds one of four shapes from the saved area code and subscriber: with area "11" and
     * subscriber "12345678", mobile is "0111512345678" and landline "01112345678"; without an area
     * code they are "1512345678" and "12345678". Each is then passed through getStrippedNumber.
     */
    private FormattedNumberData computedStrippedNumber(final boolean isMobile) {
        final String formatted;
        final String stripped;

        if(this.areaCode != null && !this.areaCode.isEmpty()) {
            if(isMobile) {
                formatted = String.format(Locale.US, "0%s15%s", this.areaCode, this.subscriberNumber);
                stripped  = this.mVBPhoneUtils.getStrippedNumber(formatted);
            } else {
                formatted = String.format(Locale.US, "0%s%s", this.areaCode, this.subscriberNumber);
                stripped  = this.mVBPhoneUtils.getStrippedNumber(formatted);
            }

        } else {
            if(isMobile) {
                formatted = String.format(Locale.US, "15%s", this.subscriberNumber);
                stripped  = this.mVBPhoneUtils.getStrippedNumber(formatted);
            } else {
                formatted = this.subscriberNumber;
                stripped  = this.mVBPhoneUtils.getStrippedNumber(formatted);
            }
        }

        return new FormattedNumberData(formatted, stripped);
    }

    private void dumpResolverResult(final String formatted, final String stripped) {
        Log.i(DTAG, "--- Input Number     ---: " + this.mRawNumber);
        Log.i(DTAG, "--- Formatted Number ---: " + formatted);
        Log.i(DTAG, "--- Stripped Number  ---: " + stripped);
    }

    private void notifyResolvingError(final String number) {
        // Listeners are called while the lock on the listener collection is held, so a slow
        // callback delays anything else that needs that lock.
        synchronized (this.mListeners) {
            for (VBDialARListener listener : this.mListeners) {
                listener.onNumberResolvingError(number);
            }
        }
    }

    private void notifyNumberResolved(final String number) {
        synchronized (this.mListeners) {
            for (VBDialARListener listener : this.mListeners) {
                listener.onNumberResolved(number);
            }
        }
    }

    private void notifyNumberTypeChoose(final String number) {
        synchronized (this.mListeners) {
            for (VBDialARListener listener : this.mListeners) {
                listener.onNumberTypeChoose(number);
            }
        }
    }
}
