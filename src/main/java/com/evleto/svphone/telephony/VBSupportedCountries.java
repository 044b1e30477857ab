/*
 * Holds the list of supported VBCountry objects, with each list change wrapped in a synchronized
 * override, sorting by VBCountry's natural order and a lookup by ISO name.
 */
package com.evleto.svphone.telephony;

import com.lanvalio.appkit.ManagedList;

import java.util.Collection;
import java.util.Collections;

public class VBSupportedCountries extends ManagedList<VBCountry>
	{
	VBSupportedCountries()
		{
		}

	@Override
	protected synchronized boolean add(final VBCountry vbCountry)
		{
		return super.add(vbCountry);
		}

	@Override
	protected synchronized void clear()
		{
		super.clear();
		}

	@Override
	protected synchronized boolean remove(final VBCountry vbCountry)
		{
		return super.remove(vbCountry);
		}

	synchronized void sort()
		{
		// Collections.sort needs VBCountry to be Comparable and uses its compareTo order.
		Collections.sort(mList);
		}

	@Override
	protected synchronized void addAll(final Collection<VBCountry> countries)
		{
		super.addAll(countries);
		}

	/**
	 * Not synchronized, unlike the methods that change the list; returns the first country whose
	 * ISO name equals isoName, or null for null, empty or unmatched input.
	 */
	public VBCountry getByIsoName(final String isoName)
		{
		if (isoName == null || isoName.isEmpty())
			{
			return null;
			}

		VBCountry result = null;
		for (final VBCountry country : mList)
			{
			if (isoName.equals(country.getIsoName()))
				{
				result = country;
				break;
				}
			}
		return result;
		}
	}
