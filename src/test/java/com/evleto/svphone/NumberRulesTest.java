/*
 * Checks VBPhoneUtils number conversions against the current country held by VBCountryManager. The
 * current country decides the dial and display forms. For an area-coded country, a list of area
 * codes passed in decides whether the prefix is kept. The Argentine flow is asynchronous:
 * startVBDialingAR reports to a registered VBDialARListener once Host.run drains the queue. A
 * number type set with setVBDialingARNumberType applies to later dials.
 */
package com.evleto.svphone;

import static org.junit.Assert.assertEquals;

import com.evleto.svphone.telephony.VBCountryManager;
import com.evleto.svphone.telephony.VBDialARListener;
import com.evleto.svphone.telephony.VBPhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import harness.Host;

/**
 * Number rules: the dial and display forms of a number follow the base country and its area
 * codes; in Argentina a number is dialed as mobile or landline, as resolved or as the user chose.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberRulesTest {

    /**
     * Both are app-wide instances, so the country set through mCountries is the one mUtils formats
     * against.
     */
    private final VBCountryManager mCountries = VBCountryManager.getInstance(Host.app());
    private final VBPhoneUtils mUtils = VBPhoneUtils.getInstance(Host.app());

    @Test
    public void dialAndDisplayForms() {
        mCountries.setCurrentVBCountry("FR");
        // In France the spaces are dropped for dialing, and the display form groups the ten digits
        // in pairs.
        assertEquals("0123456789", mUtils.getDialAbleNumber("01 23 45 67 89"));
        assertEquals("01 23 45 67 89", mUtils.formatNumberForDisplay("0123456789"));
        // A leading "+" becomes "00" for dialing, so "+41 44 668 18 00" gives "0041446681800". The
        // display form keeps the "+" and the grouping of the number's own country.
        assertEquals("0041446681800", mUtils.getDialAbleNumber("+41 44 668 18 00"));
        assertEquals("+41 44 668 18 00", mUtils.formatNumberForDisplay("+41446681800"));
        // A service code with "*" and "#" is dialed exactly as typed.
        assertEquals("*31#0123456789", mUtils.getDialAbleNumber("*31#0123456789"));
        mCountries.setCurrentVBCountry("IN");
        // In India the leading 0 is dropped: "098765 43210" becomes "9876543210".
        assertEquals("9876543210", mUtils.getDialAbleNumber("098765 43210"));
    }

    @Test
    public void areaCodesDecideTheTaiwanDialForm() {
        mCountries.setCurrentVBCountry("TW");
        assertEquals(true, mCountries.isCurrentVBCountryAreaCoded());
        // When the number's own area code "02" is in the list, the prefix is stripped and 23456789
        // is dialed. With only "03" in the list, all ten digits are dialed.
        assertEquals("23456789", mUtils.getDialAbleNumber("02 2345 6789", Arrays.asList("02")));
        assertEquals("0223456789", mUtils.getDialAbleNumber("02 2345 6789", Arrays.asList("03")));
        assertEquals("02 2345 6789", mUtils.formatNumberForDisplay("0223456789"));
    }

    @Test
    public void argentineMobileAndLandline() {
        mCountries.setCurrentVBCountry("AR");
        Calls calls = new Calls();
        VBCountryManager.registerVBDialARListener(calls.as(VBDialARListener.class));
        // The international mobile form, with its 9 after 54, is resolved at once. The national
        // form that follows cannot be resolved, so the user is asked to choose a number type.
        mCountries.startVBDialingAR("+54 9 11 2345-6789");
        mCountries.startVBDialingAR("011 2345-6789");
        Host.run();
        // Each listener call is recorded with its argument. The mobile form resolves to
        // 0111523456789, while the choice request carries the number as typed.
        assertEquals(Arrays.asList("onNumberResolved 0111523456789", "onNumberTypeChoose 011 2345-6789"), calls);
        mCountries.setVBDialingARNumberType(false); // the user says: landline
        mCountries.startVBDialingAR("011 2345-6789");
        Host.run();
        // After landline is chosen and the same number is dialed again, two resolutions follow.
        // Both give the landline form 01123456789, and no further choice is asked.
        assertEquals("onNumberResolved 01123456789", calls.get(2));
        assertEquals("onNumberResolved 01123456789", calls.get(3)); // the choice is kept
        // getDialAbleNumber does not go through the Argentine flow. It only drops the "+" and the
        // separators, which gives 5491123456789.
        assertEquals("5491123456789", mUtils.getDialAbleNumber("+54 9 11 2345-6789")); // as typed
    }
}
