/*
 * Holds app-wide settings as plain fields and writes each changed value into one JSON object
 * string stored under a single SharedPreferences key. A setter updates its field, turns the value
 * into a JsonElement with Gson and a JsonParser, and passes it to onPropertyChanged.
 * onPropertyChanged reads the stored string, merges the entry and saves the result, all under this
 * object's monitor. The context, preferences, key, parser and Gson must be supplied through the
 * package-private chained setters before any persisting setter or system query runs. The remaining
 * methods answer questions about the device and package directly and store nothing.
 */
package com.lanvalio.appkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Keep
public class GenericSettings
{
    /**
     * Manifest meta-data key names; only the release-stage key is read in this class, by
     * getVersionName.
     */
    static transient String METADATA_SETTINGS_CLASS = "APPKit.Settings.Class";
    static transient String METADATA_SETTINGS_NAME = "APPKit.Settings.Name";
    static transient String METADATA_SETTINGS_RELEASE_STAGE = "APPKit.Settings.ReleaseStage";

    /**
     * Gson skips transient fields, so these runtime collaborators never become part of a
     * serialized settings object.
     */
    private transient Context mContext = null;
    private transient SharedPreferences mSharedPreferences = null;
    private transient String mPrefSettingsKey = null;
    private transient JsonParser mJsonParser = null;
    private transient Gson mGson = null;

    /**
     * The non-transient fields are the settings themselves; each persisting setter stores its
     * value under a key spelled exactly like its field, so renaming a field without its key splits
     * the two names.
     */
    private String installID;
    private boolean batteryOptimizedAck = false;
    /**
     * Start as empty immutable sets so contains() never sees null; they are replaced, never
     * mutated, on every change.
     */
    private ImmutableSet<String> requestedPermissions = ImmutableSet.of();
    private ImmutableSet<String> permissionsRationaleShown = ImmutableSet.of();
    private Date installDate;
    private String firstVersion;
    private String country;

    private String email = "";

    private String devEmail = "";
    private String supportEmail = "";
    private String supportSMTP = "";
    private String supportSMTPPort = "";
    private String supportSMTPUsername = null;
    private String supportSMTPPassword = null;

    // Cloud Server configuration
    private String cloudUrl = null;
    private String cloudUsername = null;
    private String cloudPassword = null;

    // configuration
    private String terminatedTone = null;
    private String ringBackTone = null;
    /**
     * Defaults to the system default ringtone URI in string form, while the other two tones start
     * as null.
     */
    private String ringTone = Settings.System.DEFAULT_RINGTONE_URI.toString();

    private boolean clogging = false;
    private boolean flogging = false;

    private boolean vibratorOn = true;
    private boolean voipOnWifiOnly = false;

    private boolean notificationEnabled = true;

    /**
     * These chained setters wire in the collaborators; onPropertyChanged and the system queries
     * dereference them, so every one must be set first.
     */
    GenericSettings setContext(Context context) {
        mContext = context;
        return this;
    }

    GenericSettings setSharedPreferences(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
        return this;
    }

    GenericSettings setPreferencesKey(String preferencesKey) {
        mPrefSettingsKey = preferencesKey;
        return this;
    }

    protected String getPreferencesKey() {
        return mPrefSettingsKey;
    }

    GenericSettings setJsonParser(JsonParser jsonParser) {
        mJsonParser = jsonParser;
        return this;
    }

    protected JsonParser getJsonParser() {
        return mJsonParser;
    }

    GenericSettings setGson(Gson gson) {
        mGson = gson;
        return this;
    }

    protected Gson getGson() {
        return mGson;
    }

    /**
     * Merges several entries in one read-parse-write cycle; it locks the same monitor as the
     * synchronized setters, so writes from different threads cannot lose each other's keys.
     */
    protected GenericSettings onPropertyChanged(Set<Map.Entry<String, JsonElement>> entries) {
        synchronized (this) {
            // A missing key falls back to "{}", so the first write creates the object; a stored
            // value that is not a JSON object makes getAsJsonObject throw.
            String jsonSettings = mSharedPreferences.getString(mPrefSettingsKey, "{}");
            JsonObject jsonObject = GenericSettingsManager.mJsonParser.parse(jsonSettings).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : entries) {
                // add replaces any existing entry with the same key, so the newest value wins.
                jsonObject.add(entry.getKey(), entry.getValue());
            }
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(mPrefSettingsKey, jsonObject.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next getString already sees this merge.
            editor.apply();
        }

        return this;
    }

    /**
     * Single-entry form of the merge; for example, stored {"country":"IT"} plus ("vibratorOn",
     * false) is saved as {"country":"IT","vibratorOn":false}.
     */
    protected synchronized GenericSettings onPropertyChanged(String property, JsonElement jsonElement) {
        String jsonSettings = mSharedPreferences.getString(mPrefSettingsKey, "{}");
        JsonObject jsonObject = GenericSettingsManager.mJsonParser.parse(jsonSettings).getAsJsonObject();
        jsonObject.add(property, jsonElement);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(mPrefSettingsKey, jsonObject.toString());
        editor.apply();

        return this;
    }

    protected synchronized GenericSettings onPropertyChanged(String property, Object object) {
        // Uses this instance's Gson and parser, not the static ones on GenericSettingsManager that
        // the typed setters use; both must be set for this path.
        JsonElement jsonElement = mJsonParser.parse(mGson.toJson(object));
        return onPropertyChanged(property, jsonElement);
    }

    protected synchronized GenericSettings onPropertyChanged(String property, Object object, Type type) {
        // The explicit type controls how Gson writes the object; the permission methods pass
        // List<String> so their sets are stored as JSON arrays.
        JsonElement jsonElement = mJsonParser.parse(mGson.toJson(object, type));
        return onPropertyChanged(property, jsonElement);
    }

    /**
     * Unlike most setters here, setInstallID, setInstallDate and setFirstVersion only assign the
     * field and write nothing to SharedPreferences.
     */
    protected void setInstallID(String installID) {
        this.installID = installID;
    }

    public String installID() {
        return installID;
    }

    // Cloud server configuration

    public String getCloudUrl() {
        return cloudUrl;
    }

    /**
     * A null or empty URL leaves both the field and the stored value untouched and still returns
     * this for chaining.
     */
    public synchronized GenericSettings setCloudUrl(String url) {
        if (url == null || url.isEmpty())
            return this;

        cloudUrl = url;
        // A String is not a JsonElement, so this resolves to the Object overload, which serializes
        // the URL through Gson.
        return onPropertyChanged("cloudUrl", url);
    }

    public String getCloudPassword() {
        return cloudPassword;
    }

    public synchronized GenericSettings setCloudPassword(String password) {
        // Unlike setCloudUrl, null or empty values are accepted and stored.
        cloudPassword = password;
        return onPropertyChanged("cloudPassword", password);
    }

    public boolean isCloudPasswordValid() {
        return (cloudPassword != null && !cloudPassword.isEmpty());
    }

    public String getCloudUsername() {
        return cloudUsername;
    }

    public synchronized GenericSettings setCloudUsername(String username) {
        cloudUsername = username;
        return onPropertyChanged("cloudUsername", username);
    }

    public boolean isCloudUsernameValid() {
        return TextUtils.isEmailValid(cloudUsername);
    }

    /**
     * True only when the password is non-empty and the username passes TextUtils.isEmailValid.
     */
    public boolean haveCloudCredentials() {
        return isCloudPasswordValid() && isCloudUsernameValid();
    }

    public String email() {
        return email;
    }

    public synchronized void setEmail(String email) {
        this.email = email;

        onPropertyChanged("email", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(email)));
    }

    public String getDevEmail() {
        return devEmail;
    }

    public synchronized void setDevEmail(String email) {
        this.devEmail = email;

        onPropertyChanged("devEmail", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(email)));
    }

    /**
     * Requires a non-empty host, port and developer address; the SMTP username and password are
     * not checked.
     */
    public boolean isDevSMTPValid() {
        return !(supportSMTP == null || supportSMTP.isEmpty()
                || supportSMTPPort == null || supportSMTPPort.isEmpty()
                || devEmail == null || devEmail.isEmpty());
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public synchronized void setSupportEmail(String email) {
        this.supportEmail = email;

        onPropertyChanged("supportEmail", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(email)));
    }

    public String getSupportSMTP() {
        return supportSMTP;
    }

    public synchronized void setSupportSMTP(String smtp) {
        this.supportSMTP = smtp;

        onPropertyChanged("supportSMTP", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(this.supportSMTP)));
    }

    public String getSupportSMTPPort() {
        return supportSMTPPort;
    }

    public synchronized void setSupportSMTPPort(String port) {
        this.supportSMTPPort = port;

        onPropertyChanged("supportSMTPPort", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(port)));
    }

    /**
     * Same rule as isDevSMTPValid, but the third required value is the support address instead of
     * the developer address.
     */
    public boolean isSupportSMTPValid() {
        return !(supportSMTP == null || supportSMTP.isEmpty()
                || supportSMTPPort == null || supportSMTPPort.isEmpty()
                || supportEmail == null || supportEmail.isEmpty());
    }

    public String getSupportSMTPUsername() {
        return supportSMTPUsername;
    }

    public synchronized void setSupportSMTPUsername(String supportSMTPUsername) {
        this.supportSMTPUsername = supportSMTPUsername;

        onPropertyChanged("supportSMTPUsername", GenericSettingsManager.mJsonParser.parse(
                GenericSettingsManager.mGson.toJson(this.supportSMTPUsername)));
    }

    public String getSupportSMTPPassword() {
        return supportSMTPPassword;
    }

    public synchronized void setSupportSMTPPassword(String supportSMTPPassword) {
        this.supportSMTPPassword = supportSMTPPassword;

        onPropertyChanged("supportSMTPPassword", GenericSettingsManager.mJsonParser.parse(
                GenericSettingsManager.mGson.toJson(this.supportSMTPPassword)));
    }

    public synchronized void setCLogging(boolean status) {
        clogging = status;
        // The new flag is also copied into the static GenericSettingsManager.CLOGGING before it is
        // stored; setFLogging does the same for FLOGGING.
        GenericSettingsManager.CLOGGING = clogging;

        onPropertyChanged("clogging", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(status)));
    }

    public boolean clogging() {
        return clogging;
    }

    public synchronized void setFLogging(boolean status) {
        flogging = status;
        GenericSettingsManager.FLOGGING = flogging;

        onPropertyChanged("flogging", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(status)));
    }

    public boolean flogging() {
        return flogging;
    }

    protected void setInstallDate(Date date) {
        installDate = date;
    }

    public Date installDate() {
        return installDate;
    }

    public void setFirstVersion(String version) {
        firstVersion = version;
    }

    public String firstVersion() {
        return firstVersion;
    }

    public String getCountry() {
        return country;
    }

    public synchronized void setCountry(String country) {
        this.country = country;

        onPropertyChanged("country", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(country)));
    }

    public String getRingTone() {
        return ringTone;
    }

    public synchronized void setRingTone(String ringTone) {
        this.ringTone = ringTone;

        onPropertyChanged("ringTone", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(ringTone)));
    }

    public String getRingBackTone() {
        return ringBackTone;
    }

    public synchronized void setRingBackTone(String ringBackTone) {
        this.ringBackTone = ringBackTone;

        onPropertyChanged("ringBackTone", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(ringBackTone)));
    }

    public String getTerminatedTone() {
        return terminatedTone;
    }

    public synchronized void setTerminatedTone(String terminatedTone) {
        this.terminatedTone = terminatedTone;

        onPropertyChanged("terminatedTone", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(terminatedTone)));
    }

    // Vibrator settings

    public synchronized void setVibratorOn(boolean vibratorOn) {
        this.vibratorOn = vibratorOn;

        onPropertyChanged("vibratorOn", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(vibratorOn)));
    }

    public boolean isVibratorOn() {
        return vibratorOn;
    }

    public synchronized void setVoIPOnWifiOnly(boolean voipOnWifiOnly) {
        this.voipOnWifiOnly = voipOnWifiOnly;

        onPropertyChanged("voipOnWifiOnly", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(voipOnWifiOnly)));
    }

    public boolean isVoipOnWifiOnly() {
        return this.voipOnWifiOnly;
    }

    // Notification settings

    public synchronized void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;

        onPropertyChanged("notificationEnabled", GenericSettingsManager.mJsonParser.parse(GenericSettingsManager.mGson.toJson(notificationEnabled)));
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    // Permissions settings

    public boolean isRequestedPermission(String permission) {
        // Null or empty permission names always give false rather than reaching the set lookup.
        return (permission != null && !permission.isEmpty() && requestedPermissions.contains(permission));
    }

    public synchronized GenericSettings addRequestedPermission(String permission) {
        if (permission == null || permission.isEmpty())
            return this;

        // Copies the set into a list, appends, and rebuilds an immutable set; copyOf drops
        // duplicates, so adding a name already present leaves the contents unchanged yet still
        // rewrites the stored array.
        ArrayList<String> stringArrayList = Lists.newArrayList(requestedPermissions);
        stringArrayList.add(permission);

        // The anonymous TypeToken subclass captures List<String> at runtime; a plain List.class
        // would lose the element type.
        Type type = new TypeToken<List<String>>(){}.getType();
        requestedPermissions = ImmutableSet.copyOf(stringArrayList);
        return onPropertyChanged("requestedPermissions", requestedPermissions, type);
    }

    public synchronized GenericSettings clearRequestedPermissions() {
        Type type = new TypeToken<List<String>>(){}.getType();
        // Replaces the set with an empty one and stores an empty JSON array under the same key.
        requestedPermissions = ImmutableSet.of();
        return onPropertyChanged("requestedPermissions", requestedPermissions, type);
    }

    public ImmutableSet<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    public boolean permissionRationaleShown(String permission) {
        return (permission != null && !permission.isEmpty() && permissionsRationaleShown.contains(permission));
    }

    public synchronized GenericSettings addPermissionRationaleShown(String permission) {
        if (permission == null || permission.isEmpty())
            return this;

        // Same copy, append and deduplicate steps as addRequestedPermission, applied to the
        // rationale set.
        ArrayList<String> stringArrayList = Lists.newArrayList(permissionsRationaleShown);
        stringArrayList.add(permission);

        Type type = new TypeToken<List<String>>(){}.getType();
        permissionsRationaleShown = ImmutableSet.copyOf(stringArrayList);
        return onPropertyChanged("permissionsRationaleShown", permissionsRationaleShown, type);
    }

    public synchronized GenericSettings clearPermissionsRationaleShown() {
        Type type = new TypeToken<List<String>>(){}.getType();
        permissionsRationaleShown = ImmutableSet.of();
        return onPropertyChanged("permissionsRationaleShown", permissionsRationaleShown, type);
    }

    public ImmutableSet<String> getPermissionsRationaleShown() {
        return permissionsRationaleShown;
    }

    // Battery optimization settings

    public boolean batteryOptimizedAck() {
        return batteryOptimizedAck;
    }

    public synchronized GenericSettings setBatteryOptimizedAck(boolean batteryOptimizedAck) {
        this.batteryOptimizedAck = batteryOptimizedAck;
        // The boolean is autoboxed to Boolean, so this goes through the Object overload and Gson
        // writes true or false.
        return onPropertyChanged("batteryOptimizedAck", batteryOptimizedAck);
    }

    // System settings

    public String getVersion() {
        String packageName = mContext.getPackageName();
        // Any package name containing "debug" counts as a debug build; isReleaseVersion and
        // getVersionName use the same test.
        boolean release = !packageName.contains("debug");
        String version = "<unknown>";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            // For versionName "1.2", a release package yields "1.2" and a debug package yields
            // "1.2-debug"; an unknown package leaves "<unknown>".
            version = (release ? info.versionName : info.versionName + "-debug");
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return version;
    }

    public String getVersionName() {
        String packageName = mContext.getPackageName();
        boolean release = !packageName.contains("debug");

        String versionName = null;
        try {
            // The release stage comes from manifest meta-data and is placed before the version
            // text.
            String releaseStage = ManifestUtils.getMetaDataString(mContext, METADATA_SETTINGS_RELEASE_STAGE);
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            if (release)
                versionName = String.format(Locale.US, "%s version %s", releaseStage, info.versionName);
            else
                versionName = String.format(Locale.US, "%s version %s [debug]", releaseStage, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "Version <unknown>";
        }
        // trim removes the leading space when the stage is empty, so "" with versionName "1.2"
        // becomes "version 1.2" instead of " version 1.2".
        return versionName.trim();
    }

    public boolean isReleaseVersion() {
        String packageName = mContext.getPackageName();
        return !packageName.contains("debug");
    }

    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the metrics stay as freshly constructed.
        if (manager != null)
            manager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @TargetApi(24)
    public boolean isInDataSaverMode() {
        // The SDK check short-circuits, so getRestrictBackgroundStatus, an API 24 call, is never
        // reached on older devices.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInDataSaverModeApi24());
    }

    @TargetApi(24)
    private boolean isInDataSaverModeApi24() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // -1 stands in for a missing ConnectivityManager and is handled like the disabled case.
        int restrictBackgroundStatus = (connectivityManager != null ?
                connectivityManager.getRestrictBackgroundStatus() :
                -1);

        switch (restrictBackgroundStatus) {
            case -1: // error
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
            // A whitelisted app is exempt from the restriction, so only the ENABLED status counts
            // as data-saver mode.
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                break;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                return true;
        }

        return false;
    }

    @TargetApi(23)
    public boolean isBatteryOptimized() {
        // Devices below API 23 always report not optimized, because the ignore list does not exist
        // there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isBatteryOptimizedApi23());
    }

    @TargetApi(23)
    private boolean isBatteryOptimizedApi23() {
        String packageName = mContext.getPackageName();
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The app counts as optimized when it is not on the battery-optimization ignore list; no
        // PowerManager gives false.
        if (powerManager != null)
            return !powerManager.isIgnoringBatteryOptimizations(packageName);

        return false;
    }

    @TargetApi(17)
    public String getWifiSleepPolicyRaw() {
        String value = Settings.Global.getString(mContext.getContentResolver(), "wifi_sleep_policy");

        // Stays "Unknown" when the value parses but matches none of the three policy constants.
        String result = "Unknown";
        try {
            // An unset or empty setting reports "NA", which is distinct from an unparsable one.
            if (value == null || value.isEmpty()) {
                result = "NA";
                return result;
            }

            // Integer.decode also accepts hex ("0x…", "#…") and leading-zero octal; any
            // non-numeric text raises NumberFormatException and yields "Unknown".
            int policy = Integer.decode(value);
            switch (policy) {
                case Settings.Global.WIFI_SLEEP_POLICY_DEFAULT:
                    result = "Default";
                    break;
                case Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                    result = "Never while plugged";
                    break;
                case Settings.Global.WIFI_SLEEP_POLICY_NEVER:
                    result = "Never";
                    break;
            }
        } catch (NumberFormatException exception) {
            result = "Unknown";
        }

        return result;
    }

    public String getWifiSleepPolicy() {
        // Wraps the raw label in angle brackets, for example "Never" becomes "<Never>".
        return String.format("<%s>", getWifiSleepPolicyRaw());
    }

    public boolean isRooted() {
        return findBinary("su");
    }

    private boolean findBinary(String binaryName) {
        boolean found = false;
        // The fixed directories where an su binary is searched for; the loop stops at the first
        // path that exists.
        String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

        for (String place : places) {
            // Only existence is tested, not whether the file can be executed.
            File file = new File(place + binaryName);
            if (file.exists()) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public String toString() {
        // getVersion dereferences mContext, so calling toString before setContext throws a
        // NullPointerException.
        return MoreObjects.toStringHelper("GenericSettings")
                .add("G-Version", getVersion())
                .add("G-InstallDate", installDate())
                .add("G-FirstVersion", firstVersion())
                .add("G-InstallID", installID())
                .add("G-Country", getCountry())
                .add("G-Vibrator", isVibratorOn())
                .add("G-Notification", isNotificationEnabled())
                .add("G-BatteryOptimizedAck", batteryOptimizedAck)
                .toString();
    }
}
