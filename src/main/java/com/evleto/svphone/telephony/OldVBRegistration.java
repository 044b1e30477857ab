/*
 * Holds a registration in its older single-record shape and, through migrate, writes it out as
 * separate device, area code, SSID and VBRegistration records that share its baseuuid. Child
 * records are written first and the registration last.
 */
package com.evleto.svphone.telephony;

import com.lanvalio.appkit.Log;

import java.util.List;
import java.util.Set;

final class OldVBRegistration {

    private static final transient String DTAG = "OldVBRegistration";

    private String authkey;

    private String baseuuid;
    private String devname;
    private String basename;

    private String devuuid;
    private String basecountry;
    private String version;
    private String ipAddress;
    private String sipusername;
    private String sippassword;
    private long lastNotifyTimestamp;
    private boolean isOnline;
    private Set<String> ssids = null;
    private Set<String> areaCodes = null;
    private List<VBDevice> devices = null;

    // Creator instantiation of VB;
    private OldVBRegistration() {
        // Instances start out online unless the field is later overwritten, so migrate passes true
        // to setIsOnline by default.
        isOnline = true;
    }
    
    @Override
    public String toString() {
        return String.format("%s - AreaCodes %s - SSIDS %s", basename, areaCodes, ssids);
    }


    /**
     * Returns the newly saved VBRegistration, or null when there are no SSIDs or the registration
     * already exists. Child records are saved before that check, so a base that was already
     * migrated still gains any missing devices, area codes or SSIDs but yields null.
     */
    VBRegistration migrate() {
        
        // Migration require a SSIDS or will be ignored.
        if(ssids == null || ssids.isEmpty()) {
            Log.w(DTAG,"No SSID associated- Skip migration VB: " + baseuuid);
            return null;
        }

        // Register the devices
        if (devices != null) {
            for (VBDevice d : devices) {
                // The device is tied to this base before the existence check and the save.
                d.setBaseUuid(baseuuid);
                if (VBDevice.exists(d)) {
                    Log.i(DTAG, "Already exists: " + d);
                } else {
                    Log.i(DTAG, "Migrate: " + d);
                    d.save();
                }
            }
        }

        // Register area codes
        if (areaCodes != null) {
            for (String code : areaCodes) {
                VBAreaCode ac = new VBAreaCode(baseuuid, code);
                // Null or empty codes are never saved; they fall to the else branch together with
                // codes that already exist.
                if (!VBAreaCode.exists(ac) && ac.hasValidCode()) {
                    Log.i(DTAG, "Migrate: " + ac);
                    ac.save();
                } else {
                    Log.i(DTAG, "Already exists: " + ac);
                }
            }
        }

        // Register SSIDs
        for (String ssid : ssids) {
            VBSSID ss = new VBSSID(baseuuid, ssid);
            if (!VBSSID.exists(ss) && ss.hasValidSSID()) {
                Log.i(DTAG, "Migrate: " + ss);
                ss.save();
            } else {
                Log.i(DTAG, "Already exists: " + ss);
            }
        }

        // Migrate the registration
        VBRegistration vb = new VBRegistration(null, basename, baseuuid, sipusername, sippassword, devuuid, devname, authkey );
        if (!VBRegistration.exists(vb)){
            vb.setVersion(version)
                    .setIpAddress(ipAddress)
                    .setBaseCountry(basecountry)
                    .setLastNotifyTimestamp(lastNotifyTimestamp)
                    .setIsOnline(isOnline)
                    .save();
            Log.i(DTAG, "Migrated: " + vb);
            return vb;
        }
        else {
            Log.i(DTAG, "Already exists: " + vb);
            return null;
        }
    }
}
