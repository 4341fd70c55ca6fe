/*
 * Opens an OrmLite-backed SQLite database of RemoteFile records kept under the app's external
 * files directory, and hands out a cached DAO for it. The constructor resolves the file path
 * before the superclass sees it. onCreate builds the single table on a fresh database, and
 * getRemoteFilesDao creates the DAO on first use.
 */
package com.tallera.android.lib.remote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.tallera.android.lib.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RemoteDBHelper extends OrmLiteSqliteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	
	public static final String DATABASE_NAME = "effremotefiles.effortixdb";
	
	private Dao<RemoteFile, String> remoteFilesDao = null;
	
	/**
	 * Returns the absolute path of effortixdbs/effremotefiles.effortixdb under external storage,
	 * or null when external storage is not mounted.
	 */
	private static String getDatabaseFile(Context context) {
		String databaseFile = null;
		
		// Is it possible to store data on external memory?
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalFile = new File(context.getExternalFilesDir("effortixdbs"), DATABASE_NAME);
			databaseFile = externalFile.getAbsolutePath();;
		}
		
		return databaseFile;
	}
	
	public RemoteDBHelper(Context context) {
		super(context, getDatabaseFile(context), null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource source) {
		try {
			TableUtils.createTable(connectionSource, RemoteFile.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		List<String> alterStatements = new ArrayList<String>();
		
		for (String statement : alterStatements) {
			database.execSQL(statement);
		}
	}

	/**
	 * On a failed lookup the field stays null and null is returned, so the next call tries again.
	 */
	public Dao<RemoteFile, String> getRemoteFilesDao() {
		if (null == remoteFilesDao) {
			try {
				remoteFilesDao = getDao(RemoteFile.class);
			} catch (SQLException e) {
				remoteFilesDao = null;
				e.printStackTrace();
			}
		}
		
		return remoteFilesDao;
	}

}
