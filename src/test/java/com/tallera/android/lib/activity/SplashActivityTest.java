/*
 * Tests deep links. A VIEW intent given to SplashActivity is matched against the app's host and
 * path, and on a match the MainActivity intent it starts carries EXTRA_TARGET. MainActivity then
 * opens the target page after the entry page. URLs with an unknown page, another path or another
 * host still lead on, but without a target.
 */
package com.tallera.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.tallera.android.lib.fragments.ListPageFragment;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * QRFragment loads the scanner's native library in its static block; Robolectric makes that call
 * a no-op only in the classes it instruments.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Builds the splash with a VIEW intent for the url and returns the intent it starts next. The
	 * callers dereference it, so every url must lead somewhere.
	 */
	private static Intent open(String url) {

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
		return AppRun.nextStarted(splash);
	}

	@Test
	public void linkOfTheAppOpensItsPageAfterTheEntryPage() {

		Intent next = open("https://guide.example.com/demo/places");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AppRun.settle();
		// The linked list page sits at item 1 after the entry page, and it is the current item.
		assertEquals(2, main.getContentPagerAdapter().getCount());
		assertEquals(1, main.getContentPager().getCurrentItem());
		assertTrue(main.getContentPagerAdapter().fragments.get(1) instanceof ListPageFragment);

		// The host, the app segment of the path and the page name must all match for a target to
		// be set.
		assertNull(open("https://guide.example.com/demo/unknown").getStringExtra(MainActivity.EXTRA_TARGET));
		assertNull(open("https://guide.example.com/other/places").getStringExtra(MainActivity.EXTRA_TARGET));
		assertNull(open("https://elsewhere.example.com/demo/places").getStringExtra(MainActivity.EXTRA_TARGET));
	}
}
