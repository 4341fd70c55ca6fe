/*
 * Opens a per-name SQLite database through OrmLite, first making sure a file named after the
 * database exists on disk, copying a bundled asset if needed. The static path resolver runs as an
 * argument of the superclass constructor call, so any copy finishes before the superclass opens
 * anything. The DAO getters then create and cache one DAO per entity type.
 */
package com.tallera.android.lib.strings;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.tallera.android.lib.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;

/*
 * DatabaseHelper class for OrmLite library.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String TAG = "Tallera DatabaseHelper";
	
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * For a name such as "abc" it resolves the file "abc.effortixdb". It tries the external files
	 * directory first when storage is mounted, then the internal files directory. In each place an
	 * existing file is reused as-is; otherwise the asset of the same name is copied there. Returns
	 * null only when neither place yields a file, and a null name throws IllegalArgumentException.
	 */
	private static String getDatabaseFile(Context context, String databaseName) {
		if (null == databaseName) {
			throw new IllegalArgumentException("Database name must not be null.");
		}
		
		String databaseFile = null;
		
		// Is it possible to store data on external memory?
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalFile = new File(context.getExternalFilesDir(null), databaseName + ".effortixdb");
			
			// Check if the database is inside of external memory
			if (externalFile.exists()) {
				databaseFile = externalFile.getAbsolutePath();
			}
			else {
				// Get access to application assets
				AssetManager assets = context.getAssets();
				
				// Try to open database file
				File targetFile = new File(context.getExternalFilesDir(null), databaseName + ".effortixdb");
				try {
					InputStream inputStream = assets.open(databaseName + ".effortixdb");
					FileUtils.copyInputStreamToFile(inputStream, targetFile);
					
					databaseFile = targetFile.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// It is possible to store data in internal memory?
		if (null == databaseFile) {
			File internalFile = new File(context.getFilesDir(), databaseName + ".effortixdb");

			// Check if the database is inside of internal memory
			if (internalFile.exists()) {
				databaseFile = internalFile.getAbsolutePath();
			}
			else {
				// Get access to application assets
				AssetManager assets = context.getAssets();
				
				// Try to open database file
				File targetFile = new File(context.getFilesDir(), databaseName + ".effortixdb");
				try {
					InputStream inputStream = assets.open(databaseName + ".effortixdb");
					FileUtils.copyInputStreamToFile(inputStream, targetFile);
					
					databaseFile = targetFile.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return databaseFile;
	}
	
	public DatabaseHelper(Context context, String databaseName) {
		super(context, getDatabaseFile(context, databaseName), null, DATABASE_VERSION, R.raw.ormlite_config);
	}
	
	@Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves a table already present in a copied file untouched,
            // and only the TalleraString table is handled here; failures are logged and swallowed.
            TableUtils.createTableIfNotExists(connectionSource, TalleraString.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	private Dao<TalleraString, String> talleraStringDao = null;
	private Dao<TalleraSearch, Long> talleraSearchDao = null;
	
	
	/**
	 * Creates the DAO on first call and caches it. Unlike RemoteDBHelper, an SQLException reaches
	 * the caller and nothing is cached, so later calls retry.
	 */
	public Dao<TalleraString, String> getTalleraStringDao() throws SQLException {

        if (talleraStringDao == null) {
            talleraStringDao = getDao(TalleraString.class);
        }
        return talleraStringDao;
    }

    public Dao<TalleraSearch, Long> getTalleraSearchDao() throws SQLException {

        if (talleraSearchDao == null) {
            talleraSearchDao = getDao(TalleraSearch.class);
        }
        return talleraSearchDao;
    }

}
