package com.lanvalio.appkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvalio.appkit.gson.immutable.ImmutableListDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableMapDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableSetDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableSortedMapDeserializer;
import com.lanvalio.appkit.gson.immutable.ImmutableSortedSetDeserializer;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Application settings provider.
 * <p/>
 * The goal of this class is to ease application options settings management.
 * <p/>
 * Subclass GenericSettings and implement the <code>onPropertyChanged()</code> method to handle settings changes.
 *
 * @see GenericSettings
 */
@SuppressLint("StaticFieldLeak")
public class GenericSettingsManager
{

    private static final String DTAG = "GenericSettingsManager";

    private static GenericSettingsManager instance = null;

    /* Created on demand */
    private Context mContext = null;
    private GenericSettings mSettings = null;
    private SharedPreferences mSharedPreferences;

    /**
     * Adapters let Gson read back settings fields declared as Guava immutable collections. Gson
     * cannot build these abstract types on its own.
     */
    protected final static Gson mGson = new GsonBuilder().registerTypeAdapter(ImmutableList.class,
                                                             new ImmutableListDeserializer())
                                                         .registerTypeAdapter(ImmutableMap.class,
                                                             new ImmutableMapDeserializer())
                                                         .registerTypeAdapter(ImmutableSet.class,
                                                             new ImmutableSetDeserializer())
                                                         .registerTypeAdapter(ImmutableSortedMap.class,
                                                             new ImmutableSortedMapDeserializer())
                                                         .registerTypeAdapter(ImmutableSortedSet.class,
                                                             new ImmutableSortedSetDeserializer())
                                                         .create();

    protected final static JsonParser mJsonParser = GsonUtils.mJsonParser;

    /**
     * These defaults apply until settings are loaded: console logging is on and file logging is
     * off, so nothing goes to a file before LOGDIR is set.
     */
    public static boolean CLOGGING = true;
    public static boolean FLOGGING = false;

    /**
     * Both are set only by setStaticValues. Log's file writer reads LOGDIR when the first file
     * message is logged and again at each reopen, so a later change only takes effect at the next
     * reopen.
     */
    public static String ROOTDIR;
    public static String LOGDIR;

    private GenericSettingsManager(Context context)
    {
        super();
        init(context);
    }

    private void init(Context context)
    {
        Log.i(DTAG, "Initializing...");
        // Only the application context is kept, since this singleton outlives any Activity passed
        // in.
        mContext = context.getApplicationContext();

        // Initialize Shared prefs
        String sharedPrefName = ManifestUtils.getMetaDataString(mContext,
            GenericSettings.METADATA_SETTINGS_NAME);
        // The file name comes from manifest meta-data and is null when that entry is missing.
        mSharedPreferences = mContext.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

        loadSettingsFromSharedPref();
    }

    /**
     * Gets an instance of the GenericSettingsManager singleton.
     *
     * @param context Application context or Activity context.
     * @return an instance of GenericSettingsManager
     */
    public synchronized static GenericSettingsManager getInstance(Context context)
    {
        // The context is used only on the first call. Later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new GenericSettingsManager(context);
        }

        return instance;
    }

    /**
     * Alias of {@link #getInstance(Context)}.
     */
    public synchronized static GenericSettingsManager getGenericInstance(Context context)
    {
        return getInstance(context);
    }

    /**
     * Gets the currently-managed settings.
     */
    public synchronized GenericSettings getSettings()
    {
        return mSettings;
    }

    /**
     * Gets the currently-managed settings using the auto-cast pattern.
     *
     * <pre>
     * AppSettings settings = GenericSettingsManager.getInstance(getContext()).getSettings(AppSettings.class);
     * </pre>
     *
     * <p/>
     * When not using an auto-cast container, prefer {@link #getSettings()}.
     * <p/>
     * Note: This function does not perform instance checking.
     *
     * @param <T> Settings instance type.
     * @param settingsClass Class of the settings instance type. Must be a subclass of {@link GenericSettings}.
     * @return the managed settings cast to type specified by settingsClass
     * @see #getSettings()
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends GenericSettings> T getSettings(Class settingsClass)
    {
        // The class argument only drives type inference. A mismatched type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) mSettings;
    }

    /**
     * @return Preference key for Shared Preferences.
     */
    private String getSettingsPrefKey()
    {
        return mContext.getString(R.string.pref_app_settings);
    }

    private void setStaticValues(boolean clogging, boolean flogging, String rootDir)
    {
        CLOGGING = clogging;
        FLOGGING = flogging;
        ROOTDIR = rootDir;
        // Example: a rootDir of "/x/files" gives a LOGDIR of "/x/files/logs/". mkdir creates only
        // that last directory, and its result is ignored.
        LOGDIR = rootDir + "/logs/";
        new File(LOGDIR).mkdir();
    }

    private Class getSettingsClass()
    {
        // Falls back to GenericSettings when the manifest names no class or the named class cannot
        // be loaded.
        Class settingsClass = ManifestUtils.getMetaDataClass(mContext,
            GenericSettings.METADATA_SETTINGS_CLASS);
        if (settingsClass == null) {
            settingsClass = GenericSettings.class;
        }
        return settingsClass;
    }

    /**
     * Creates new Settings when not found in ShPref
     */
    private void initializeSettings(Class settingsClass)
    {
        final String rootDir = mContext.getFilesDir().toString();
        final String packageName = mContext.getPackageName();

        // Stays "<unknown>" when the package lookup fails.
        String packageVersion = "<unknown>";
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            packageVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {/* pass */}
        final UUID guid = UUID.randomUUID();
        final String localeCountry = mContext.getResources().getConfiguration().locale.getCountry();

        /* Instantiate the settings subclass (or the parent settings class). */
        try {
            // Needs an accessible no-argument constructor. On failure mSettings stays null, and
            // console and file logging are both turned on.
            mSettings = (GenericSettings) settingsClass.newInstance();
        } catch (InstantiationException e) {
            /* Use safe defaults */
            setStaticValues(true, true, rootDir);
            // setStaticValues runs first so that this error can already reach the log file under
            // LOGDIR.
            Log.e(DTAG, "Settings Instantiation Exception", e);
            return;
        } catch (IllegalAccessException e) {
            /* Use safe defaults */
            setStaticValues(true, true, rootDir);
            Log.e(DTAG, "Settings IllegalAccess Exception", e);
            return;
        }

        mSettings.setContext(mContext)
                 .setGson(mGson)
                 .setJsonParser(mJsonParser)
                 .setPreferencesKey(
                     getSettingsPrefKey())
                 .setSharedPreferences(
                     mSharedPreferences);

        /* Initialize pre-configured fields */
        mSettings.setInstallID(guid.toString());
        // Holds the locale's country code, for example "FR" for fr_FR. It is empty when the locale
        // has no country.
        mSettings.setCountry(localeCountry);
        mSettings.setFirstVersion(packageVersion);
        mSettings.setInstallDate(new Date());

        // Init logging static fields so that Log and other libraries can use
        // those before settings get fully initialized
        setStaticValues(mSettings.clogging(), mSettings.flogging(), rootDir);

        Log.i(DTAG, "Creating new App Settings...");

        /* Create a JsonObject so that the settings get notified of all their initial values */
        String settingsString = mGson.toJson(mSettings, settingsClass);
        // Round-tripping through JSON turns each serialized field into one entry for
        // onPropertyChanged. With this Gson, null fields are not serialized and so are not
        // notified.
        JsonElement settingsJsonObject = mJsonParser.parse(settingsString);
        JsonObject settingsItems = settingsJsonObject.getAsJsonObject();

        mSettings.onPropertyChanged(settingsItems.entrySet());
        Log.i(DTAG, "Settings: " + settingsItems);
    }

    /**
     * Gets settings from the default shared preferences and removes them from there.
     */
    private String getSettingsFromOldShared(String key)
    {
        // Reading also removes the key from the default preferences, so a value there is returned
        // at most once. apply() writes that removal asynchronously.
        final SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String storedSettings = defaultSharedPrefs.getString(key, null);
        if (storedSettings != null) {
            // Remove from old place
            SharedPreferences.Editor editor = defaultSharedPrefs.edit();
            editor.remove(key);
            editor.apply();
        }

        return storedSettings;
    }

    private void loadSettingsFromSharedPref()
    {
        Class settingsClass = getSettingsClass();
        final String key = getSettingsPrefKey();

        // Check if we already have settings, either from new location or old location
        String settingsOldShared = getSettingsFromOldShared(key);
        // Order matters: the old location is read and emptied first, and a non-empty value there
        // wins over the private one. An empty old value is removed and then ignored.
        String settingsNew = mSharedPreferences.getString(key, null);
        if (settingsOldShared != null  && !settingsOldShared.isEmpty()) {
            settingsNew = settingsOldShared;
            android.util.Log.i(DTAG, "Loaded Settings from old place - Moving to private");
        }
        else if (settingsNew == null) {
            // No settings in old and new location, create them
            initializeSettings(settingsClass);
            return;
        }

        Log.i(DTAG, "App Settings already initialized - Loading from Preferences");

        final String rootDir = mContext.getFilesDir().toString();
        mSettings = (GenericSettings) mGson.fromJson(settingsNew,
            settingsClass);
        mSettings.setContext(mContext)
                 .setGson(mGson)
                 .setJsonParser(mJsonParser)
                 .setPreferencesKey(key)
                 .setSharedPreferences(mSharedPreferences);

        // Runs before the migration notifications, so logging inside onPropertyChanged already
        // follows the stored flags.
        setStaticValues(mSettings.clogging(), mSettings.flogging(), rootDir);

        // Only migrated settings are re-announced. Settings already in the private file load
        // without notifications.
        if (settingsOldShared != null  && !settingsOldShared.isEmpty()) {
            // Settings moved from the old location: notify them of all loaded values
            JsonElement settingsJsonObject = mJsonParser.parse(settingsNew);
            JsonObject settingsItems = settingsJsonObject.getAsJsonObject();
            mSettings.onPropertyChanged(settingsItems.entrySet());
        }
    }
}
