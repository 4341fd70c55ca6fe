/*
 * Tests the content update that runs at app start against a local ContentServer, with the config's
 * update URL pointing at /update/<version>/. After each start the tests check the config version,
 * the files left in external storage, the last-check time in shared preferences, and the dialogs
 * the splash shows.
 */
package com.tallera.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.tallera.android.lib.activity.SplashActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.demo.AppRun;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LoadApplicationUpdateTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final File external = context.getExternalFilesDir(null);

	/**
	 * Replaces the config's "update" entry. The 3600 interval is what the second start in the
	 * second test falls within.
	 */
	private static void installUpdate(int port, int version) throws Exception {

		AppRun.installConfigWith("update", "{\"url\": \"http://127.0.0.1:" + port + "/update/" + version + "/\", \"interval\": 3600}");
	}

	/**
	 * Reads the last-check time stored by LoadApplicationUpdateTask; 0 means none was stored.
	 */
	private long lastChecked() {

		SharedPreferences prefs = context.getSharedPreferences(LoadApplicationUpdateTask.SHARED_PREFERENCES_NAME_UPDATES, Context.MODE_PRIVATE);
		return prefs.getLong(LoadApplicationUpdateTask.SHARED_PREFERENCES_KEY_LAST_CHECK, 0);
	}

	/** The splash stops at a dialog: its message; the button pressed, the splash goes on. */
	private static String answerDialog(int button) {

		// Takes the newest dialog, so this must run right after the expected dialog appears.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(button).performClick();
		AppRun.settle();
		return message;
	}

	@Test
	public void smallUpdateIsUnpackedAndTheConfigReloaded() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			// Written before the start so the update has an existing file to act on. Installing
			// version 1 then lets the server offer version 2.
			FileUtils.writeStringToFile(new File(external, "old_page.json"), "{}", StandardCharsets.UTF_8);
			installUpdate(server.getPort(), 1);
			AppRun.startApp();
			// The update URL also moves to /update/2/, so the next check asks from the new
			// version.
			assertEquals(2, AppConfig.getInstance().getVersion());
			assertTrue(AppConfig.getInstance().getUpdateURL().endsWith("/update/2/"));
			assertTrue("listed in list.tallera", new File(external, "update_note.txt").isFile());
			assertFalse("not listed", new File(external, "old_page.json").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void nothingIsLoadedForCurrentContentNorBeforeTheIntervalHasPassed() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			// Asking from the current version 2 still stores a check time.
			installUpdate(server.getPort(), 2);
			AppRun.startApp();
			long checked = lastChecked();
			assertTrue("the server said 304", checked > 0);
			// Version 1 would be offered an update, but this start falls within the interval after
			// the stored check, so the server is not asked.
			installUpdate(server.getPort(), 1);
			AppRun.startApp();
			assertEquals("no check within the interval", checked, lastChecked());
			assertEquals(1, AppConfig.getInstance().getVersion());
			assertFalse(new File(external, "update_note.txt").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void largeUpdateIsAskedAboutFirstAndAnEngineUpdateIsTold() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			// 600000 random bytes from seed 1 give the same poorly compressible file on every run,
			// large enough for the update to ask before downloading.
			byte[] big = new byte[600000];
			new Random(1).nextBytes(big);
			FileUtils.writeByteArrayToFile(new File(AppRun.serverData(), "content/2/big.bin"), big);
			installUpdate(server.getPort(), 1);
			// The splash is built directly, not through startApp, so the test can stop at its
			// dialog; settle lets the update check run.
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			AppRun.settle();
			// The version stays 1 while the question is open, and changes only after the positive
			// answer.
			assertEquals(1, AppConfig.getInstance().getVersion());
			assertEquals("New content is available. Download it now?", answerDialog(DialogInterface.BUTTON_POSITIVE));
			assertTrue(AppRun.nextStarted(splash) != null);
			assertEquals(2, AppConfig.getInstance().getVersion());
		} finally {
			server.stop();
		}

		// An answer naming an engine: the content needs a newer app.
		HttpServer engineServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		engineServer.createContext("/", exchange -> {
			byte[] answer = "{\"url\": \"http://127.0.0.1/none.zip\", \"size\": 1, \"engine\": \"2\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		engineServer.start();
		try {
			new File(external, "config.json").delete();
			// Interval 0 lets the check run although the first part just stored a check time.
			AppRun.installConfigWith("update", "{\"url\": \"http://127.0.0.1:" + engineServer.getAddress().getPort() + "/update/2/\", \"interval\": 0}");
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			AppRun.settle();
			// Nothing is started before the dialog is answered; only after the click does the
			// splash go on.
			assertNull(shadowOf(splash).getNextStartedActivity());
			assertEquals("The new content needs a newer version of this app. Please update the app.", answerDialog(DialogInterface.BUTTON_POSITIVE));
			assertTrue(AppRun.nextStarted(splash) != null);
		} finally {
			engineServer.stop(0);
		}
	}
}
