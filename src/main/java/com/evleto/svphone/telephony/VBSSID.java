/*
 * Stores pairs of a registration uuid (baseuuid) and a Wi-Fi SSID as Sugar ORM records. Static
 * helpers list, test and delete rows by baseuuid alone or by baseuuid and SSID together, and the
 * instance methods read the pair back.
 */
package com.evleto.svphone.telephony;

import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.List;
import java.util.Locale;

public class VBSSID extends SugarRecord
	{
	private final String ssid;
	private final String baseuuid;

	public VBSSID()
		{
		// Required for SugarORM
		this.ssid = null;
		this.baseuuid = null;
		}

	VBSSID(final String baseuuid, final String ssid)
		{
		this.ssid = ssid;
		this.baseuuid = baseuuid;
		}

	boolean hasValidSSID()
		{
		return (ssid != null && !ssid.isEmpty());
		}

	String getSSID()
		{
		return ssid;
		}

	@Override
	public String toString()
		{
		return String.format(Locale.US, "VB:%s - SSID:%s", baseuuid, ssid);
		}

	// ////////////////////////////////
	// SQLITE OPERATIONS

	static List<VBSSID> listAll()
		{
		return listAll(VBSSID.class);
		}

	static List<VBSSID> listAll(final String _baseuuid)
		{
		// The column name comes from NamingHelper applied to the field name "baseuuid", so
		// renaming that field changes which column this query uses.
		return find(VBSSID.class, String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid")), _baseuuid);
		}

	static boolean deleteAll(final String _baseuuid)
		{
		// True only when at least one row was removed; false when no row had this baseuuid.
		return deleteAll(VBSSID.class, String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid")), _baseuuid) > 0;
		}

	static void delete(final String _baseuuid, final String _ssid)
		{
		deleteAll(	VBSSID.class,
						String.format("%s=? and %s=?", NamingHelper.toSQLNameDefault("baseuuid"), NamingHelper.toSQLNameDefault("ssid")),
						_baseuuid,
						_ssid);
		}

	protected static boolean exists(final String baseuuid, final String ssid)
		{
		// Null or empty keys never match, so both checks return false without querying the
		// database.
		if (baseuuid == null || baseuuid.isEmpty())
			{
			return false;
			}
		if (ssid == null || ssid.isEmpty())
			{
			return false;
			}

		// Arguments follow the placeholder order: ssid first, then baseuuid.
		final List<VBSSID> results = find(VBSSID.class, String.format("%s=? and %s=?", NamingHelper.toSQLNameDefault("ssid"),
			NamingHelper.toSQLNameDefault("baseuuid")), ssid, baseuuid);

		return !results.isEmpty();
		}

	protected static boolean exists(final VBSSID vbssid)
		{
		// Reads the fields directly, so a null vbssid throws NullPointerException.
		return exists(vbssid.baseuuid, vbssid.ssid);
		}
	}
