/*
 * Builds the URLs used to reach the followme cloud service and the base at its IP address, and
 * exposes the shared Volley request queue plus a few stored settings. A single instance is created
 * lazily by getInstance from the application context, which takes the settings object from
 * APPSettingsManager and the queue from HttpRequestManager. The request classes in this package
 * take the instance as a parameter and call its package-private getters. Followme URLs are rooted
 * at the stored followme URL, while base URLs are built as https against the registration's IP
 * address, most of them carrying the registration's auth key as a query parameter.
 */
package com.evleto.svphone.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.lanvalio.appkit.http.HttpRequestManager;
import com.evleto.svphone.APPSettings;
import com.evleto.svphone.APPSettingsManager;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.VBSRVResolver;
import com.evleto.svphone.telephony.VBDevice;
import com.evleto.svphone.telephony.VBRegistration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class CloudSettings {

    private static final String FOLLOWME_CONF_URL_FMT = "%s/followme/bases/%s/conf/?auth_key=%s";
    private static final String FOLLOWME_REGISTER_URL_FMT = "%s/apns/device/";
    private static final String FOLLOWME_LINESTATUS_URL_FMT = "%s/followme/bases/%s/resources/linestatus/";
    /**
     * Arguments fill the placeholders in order: host, then the serial as id, then the name;
     * getVBPairingXmlUrl URL-encodes both strings first.
     */
    private static final String VBPAIRING_XML_URL_FMT = "https://%s/cgi-bin/xmllist.lp?id=%s&name=%s&listid=device&action=register";
    private static final String VBDEVICES_XML_URL_FMT = "https://%s/cgi-bin/xmllist.lp?listid=device&action=list&auth_key=%s";
    private static final String VBLINE_DETAILS_URL_FMT = "https://%s/cgi-bin/xmllist.lp?listid=line&lineid=1&action=details&auth_key=%s";
    private static final String VBAREACODES_UPDATE_URL_FMT = "https://%s/cgi-bin/xmllist.lp?listid=line&lineid=1&action=edit&area_code=%s&auth_key=%s";
    private static final String VBCOUNTRY_UPDATE_URL_FMT = "https://%s/cgi-bin/xmllist.lp?listid=line&lineid=1&action=edit&country=%s&auth_key=%s";
    private static final String VBDEVICE_UNREGISTER_URL_FMT = "https://%s/cgi-bin/xmllist.lp?listid=device&action=unregister&auth_key=%s&uuid=%s";
    private static final String VB_LOGREPORT_URL_FMT = "https://%s/cgi-bin/cgilogs-report?auth_key=%s";
    /**
     * The timestamp placeholder is %d, so String.format throws IllegalFormatConversionException
     * unless it gets an integral value; getCLFetchXmlUrl passes seconds as a long.
     */
    private static final String VB_XMLCALLLOGS_URL_FMT = "https://%s/cgi-bin/cgicall.cgi?auth_key=%s&timestamp=%d";
    private static final String VB_XMLCALLLOGS_DELETE_URL_FMT = "https://%s/cgi-bin/xmllist.lp?listid=calllogs&action=delete&uuid=%d";
    private static final String FOLLOWME_XMLCALLLOGS_URL_FMT = "%s/followme/bases/%s/cgi-bin/xmllist.lp?listid=calllogs&action=list&auth_key=%s";
    private static final String FOLLOWME_LOGREPORT_URL_FMT = "%s/followme/device/%s/logs-report/";


    /**
     * Set only once, inside the synchronized getInstance; mRequestQueue is static but is assigned
     * only by init, which runs once with that instance.
     */
    private static CloudSettings instance = null;
    private static RequestQueue mRequestQueue;

    private APPSettings mSettings;

    private CloudSettings(Context ctx) {
        init(ctx);
    }

    private void init(Context ctx) {
        // Switches to the application context so the long-lived singleton keeps no reference to
        // the caller's context, such as an Activity.
        ctx = ctx.getApplicationContext();

        mSettings = APPSettingsManager.getInstance(ctx).getSettings();
        mRequestQueue = HttpRequestManager.getInstance(ctx).getRequestQueue();
    }

    /**
     * The context of the first call builds the instance, and the context passed on later calls is
     * ignored.
     */
    public synchronized static CloudSettings getInstance(Context ctx) {
        if (instance == null) {
            instance = new CloudSettings(ctx);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public String getFollowmeLogReportUrl() {
        return String.format(Locale.US, FOLLOWME_LOGREPORT_URL_FMT, mSettings.getFollowmeUrl(), mSettings.installID());
    }

    String getDefaultCountry() {
        return mSettings.getCountry();
    }

    String getFollowmeRegisterUrl() {
        return String.format(Locale.US, FOLLOWME_REGISTER_URL_FMT, mSettings.getFollowmeUrl());
    }

    String getFollowmeLineStatusUrl(VBRegistration reg) {
        return String.format(Locale.US, FOLLOWME_LINESTATUS_URL_FMT, mSettings.getFollowmeUrl(), reg.baseuuid());
    }

    String getFollowmeConfUrl(VBRegistration reg) {
        return String.format(Locale.US, FOLLOWME_CONF_URL_FMT, mSettings.getFollowmeUrl(), reg.baseuuid(), reg.authkey());
    }

    /**
     * Returns null if UTF-8 encoding is reported as unsupported; CloudVBPairingReq stores whatever
     * this returns as its URL.
     */
    String getVBPairingXmlUrl(VBSRVResolver.VBSRVResolverResult result, String name, String serial) {
        try {
            serial = URLEncoder.encode(serial, "utf-8");
            name = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        return String.format(VBPAIRING_XML_URL_FMT, result.ipaddr(), serial, name);
    }

    String getVBDevicesXmlUrl(VBRegistration reg) {
        return String.format(VBDEVICES_XML_URL_FMT, reg.getIpAddress(), reg.authkey());
    }

    String getVBDeviceUnregisterUrl(VBRegistration reg, VBDevice device) {
        return String.format(VBDEVICE_UNREGISTER_URL_FMT, reg.getIpAddress(), reg.authkey(), device.getUUID());
    }

    String getVBLineDetailsUrl(VBRegistration reg) {
        return String.format(VBLINE_DETAILS_URL_FMT, reg.getIpAddress(), reg.authkey());
    }

    String getVBAreaCodesUpdateUrl(VBRegistration reg) throws UnsupportedEncodingException {
        // The codes are joined with commas and then the whole string is encoded, so the commas go
        // out as %2C; for example, the codes 02 and 03 become "02%2C03".
        String areaCodes = URLEncoder.encode(TextUtils.join(",", reg.areaCodes()), "utf-8");
        return String.format(VBAREACODES_UPDATE_URL_FMT, reg.getIpAddress(), areaCodes, reg.authkey());
    }

    String getVBCountryUpdateUrl(VBRegistration reg) {
        // The base country is inserted as returned, with no URL encoding.
        return String.format(VBCOUNTRY_UPDATE_URL_FMT, reg.getIpAddress(), reg.basecountry(), reg.authkey());
    }

    String getVBLogReportUrl(VBRegistration reg) {
        return String.format(VB_LOGREPORT_URL_FMT, reg.getIpAddress(), reg.authkey());
    }

    /**
     * The followme variant sends no timestamp. The direct variant sends the timestamp of the last
     * stored call for this base divided by 1000, or 0 when none is stored; for example, 5000 ms
     * becomes 5.
     */
    String getCLFetchXmlUrl(VBRegistration reg, boolean followMe) {
        CLentry lastCall = CLentry.last(reg.baseuuid());
        // The base expects the timestamp of the last known call in seconds
        return followMe ?
                String.format(Locale.US, FOLLOWME_XMLCALLLOGS_URL_FMT, mSettings.getFollowmeUrl(), reg.baseuuid(), reg.authkey())
                : String.format(Locale.US, VB_XMLCALLLOGS_URL_FMT, reg.getIpAddress(), reg.authkey(), lastCall == null ? 0L : lastCall.getTimestamp() / 1000L);
    }

    String getCLDeleteXmlUrl(VBRegistration reg, CLentry entry) {
        return String.format(Locale.US, VB_XMLCALLLOGS_DELETE_URL_FMT, reg.getIpAddress(), entry.uuid());
    }

    public long getSendLogTimestamp() {
        return mSettings.getSendLogTimestamp();
    }

    /**
     * Locks on the instance and returns it so that calls can be chained.
     */
    synchronized CloudSettings setSendLogTimestamp(long millis) {
        mSettings.setSendLogTimestamp(millis);

        return this;
    }
}
