/*
 * Checks that a start with a changed stored application version removes downloaded content. The
 * app then falls back to its bundled config.
 */
package com.tallera.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tallera.demo.AppRun;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

	@Test
	public void newVersionCodeRemovesDownloadedContent() throws Exception {

		Application app = RuntimeEnvironment.getApplication();
		String config = IOUtils.toString(app.getAssets().open("config.json"), StandardCharsets.UTF_8);
		// The entry page becomes about.json, so the first start can be told apart from the bundled
		// home.json start after the cleanup.
		AppRun.installConfig(config.replace("\"entry\": \"home.json\"", "\"entry\": \"about.json\""));
		// A page in internal storage and an .effortixdb file in external storage act as downloaded
		// content that must be removed.
		File page = new File(app.getFilesDir(), "places.json");
		File db = new File(app.getExternalFilesDir(null), "old.effortixdb");
		FileUtils.writeStringToFile(page, "{}", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(db, "", StandardCharsets.UTF_8);
		assertTrue(AppRun.texts(AppRun.startApp()).contains("About this app"));

		// The app starts again after an update with a new versionCode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("application-version", 0).commit();
		// The cleanup of external files is checked below, so external storage is reported mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.onCreate();
		assertFalse(new File(app.getFilesDir(), "config.json").exists());
		assertFalse(page.exists());
		assertFalse(db.exists());
		// "Welcome" means the bundled entry page is shown again.
		assertTrue(AppRun.texts(AppRun.startApp()).contains("Welcome"));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong("application-version", 0));
	}
}
