/*
 * Keeps one paired base's registration as a Sugar ORM record and fronts the per-base tables tied
 * to it: SSIDs, area codes, devices and the line entry, all keyed by baseuuid. Each collection is
 * cached lazily in a field that starts null. The first read or change loads it from its table, and
 * each add or remove updates the cache and saves or deletes the matching row in the same call.
 * clearRuntimeCaches drops the caches so the next access reloads them, and loadRuntimeCaches
 * forces all of them in. Equality and hashing depend only on baseuuid.
 */
package com.evleto.svphone.telephony;

import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VBRegistration extends SugarRecord {
    private static final transient String DTAG = VBRegistration.class.getSimpleName();

    /**
     * Runtime caches of the per-base tables. Null means not loaded yet, and each accessor loads
     * its list on first use.
     */
    private transient List<String> ssids = null;
    private transient List<String> areaCodes = null;
    private transient List<VBDevice> devices = null;

    /**
     * Fields of the registration record itself. baseuuid is the key that every child row and
     * lookup is filtered by.
     */
    private String basename;
    private String baseuuid;
    private String sipusername;
    private String sippassword;
    private String devuuid;
    private String devname;
    private String authkey;
    private String version;
    private String ipAddress;
    private long lastNotifyTimestamp;
    private String basecountry;

    /**
     * Cached line entry for this base, looked up by baseuuid. It stays null while no entry is
     * stored, so the line accessors fall back to false or null.
     */
    private transient VBLineEntry mVBLine = null;
    private boolean isOnline = true;


    /**
     * No-argument constructor for the ORM, which builds instances when it reads rows.
     */
    public VBRegistration() {
        super();
    }

    @SuppressWarnings("ConstantConditions")
    public VBRegistration(String ssid, String basename, String baseuuid,
                          String sipusername, String sippassword,
                          String devuuid, String deviceName, String authkey) {
        super();
        this.basename = basename;
        this.baseuuid = baseuuid;
        this.sipusername = sipusername;
        this.sippassword = sippassword;
        this.devuuid = devuuid;
        this.devname = deviceName;
        this.authkey = authkey;
        // A new registration starts with no known address and a zero notify time.
        this.ipAddress = "";
        this.lastNotifyTimestamp = 0;
        // A null or empty SSID is skipped. Otherwise the cache starts with just this SSID, and its
        // row is saved unless one already exists for the pair.
        if (ssid != null && !ssid.isEmpty()) {
            ssids = new ArrayList<String>();
            ssids.add(ssid);
            final VBSSID vbssid = new VBSSID(baseuuid, ssid);
            if (!VBSSID.exists(vbssid)) {
                vbssid.save();
            }
        }
        // The internal number is the uuid with INT in front, so devuuid abc gives INTabc.
        // addDevice loads the device cache first, which saves a self device when the base has none
        // stored, and then adds this entry only if no equal device is already listed.
        addDevice(deviceName, devuuid, "ip", "INT" + devuuid);
    }

    public String getDevname() {
        return devname;
    }

    /**
     * Null or empty names are ignored, so the current name is kept.
     */
    public synchronized VBRegistration setDevname(final String devname) {
        if (devname != null && !devname.isEmpty())
            this.devname = devname;
        return this;
    }

    public synchronized VBRegistration setVersion(final String version) {
        this.version = version;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public synchronized VBRegistration setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public synchronized VBRegistration setBaseCountry(final String basecountry) {
        this.basecountry = basecountry;
        return this;
    }

    public String basecountry() {
        return basecountry;
    }

    public String basename() {
        return basename;
    }

    public String baseuuid() {
        return baseuuid;
    }

    public String sipusername() {
        return sipusername;
    }

    public String sippassword() {
        return sippassword;
    }

    public String devuuid() {
        return devuuid;
    }

    public String authkey() {
        return authkey;
    }

    /**
     * Set the Epoch time of the last notification sent
     *
     * @param lastNotifyTimestamp: Epoch time of the notification
     */
    public synchronized VBRegistration setLastNotifyTimestamp(final long lastNotifyTimestamp) {
        this.lastNotifyTimestamp = lastNotifyTimestamp;
        return this;
    }

    /**
     * Returns the Epoch time of the last sent notification
     *
     * @return Epoch time of last notification
     */
    public long getLastNotifyTimestamp() {
        return lastNotifyTimestamp;
    }

    public synchronized VBRegistration setIsOnline(final boolean isOnline) {
        this.isOnline = isOnline;
        return this;
    }
    
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Retries the lookup each time while the entry is missing, so this can return null.
     */
    public VBLineEntry getVBLineEntry() {
        if (mVBLine == null) {
            loadCachedVBLineEntry();
        }
        return mVBLine;
    }

    /**
     * Each line setter saves the entry straight away and does nothing when the base has no line
     * entry.
     */
    public synchronized VBRegistration setLineRemoteVoIPEnabled(final boolean enabled) {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        if (mVBLine != null)
            mVBLine.setVoIPEnabled(enabled).save();
        return this;
    }

    /**
     * This and the line queries below it return false when no line entry is stored.
     */
    public boolean hasLineRemoteVoIPEnabled() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null) && mVBLine.hasVoIPEnabled();
    }

    public boolean hasLineRemoteVoIPServer() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null) && mVBLine.hasVoIPServer();
    }

    public boolean hasLineInUse() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null) && mVBLine.hasStatusInUse();
    }

    public boolean hasLineIdle() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null) && mVBLine.hasStatusIdle();
    }

    public boolean hasLineError() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null) && mVBLine.hasStatusError();
    }

    public synchronized VBRegistration setLineStatus(final String status) {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        if (mVBLine != null)
            mVBLine.setStatus(status).save();
        return this;
    }

    public synchronized VBRegistration setLineStatusIdle() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        if (mVBLine != null)
            mVBLine.setStatusIdle().save();
        return this;
    }

    /**
     * Returns null when no line entry exists.
     */
    public String getLineRemoteName() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null)
                ? mVBLine.getRemoteName()
                : null;
    }

    public synchronized VBRegistration setLineRemoteName(final String remoteName) {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        if (mVBLine != null)
            mVBLine.setRemoteName(remoteName).save();
        return this;
    }

    public String getLineRemoteNumber() {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        return (mVBLine != null)
                ? mVBLine.getRemoteNumber()
                : null;
    }

    public synchronized VBRegistration setLineRemoteNumber(final String remoteNumber) {
        if (mVBLine == null)
            loadCachedVBLineEntry();
        if (mVBLine != null)
            mVBLine.setRemoteNumber(remoteNumber).save();
        return this;
    }

    private void loadCachedVBLineEntry() {
        mVBLine = VBLineEntry.get(baseuuid);
    }

    private void clearVBLine() {
        mVBLine = null;
    }

    /**
     * Builds the name from the base uuid and the line's VoIP uuid, so base b1 with uuid u9 gives
     * vb_b1_u9. A line entry must be stored for this base.
     */
    public String getVBRemoteUsername() {
        final String uuid = getVBLineEntry().getVoIPUuid();
        // FORMAT: vb_[baseuuid]_[voip_uuid]
        return String.format(Locale.US, "vb_%s_%s", baseuuid, uuid);
    }

    /**
     * Same pattern with the dev prefix, so b1 and u9 give dev_b1_u9.
     */
    public String getRemoteUsername() {
        final String uuid = getVBLineEntry().getVoIPUuid();
        // FORMAT: dev_[baseuuid]_[voip_uuid]
        return String.format(Locale.US, "dev_%s_%s", baseuuid, uuid);
    }

    /**
     * Rebuilds the area-code cache from the rows stored for this base.
     */
    private void loadCachedAreaCodes() {
        areaCodes = new ArrayList<String>();
        for (VBAreaCode vbAreaCode : VBAreaCode.listAll(baseuuid)) {
            areaCodes.add(vbAreaCode.getCode());
        }
    }

    private void clearAreaCodes() {
        areaCodes = null;
    }

    /**
     * Null, empty and already cached codes are rejected with false. Otherwise the code is cached,
     * its row is saved and the call returns true.
     */
    public synchronized boolean addAreaCode(final String areacode) {
        if (areaCodes == null)
            loadCachedAreaCodes();
        if (areacode != null && !areacode.isEmpty() && !areaCodes.contains(areacode)) {
            areaCodes.add(areacode);
            // Persist data
            new VBAreaCode(baseuuid, areacode).save();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the code was in the cache, and only then deletes its row.
     */
    public synchronized boolean removeAreaCode(final String areacode) {
        if (areaCodes == null)
            loadCachedAreaCodes();
        final boolean rc = areaCodes.remove(areacode);
        if (rc) {
            // Update persistant data
            VBAreaCode.delete(baseuuid, areacode);
        }
        return rc;
    }

    /**
     * @param codes : CSV array string of area codes
     * @return this VBRegistration object for chaining
     */
    public synchronized VBRegistration updateAreaCodes(final String codes) {
        // The string is trimmed and split on commas, and split drops trailing empty pieces. So "
        // 212, 718 ,," gives "212" and " 718 ", which are trimmed later. Null or empty input
        // becomes null, which clears all codes.
        final String codelist[] = (codes != null && !codes.isEmpty())
                ? codes.trim().split(",")
                : null;
         return updateAreaCodes(codelist);
    }

    /**
     * @param codes : array of area codes
     * @return this VBRegistration object for chaining
     */
    public VBRegistration updateAreaCodes(final String[] codes) {
        synchronized (this) {
            if (areaCodes == null)
                loadCachedAreaCodes();
            // No codes means wipe: the cache is emptied and every row for this base is deleted.
            if (codes == null || codes.length == 0) {
                areaCodes.clear();
                // Update persistant data
                VBAreaCode.deleteAll(baseuuid);
            } else {
                // Otherwise the call only adds. Codes missing from the input are kept, and blank
                // pieces and duplicates are skipped.
                for (String code : codes) {
                    final String acode = code.trim();
                    if (!acode.isEmpty() && !areaCodes.contains(acode)) {
                        areaCodes.add(acode);
                        // Persist data
                        new VBAreaCode(baseuuid, acode).save();
                    }
                }
            }
        }
        return this;
    }

    /**
     * Returns a copy, so callers cannot change the cache through it.
     */
    public List<String> areaCodes() {
        if (areaCodes == null)
            loadCachedAreaCodes();
        return new ArrayList<String>(areaCodes);
    }

    private void loadCachedSSID() {
        ssids = new ArrayList<String>();
        for (VBSSID vbssid : VBSSID.listAll(baseuuid)) {
            ssids.add(vbssid.getSSID());
        }
    }

    /**
     * Also returns a copy of the cache.
     */
    public List<String> ssids() {
        if (ssids == null)
            loadCachedSSID();
        return new ArrayList<String>(ssids);
    }

    /**
     * Same rules as addAreaCode: a null, empty or already cached SSID gives false and no row is
     * saved.
     */
    synchronized boolean addSSID(final String ssid) {
        if (ssids == null)
            loadCachedSSID();
        if (ssid != null && !ssid.isEmpty() && !ssids.contains(ssid)) {
            ssids.add(ssid);
            // Persist data
            new VBSSID(baseuuid, ssid).save();
            return true;
        }
        return false;
    }

    /**
     * A null or empty SSID gives false before anything is removed. A row is deleted only when the
     * SSID was in the cache.
     */
    synchronized boolean removeSSID(final String ssid) {
        if (ssids == null)
            loadCachedSSID();
        if (ssid != null && !ssid.isEmpty()) {
            final boolean rc = ssids.remove(ssid);
            if (rc) {
                // Update persistant data
                VBSSID.delete(baseuuid, ssid);
            }
            return rc;
        }
        return false;
    }

    private void clearSSID() {
        ssids = null;
    }

    /**
     * Builds the self device from this registration's own name and uuid, with remote VoIP turned
     * on. It is not saved here.
     */
    private VBDevice allocateSelfDevice() {
        // Allocate the Self Device use as first inserted device
        return new VBDevice(devname, devuuid, "ip", "INT" + devuuid)
                .setRemoteVoIPEnabled(true)
                .setBaseUuid(baseuuid);
    }


    /**
     * Reloads the device list from the table. When the base has none, the self device is created,
     * listed first and saved, so the list is not empty after this call.
     */
    public synchronized void loadCachedVBDevices() {
        devices = VBDevice.listAll(baseuuid);
        if (devices.isEmpty()) {
            final VBDevice selfDev = allocateSelfDevice();
            devices.add(selfDev);
            // Persist the self device
            selfDev.save();
        }
    }

    private void clearVBDevices() {
        devices = null;
    }


    /**
     * Duplicates are decided by the list's contains, which uses VBDevice equality. A duplicate is
     * neither cached nor saved.
     */
    public synchronized void addDevice(final String name, final String uuid, final String type, final String iNum) {
        if (devices == null)
            loadCachedVBDevices();
        final VBDevice vbDevice = new VBDevice(name, uuid, type, iNum).setBaseUuid(baseuuid);
        if (devices.contains(vbDevice)) {
            // Device already present
            return;
        }
        // Update runtime caches
        devices.add(vbDevice);
        // Persist the device
        vbDevice.save();
    }

    public synchronized void addDevice(final VBDevice vbDevice) {
        if (devices == null)
            loadCachedVBDevices();
        if (devices.contains(vbDevice)) {
            // Device already present
            return;
        }
        // Update runtime caches
        devices.add(vbDevice);
        // Persist the device
        vbDevice.save();
    }

    /**
     * Only devices already listed are renamed. The listed entry is replaced by the passed
     * instance, so the cache holds the same object that is renamed and saved.
     */
    public synchronized void setDeviceDisplayName(final VBDevice vbDevice, final String name) {
        if (devices == null)
            loadCachedVBDevices();
        if (!devices.contains(vbDevice)) {
            // Device not present
            return;
        }
        // Update runtime caches
        int idx = devices.indexOf(vbDevice);
        if (idx != -1) {
            devices.set(idx, vbDevice);
        }
        // Persist data
        vbDevice.setDisplayName(name).save();
    }

    synchronized boolean removeDevice(final VBDevice vbDevice) {
        boolean rc = false;
        if (devices == null)
            loadCachedVBDevices();
        // The entry at index 0 is the self device and is never removed here, so getSelfDevice
        // keeps returning it.
        if (devices.contains(vbDevice) && devices.indexOf(vbDevice) != 0) {
            // Update runtime caches
            rc = devices.remove(vbDevice);
            if (rc) {
                // Update persistant data
                vbDevice.delete();
            }
        }
        return rc;
    }

    /**
     * Compares by uuid, not by list position.
     */
    public boolean isSelfDevice(final VBDevice vbDevice) {
        return (vbDevice != null && vbDevice.getUUID().equals(devuuid));
    }

    /**
     * Returns the cached list itself, not a copy, so changes made through it skip the table.
     */
    public synchronized List<VBDevice> getDevices() {
        if (devices == null)
            loadCachedVBDevices();
        return devices;
    }

    /**
     * Scans the list in order and returns the first device whose internal number equals iNum, or
     * null if none does.
     */
    public VBDevice getDeviceByINumber(final String iNum) {
        if (devices == null)
            loadCachedVBDevices();
        VBDevice selected = null;
        for (VBDevice vbDevice : devices) {
            if (vbDevice.getInumber().equals(iNum)) {
                selected = vbDevice;
                break;
            }
        }
        return selected;
    }


    /**
     * The self device is whichever device comes first in the list. Loading already ensures there
     * is one, and the empty branch adds one through addDevice otherwise.
     */
    public VBDevice getSelfDevice() {
        if (devices == null)
            loadCachedVBDevices();
        if (devices.isEmpty()) {
            // Device list is empty : Allocate and Add the Self Device
            final VBDevice vbDev = allocateSelfDevice();
            // Add the self device to BaseRegistration list of devices
            addDevice(vbDev);
        }
        // Self Device is the first in the list of registered devices
        return devices.get(0);
    }


    /**
     * The self device's VoIP settings are saved straight to its row.
     */
    synchronized VBRegistration setDeviceRemoteVoIPEnabled(final boolean enabled) {
        final VBDevice vbDev = getSelfDevice();
        if (vbDev != null)
            vbDev.setRemoteVoIPEnabled(enabled).save();
        return this;
    }

    public boolean isDeviceRemoteVoIPEnabled() {
        final VBDevice vbDev = getSelfDevice();
        return (vbDev != null) && vbDev.isRemoteVoIPEnabled();
    }

    synchronized VBRegistration setDeviceRemoteVoIPAlways(final boolean enabled) {
        final VBDevice vbDev = getSelfDevice();
        if (vbDev != null)
            vbDev.setRemoteVoIPAlways(enabled).save();
        return this;
    }

    public boolean hasDeviceRemoteVoIPAlways() {
        final VBDevice vbDev = getSelfDevice();
        return (vbDev != null) && vbDev.hasRemoteVoIPAlways();
    }

    /**
     * True only when the line has VoIP enabled, the line has a VoIP server and the self device has
     * remote VoIP enabled.
     */
    public boolean hasDeviceUsingRemoteVoIP() {
        final VBDevice vbDev = getSelfDevice();
        return hasLineRemoteVoIPEnabled() &&
                hasLineRemoteVoIPServer() &&
                (vbDev != null && vbDev.isRemoteVoIPEnabled());
    }

    /**
     * Sets every cache to null so the next access rereads the tables.
     */
    synchronized void clearRuntimeCaches() {
        clearAreaCodes();
        clearSSID();
        clearVBDevices();
        clearVBLine();
    }

    /**
     * Calls each lazy accessor once to fill all the caches.
     */
    synchronized void loadRuntimeCaches() {
        areaCodes();
        ssids();
        getDevices();
        getVBLineEntry();
    }

    @Override
    public String toString() {
        // Prints the cache fields as they are, so lists that are not loaded show as null.
        return String.format("%s - AreaCodes %s - SSIDS %s", basename, areaCodes, ssids);
    }

    /**
     * Two registrations are equal when both baseuuids are null or when they match.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof VBRegistration))
            return false;
        final VBRegistration right = (VBRegistration) obj;
        // Match only if uuid from VBRegistration is equals
        return (this.baseuuid == null && right.baseuuid == null)
                || (this.baseuuid != null && this.baseuuid.equals(right.baseuuid));
    }

    @Override
    public int hashCode() {
        // Hash from baseuuid alone, to agree with equals: 37 * 1 plus the uuid's hash, or 37 for
        // null.
        int hash = 1;
        hash = 37 * hash + ((this.baseuuid == null) ? 0 : this.baseuuid.hashCode());
        return hash;
    }

    /**
     * Deletes the child rows for this base before the record itself.
     */
    @Override
    public synchronized boolean delete() {
        VBSSID.deleteAll(baseuuid);
        VBLineEntry.deleteAll(baseuuid);
        VBAreaCode.deleteAll(baseuuid);
        VBDevice.deleteAll(baseuuid);
        super.delete();
        return true;
    }

    /**
     * Deletes the registration rows whose base uuid column equals uuid, and returns true when at
     * least one was removed. The column name comes from Sugar's naming rules.
     */
    static boolean delete(final String uuid) {
        // Build WHERE clause
        final String where = String.format(Locale.US, "%s=?",
                NamingHelper.toSQLNameDefault("baseuuid"));
        return deleteAll(VBRegistration.class, where, uuid) > 0;
    }

    /**
     * A null or empty baseuuid counts as not stored. Otherwise any row with the same base uuid
     * makes this true.
     */
    public static boolean exists(final VBRegistration vbr) {
        if (vbr.baseuuid == null || vbr.baseuuid.isEmpty())
            return false;
        // Build WHERE clause
        final String where = String.format("%s=?",
                NamingHelper.toSQLNameDefault("baseuuid"));
        final List<VBRegistration> results = find(VBRegistration.class, where, vbr.baseuuid);
        return !results.isEmpty();
    }

    /**
     * Newest saved first, ordered by id descending.
     */
    static List<VBRegistration> listAll() {
        // Build ORDER BY clause
        final String order = String.format("%s DESC", NamingHelper.toSQLNameDefault("id"));
        return listAll(VBRegistration.class, order);
    }


}
