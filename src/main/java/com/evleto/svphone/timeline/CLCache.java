/*
 * Holds the in-memory call log entries for one VBRegistration, together with computed event
 * sections and a flag marking a pending section computation. isCacheAble tells callers whether the
 * loaded entries can be reused for a given registration. Removing an entry also deletes it from
 * the ORM store. Readers copy mList into a local before use, while the methods that change it are
 * synchronized; clear resets the registration, entries and sections together.
 */
package com.evleto.svphone.timeline;

import com.evleto.svphone.CLentry;
import com.evleto.svphone.telephony.VBRegistration;

import java.util.ArrayList;
import java.util.List;

public final class CLCache
	{
	/**
	 * Returned as the live list by getEventsSections, so whoever fills it fills the cache itself;
	 * emptied by clear.
	 */
	private final List<EventsManager.EventSection>	mEventSections	= new ArrayList<EventsManager.EventSection>();
	private boolean										mSectionComputePending	= false;
	private List<CLentry>							mList						= null;
	private VBRegistration										mVBRegistration					= null;


	CLCache()
		{
		}

	void setList(final List<CLentry> list)
		{
		mList = list;
		}

	List<CLentry> getList()
		{
		return mList;
		}

	void setVBRegistration(final VBRegistration _registration)
		{
		mVBRegistration = _registration;
		}

	boolean isUsingVBRegistration(final VBRegistration _registration)
		{
		return _registration != null && _registration.equals(mVBRegistration);
		}

	/**
	 * Any object that is not a VBRegistration, including null, gives false.
	 */
	boolean isUsingVBRegistration(final Object object)
		{
		return object instanceof VBRegistration && isUsingVBRegistration((VBRegistration) object);
		}

	boolean isCacheAble(final VBRegistration _registration)
		{
		// Example: with 3 entries loaded for registration A, isCacheAble(A) is true and
		// isCacheAble(B) is false; after clear both are false, since the list is empty and the
		// registration is null.
		return !isEmpty() && isUsingVBRegistration(_registration);
		}

	boolean isSectionsComputePending()
		{
		return mSectionComputePending;
		}

	synchronized void setSectionComputePending(final boolean _list_calc_pending)
		{
		mSectionComputePending = _list_calc_pending;
		}

	List<EventsManager.EventSection> getEventsSections()
		{
		return mEventSections;
		}

	boolean eventsSectionsEmpty()
		{
		return mEventSections.isEmpty();
		}

	public synchronized boolean isEmpty()
		{
		return mList == null || mList.isEmpty();
		}

	public int indexOf(final CLentry entry)
		{
		// A local copy keeps a concurrent setList from swapping the list between the null check
		// and the call.
		final List<CLentry> list = mList;
		// -1 when nothing is loaded, the same value List.indexOf uses for not found.
		return list == null ? -1 : list.indexOf(entry);
		}

	synchronized boolean remove(final CLentry entry)
		{
		// The ORM delete runs only when the entry was actually removed from the list.
		final boolean ok = mList != null && mList.remove(entry);
		if (!ok)
			{
			return false;
			}
		entry.delete(); // delete as ORM
		return true;
		}

	synchronized CLentry remove(final int index)
		{
		// With a list loaded, a bad index throws IndexOutOfBoundsException from List.remove; with
		// none loaded it returns null.
		final CLentry entry = mList == null ? null : mList.remove(index);
		if (entry == null)
			{
			return null;
			}
		entry.delete(); // delete as ORM

		return entry;
		}

	public CLentry get(final int index)
		{
		final List<CLentry> list = mList;
		if (list == null)
			{
			// Throws instead of returning null when nothing is loaded, unlike size and contains.
			throw new NullPointerException("Cache DB not yet loaded");
			}
		return list.get(index);
		}

	public int size()
		{
		final List<CLentry> list = mList;
		return list == null ? 0 : list.size();
		}

	public boolean contains(final CLentry entry)
		{
		final List<CLentry> list = mList;
		return list != null && list.contains(entry);
		}

	synchronized void addAll(final int index, final List<CLentry> logs)
		{
		// Creates the list on demand so addAll(0, logs) works before setList; index must lie
		// within 0..size.
		if (mList == null)
			{
			mList = new ArrayList<CLentry>();
			}
		mList.addAll(index, logs);
		}

	void set(final int index, final CLentry entry)
		{
		// Needs a loaded list; with mList null this throws NullPointerException.
		mList.set(index, entry);
		}

	synchronized void clear()
		{
		// When no list was ever loaded, the registration and sections are left as they are.
		if (mList == null)
			{
			return;
			}
		mVBRegistration = null;
		mList.clear();
		mEventSections.clear();
		}
	}
