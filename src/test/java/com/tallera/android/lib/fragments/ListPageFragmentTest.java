/*
 * Checks the list page end to end: rows grouped under category headers, search, the sort and
 * filter popup, opening a row, and a second list page sorted by date. AppRun.rows reads the list
 * as flat text in display order, with each header followed by its rows' titles and subtitles.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListPageFragmentTest {

	@Test
	public void listShowsCategoriesRowsAndSearchesSortsFiltersAndOpensRows() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Places");
		ListPageFragment list = (ListPageFragment) main.getContentPagerAdapter().fragments.get(0);
		// Each header is followed by title and subtitle pairs, and a row with no other detail
		// shows a distance text.
		assertEquals(Arrays.asList("Sights", "Castle", "Open daily", "Museum of Art", "Free on Sundays", "Café by the river", "Distance unknown",
				"Events", "Spring market", "01/05/2026 - 03/05/2026", "Concert", "14/02/2026", "Information", "Tourist office", "+49 30 1234567"), AppRun.rows(list.getListView()));

		// Bar item 0 opens the search field, and the lower-case query without an accent is
		// expected to find the accented title.
		list.getRightBar().getChildAt(0).performClick();
		((EditText) list.getView().findViewById(R.id.searchEdit)).setText("cafe");
		// Running 600 ms of the main looper's scheduled work lets a delayed search take effect
		// before the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(Arrays.asList("Sights", "Café by the river", "Distance unknown"), AppRun.rows(list.getListView()));
		// A second tap on the search item closes the search and brings back every row.
		list.getRightBar().getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		list.getRightBar().getChildAt(1).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// This sort drops the headers, so titles sit at even indices with their subtitles between
		// them.
		AppRun.clickRow(popup, "A to Z, all in one list");
		List<String> rows = AppRun.rows(list.getListView());
		assertEquals(Arrays.asList("Café by the river", "Castle", "Concert"), Arrays.asList(rows.get(0), rows.get(2), rows.get(4)));
		assertFalse(rows.contains("Sights"));

		// The same popup view takes both choices: the first sorts A to Z again with headers, and
		// the second keeps only the Events category.
		AppRun.clickRow(popup, "A to Z");
		AppRun.clickRow(popup, "Events");
		assertEquals(Arrays.asList("Events", "Concert", "14/02/2026", "Spring market", "01/05/2026 - 03/05/2026"), AppRun.rows(list.getListView()));

		AppRun.clickRow(list.getView(), "Concert");
		// Opening a row adds a second page to the content pager.
		assertEquals(2, main.getContentPagerAdapter().getCount());
		assertTrue(AppRun.texts(main.getContentPagerAdapter().fragments.get(1).getView()).contains("About this app"));

		AppRun.openMenu(main, "Festival week");
		list = (ListPageFragment) AppRun.shown(main);
		// On this page, bar item 0 opens a popup that offers sorting by date.
		list.getRightBar().getChildAt(0).performClick();
		AppRun.clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "By date");
		assertEquals(Arrays.asList("Events", "Concert", "14/02/2026", "Spring market", "01/05/2026 - 03/05/2026"), AppRun.rows(list.getListView()));
	}
}
