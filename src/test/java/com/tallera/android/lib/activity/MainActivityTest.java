/*
 * Tests MainActivity's two pagers: the content pager holds a stack of pages, and the side bar
 * pager holds the menu followed by its subpages. Pages are opened from the menu, list rows, bar
 * buttons and showPage, and removed by the bar button, the back key and navigateBackContent. After
 * each step settleScrolls runs, because a pager only reaches its new item, and drops pages past
 * it, once its smooth scroll has ended. Also covers the tablet layout, full-screen pages and the
 * exit question at the root.
 */
package com.tallera.android.lib.activity;

import static com.tallera.demo.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.fragments.ListPageFragment;
import com.tallera.android.lib.fragments.face.TalleraFragmentInterface;
import com.tallera.demo.AppRun;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The first button of the page's left bar toggles the menu on the entry page, and goes back
	 * one page on a pushed page.
	 */
	private static void tapBarButton(MainActivity main, Fragment page) {

		((TalleraFragmentInterface) page).getLeftBar().getChildAt(0).performClick();
		settleScrolls(main);
	}

	/** Lets the pagers' smooth scrolls end, as the next frames would (Robolectric draws none). */
	private static void settleScrolls(MainActivity main) {

		// Runs the queued main-looper work first, so the scrolls it starts exist before they are
		// finished.
		AppRun.settle();
		AppRun.settleScrolls(main.getContentPager(), main.getSideBarPager());
	}

	@Test
	public void pagesOpenRightAndLeftAndGoBackByArrowAndBackKey() {

		MainActivity main = AppRun.startApp();
		tapBarButton(main, shown(main));
		assertTrue("the bar's toggle opens the menu", main.isSideBarOpen());

		// Opening from the menu closes the side bar and replaces the whole content stack with that
		// one page.
		AppRun.openMenu(main, "Places");
		settleScrolls(main);
		assertFalse(main.isSideBarOpen());
		assertEquals(1, main.getContentPagerAdapter().getCount());
		assertTrue(shown(main) instanceof ListPageFragment);

		// A list row pushes its page after the list, at pager item 1.
		AppRun.clickRow(shown(main).getView(), "Castle");
		settleScrolls(main);
		assertEquals(1, main.getContentPager().getCurrentItem());
		assertTrue(AppRun.texts(shown(main).getView()).contains("About this app"));
		// Going back moves to item 0 and also removes the page that was left, so the count returns
		// to 1.
		tapBarButton(main, shown(main));
		assertEquals(0, main.getContentPager().getCurrentItem());
		assertEquals("going back drops the page", 1, main.getContentPagerAdapter().getCount());

		// The back key pops a pushed page just like the bar's arrow.
		AppRun.clickRow(shown(main).getView(), "Concert");
		settleScrolls(main);
		main.onBackPressed();
		settleScrolls(main);
		assertEquals(1, main.getContentPagerAdapter().getCount());

		// "Quick help" opens in the side bar pager as item 1, next to the menu, instead of in the
		// content pager. Back then returns to the menu and drops it.
		AppRun.openMenu(main, "Quick help");
		settleScrolls(main);
		assertTrue(main.isSideBarOpen());
		assertEquals(1, main.getSideBarPager().getCurrentItem());
		assertTrue(AppRun.texts(main.getSideBarPagerAdapter().fragments.get(1).getView()).contains("Show the places"));
		main.onBackPressed();
		settleScrolls(main);
		assertEquals(0, main.getSideBarPager().getCurrentItem());
		assertEquals(1, main.getSideBarPagerAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp")
	public void tabletShowsMenuAndContentSideBySide() {

		MainActivity main = AppRun.startApp();
		assertTrue(main.isSidebarAndContentVisible());
		assertEquals(View.GONE, ((TalleraFragmentInterface) shown(main)).getLeftBar().getChildAt(0).getVisibility());
		assertTrue(AppRun.menuTexts(main).contains("Tablet overview"));
	}

	@Test
	public void showPagePlacesByPositionAfterTheCallingPage() throws Exception {

		MainActivity main = AppRun.startApp();
		Fragment entry = shown(main);
		// The new page goes right after the calling page. Called from the entry page and then from
		// the page just shown, the stack grows to 3.
		main.showPage("about.json", null, entry);
		settleScrolls(main);
		main.showPage("places.json", null, shown(main));
		settleScrolls(main);
		assertEquals(3, main.getContentPagerAdapter().getCount());

		// From the entry page again: the pages after it give way to the new one.
		main.showPage("about.json", "KEY=v", entry);
		settleScrolls(main);
		assertEquals(2, main.getContentPagerAdapter().getCount());
		assertEquals(1, main.getContentPager().getCurrentItem());
		assertEquals("KEY=v", shown(main).getArguments().getString(TalleraFragmentInterface.CONFIG_KEY_COMMAND));
		assertTrue(shown(main) instanceof ComponentPageFragment);

		// A test page with position screen opens full screen; the stacks stay.
		main.showPage("quiz_exam.json", null, entry);
		Intent solo = shadowOf(main).getNextStartedActivity();
		assertEquals(SoloActivity.class.getName(), solo.getComponent().getClassName());
		JSONObject page = (JSONObject) new JSONParser().parse(solo.getStringExtra(TalleraFragmentInterface.CONFIG_KEY_CONFIG));
		assertEquals("screen", page.get("position"));
		assertEquals("quiz_exam.json", solo.getBundleExtra(SoloActivity.FRAGMENT_CONFIG).getString(ComponentPageFragment.CONFIG_KEY_JSON_FILENAME));
		assertEquals(2, main.getContentPagerAdapter().getCount());

		// A missing page says so and changes nothing.
		main.showPage("missing.json", null, entry);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, main.getContentPagerAdapter().getCount());

		// Back to the root; there the BACK key asks before leaving.
		main.navigateBackContent();
		settleScrolls(main);
		assertEquals(1, main.getContentPagerAdapter().getCount());
		// At the root, BACK shows the close question instead of finishing the activity.
		main.onBackPressed();
		assertEquals("Close the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(main.isFinishing());
	}
}
