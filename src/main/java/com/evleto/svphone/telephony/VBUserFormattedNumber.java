/*
 * Caches the formatted form of a phone number per country as a Sugar ORM record. Identity is the
 * pair of country and original number, used by equals and hashCode; the formatted text and the
 * mobile, long-distance and mobile-landline flags are attributes set through setters that return
 * this so calls chain. Static helpers find, test and delete rows by country, or by country and
 * original number.
 */
package com.evleto.svphone.telephony;

import com.google.common.base.Objects;
import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.List;

public final class VBUserFormattedNumber extends SugarRecord
	{
	// Primary Key
	private final String	country, original;
	// Private value for caching
	private String	formatted;
	private boolean	isMobile;
	private boolean	isAboutLongDistance, isAboutMobileLandline;

	public VBUserFormattedNumber()
		{
		// For Sugar ORM only
		country = null;
		original = null;
		formatted = null;
		isMobile = false;
		isAboutLongDistance = false;
		isAboutMobileLandline = false;
		}

	/**
	 * Both the long-distance and mobile-landline flags start false; only their chained setters
	 * change them.
	 */
	VBUserFormattedNumber(final String _country, final String _original, final String _formatted,
		final boolean _isMobile)
		{
		country = _country;
		original = _original;
		formatted = _formatted;
		isMobile = _isMobile;
		isAboutLongDistance = false;
		isAboutMobileLandline = false;
		}

	/**
	 * Leaves formatted null, and equals ignores it, so this object works as a lookup key for any
	 * entry with the same country and original.
	 */
	VBUserFormattedNumber(final String _country, final String _original)
		{
		this(_country, _original, null, false);
		}

	public String getOriginalNumber()
		{
		return original;
		}

	/**
	 * Returns this so calls chain, e.g. new VBUserFormattedNumber(c,
	 * o).setFormattedNumber(f).setMobile(true).
	 */
	public VBUserFormattedNumber setFormattedNumber(final String _formatted)
		{
		formatted = _formatted;
		return this;
		}

	public String getFormattedNumber()
		{
		return formatted;
		}

	public String getCountry()
		{
		return country;
		}

	public VBUserFormattedNumber setMobile(final boolean _type)
		{
		isMobile = _type;
		return this;
		}

	public boolean isMobile()
		{
		return isMobile;
		}

	VBUserFormattedNumber setAboutLongDistance(final boolean _isLd)
		{
		isAboutLongDistance = _isLd;
		return this;
		}

	public boolean isAboutLongDistance()
		{
		return isAboutLongDistance;
		}

	VBUserFormattedNumber setAboutMobileLandline(final boolean _isMl)
		{
		isAboutMobileLandline = _isMl;
		return this;
		}

	public boolean isAboutMobileLandline()
		{
		return isAboutMobileLandline;
		}

	@Override
	public boolean equals(final Object obj)
		{
		// instanceof also rejects null.
		if (!(obj instanceof VBUserFormattedNumber))
			{
			return false;
			}
		final VBUserFormattedNumber fn = (VBUserFormattedNumber) obj;
		// Only country and original are compared, so entries that differ in formatted text or
		// flags are still equal; Objects.equal counts two nulls as equal.
		return Objects.equal(country, fn.country) && Objects.equal(original, fn.original);
		}

	@Override
	public int hashCode()
		{
		// Hashes the same two fields that equals compares, so hash-based collections agree with
		// equals.
		return Objects.hashCode(country, original);
		}

	// ///////////////////////////////////
	// SQLITE OPERATIONS

	static List<VBUserFormattedNumber> listAll(final String _country)
		{
		return find(VBUserFormattedNumber.class, String.format("%s=?", NamingHelper.toSQLNameDefault("country")), _country);
		}

	static boolean exists(final String _country, final String _original)
		{
		// The temporary object only carries the key and is never saved.
		return exists(new VBUserFormattedNumber(_country, _original, null, false));
		}

	static boolean exists(final VBUserFormattedNumber vbufnb)
		{
		// A null or empty key returns false before any query runs.
		if (vbufnb.country == null || vbufnb.country.isEmpty())
			{
			return false;
			}

		if (vbufnb.original == null || vbufnb.original.isEmpty())
			{
			return false;
			}

		final List<VBUserFormattedNumber> results = find(	VBUserFormattedNumber.class,
							String.format("%s=? and %s=?", NamingHelper.toSQLNameDefault("country"), NamingHelper.toSQLNameDefault("original")),
							vbufnb.country,
							vbufnb.original);

		return !results.isEmpty();
		}

	static void deleteAll()
		{
		deleteAll(VBUserFormattedNumber.class);
		}

	/**
	 * Has no null or empty check, unlike exists; deletes every row matching the pair in one
	 * transaction and returns true when at least one was removed.
	 */
	static boolean delete(final VBUserFormattedNumber vbufnb)
		{

		final List<VBUserFormattedNumber> results = find(	VBUserFormattedNumber.class,
							String.format("%s=? and %s=?", NamingHelper.toSQLNameDefault("country"), NamingHelper.toSQLNameDefault("original")),
							vbufnb.country,
							vbufnb.original);

		return deleteInTx(results) > 0;
		}
	}
