/*
 * Lazily built singleton that parses, classifies and formats phone numbers with libphonenumber
 * against one default region. The region comes from the VB registration's base country, falling
 * back to the app settings country, and its calling code and as-you-type formatter are kept in
 * step with it. getDialAbleNumber calls formatNumber for country-specific rules (Argentina, India,
 * Taiwan and registered area codes), then strips everything but digits, '#' and '*'. Area codes
 * come from the library's national destination code, except for Taiwan, which uses a regex table
 * on the normalized raw input.
 */
package com.evleto.svphone.telephony;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.APPSettings;
import com.evleto.svphone.APPSettingsManager;
import com.evleto.svphone.PhoneServiceBehaviorVB;
import com.evleto.svphone.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class VBPhoneUtils {

    private static final String DTAG = "VBPhoneUtils";
    /**
     * Ordered table of Taiwan area codes and the full national-form numbers they cover. Each
     * pattern starts with the trunk 0 and must match the whole normalized number. getAreaCode
     * takes the first match, e.g. "0223456789" matches the first entry and yields "02".
     */
    private static final ImmutableList<TaiwanAreaCodeMeta> mTaiwanAreaCodesMetaData =
            new ImmutableList.Builder<TaiwanAreaCodeMeta>()
                    .add(new TaiwanAreaCodeMeta("02", "02[25678]\\p{Digit}{7}"))
                    .add(new TaiwanAreaCodeMeta("03", "03[234]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("03", "03[56]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("03", "03[8]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("03", "03[9]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("037", "037\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("037", "037\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("04", "042[2456]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("04", "04270\\p{Digit}{5}"))
                    .add(new TaiwanAreaCodeMeta("04", "043\\p{Digit}{7}"))
                    .add(new TaiwanAreaCodeMeta("04", "04[78]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("049", "049[257]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("05", "05[23567]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("06", "06[235679]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("07", "07[1-9]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("07", "070\\p{Digit}{7}"))
                    .add(new TaiwanAreaCodeMeta("08", "08[78]\\p{Digit}{6}"))
                    .add(new TaiwanAreaCodeMeta("082", "0823\\p{Digit}{5}"))
                    .add(new TaiwanAreaCodeMeta("0826", "08266\\p{Digit}{4}"))
                    .add(new TaiwanAreaCodeMeta("0836", "0836[2578]\\p{Digit}{4}"))
                    .add(new TaiwanAreaCodeMeta("089", "089\\p{Digit}{6}"))
                    .build();
    /**
     * Created once by getInstance; the default region read at that point stays until
     * setDefaultCountry changes it.
     */
    private static VBPhoneUtils instance;

    private final PhoneNumberUtil mPhoneNumberUtil;

    private AsYouTypeFormatter mFormatter;
    private String mDefaultCountry;
    private int mDefaultCountryCode;
    private VBUserFormattedNumbers mUserFormattedNumbers;

    private VBPhoneUtils(final Context context, final String caller) {
        mPhoneNumberUtil = PhoneNumberUtil.getInstance();

        mDefaultCountry = null;
        mDefaultCountryCode = -1;

        mUserFormattedNumbers = null;

        init(context, caller);
    }

    private void init(final Context context, final String caller) {
        Log.i(DTAG, "Initializing from " + caller + " ...");

        final Context appContext = context.getApplicationContext();

        final APPSettings appSettings = APPSettingsManager.getInstance(appContext).getSettings();
        final VBRegistration registration = PhoneServiceBehaviorVB.getVBRegistration(appContext);

        // A missing registration, an empty or null base country, or the value "UND" falls back to
        // the country stored in the app settings.
        final boolean useAppCountryBase = registration == null ||
                registration.basecountry() == null ||
                registration.basecountry().isEmpty() || registration.basecountry().equals("UND");

        if (useAppCountryBase) {
            mDefaultCountry = appSettings.getCountry();
        } else {
            mDefaultCountry = registration.basecountry();
        }

        // Both depend on the chosen region, so they are derived only after it is settled.
        mDefaultCountryCode = mPhoneNumberUtil.getCountryCodeForRegion(mDefaultCountry);
        mFormatter = mPhoneNumberUtil.getAsYouTypeFormatter(mDefaultCountry);

        Log.i(DTAG, "Init END from " + caller + " ...");
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The context is used
     * only on that first call; later calls get the same object whatever they pass.
     */
    public static synchronized VBPhoneUtils getInstance(final Context context) {
        if (instance == null) {
            instance = new VBPhoneUtils(context, Log.getCaller());
        }
        return instance;
    }

    public String getDialAbleNumber(final String number) {
        return getDialAbleNumber(number, null);
    }

    /**
     * Numbers holding '*' or '#' are returned unchanged. Others are formatted with the area-code
     * rules and then reduced to digits, '#' and '*', so spaces and '+' are dropped. Null or empty
     * input gives an empty string. For example, with a US default, a UK number formatted as "011
     * 44 20 7946 0000" dials as "011442079460000".
     */
    public String getDialAbleNumber(final String number, final List<String> areaCodes) {
        String sCallNumber = "";

        if (number != null && !number.isEmpty()) {

            if (number.contains("*") || number.contains("#")) {
                sCallNumber = number;
            } else {
                sCallNumber = getStrippedNumber(formatNumber(number, areaCodes));
            }
        }
        Log.i(DTAG, "INPUT number: " + number +
                " - Formatted number for DIALING: " + sCallNumber);

        return sCallNumber;
    }

    /**
     * Changes formatter, region and calling code together, so later parsing and formatting all use
     * the same region.
     */
    void setDefaultCountry(final String country /* ISO */) {
        mFormatter = mPhoneNumberUtil.getAsYouTypeFormatter(country);
        mDefaultCountry = country;
        mDefaultCountryCode = mPhoneNumberUtil.getCountryCodeForRegion(country);
    }

    void setUserFormattedNumbers(final VBUserFormattedNumbers userFormattedNumbers) {
        mUserFormattedNumbers = userFormattedNumbers;
    }

    public AsYouTypeFormatter getFormatter() {
        return mFormatter;
    }

    /**
     * Returns the localized fixed-line or mobile label with its first letter upper-cased. Any
     * other type, or a number that cannot be parsed in the default region, gives an empty string.
     */
    public String getNumberType(final Context context, final String number) {
        String sType = "";
        try {
            final Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(number, mDefaultCountry);
            switch (mPhoneNumberUtil.getNumberType(phoneNumber)) {
                case FIXED_LINE:
                    sType = context.getString(R.string.fixed_line);
                    sType = sType.substring(0, 1).toUpperCase() + sType.substring(1);
                    break;

                case MOBILE:
                    sType = context.getString(R.string.ab_mobile);
                    sType = sType.substring(0, 1).toUpperCase() + sType.substring(1);
                    break;

                default:
                    break;
            }

        } catch (NumberParseException e) {
            Log.w(DTAG, "Unable to parse number " + number + " to get its type");
        }

        return sType;
    }

    /**
     * @param number Number that has to be stripped
     * @return Stripped number
     */
    public String stripSeparators(final String number) {
        return PhoneNumberUtils.stripSeparators(number);
    }

    public String normalizeNumber(final String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Keeps digits and a leading '+'; letters are converted using the keypad mapping.
        final int len = phoneNumber.length();
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                sb.append(digit);
            } else if (sb.length() == 0 && c == '+') {
                sb.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // On the first ASCII letter the partial result is discarded and the whole
                // keypad-converted input is normalized again, e.g. "+1 800-FLOWERS" becomes "+1
                // 800-3569377" and then "+18003569377".
                return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
            }
        }

        return sb.toString();
    }

    /**
     * Returns the region code the library assigns to the number, or an empty string when the
     * number cannot be parsed.
     */
    public String getNumberCountry(final String number) {
        String sCountry = "";
        try {
            final Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(number, mDefaultCountry);
            sCountry = mPhoneNumberUtil.getRegionCodeForNumber(phoneNumber);
        } catch (NumberParseException e) {
            Log.w(DTAG, "Unable to parse number " + number + " to get its country");
        }
        return sCountry;
    }

    public String formatNumber(final String number) {
        return formatNumber(number, null);
    }

    /**
     * Builds the string to dial as seen from the default region; input that cannot be parsed comes
     * back unchanged, and the branches below differ by default region.
     */
    private String formatNumber(final String number, final List<String> registeredAreaCodes) {
        String sCallNumber;
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number);

        if (phoneNumber == null) {
            return number;
        }

        final int countryCodeIndia = mPhoneNumberUtil.getCountryCodeForRegion("IN");
        final int countryCodeArgentina = mPhoneNumberUtil.getCountryCodeForRegion("AR");
        final int countryCodeTaiwan = mPhoneNumberUtil.getCountryCodeForRegion("TW");

        final boolean isMobileNumberType =
                (mPhoneNumberUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.MOBILE);
        final boolean isFromDefaultCountry = phoneNumber.getCountryCode() == mDefaultCountryCode;
        // Under an Argentine default, the number is dialed exactly as entered.
        if (mDefaultCountryCode == countryCodeArgentina) {
            sCallNumber = number;
        } else if (mDefaultCountryCode == countryCodeIndia) {

            // For a number of the same region the library gives the national form; from elsewhere
            // it adds the international prefix. Indian mobiles of the default region then lose one
            // leading '0'.
            sCallNumber = mPhoneNumberUtil.formatOutOfCountryCallingNumber(phoneNumber, mDefaultCountry);

            if (isFromDefaultCountry && isMobileNumberType) {
                if (sCallNumber.startsWith("0")) {
                    sCallNumber = sCallNumber.substring(1);
                }
            }
        } else {
            // Area-code handling applies only to numbers of the default region when the line has
            // registered area codes; everything else takes the final branch.
            if (isFromDefaultCountry &&
                    registeredAreaCodes != null && !registeredAreaCodes.isEmpty()) {
                final String sPhoneNumberAreaCode = getAreaCode(phoneNumber);

                // No area code could be found: dial in national form, and for Taiwan fixed lines
                // drop the trunk '0'.
                if (sPhoneNumberAreaCode == null) {
                    sCallNumber = mPhoneNumberUtil.format(
                            phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                    if (phoneNumber.getCountryCode() == countryCodeTaiwan) {
                        if (!isMobileNumberType &&
                                sCallNumber.startsWith("0"))
                            sCallNumber = sCallNumber.substring(1);
                    }
                } else if (registeredAreaCodes.contains(sPhoneNumberAreaCode)) {
                    // The area code is one of the line's own, so dial locally. For Taiwan, the
                    // area code is cut from the digits, e.g. a national form "02 2345 6789"
                    // normalizes to "0223456789" and, minus "02", dials "23456789".
                    sCallNumber = mPhoneNumberUtil.format(
                            phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                    if (phoneNumber.getCountryCode() == countryCodeTaiwan) {
                        sCallNumber = normalizeNumber(sCallNumber)
                                .substring(sPhoneNumberAreaCode.length());
                    }
                } else {
                    // The area code is not registered, so fall back to
                    // formatOutOfCountryCallingNumber, which for a number of the default region
                    // yields its national form.
                    sCallNumber = mPhoneNumberUtil.formatOutOfCountryCallingNumber(phoneNumber, mDefaultCountry);
                }

                Log.i(DTAG, "Area CODE: " + sPhoneNumberAreaCode);

            } else {
                // With a Taiwan default and no area-code check, the digits are kept as typed,
                // which parseNumber preserved as raw input.
                if (mDefaultCountryCode == countryCodeTaiwan) {
                    sCallNumber = phoneNumber.getRawInput();
                } else {
                    sCallNumber = mPhoneNumberUtil.formatOutOfCountryCallingNumber(phoneNumber, mDefaultCountry);
                }
            }
        }

        return sCallNumber;
    }

    /**
     * Display form is national for numbers of the default region and international with '+'
     * otherwise; input that cannot be parsed is returned unchanged.
     */
    public String formatNumberForDisplay(final String number) {
        String sDisplayNumber;
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number);

        if (phoneNumber == null) {
            return number;
        }

        final int countryCodeArgentina = mPhoneNumberUtil.getCountryCodeForRegion("AR");

        // Under an Argentine default, input typed with a leading "15" shows that prefix again in
        // front of the national form.
        if (mDefaultCountryCode == countryCodeArgentina &&
                number.startsWith("15")) {
            final String sTempNumber = mPhoneNumberUtil.format(
                    phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            sDisplayNumber = String.format(Locale.US, "15 %s", sTempNumber);
        } else {
            if (mDefaultCountryCode == phoneNumber.getCountryCode()) {
                sDisplayNumber = mPhoneNumberUtil.format(
                        phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                sDisplayNumber = mPhoneNumberUtil.format(
                        phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        }

        return sDisplayNumber;
    }

    /**
     * True only for a single character among 0-9, '#' and '*'; matches() needs the whole string to
     * fit, so "12" is false.
     */
    public boolean isDialDigit(final String digit) {
        return digit != null && digit.matches("[0-9#\\*]");
    }

    public boolean isPossibleNumber(final String number) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
        return isPossibleNumber(phoneNumber);
    }

    /**
     * A number that cannot be parsed counts as not out of country.
     */
    boolean isOutOfCountryNumber(final String number) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
        return phoneNumber != null && isOutOfCountryNumber(phoneNumber);
    }

    String getAreaCode(final String number) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
        return phoneNumber == null ? null : getAreaCode(phoneNumber);
    }

    String getSubscriberNumber(final String number) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number);
        return phoneNumber == null ? null : getSubscriberNumber(phoneNumber);
    }

    boolean isPossibleNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber != null && mPhoneNumberUtil.isPossibleNumber(phoneNumber);
    }

    boolean isValidNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return mPhoneNumberUtil.isValidNumber(phoneNumber);
    }

    boolean isNumberGeographical(final Phonenumber.PhoneNumber phoneNumber) {
        return mPhoneNumberUtil.isNumberGeographical(phoneNumber);
    }

    /**
     * Taiwan numbers get an area code only when they are valid for the default region and typed in
     * a national form the table matches. Other countries take the leading
     * national-destination-code digits of the national significant number, or null when that
     * length is zero.
     */
    String getAreaCode(final Phonenumber.PhoneNumber phoneNumber) {
        String sAreaCode = null;
        final boolean isValidNumberForCurrentRegion =
                mPhoneNumberUtil.isValidNumberForRegion(phoneNumber, mDefaultCountry);

        final int countryCodeArgentina = mPhoneNumberUtil.getCountryCodeForRegion("AR");
        final int countryCodeTaiwan = mPhoneNumberUtil.getCountryCodeForRegion("TW");

        final int ndcLength = mPhoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
        final String nationalSignificantNumber = mPhoneNumberUtil.getNationalSignificantNumber(phoneNumber);

        // If it is a valid number for the current country also extract the area code. Else
        // don't send it.
        if (phoneNumber.getCountryCode() == countryCodeTaiwan) {
            if (isValidNumberForCurrentRegion) {
                // The raw input is used because the table patterns include the trunk '0'; input
                // typed with "+886" matches none of them and yields null.
                final String normalizedNumber = normalizeNumber(phoneNumber.getRawInput());
                for (final TaiwanAreaCodeMeta taiwanAreaCodeMeta : mTaiwanAreaCodesMetaData) {
                    if (taiwanAreaCodeMeta.matches(normalizedNumber)) {
                        sAreaCode = taiwanAreaCodeMeta.getAreaCode();
                        break;
                    }
                }
            }
        } else if (ndcLength > 0) {
            // For example, a national significant number "91123456789" with a destination code
            // length of 3 gives "911", and the Argentine rule below turns it into "11".
            sAreaCode = nationalSignificantNumber.substring(0, ndcLength);
            if (phoneNumber.getCountryCode() == countryCodeArgentina) {
                // Drop the leading 9 from Argentine area codes.
                if (sAreaCode.startsWith("9")) {
                    sAreaCode = sAreaCode.substring(1, sAreaCode.length());
                }
            }
        }

        return sAreaCode;
    }

    String getNationalSignificantNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return mPhoneNumberUtil.getNationalSignificantNumber(phoneNumber);
    }

    /**
     * Returns the national significant number after its destination code, or all of it when the
     * library reports no destination code.
     */
    String getSubscriberNumber(final Phonenumber.PhoneNumber phoneNumber) {
        String sSubscriberNumber;
        final String nationalSignificantNumber = mPhoneNumberUtil.getNationalSignificantNumber(phoneNumber);
        final int ndcLength = mPhoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
        sSubscriberNumber = ndcLength > 0 ? nationalSignificantNumber.substring(ndcLength) :
                nationalSignificantNumber;

        return sSubscriberNumber;
    }

    /**
     * Compares calling codes, so regions sharing one, such as the US and Canada, count as the same
     * country.
     */
    boolean isOutOfCountryNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return mPhoneNumberUtil.getCountryCodeForRegion(mDefaultCountry) !=
                phoneNumber.getCountryCode();
    }

    boolean isMobileNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return mPhoneNumberUtil.getNumberType(phoneNumber) ==
                PhoneNumberUtil.PhoneNumberType.MOBILE;
    }

    /**
     * Strips separators with the platform helper, then removes anything but digits, '#' and '*',
     * including '+'.
     */
    String getStrippedNumber(final String number) {
        String sStrippedNumber = stripSeparators(number);
        sStrippedNumber = sStrippedNumber.replaceAll("[^0-9#*]", "");
        return sStrippedNumber;
    }

    String formatOutOfCountryNumber(final Phonenumber.PhoneNumber phoneNumber) {
        return mPhoneNumberUtil.formatOutOfCountryCallingNumber(phoneNumber, mDefaultCountry);
    }

    /**
     * Keeps the raw input because formatNumber and getAreaCode read it for Taiwan. Null or empty
     * input returns null, and so does unparseable input, after logging a warning.
     */
    Phonenumber.PhoneNumber parseNumber(final String number) {
        if (number != null && !number.isEmpty()) {
            try {
                return mPhoneNumberUtil.parseAndKeepRawInput(number, mDefaultCountry);
            } catch (NumberParseException e) {
                Log.w(DTAG, "Unable to parse number " + number);
            }
        }
        return null;
    }

    /**
     * Pairs an area code with a whole-number pattern; matches() requires the full string to fit,
     * not just a prefix.
     */
    private static final class TaiwanAreaCodeMeta {
        final String mAreaCode;
        final Pattern mPattern;

        TaiwanAreaCodeMeta(final String areaCode, final String areaCodePattern) {
            mAreaCode = areaCode;
            mPattern = Pattern.compile(areaCodePattern);
        }

        boolean matches(final String number) {
            return mPattern.matcher(number).matches();
        }

        String getAreaCode() {
            return mAreaCode;
        }

        /**
         * Pattern does not override equals, so two entries are equal only when their area codes
         * match and they share the same compiled Pattern object.
         */
        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof TaiwanAreaCodeMeta)) {
                return false;
            }

            final TaiwanAreaCodeMeta other = (TaiwanAreaCodeMeta) obj;

            return mAreaCode.equals(other.mAreaCode) && mPattern.equals(other.mPattern);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mAreaCode, mPattern);
        }
    }
}
