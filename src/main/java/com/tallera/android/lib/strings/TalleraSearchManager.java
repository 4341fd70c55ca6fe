/*
 * Runs substring searches over the searches table of the database for the app's current language.
 * A lazily created singleton builds one DatabaseHelper and DAO at construction, and search reuses
 * that DAO for every query.
 */
package com.tallera.android.lib.strings;

import android.content.Context;
import android.util.Log;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/*
 * TalleraSearchManager class provides tools for managing data access.
 */
public class TalleraSearchManager {
	
	private static final String TAG = "Tallera TalleraStringManager";
	
	private DatabaseHelper helper = null;
	private Dao<TalleraSearch, Long> dao = null;
	
	private static TalleraSearchManager instance;
	
	public static TalleraSearchManager getInstance() {
		if(instance == null) {
			instance = new TalleraSearchManager(TalleraApplication.getInstance().getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * The language code is read once here, so a later language change does not affect the existing
	 * instance.
	 */
	private TalleraSearchManager(Context context) {
		String applicationLanguage = AppConfig.getInstance().getApplicationLanguage().getCode();
		
		helper = new DatabaseHelper(context, applicationLanguage);
		
		try {
			dao = helper.getTalleraSearchDao();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	public List<TalleraSearch> search(String query) {
		List<TalleraSearch> talleraStrings = new LinkedList<TalleraSearch>();
		
		try
		{
			// Search text is passed as a bound argument
			PreparedQuery<TalleraSearch> preparedQuery = dao.queryBuilder()
                    .where()
                    .like(TalleraSearch.COLUMN_NAME_TEXT_SEARCH, new SelectArg("%" + query + "%"))
                    .prepare();
						
			talleraStrings = dao.query(preparedQuery);

		}
		catch (SQLException e)
		{
			// On an SQLException the empty list created above is returned.
			Log.e(TAG, "SQL Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return talleraStrings;
	}
}
