/*
 * Run as a standalone main, this writes ormlite_config.txt with the OrmLite table configuration
 * for the entity classes listed below.
 */
package com.tallera.android.db;

import com.tallera.android.lib.strings.TalleraString;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	private static final String CONFIG_FILE_NAME = "ormlite_config.txt";
	/**
	 * An entity class is covered only if it appears in this array.
	 */
	private static final Class<?>[] classes = new Class[]{
		TalleraString.class
	};

	public static void main(String[] args) throws Exception {
		writeConfigFile(CONFIG_FILE_NAME, classes);
	}
}
