/*
 * Opens the ORMLite-backed SQLite database that holds saved forms and their input values, and
 * creates both tables the first time the database is opened. The constructor works out the
 * database location once, preferring external app storage, and gives the base helper a
 * raw-resource table config. Callers get DAOs through the two getters, which build each DAO on
 * first use and keep it in a field for later calls.
 */
package com.tallera.android.lib.forms;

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

public class FormDBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The same file name is used on external storage and, as a bare name, in the internal database
	 * directory.
	 */
	public static final String DATABASE_NAME = "effformvalues.effortixdb";
	/**
	 * Raising this number makes the base helper call onUpgrade with the old and new versions.
	 */
	private static final int DATABASE_VERSION = 1;
	private Dao<SavedForm, Long> formsDao = null;
	private Dao<SavedFormValue, Long> formValuesDao = null;
	
	public FormDBHelper(Context context) {
		// With the raw config resource, ORMLite reads table definitions from that file instead of
		// scanning the annotations.
		super(context, getDatabaseFile(context), null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource source) {
		try {
			TableUtils.createTable(connectionSource, SavedForm.class);
			TableUtils.createTable(connectionSource, SavedFormValue.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
		// no schema migrations defined yet
		List<String> allSql = new ArrayList<String>(); 
		// The list starts empty, so an upgrade runs no statements and leaves existing rows as they
		// are.
		for (String sql: allSql) {
			db.execSQL(sql);
		}
	}
	
	/**
	 * Returns the plain database name when external storage is not mounted, so the base
	 * constructor places the database in the app's internal database directory.
	 */
	private static String getDatabaseFile(Context context) {
		String path = DATABASE_NAME;
		// When storage is mounted, the file goes under the "effortixdbs" folder of the app's
		// external files directory, given as an absolute path.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = new File(context.getExternalFilesDir("effortixdbs"), DATABASE_NAME).getAbsolutePath();
		}
		return path;
	}
	
	public Dao<SavedForm, Long> getFormsDao() {
		// If the lookup fails, the field stays null and null is returned, so the next call tries
		// again.
		if(formsDao == null) {
			try {
				formsDao = getDao(SavedForm.class);
			} catch (SQLException e) {
				formsDao = null;
				e.printStackTrace();
			}
		}
		return formsDao;
	}
	
	public Dao<SavedFormValue, Long> getFormValuesDao() {
		if(formValuesDao == null) {
			try {
				formValuesDao = getDao(SavedFormValue.class);
			} catch (SQLException e) {
				formValuesDao = null;
				e.printStackTrace();
			}
		}
		return formValuesDao;
	}
}
