/*
 * Persists one telephony line of a base as a Sugar ORM record, keyed by the base UUID, with
 * chained setters. Flags and servers are stored as strings. VoIP enablement is "true" or "false",
 * and status is one of "Idle", "InCall" or "Error". A secure and a plain VoIP server are both
 * kept, and the secure one wins when set. Static helpers look up and delete rows by base UUID, and
 * update() copies a fresh entry's fields onto a stored one and saves it.
 */
package com.evleto.svphone.telephony;

import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.List;
import java.util.Locale;

public class VBLineEntry extends SugarRecord {

    /**
     * Final, so a record's base is fixed at construction; update() matches on it and never changes
     * it.
     */
    private final String baseuuid;

    private int lineid;
    private String name;
    private String status;
    private String country;
    private String area_code;
    private String voip_on;
    private String voip_uuid;
    private String voip_server;
    private String voip_secure;
    private String remote_name; //Name of the remote party called on this line, if any
    private String remote_number; //Number of the remote party called on this line, if any

    /**
     * Leaves the base UUID null, so update() ignores such an entry whether it is the source or the
     * target.
     */
    public VBLineEntry() {
        this(null);
    }

    public VBLineEntry(final String baseuuid) {
        this.baseuuid = baseuuid;
        this.status = null;
        this.voip_on = null;
        this.voip_uuid = null;
        this.voip_secure = null;
        this.voip_server = null;
        this.status = null;
        this.remote_name = null;
        this.remote_number = null;
    }

    public String getBaseUuid() {
        return baseuuid;
    }

    public int getLineId() {
        return lineid;
    }

    public VBLineEntry setLineId(final int lineid) {
        this.lineid = lineid;
        return this;
    }

    /**
     * Parses a decimal string, e.g. "3" stores 3; null or non-numeric text throws
     * NumberFormatException.
     */
    public VBLineEntry setLineId(final String lineid) {
        this.lineid = Integer.valueOf(lineid);
        return this;
    }

    public String getName() {
        return name;
    }

    public VBLineEntry setName(final String name) {
        this.name = name;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public VBLineEntry setCountry(final String country) {
        this.country = country;
        return this;
    }

    public String getAreaCodes() {
        return area_code;
    }

    public VBLineEntry setAreaCode(final String area_code) {
        this.area_code = area_code;
        return this;
    }

    public VBLineEntry setVoIPEnabled(final boolean enabled) {
        voip_on = enabled ? "true" : "false";
        return this;
    }

    /**
     * A null flag, meaning it was never set, counts as disabled; only the exact string "true"
     * enables VoIP.
     */
    public boolean hasVoIPEnabled() {
        return voip_on != null && voip_on.equals("true");
    }

    public VBLineEntry setVoIPUuid(final String voipuuid) {
        voip_uuid = voipuuid;
        return this;
    }

    public String getVoIPUuid() {
        return voip_uuid;
    }

    public VBLineEntry setNonSecureVoIPServer(final String voipserver) {
        voip_server = voipserver;
        return this;
    }

    public VBLineEntry setSecureVoIPServer(final String voipserver) {
        voip_secure = voipserver;
        return this;
    }

    public boolean hasVoIPServer() {
        return ((voip_secure != null && !voip_secure.isEmpty()) ||
                (voip_server != null && !voip_server.isEmpty()));
    }

    /**
     * Prefers the secure server when it is non-empty, else falls back to the plain one, which may
     * itself be null or empty.
     */
    public String getVoIPServer() {
        return (voip_secure != null && !voip_secure.isEmpty()) ? voip_secure : voip_server;
    }

    public String getNonSecureVoIPServer() {
        return voip_server;
    }

    String getRemoteName() {
        return remote_name;
    }

    public VBLineEntry setRemoteName(final String remoteName) {
        this.remote_name = remoteName;
        return this;
    }

    String getRemoteNumber() {
        return remote_number;
    }

    public VBLineEntry setRemoteNumber(final String remoteNumber) {
        this.remote_number = remoteNumber;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public VBLineEntry setStatus(final String status) {
        this.status = status;
        return this;
    }

    public VBLineEntry setStatusIdle() {
        status = "Idle";
        return this;
    }

    boolean hasStatusIdle() {
        return "Idle".equals(status);
    }

    boolean hasStatusInUse() {
        // The in-use state is stored as "InCall".
        return "InCall".equals(status);
    }

    boolean hasStatusError() {
        return "Error".equals(status);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Base:%s lineid:%d name:%s country:%s areacode:%s",
                baseuuid, lineid, name, country, area_code);
    }

    public static void deleteAll() {
        deleteAll(VBLineEntry.class);
    }

    /**
     * Deletes every row of this base and reports whether at least one row was removed; the column
     * name is derived from the field name the way Sugar names columns.
     */
    static boolean deleteAll(final String baseUuid) {
        return 0 < deleteAll(VBLineEntry.class,
                String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid")),
                baseUuid);
    }

    /**
     * Returns the first row found for the base, or null if none; when there are several rows,
     * which one comes first depends on the query's row order.
     */
    public static VBLineEntry get(final String baseid) {
        final List<VBLineEntry> lines = find(VBLineEntry.class,
                String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid")),
                baseid);
        return lines.isEmpty() ? null : lines.get(0);
    }

    /**
     * Copies every field except the base UUID and record id, then saves. This only happens when
     * the given entry has a non-empty base UUID equal to this one's; otherwise nothing changes and
     * nothing is written.
     */
    public void update(final VBLineEntry newLine) {
        if (newLine != null && newLine.baseuuid != null
                && !newLine.baseuuid.isEmpty()
                && newLine.baseuuid.equals(baseuuid)) {

            lineid = newLine.lineid;
            name = newLine.name;
            status = newLine.status;
            country = newLine.country;
            area_code = newLine.area_code;
            voip_on = newLine.voip_on;
            voip_uuid = newLine.voip_uuid;
            voip_server = newLine.voip_server;
            voip_secure = newLine.voip_secure;
            remote_name = newLine.remote_name;
            remote_number = newLine.remote_number;

            save();
        }
    }
}
