/*
 * A Sugar ORM record for one device, keyed by uuid, type and baseuuid, which alone decide equality
 * and hash. The other fields are a display name, a connection flag and two remote VoIP settings;
 * package-private setters and updateInternals change them and return the object for chaining.
 * Static helpers check for, list and delete stored rows with the same baseuuid, matched through
 * Sugar's default column naming.
 */
package com.evleto.svphone.telephony;

import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.List;

/**
 * <b>Description:</b> Class that represents a single device.<br>
 */
@SuppressWarnings("unused")
public final class VBDevice extends SugarRecord {

    private final String name;

    private final String uuid;
    private final String type;
    private final String inumber;

    private       String baseuuid;
    private       String displayName;

    /**
     * Connection flag; it starts false, is not part of equality, and updateInternals copies it.
     */
    private transient boolean status; // Connection status

    private       boolean remoteVoIPEnabled;
    private       boolean remoteVoIPAlways;

    @SuppressWarnings("unused")
    public VBDevice() {
        this.name = null;
        this.uuid = null;
        this.type = null;
        this.inumber = null;

        this.remoteVoIPEnabled = true;
        this.remoteVoIPAlways = false;
    }

    public VBDevice(final String displayName,
                    final String deviceUuid,
                    final String deviceType,
                    final String inumber) {
        this.displayName = displayName;

        // name and displayName start equal, but setDisplayName and updateInternals change only
        // displayName, so name keeps the value given at creation.
        this.name = displayName;
        this.uuid = deviceUuid;
        this.type = deviceType;
        this.inumber = inumber;
        this.status = false;

        this.remoteVoIPEnabled = true;
        this.remoteVoIPAlways = false;
    }

    public VBDevice setBaseUuid(final String baseUuid) {
        this.baseuuid = baseUuid;
        return this;
    }

    public VBDevice setConnected(final boolean connected) {
        this.status = connected;
        return this;
    }

    public boolean isConnected() {
        return this.status;
    }

    VBDevice setRemoteVoIPEnabled(final boolean remote) {
        this.remoteVoIPEnabled = remote;
        return this;
    }

    public boolean isRemoteVoIPEnabled() {
        return this.remoteVoIPEnabled;
    }

    VBDevice setRemoteVoIPAlways(final boolean always) {
        this.remoteVoIPAlways = always;
        return this;
    }

    public boolean hasRemoteVoIPAlways() {
        return this.remoteVoIPAlways;
    }

    public boolean getStatus() {
        return this.status;
    }

    VBDevice setDisplayName(final String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getName() {
        return name;
    }

    public String getUUID() {
        return this.uuid;
    }

    public String getType() {
        return this.type;
    }

    public String getInumber() {
        return this.inumber;
    }

    /**
     * Copies only the mutable state (connection, display name, both VoIP flags) from another
     * device and keeps this object's identity and stored id.
     */
    public VBDevice updateInternals(final VBDevice pnPDevice) {
        this.status = pnPDevice.status;
        this.displayName = pnPDevice.displayName;
        this.remoteVoIPAlways = pnPDevice.remoteVoIPAlways;
        this.remoteVoIPEnabled = pnPDevice.remoteVoIPEnabled;

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof VBDevice)) {
            return false;
        }

        VBDevice pnPDevice = (VBDevice) o;

        // Null-safe equality over uuid, type and baseuuid only; two devices with different names
        // or connection states still count as equal.
        return  (this.uuid == null && pnPDevice.uuid == null || (this.uuid != null && this.uuid.equals(pnPDevice.uuid))) &&
                (this.type == null && pnPDevice.type == null || (this.type != null && this.type.equals(pnPDevice.type))) &&
                (this.baseuuid == null && pnPDevice.baseuuid == null || (this.baseuuid != null && this.baseuuid.equals(pnPDevice.baseuuid)));
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Uses the same three fields as equals, so equal devices hash alike. With all three null
        // the hash is ((1*37)*37)*37 = 50653.
        hash = hash * 37 + (uuid  == null ? 0 : uuid.hashCode());
        hash = hash * 37 + (type  == null ? 0 : type.hashCode());
        hash = hash * 37 + (baseuuid  == null ? 0 : baseuuid.hashCode());

        return hash;
    }

    @Override
    public String toString() {
        return String.format("[VBDevice: %s - Connected: %s]",
                             this.displayName,
                             this.status);
    }

    protected static boolean exists(final VBDevice pnPDevice) {
        // A null or empty uuid or baseuuid returns false at once without a query; otherwise it is
        // true only if some stored row matches both values.
        return (pnPDevice.uuid != null && !pnPDevice.uuid.isEmpty()) &&
               (pnPDevice.baseuuid != null && !pnPDevice.baseuuid.isEmpty()) &&
               !VBDevice.find(VBDevice.class, String.format("%s=? and %s=?",
                                                            NamingHelper.toSQLNameDefault("uuid"),
                                                            NamingHelper.toSQLNameDefault("baseuuid")),
                             pnPDevice.uuid,
                             pnPDevice.baseuuid)
                       .isEmpty();
    }

    public static List<VBDevice> listAll(final String baseuuid) {
        // Returns the stored devices for one baseuuid, ordered by ascending row id.
        return VBDevice.find(VBDevice.class,
                             String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid")),
                             new String[]{ baseuuid },
                             null,
                             String.format("%s ASC", NamingHelper.toSQLNameDefault("id")),
                             null);
    }

    static boolean deleteAll(final String baseuuid) {
        // Returns true only if at least one row with that baseuuid was removed.
        int rows = VBDevice.deleteAll(VBDevice.class,
                                      String.format("%s=?", NamingHelper.toSQLNameDefault("baseuuid")),
                                      baseuuid);

        return rows > 0;
    }
}
