/*
 * Holds the single set of base registrations for the app and tells listeners when a registration,
 * its SSIDs, devices or VoIP settings change. getInstance builds the manager once, loading saved
 * registrations from the database. If old JSON data is still in shared preferences, it migrates
 * that data and deletes the preference. Change methods act on the VBRegistration first and notify
 * listeners only when the change took effect. Listeners live in a static list shared by the whole
 * process.
 */
package com.evleto.svphone.telephony;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.appkit.GsonUtils;
import com.lanvalio.appkit.Log;
import com.evleto.svphone.CacheDB;
import com.evleto.svphone.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the VBRegistrations and notifies the registered
 * listeners of their changes.
 */

public final class VBRegistrationManager {
    private final static String DTAG = VBRegistrationManager.class.getSimpleName();
    private static final Gson mGson = GsonUtils.mGson;

    /**
     * Created lazily under the class lock in getInstance. The context passed on later calls is not
     * used.
     */
    private static VBRegistrationManager instance;
    /**
     * Copy-on-write list, so notification loops iterate a snapshot even while listeners register
     * or unregister.
     */
    private static final List<VBRegistrationManagerListener> mVBRegistrationChangeListeners = new CopyOnWriteArrayList<VBRegistrationManagerListener>();

    private final VBRegistrations mVBRegistrations = new VBRegistrations();

    private VBRegistrationManager(final Context context, final String caller) {
        super();
        init(context, caller);
    }

    public static synchronized VBRegistrationManager getInstance(final Context context) {
        if (instance == null)
            instance = new VBRegistrationManager(context, Log.getCaller());
        return instance;
    }

    private void init(final Context context, final String p_caller) {
        Log.i(DTAG, "Initializing fom " + p_caller + " ...");
        // Context is needed by :
        //     - SharedPreferences
        //     - Cache Database
        final Context appContext = context.getApplicationContext();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Initialize database
        CacheDB.getInstance(appContext);

        // Load all bases from cache database
        mVBRegistrations.setList(VBRegistration.listAll());
        // Check if there are bases to migrate in cache database
        final String prefKey = appContext.getString(R.string.pref_voicebridge_jbases);
        // The database load comes first, so bases migrated from this string then replace that
        // list.
        String strVBRegistrations = sharedPrefs.getString(prefKey, null);
        if (strVBRegistrations != null && !strVBRegistrations.isEmpty()) {
            // Restore from previous Saved String using old JSON
            migrateFromPreferences(strVBRegistrations);
            // Clear the shared preferences that held the bases data
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The preference is removed once read, even if no base migrated, so migration is
            // attempted only once.
            editor.remove(prefKey);
            editor.apply();
        }
        Log.i(DTAG, "Init from " + p_caller + " END!");
    }

    /**
     * Migrate from SharedPreferences to Sugar Database
     *
     * @param jsonBases : JSON
     */
    private void migrateFromPreferences(final String jsonBases) {
        // The anonymous TypeToken subclass keeps the generic List<OldVBRegistration> type for
        // Gson.
        Type typeOfOldVBR = new TypeToken<List<OldVBRegistration>>() {
        }.getType();
        List<OldVBRegistration> oldBases = mGson.fromJson(jsonBases, typeOfOldVBR);
        // Migrate the old structure to new structure
        List<VBRegistration> newBases = new ArrayList<VBRegistration>();
        for (OldVBRegistration old : oldBases) {
            Log.i(DTAG, "OLD VBRegistration to migrate: " + old);
            // Entries whose migrate returns null are dropped.
            VBRegistration vbr = old.migrate();
            if (vbr != null) {
                newBases.add(vbr);
            }
        }
        // Update all migrated new bases
        if (!newBases.isEmpty()) {
            // The list is replaced only when at least one base migrated.
            mVBRegistrations.setList(newBases);
        }
    }

    public boolean registrationsEmpty() {
        return mVBRegistrations.isEmpty();
    }

    /**
     * @param vbr : VBRegistration that should be added or used for reset
     *            If the database is empty then the JBase is added as preferred
     *            If the database holds VBRegistrations then the Jbase is set as preferred
     */
    public synchronized void updateRegistrations(final VBRegistration vbr) {
        boolean bRc;
        Log.i(DTAG, "Request to add new base to preferred bases");
        // With no bases the registration is added; otherwise setPreferred marks it as preferred.
        // Listeners get PARAM_ALL only if that step succeeded.
        if (mVBRegistrations.isEmpty()) {
            // Save the registration
            bRc = mVBRegistrations.add(vbr);
            if (bRc) {
                Log.i(DTAG, "Initialized preferred bases with " + vbr);
            } else {
                Log.e(DTAG, "[BUG] Error occurs while adding new VBRegistrations");
            }
        } else {
            // Update the preferred Jabse
            bRc = mVBRegistrations.setPreferred(vbr);
        }
        // Notify to interested objects
        if (bRc) {
            notifyVBRegistrationChanged(vbr);
        }
    }

    /**
     * SSID changes report PARAM_WIFI_SSIDS only when the add or remove actually changed the list.
     */
    public void addVBRegistrationSSID(VBRegistration vbr, String ssid) {
        final boolean rc = vbr.addSSID(ssid);
        if (rc) {
            notifyVBRegistrationChanged(vbr, VBRegistrationParam.PARAM_WIFI_SSIDS);
        }
    }


    public void removeVBRegistrationSSID(VBRegistration vbr, String ssid) {
        final boolean rc = vbr.removeSSID(ssid);
        if (rc) {
            notifyVBRegistrationChanged(vbr, VBRegistrationParam.PARAM_WIFI_SSIDS);
        }
    }

    public VBRegistrations getRegistrations() {
        return mVBRegistrations;
    }

    public VBRegistration getVBRegistration(final String uuid) {
        return mVBRegistrations.getVBRegistrationByUuid(uuid);
    }

    public synchronized void removeVBRegistration(final VBRegistration vbr) {
        Log.i(DTAG, "Request to remove VBRegistration " + vbr);
        if (mVBRegistrations.remove(vbr)) {
            notifyVBRegistrationRemoved(vbr);
        }
    }

    /**
     * removeDevice refuses the self device, and then no notification is sent.
     */
    public synchronized boolean removeVBDevice(final VBRegistration vbr, final VBDevice dev) {
        boolean rc = vbr.removeDevice(dev);
        if (rc) {
            notifyVBDeviceRemoved(vbr, dev);
        }
        return rc;
    }


    /**
     * A null registration returns false. Otherwise the self device is updated and
     * PARAM_FOLLOWME_MODE is reported, even if the value did not change.
     */
    public synchronized boolean setDeviceRemoteVoIPEnabled(final VBRegistration vbr, final boolean state) {
        if (vbr == null)
            return false;
        vbr.setDeviceRemoteVoIPEnabled(state);
        notifyVBRegistrationChanged(vbr, VBRegistrationParam.PARAM_FOLLOWME_MODE);
        return true;
    }


    public synchronized boolean setDeviceRemoteVoIPAlways(final VBRegistration vbr, final boolean state) {
        if (vbr == null)
            return false;
        vbr.setDeviceRemoteVoIPAlways(state);
        notifyVBRegistrationChanged(vbr, VBRegistrationParam.PARAM_FOLLOWME_MODE);
        return true;
    }

    /******************************************Listener methods*******************************************/

    public static synchronized void registerVBRegistrationChangeListener(final VBRegistrationManagerListener listener) {
        // A repeat registration is ignored, so each listener is called once per event.
        if (mVBRegistrationChangeListeners.contains(listener)) {
            // The listener is already in the jabases listener list
            return;
        }
        Log.i(DTAG, "Registering VBRegistration change listener " + listener);
        mVBRegistrationChangeListeners.add(listener);
    }

    public static synchronized void unregisterVBRegistrationChangeListener(final VBRegistrationManagerListener listener) {
        Log.i(DTAG, "Un-Registering VBRegistration change listener " + listener);
        mVBRegistrationChangeListeners.remove(listener);
    }


    /**
     * Iterates a snapshot of the list, so a listener may register or unregister from inside a
     * callback.
     */
    public void notifyVBRegistrationChanged(final VBRegistration vbr, final VBRegistrationParam param) {
        for (VBRegistrationManagerListener l : mVBRegistrationChangeListeners) {
            l.onVBParametersChanged(vbr, param);
        }
    }

    /**
     * Shorthand that reports every parameter as changed.
     */
    private void notifyVBRegistrationChanged(final VBRegistration vbr) {
        this.notifyVBRegistrationChanged(vbr, VBRegistrationParam.PARAM_ALL);
    }

    private void notifyVBRegistrationRemoved(final VBRegistration vbr) {
        for (VBRegistrationManagerListener l : mVBRegistrationChangeListeners) {
            l.onVBRegistrationRemoved(vbr);
        }
    }

    private void notifyVBDeviceRemoved(final VBRegistration vbr, final VBDevice vbDev) {
        for (VBRegistrationManagerListener l : mVBRegistrationChangeListeners) {
            l.onVBDeviceRemoved(vbr, vbDev);
        }
    }


    public void notifyVBDevicesChanged(final VBRegistration vbr) {
        for (VBRegistrationManagerListener l : mVBRegistrationChangeListeners) {
            l.onVBDevicesChanged(vbr);
        }
    }


}
