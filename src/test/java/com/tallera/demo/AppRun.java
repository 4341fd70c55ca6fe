package com.tallera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInService;
import com.tallera.android.lib.MenuItemAdapter;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.SplashActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.files.FileLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

/**
 * Test helper: runs the app the way its users start it, and points its settings at a local server.
 */
public final class AppRun {

	/** The port the shipped demo config names for the local server. */
	private static final String DEMO_SERVER = "127.0.0.1:8765";

	/** The data folder of the server startServer started last: its store/ holds what the server received. */
	private static File serverData;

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

	/** The views of the type below the view (the view itself included), shown or not, in order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {

		List<T> result = new ArrayList<>();
		if (type.isInstance(view)) {
			result.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				result.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return result;
	}

	/** The page the content pager shows. */
	public static Fragment shown(MainActivity main) {

		return main.getContentPagerAdapter().fragments.get(main.getContentPager().getCurrentItem());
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

	/**
	 * Runs the frames of the next 1.5 s and ends the pagers' smooth scrolls as a device's drawing
	 * does (Robolectric draws nothing): a page scrolled back from is dropped, a new page gets its view.
	 */
	public static void settleScrolls(ViewPager... pagers) {

		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			for (ViewPager pager : pagers) {
				pager.computeScroll();
			}
		}
		settle();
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
		// The location permission request the main screen makes at start is not a page's doing.
		Intent first = shadowOf(main).peekNextStartedActivity();
		if (first != null && first.getComponent() == null && String.valueOf(first.getAction()).endsWith("REQUEST_PERMISSIONS")) {
			shadowOf(main).getNextStartedActivity();
		}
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
		serverData = data;
		Context context = RuntimeEnvironment.getApplication();
		// Pages naming the server (component urls) are installed pointed at the port as well.
		for (String name : context.getAssets().list("")) {
			if (name.endsWith(".json") && !name.equals("config.json")) {
				String page = IOUtils.toString(context.getAssets().open(name), StandardCharsets.UTF_8);
				if (page.contains(DEMO_SERVER)) {
					FileUtils.writeStringToFile(new File(context.getFilesDir(), name), page.replace(DEMO_SERVER, "127.0.0.1:" + server.getPort()), StandardCharsets.UTF_8);
				}
			}
		}
		String config = IOUtils.toString(context.getAssets().open("config.json"), StandardCharsets.UTF_8);
		installConfig(config.replace(DEMO_SERVER, "127.0.0.1:" + server.getPort()));
		return server;
	}

	/**
	 * As on a phone with the store: the manifest's billing permission granted at install, Play
	 * services there, and the store's billing service (the stand-in) answering the app's bind.
	 */
	public static IBinder installStore() {

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.android.vending.BILLING");
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		IBinder store = Robolectric.setupService(BillingStandInService.class).onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BillingStandInService.class), store);
		return store;
	}

	/** Taps the sidebar menu entry showing the title, as a user does, and lets the page open. */
	public static void openMenu(MainActivity main, String title) {

		ListView list = menuList(main.getWindow().getDecorView());
		assertNotNull("the sidebar menu shows", list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(title)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Texts of every entry of the sidebar menu, the shown ones and those scrolled away. */
	public static List<String> menuTexts(MainActivity main) {

		return rows(menuList(main.getWindow().getDecorView()));
	}

	/** Texts of every row the list's adapter holds, in order. */
	public static List<String> rows(ListView list) {

		List<String> result = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			result.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return result;
	}

	/** Taps the row showing the text in the first list below root that has one (menu, list page, popup). */
	public static void clickRow(View root, String text) {

		for (ListView list : views(root, ListView.class)) {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (texts(row).contains(text)) {
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
					settle();
					return;
				}
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static ListView menuList(View view) {

		for (ListView list : views(view, ListView.class)) {
			if (list.getAdapter() instanceof MenuItemAdapter) {
				return list;
			}
		}
		return null;
	}

	public static File serverData() {

		return serverData;
	}

	/** Installs the config in use (as FileLoader finds it) with its section key set to the JSON text, and reloads it. */
	public static void installConfigWith(String key, String json) throws IOException {

		installPageWith("config.json", key, json);
		AppConfig.reload(RuntimeEnvironment.getApplication());
	}

	/** Writes the page in use (as FileLoader finds it) with its key set to the JSON text into the files dir, where it wins. */
	public static void installPageWith(String page, String key, String json) throws IOException {

		Context context = RuntimeEnvironment.getApplication();
		try (InputStream in = FileLoader.getInstance().loadPage(context, page, null)) {
			JSONObject content = (JSONObject) new JSONParser().parse(IOUtils.toString(in, StandardCharsets.UTF_8));
			content.put(key, new JSONParser().parse(json));
			FileUtils.writeStringToFile(new File(context.getFilesDir(), page), content.toJSONString(), StandardCharsets.UTF_8);
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/** Writes the config text as the downloaded config.json and reloads it. */
	public static void installConfig(String config) throws IOException {

		Context context = RuntimeEnvironment.getApplication();
		FileUtils.writeStringToFile(new File(context.getFilesDir(), "config.json"), config, StandardCharsets.UTF_8);
		AppConfig.reload(context);
	}
}
