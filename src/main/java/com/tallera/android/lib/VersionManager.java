package com.tallera.android.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

/**
 * Helper class to handle changes in the application's version. This is used
 * to check if any changes need to be made to the content of the app. When the
 * version has changed, the stored configuration, language DBs and JSON files
 * are removed from the app's data directories.
 * 
 */
public class VersionManager {
	private static final String TAG = "TalleraLib VersionManager";
	private static final long APPLICATION_VERSION_DEFAULT = 1;
	private static final long APPLICATION_VERSION_NOT_STORED = -1;
	private static final String SHARED_PREFERENCES_KEY_APPLICATION_VERSION = "application-version";

	private static VersionManager instance = null;

	private SharedPreferences sharedPreferences;

	public static VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	private VersionManager() {
	}

	/**
	 * Determine if any changes need to be made, due to the previous version of
	 * the app. This method will initiate the necessary processes to modify the
	 * app's content, in that case.
	 * 
	 * @param context
	 *            The context
	 */
	public void processVersionChanges(Context context) {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// On the first run this stores and returns the current version, so nothing is deleted
		// then.
		long previousVersion = getPreviousApplicationVersion(context);
		long currentVersion = getCurrentApplicationVersion(context);
		onApplicationVersionChange(context, previousVersion, currentVersion);
	}

	/**
	 * Retrieve the previously stored application version. If no version could
	 * be found, then the current version will be retrieved and stored.
	 * 
	 * @param context
	 *            The context
	 * @return The previous application version number.
	 */
	private long getPreviousApplicationVersion(Context context) {
		long previousVersion = sharedPreferences
				.getLong(SHARED_PREFERENCES_KEY_APPLICATION_VERSION,
						APPLICATION_VERSION_NOT_STORED);
		Log.d(TAG, "Previous application version: " + previousVersion);
		// -1 means no version was ever stored; real version codes are positive.
		if (APPLICATION_VERSION_NOT_STORED == previousVersion) {
			previousVersion = getCurrentApplicationVersion(context);
			sharedPreferences
					.edit()
					.putLong(SHARED_PREFERENCES_KEY_APPLICATION_VERSION,
							previousVersion).commit();
		}
		return previousVersion;
	}

	/**
	 * Retrieve the current application version from the Android publishing
	 * information.
	 * 
	 * @param context
	 *            The context
	 * @return The current application version
	 */
	private long getCurrentApplicationVersion(Context context) {
		long current;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// versionCode is an int; widening to long keeps the value.
			current = info.versionCode;
			Log.d(TAG, "Current application version: " + current);
		} catch (PackageManager.NameNotFoundException e) {
			// Falling back to 1 means a lookup failure after an upgrade may look like a version
			// change.
			current = APPLICATION_VERSION_DEFAULT;
			Log.w(TAG,
					"Unable to find current application version, using default: "
							+ current);
		}
		return current;
	}

	/**
	 * Initiate the process required to edit the app's content, if necessary,
	 * according to the difference between the previous application version and
	 * the current version.
	 * 
	 * @param context
	 *            The context
	 */
	private void onApplicationVersionChange(Context context, long previous,
			long current) {
		boolean sdCardAvailable = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Only act when the version changed and external storage is available
		if (previous != current && sdCardAvailable) {
			// Remove any JSON configuration file and language DB from the app's
			// data directories
			File sdData = context.getExternalFilesDir(null);
			File baseData = context.getFilesDir();
			deleteConfigFile(sdData);
			deleteConfigFile(baseData);
			// Use this filter to search for all effortixdb files
			FileFilter dbsFileFilter = new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(
							Settings.FILE_EXTENSION_LANGUAGE_DB);
				}
			};
			// listFiles returns null for a missing or unreadable directory, and the delete loops
			// do not accept null.
			deleteLanguageFiles(sdData.listFiles(dbsFileFilter));
			deleteLanguageFiles(baseData.listFiles(dbsFileFilter));
			// Use this filter to search for all json files
			FileFilter jsonFileFilter = new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(
							Settings.FILE_EXTENSION_CONFIGURATION_FILE);
				}
			};
			deleteJSONs(sdData.listFiles(jsonFileFilter));
			deleteJSONs(baseData.listFiles(jsonFileFilter));
			// Store the current application version
			sharedPreferences.edit()
					.putLong(SHARED_PREFERENCES_KEY_APPLICATION_VERSION,
							getCurrentApplicationVersion(context)).commit();
		}
	}

	/**
	 * Helper method to delete all json files in a list.
	 * 
	 * @param files
	 *            List of json files to be deleted
	 */
	private void deleteJSONs(File[] files) {
		for (File jsons : files) {
			Log.d(TAG, "Removing JSON file " + jsons.getName() + "...");
			if (jsons.delete()) {
				Log.d(TAG, "Success.");
			} else {
				Log.w(TAG, "Failure!");
			}
		}
	}

	/**
	 * Helper method to delete language files
	 * 
	 * @param files
	 *            List of language files to be deleted
	 */
	private void deleteLanguageFiles(File[] files) {
		for (File db : files) {
			Log.d(TAG, "Removing language DB " + db.getName() + "...");
			if (db.delete()) {
				Log.d(TAG, "Success.");
			} else {
				Log.w(TAG, "Failure!");
			}
		}
	}

	/**
	 * Helper method to delete the configuration file from a given directory.
	 * 
	 * @param dir
	 *            The directory from which to delete the configuration file
	 */
	private void deleteConfigFile(File dir) {
		// Only config.json is removed here; other .json files are handled by deleteJSONs.
		File config = new File(dir, Settings.FILE_NAME_CONFIG_JSON);
		if (config.exists()) {
			Log.d(TAG,
					"Removing " + Settings.FILE_NAME_CONFIG_JSON + "...");
			if (config.delete()) {
				Log.d(TAG, "Success.");
			} else {
				Log.w(TAG, "Failure!");
			}
		}
	}
}
