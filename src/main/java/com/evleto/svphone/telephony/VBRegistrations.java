package com.evleto.svphone.telephony;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.ManagedList;

import java.util.List;

public class VBRegistrations extends ManagedList<VBRegistration>
	{
	private static final String DTAG = "VBRegistrations";

	VBRegistrations()
		{
		}

	/**
	 * Replaces the whole in-memory list. Unlike add(), nothing here calls save().
	 */
	protected synchronized void setList(final List<VBRegistration> registrations)
		{
		super.clear();
		super.addAll(registrations);
		}

	@Override
	protected synchronized boolean add(final VBRegistration vbregistration)
		{
		if (vbregistration == null)
			{
			Log.w(DTAG, "Request to add null VBRegistration");
			return false;
			}

		// A registration already listed is neither added again nor saved again, so repeated calls
		// cannot duplicate it.
		if (super.contains(vbregistration))
			{
			Log.w(DTAG, "VBRegistration already known: " + vbregistration);
			return false;
			}

		super.add(vbregistration); // Insert to end of List
		vbregistration.save();

		return true;
		}

	synchronized boolean setPreferred(final VBRegistration vbregistration)
		{
		if (vbregistration == null)
			{
			Log.e(DTAG, "Request to set preferred null VBRegistration");
			return false;
			}

		// Removed first, so the insert at position 0 below cannot leave the same registration
		// listed twice.
		mList.remove(vbregistration);

		// //////////////////////////////////////////////
		// When setting preferred VBRegistration,
		// --> Delete existing object from database
		// --> !!! Create a new object, insert it into database
		// --> !!! Set this object, as first element of the list (at position 0)
		// ///////////////////////////////////////////////
		if (vbregistration.getId() > 0)
			{
			// Delete the stored record of this registration.
			VBRegistration.delete(vbregistration.baseuuid());
			// Detach from database so that save() inserts a new record
			vbregistration.setId(null);
			}

		vbregistration.save();

		// This runs after save(), so the caches are rebuilt for the record just inserted.
		vbregistration.clearRuntimeCaches();
		vbregistration.loadRuntimeCaches();

		// Position 0 marks the preferred registration. A non-null argument always returns true.
		mList.add(0, vbregistration); // Insert first !!

		return true;
		}

	@Override
	protected synchronized boolean remove(final VBRegistration vbregistration)
		{
		if (vbregistration == null)
			{
			Log.w(DTAG, "Request to remove null VBRegistration");
			return false;
			}

		if (!super.contains(vbregistration))
			{
			Log.w(DTAG, "VBRegistration unknown: " + vbregistration);
			return false;
			}

		// The list entry is dropped before the stored record. A false result can mean the entry is
		// gone from the list but its record was not deleted.
		super.remove(vbregistration);

		return vbregistration.delete();
		}

	/**
	 * Returns the first registration whose base uuid matches. A null or empty uuid returns null.
	 */
	synchronized VBRegistration getVBRegistrationByUuid(final String uuid)
		{
		if (uuid == null || uuid.isEmpty())
			{
			return null;
			}

		VBRegistration result = null;

		for (final VBRegistration item : mList)
			{
			if (uuid.equals(item.baseuuid()))
				{
				result = item;
				break;
				}
			}

		return result;
		}
	}
