package com.tallera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.SplashActivity;
import com.tallera.android.lib.application.AppConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

/**
 * Test helper: runs the app the way its users start it, and points its settings at a local server.
 */
public final class AppRun {

	/** The port the shipped demo config names for the local server. */
	public static final String DEMO_SERVER = "127.0.0.1:8765";

	private AppRun() {
	}

	/** Texts of every shown TextView below the view, in order. */
	public static List<String> texts(View view) {

		List<String> result = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		if (view instanceof TextView) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result;
	}

	public static List<String> texts(Activity activity) {

		return texts(activity.getWindow().getDecorView());
	}

	/** Lets the main looper and the background tasks run for a while. */
	public static void settle() {

		for (int i = 0; i < 25; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the given one started, waiting for background work; null when none. */
	public static Intent nextStarted(Activity activity) {

		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return next;
	}

	/** Starts the launcher and follows the activities it starts until MainActivity shows. */
	public static MainActivity startApp() {

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertNotNull("the splash starts the next screen", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		settle();
		return main;
	}

	/**
	 * Starts the content server stand-in on a free port with a copy of stubs/server/data, and installs
	 * the shipped config.json with its server settings pointed at that port into the files directory,
	 * where the app looks first; the config is reloaded.
	 */
	public static ContentServer startServer() throws IOException {

		File data = Files.createTempDirectory("server-data").toFile();
		FileUtils.copyDirectory(new File("stubs/server/data"), data);
		ContentServer server = ContentServer.start(0, data);
		Context context = RuntimeEnvironment.getApplication();
		String config = IOUtils.toString(context.getAssets().open("config.json"), StandardCharsets.UTF_8);
		installConfig(config.replace(DEMO_SERVER, "127.0.0.1:" + server.getPort()));
		return server;
	}

	/** Writes the config text as the downloaded config.json and reloads it. */
	public static void installConfig(String config) throws IOException {

		Context context = RuntimeEnvironment.getApplication();
		FileUtils.writeStringToFile(new File(context.getFilesDir(), "config.json"), config, StandardCharsets.UTF_8);
		AppConfig.reload(context);
	}
}
