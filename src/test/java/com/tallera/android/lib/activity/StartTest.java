/*
 * Smoke tests for the launch path through AppRun.startApp: MainActivity comes up showing menu
 * entries and the entry page, also under a Turkish locale.
 */
package com.tallera.android.lib.activity;

import static org.junit.Assert.assertTrue;

import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsToMainScreenWithMenuAndEntryPage() {

		MainActivity main = AppRun.startApp();
		List<String> shown = AppRun.texts(main);
		// Passing the whole text list as the message shows everything on screen when an entry is
		// missing.
		assertTrue(shown.toString(), shown.contains("Home"));
		assertTrue(shown.toString(), shown.contains("About"));
		assertTrue(shown.toString(), shown.contains("Welcome"));
	}

	/** Under Turkish casing, "cmpview" and the other content names still name their types. */
	@Test
	@Config(qualifiers = "tr")
	public void startsUnderATurkishLocale() {

		MainActivity main = AppRun.startApp();
		assertTrue(AppRun.texts(main).contains("Welcome"));
		// Opening Places checks that the list page is built under the locale as well, not only the
		// entry page.
		AppRun.openMenu(main, "Places");
		assertTrue(AppRun.texts(main).toString(), AppRun.texts(main).contains("Castle"));
	}
}
