/*
 * Looks up strings by key in a per-language database opened through DatabaseHelper. getInstance
 * caches one manager for the app's current language until resetInstance clears it. getManager
 * builds an uncached manager for any given code.
 */
package com.tallera.android.lib.strings;

import android.content.Context;
import android.util.Log;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/*
 * TalleraStringManager class provides tools for managing data access.
 */
public class TalleraStringManager {
	
	private static final String TAG = "Tallera TalleraStringManager";
	
	private String langCode = null;
	private DatabaseHelper helper = null;
	private Dao<TalleraString, String> dao = null;
	
	private static TalleraStringManager instance;
	
	/**
	 * Builds a manager only for its side effects: the DatabaseHelper constructor locates or copies
	 * the database file for langCode, and the manager itself is not kept.
	 */
	public static void init(Context context, String langCode) {
		new TalleraStringManager(context, langCode);
	}
	
	/**
	 * After a reset, the next getInstance reads the application language again, so a changed
	 * language can take effect.
	 */
	public static void resetInstance() {
		instance = null;
	}
	
	public static TalleraStringManager getInstance() {
		if(instance == null) {
			instance = new TalleraStringManager(TalleraApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	public static TalleraStringManager getManager(String langCode) {
		return new TalleraStringManager(TalleraApplication.getInstance().getApplicationContext(), langCode);
	}
	
	private TalleraStringManager(Context context) {
		this(context, AppConfig.getInstance().getApplicationLanguage().getCode());
	}
	
	private TalleraStringManager(Context context, String langCode) {
		this.langCode = langCode;
		helper = new DatabaseHelper(context, langCode);
		
		try {
            dao = helper.getTalleraStringDao();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
	}
	
	/*
	 * Get TalleraString instance by string key.
	 * Return null, if string is not found.
	 */
	public TalleraString getString(String key) {
		TalleraString talleraString = null;
		
		try
		{
			// queryForId returns null for an unknown key; an SQLException is logged and also
			// yields null.
			talleraString = dao.queryForId(key);
		}
		catch (SQLException e)
		{
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}

		return talleraString;
	}
	
	/*
	 * Return the language code used by this manager
	 */
	public String getLangCode() {
		return this.langCode;
	}
}
