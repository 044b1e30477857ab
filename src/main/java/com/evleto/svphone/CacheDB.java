package com.evleto.svphone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanvalio.appkit.Log;
import com.orm.SugarContext;
import com.orm.util.ManifestHelper;
import com.orm.util.NamingHelper;

/**
 * Initializes the SugarORM database, dropping the call log table when the
 * manifest database version is newer than the stored one.
 */
public class CacheDB {
    
    /**
     * Built once per process by getInstance, so the table check and SugarContext.init run only on
     * the first call.
     */
    private static CacheDB instance = null;
    private static final String DTAG = "CacheDB";

    private CacheDB(final Context context, final String caller) {
        init(context, caller);    
    }
    private void init(final Context context, final String caller) {
        // The caller is used only for these log lines.
        Log.i( DTAG, "Initializing from " + caller + " ..." );
	Context c = context.getApplicationContext();
	// The database is opened only to read its version, then closed before Sugar opens it itself.
	final SQLiteDatabase db =
		c.openOrCreateDatabase( ManifestHelper.getDatabaseName( c ), Context.MODE_PRIVATE, null );
	final int dbVersion = db.getVersion();
	final int entryVersion = ManifestHelper.getDatabaseVersion( c );
	Log.i( DTAG, "Manifest DB version: " + entryVersion +
			" Current version: " + dbVersion );

	// A version of 0 means a brand new database, so nothing is dropped. Only the call log table is
	// dropped, and no data is migrated.
	if( entryVersion > dbVersion && dbVersion > 0 )
	{
		// Schema upgrade: drop the call log table
		db.execSQL( "DROP TABLE IF EXISTS " + NamingHelper.toSQLName( CLentry.class ) );
	}
	db.close();
	SugarContext.init( c );
        Log.i( DTAG, "Init from " + caller + " end!" );
    }
    
    
    // Semi-Singleton
    public synchronized static CacheDB getInstance(final Context context){
        if (instance == null){
            instance = new CacheDB(context, Log.getCaller());
        }
        return instance;
    }

}
