/*
 * Keeps an in-memory list of formatted numbers for one country, set by setList, mirrored to the
 * database. add saves each new entry and remove deletes its row, while clear empties only memory
 * and clearCache also deletes every stored row. Turning caching off empties the list, and while it
 * is off add and setList do nothing. Lookups match either by country and original number or by
 * formatted text.
 */
package com.evleto.svphone.telephony;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.ManagedList;

import java.util.List;

final class VBUserFormattedNumbers extends ManagedList<VBUserFormattedNumber>
	{
	private final static String DTAG = "VBUserFormattedNumbers";

	/**
	 * Starts true; while false, add returns false and setList leaves the list as it is.
	 */
	private boolean isCachingEnabled = true;
	/**
	 * Country used to build lookup keys in getByOriginalNumber; while still null, keys match only
	 * entries whose country is null.
	 */
	private String mCountry = null;

	@Override
	protected synchronized void clear()
		{
		super.clear();
		}

	/**
	 * Deletes every VBUserFormattedNumber row in the table, not only those of mCountry.
	 */
	synchronized void clearCache()
		{
		super.clear();
		VBUserFormattedNumber.deleteAll();
		}

	@Override
	protected synchronized boolean remove(final VBUserFormattedNumber object)
		{
		// The row is deleted only when the object was in memory; an entry missing from the list
		// keeps its row.
		final boolean res = super.remove(object);
		if (res)
			{
			VBUserFormattedNumber.delete(object);
			}
		return res;
		}

	synchronized boolean remove(final String _original)
		{
		final VBUserFormattedNumber object;
		object = getByOriginalNumber(_original);

		return object != null && remove(object);
		}

	@Override
	protected synchronized boolean add(final VBUserFormattedNumber object)
		{
		if (!isCachingEnabled)
			{
			return false;
			}
		if (object == null)
			{
			Log.i(DTAG, "Request to add null User Formatted Number");
			return false;
			}
		if (super.contains(object))
			{
			Log.i(DTAG, "Already exists: " + object);
			return false;
			}

		super.add(object);
		object.save();
		return true;
		}

	synchronized VBUserFormattedNumbers setList(final List<VBUserFormattedNumber> list, final String _country)
		{
		if (!isCachingEnabled)
			{
			return this;
			}

		// Replaces the contents without saving anything, unlike add.
		super.clear();
		super.addAll(list);
		mCountry = _country;
		return this;
		}

	synchronized VBUserFormattedNumbers setCachingEnabled(final boolean enabled)
		{
		isCachingEnabled = enabled;
		if (!isCachingEnabled)
			{
			// Disabling drops the in-memory entries but leaves their database rows.
			super.clear();
			}
		return this;
		}

	VBUserFormattedNumber getByOriginalNumber(final String number)
		{
		// The key uses the current mCountry, so entries of another country never match.
		final VBUserFormattedNumber key = new VBUserFormattedNumber(mCountry, number);
		synchronized (mList)
			{
			for (final VBUserFormattedNumber fn : mList)
				{
				if (key.equals(fn))
					{
					return fn;
					}
				}
			return null;
			}
		}

	VBUserFormattedNumber getByFormattedNumber(final String fmtNumber)
		{
		synchronized (mList)
			{
			for (final VBUserFormattedNumber fn : mList)
				{
				final String s = fn.getFormattedNumber();
				// Entries with a null formatted value are skipped, and a null fmtNumber matches
				// nothing.
				if (s != null && s.equals(fmtNumber))
					{
					return fn;
					}
				}
			return null;
			}
		}

	}
