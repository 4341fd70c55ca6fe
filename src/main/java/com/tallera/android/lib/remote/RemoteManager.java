package com.tallera.android.lib.remote;

import com.tallera.android.lib.TalleraApplication;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

/*
 * RemoteManager class manage instances for access to the remote file information.
 * TODO: RemoteManager implement Singleton pattern, research opportunity for pull out Singleton base class.
 */
public class RemoteManager {
	
	/**
	 * Lazily created and not synchronized, so the first calls to getInstance should happen on a
	 * single thread.
	 */
	private static RemoteManager instance;
	
	/**
	 * Built when the instance is constructed, so the application instance must already exist
	 * before the first getInstance call.
	 */
	private RemoteDBHelper dbHelper = new RemoteDBHelper(TalleraApplication.getInstance());
	
	public static RemoteManager getInstance() {
		if (null == instance) {
			instance = new RemoteManager();
		}
		return instance;
	}
	
	/**
	 * The next getInstance call builds a new manager with a new database helper.
	 */
	public static void resetInstance() {
		instance = null;
	}
	
	private RemoteManager() {
	}
	
	/*
	 * Get RemoteFile instance by remote file path.
	 * Return null, if RemoteFile is not found.
	 */
	public RemoteFile getRemoteFile(String path) {
		RemoteFile remoteFile = null;
		
		try
		{
			remoteFile = dbHelper.getRemoteFilesDao().queryForId(path);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		return remoteFile;
	}
	
	/*
	 * Create a new RemoteFile instance or Update existing in the database.
	 */
	public void createOrUpdateRemoteFile(RemoteFile entity) {
		try {
			dbHelper.getRemoteFilesDao().createOrUpdate(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Remove specify RemoteFile entity from database.
	 */
	public void deleteRemoteFile(RemoteFile entity) {
		try {
			dbHelper.getRemoteFilesDao().delete(entity);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Find RemoteFile entity which is not used more than all others.
	 * Return null if database doesn't have any RemoteFile records.
	 */
	public RemoteFile getMostUnusedRemoteFile() {
		// Sorting ascending puts the oldest last_used first, so the first row is the least
		// recently used file.
		QueryBuilder<RemoteFile, String> queryBuilder = dbHelper.getRemoteFilesDao().queryBuilder().orderBy(RemoteFile.COLUMN_NAME_LAST_USED, true);
		
		RemoteFile file = null;
		try {
			file = dbHelper.getRemoteFilesDao().queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return file;
	}
}
