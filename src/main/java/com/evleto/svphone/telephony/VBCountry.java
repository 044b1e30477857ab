/*
 * Describes a country by its ISO code with flags for area codes, mixed mobile/landline numbers and
 * compat mode. equals and hashCode use only isoname, while compareTo orders by display name
 * through a Collator. Two countries with different ISO codes but the same name therefore compare
 * as 0 while still being unequal.
 */
package com.evleto.svphone.telephony;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.text.Collator;
import java.util.Locale;

public class VBCountry implements Comparable<VBCountry> {

    /**
     * Name is the only mutable field; changing it through setName affects sorting but not equality
     * or hashing.
     */
    private String name;
    private final String isoname;
    private final boolean hasAreaCodes;
    private final boolean inCompatMode;
    private final boolean hasMixedMobileLandline;

    public String getName() {
        return name;
    }
    public VBCountry setName(String name) {
        this.name = name;
        return this;
    }

    public String getIsoName() {
        return isoname;
    }

    public boolean hasAreaCodes() {
        return hasAreaCodes;
    }
    public boolean hasMixedMobileLandline() {
        return hasMixedMobileLandline;
    }

    public boolean isInCompatMode() {
        return inCompatMode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VBCountry)) return false;
        final VBCountry that = (VBCountry) o;
        return this.isoname.equals(that.isoname);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(isoname);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ISO", isoname)
                .add("Name", name)
                .add("Area coded", hasAreaCodes)
                .add("Mixed Mob/Land", hasMixedMobileLandline)
                .toString();
    }

    // Use it to sort list by country name
    private final static transient  Collator mCollator = Collator.getInstance();

    VBCountry(String isoname) {
        // A country built from an ISO code alone has no area codes, no mixed mobile/landline
        // numbers, and compat mode on.
        this(isoname, false, false, true);
    }
    /**
     * Builds the country from the default Locale, so both the name and the ISO code follow the
     * device settings, with compat mode on.
     */
    protected VBCountry() {
        final Locale loc = Locale.getDefault();
        this.name = loc.getDisplayCountry();
        this.isoname = loc.getCountry();
        this.inCompatMode = true;
        this.hasAreaCodes = false;
        this.hasMixedMobileLandline = false;
    }
    private VBCountry(String isoname, boolean hasAreaCodes, boolean hasMixedMobileLandline, boolean inCompatMode) {
        // Builds the display name from a country-only Locale; for example, "FR" gives "France"
        // when the default locale is English.
        this.name = new Locale("", isoname).getDisplayCountry();
        this.isoname = isoname;
        this.hasAreaCodes = hasAreaCodes;
        this.inCompatMode = inCompatMode;
        this.hasMixedMobileLandline = hasMixedMobileLandline;
    }

    @Override
    public int compareTo(VBCountry o) {
        // The collator is taken from the default locale when the class loads, so the sort order
        // follows that locale's rules for comparing names.
        return mCollator.compare(this.name, o.name);
    }
}
