/*
 * Keeps one shared country state: it builds the supported-country list from a bundled plist merged
 * with every ISO country code, makes the country from the app settings the current one, and loads
 * that country's user formatted numbers. The current country is always kept out of the supported
 * list, and switching country puts the old one back, removes the new one and re-sorts. Each load
 * or switch pushes the default country and the shared formatted-number store to VBPhoneUtils, and
 * init hands both objects to the static AR dialing helper. Listeners register on that helper
 * through static methods, while number resolution is posted through the instance.
 */
package com.evleto.svphone.telephony;

import android.content.Context;
import android.os.Looper;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.APPSettingsManager;
import com.evleto.svphone.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <b>Description:</b> Singleton entity for managing countries support.<br>
 */
public final class VBCountryManager {

    private static final String DTAG = "VBCountryManager";

    /**
     * Created once in the static block below and shared by every caller, so the static listener
     * methods work even before getInstance has run; init later gives it the phone utils and the
     * formatted-number store.
     */
    private final static VBDialingAR mVBDialingAR;

    /**
     * Holds every known country except the current one, kept sorted by setCurrentVBCountryCommon.
     */
    private final VBSupportedCountries mVBSupportedCountries;
    /**
     * One store object for the whole process: the same reference goes to VBPhoneUtils and to the
     * dialing helper, and a country change refills it through setList, so both see each reload.
     */
    private final VBUserFormattedNumbers mUserFormattedNumbers;
    /**
     * Stays null if the plist load fails or the settings country is not found; every accessor
     * below checks for null before using it.
     */
    private       VBCountry             mCurrentVBCountry;

    private APPSettingsManager mAPPSettingsManager;
    private VBPhoneUtils       mVBPhoneUtils;

    private static VBCountryManager instance = null;

    private VBCountryManager(final Context context, final String caller) {
        this.mCurrentVBCountry = null;
        this.mVBSupportedCountries = new VBSupportedCountries();
        this.mUserFormattedNumbers = new VBUserFormattedNumbers();

        this.init(context, caller);
    }

    static {
        mVBDialingAR = new VBDialingAR(Looper.getMainLooper());
    }

    /**
     * Order matters: the settings manager must exist before loadSupportedCountries reads the
     * country setting, and that load must pick the current country before user formatted numbers
     * can be loaded for it.
     */
    private void init(final Context context, final String caller) {
        Log.i(DTAG, "Initializing from " + caller + " ...");

        final Context mContext = context.getApplicationContext();
        this.mAPPSettingsManager = APPSettingsManager.getInstance(mContext);
        this.mVBPhoneUtils = VBPhoneUtils.getInstance(context);

        // Load Supported Countries
        this.loadSupportedCountries(mContext);

        // Load User Formatted Numbers
        if (this.mCurrentVBCountry != null) {
            // Guarded because loadUserFormattedNumbers reads the current country's ISO name and
            // would throw on null.
            this.loadUserFormattedNumbers();
        }
        // Set even when nothing was loaded, so the phone utils always hold the same store that
        // later reloads fill.
        this.mVBPhoneUtils.setUserFormattedNumbers(this.mUserFormattedNumbers);

        // Set Current Country to VBPhoneUtils
        if (this.mCurrentVBCountry != null) {
            this.mVBPhoneUtils.setDefaultCountry(this.mCurrentVBCountry.getIsoName());
        }

        // Set necessary Objects to the AR helper object
        mVBDialingAR.setVBPhoneUtils(this.mVBPhoneUtils)
                    .setUserFormattedNumbers(this.mUserFormattedNumbers);

        Log.i(DTAG, "Initialize from " + caller + " END!");
    }

    /**
     * Builds the instance lazily under the class lock, so only the first caller's context is used;
     * later contexts are ignored.
     */
    public static synchronized VBCountryManager getInstance(final Context context) {
        if(instance == null) {
            instance = new VBCountryManager(context, Log.getCaller());
        }
        return instance;
    }

    public boolean isCurrentVBCountryAreaCoded() {
        return this.mCurrentVBCountry != null && this.mCurrentVBCountry.hasAreaCodes();
    }

    /**
     * Returns early if the ISO name is already current. A name missing from the supported list but
     * at least two characters long becomes a new VBCountry, so "ZZ" would still become current,
     * while null or one-character unknown names are ignored silently.
     */
    public synchronized void setCurrentVBCountry(final String isoName) {
        if(this.mCurrentVBCountry != null && this.mCurrentVBCountry.getIsoName().equals(isoName)) {
            Log.i(DTAG, "Current VBCountry already: " + isoName);
            return;
        }

        VBCountry VBCountry = this.mVBSupportedCountries.getByIsoName(isoName);
        if(VBCountry == null) {
            if(isoName == null || isoName.length() < 2) {
                return;
            }
            VBCountry = new VBCountry(isoName);
            Log.w(DTAG, "Automatically adding unsupported VBCountry: " + VBCountry);
        }

        this.setCurrentVBCountryCommon(VBCountry);
    }

    /**
     * Unlike the string variant, this one rejects null with an error log and compares whole
     * VBCountry objects through equals.
     */
    public synchronized void setCurrentVBCountry(final VBCountry country) {
        Log.i(DTAG, "Request to set VBCountry to: " + country);

        if(country == null) {
            Log.e(DTAG, "Invalid VBCountry supplied");
            return;
        }

        if(country.equals(this.mCurrentVBCountry)) {
            Log.w(DTAG, "Current VBCountry already: " + country);
            return;
        }

        this.setCurrentVBCountryCommon(country);
    }

    /**
     * Keeps the rule that the current country is never in the supported list. For example,
     * switching from IT to AR adds IT back, removes AR, sorts, and then reloads the formatted
     * numbers stored under AR.
     */
    private void setCurrentVBCountryCommon(final VBCountry country) {
        // Update the VBPhoneUtils default Country
        this.mVBPhoneUtils.setDefaultCountry(country.getIsoName());

        // Add again to the list the old VBCountry
        // this will simply update it with the
        // possible new changes or insert it anew
        if(this.mCurrentVBCountry != null) {
            // Adding the old country again brings any changes made to it while it was current into
            // the list.
            this.mVBSupportedCountries.add(this.mCurrentVBCountry);
        }

        // Set the new Country
        this.mCurrentVBCountry = country;

        // Remove from the list the new Country
        // and sort
        this.mVBSupportedCountries.remove(country);
        // Sorting is needed because the old country was appended.
        this.mVBSupportedCountries.sort();

        // Reload User Formatted Numbers
        this.loadUserFormattedNumbers();
    }

    public VBCountry getCurrentVBCountry() {
        return this.mCurrentVBCountry;
    }

    public boolean isCurrentCountry(final VBCountry VBCountry) {
        return this.mCurrentVBCountry != null && this.mCurrentVBCountry.equals(VBCountry);
    }

    public boolean isCurrentCountry(final String isoName) {
        return this.mCurrentVBCountry != null && this.mCurrentVBCountry.getIsoName().equals(isoName);
    }

    public boolean isCurrentCountryAR() {
        // "AR" is the same ISO name under which VBDialingAR stores user choices.
        return this.mCurrentVBCountry != null && this.mCurrentVBCountry.getIsoName().equals("AR");
    }

    public boolean hasMixedMobileLandlineCountry() {
        return this.mCurrentVBCountry != null && this.mCurrentVBCountry.hasMixedMobileLandline();
    }

    public boolean hasAreaCodedCountry() {
        return this.mCurrentVBCountry != null && this.mCurrentVBCountry.hasAreaCodes();
    }

    public boolean isOutOfCountryNumber(final String number) {
        return this.mVBPhoneUtils.isOutOfCountryNumber(number);
    }

    public String getAreaCode(final String VBPhoneNumber) {
        return this.mVBPhoneUtils.getAreaCode(VBPhoneNumber);
    }

    public String getSubscriberNumber(final String VBPhoneNumber) {
        return this.mVBPhoneUtils.getSubscriberNumber(VBPhoneNumber);
    }

    //=========================================//
    //           USER FORMATTED NUMBER         //
    //=========================================//
    public boolean hasUserFormattedNumber(final String originalNumber) {
        // A number counts as formatted only if the store holds an entry for its original form.
        return this.mUserFormattedNumbers.getByOriginalNumber(originalNumber) != null;
    }

    public boolean removeUserFormattedNumber(final String originalNumber) {
        return this.mUserFormattedNumbers.remove(originalNumber);
    }

    public VBUserFormattedNumber getByOriginalUserFormattedNumber(final String originalNumber) {
        return this.mUserFormattedNumbers.getByOriginalNumber(originalNumber);
    }

    public VBUserFormattedNumber getByDialedUserFormattedNumber(final String formattedNumber) {
        return this.mUserFormattedNumbers.getByFormattedNumber(formattedNumber);
    }

    public void setUserFormattedNumbersCachingEnabled(final boolean cacheEnabled) {
        Log.i(DTAG, "Request to set User Formatted Numbers caching to Enabled = " + cacheEnabled);
        this.mUserFormattedNumbers.setCachingEnabled(cacheEnabled);
    }

    public void clearUserFormattedNumbersCache() {
        Log.i(DTAG, "Request to clear User Formatted Numbers cache");
        this.mUserFormattedNumbers.clearCache();
    }

    /**
     * Returns the live list, not a copy, so callers' changes show up in the manager's state.
     */
    public VBSupportedCountries getVBSupportedCountries() {
        return this.mVBSupportedCountries;
    }

    //=========================================//
    //            AR COUNTRY DIALING           //
    //=========================================//
    public static void registerVBDialARListener(final VBDialARListener vbDialARListener) {
        // Static, so a listener can attach before the manager exists; results from
        // startVBDialingAR reach only listeners registered at that time.
        Log.i(DTAG, "request to register AR Country Dialing listener: " + vbDialARListener);
        mVBDialingAR.register(vbDialARListener);
    }

    public static void unregisterVBDialARListener(final VBDialARListener vbDialARListener) {
        Log.i(DTAG, "request to unregister AR Country Dialing listener: " + vbDialARListener);
        mVBDialingAR.unregister(vbDialARListener);
    }

    public void startVBDialingAR(final String rawNumber) {
        // Resolution is posted, so the result comes later through the listener callbacks, not as a
        // return value.
        mVBDialingAR.postStartNumberResolving(rawNumber);
    }

    public void setVBDialingARNumberType(final boolean isMobile) {
        // Should follow a start whose outcome was onNumberTypeChoose, since the helper completes
        // the number from the state that start left behind.
        mVBDialingAR.postSetNumberType(isMobile);
    }

    @SuppressWarnings("unchecked")
    private void loadSupportedCountries(final Context context) {
        Log.i(DTAG, "Loading supported countries");

        // The user's country comes from the stored settings, wrapped in a bare VBCountry used only
        // to find the full entry later.
        final String country          = this.mAPPSettingsManager.getSettings().getCountry();
        final VBCountry userCountry = new VBCountry(country);
        Log.i(DTAG, "Current user Phone: " + userCountry);

        final List<VBCountry> countries;
        try {
            // Read the supported countries plist resource
            InputStream is = context.getResources().openRawResource(R.raw.vb_supported_countries);
            NSArray nsArray;
            try {
                // The stream is closed in the finally block even when parsing throws.
                nsArray = (NSArray) PropertyListParser.parse(is);
            } finally {
                is.close();
            }

            // Transform the native NSArray object to
            // JSON String and Deserialize it from
            // the GSON native transformer
            String json = GsonUtils.mGsonPretty.toJson(nsArray.toJavaObject(),
                                                       new TypeToken<VBCountry[]>(){}.getType());
            countries = TGsonUtils.mGson.fromJson(json, new TypeToken<List<VBCountry>>(){}.getType());

        } catch (Exception e) {
            // On any failure the supported list stays as it was and no current country is set, so
            // init then skips loading formatted numbers and setting the default country.
            Log.e(DTAG, "Exception while reading supported countries plist", e);
            return;
        }

        // Merge immutable predefined list with all
        // system supported countries
        final String[] locales = Locale.getISOCountries();
        // contains relies on VBCountry.equals, so an entry from the plist wins over the bare ISO
        // entry; if the plist already holds AR, the Locale code AR is skipped.
        for (String locale : locales) {
            VBCountry VBCountry = new VBCountry(locale);
            if(!countries.contains(VBCountry)) {
                countries.add(VBCountry);
            }
        }

        // The settings country is added even if it is neither in the plist nor a Locale ISO code,
        // so the lookup below can find it.
        if(!countries.contains(userCountry)) {
            countries.add(userCountry);
        }

        Collections.sort(countries);

        this.mVBSupportedCountries.clear();
        this.mVBSupportedCountries.addAll(countries);

        Log.i(DTAG, "Successfully loaded supported countries SZ: " + this.mVBSupportedCountries.size());

        // Check if contains current Country
        // if so, update it's values
        final int oldUserCountryIdx = this.mVBSupportedCountries.indexOf(userCountry);
        if(oldUserCountryIdx != -1) {
            this.mCurrentVBCountry = this.mVBSupportedCountries.get(oldUserCountryIdx);
            this.mVBSupportedCountries.remove(this.mCurrentVBCountry);
            this.mVBPhoneUtils.setDefaultCountry(this.mCurrentVBCountry.getIsoName());
        }
    }

    /**
     * Requires a non-null current country; it reads that country's stored records and replaces the
     * shared store's contents for that ISO name.
     */
    private void loadUserFormattedNumbers() {
        final String ISO_COUNTRY = this.mCurrentVBCountry.getIsoName();
        Log.i(DTAG, "Loading user formatted numbers for: " + this.mCurrentVBCountry);

        List<VBUserFormattedNumber> list = VBUserFormattedNumber.listAll(ISO_COUNTRY);
        this.mUserFormattedNumbers.setList(list, ISO_COUNTRY);

        Log.i(DTAG, "Loaded user formatted numbers SZ: " + this.mUserFormattedNumbers.size());
    }
}
