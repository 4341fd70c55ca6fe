/*
 * Checks that the street-view page centres its panorama on the point set in the page itself, or on
 * a "lat;lng" command handed to showPage, and reads the position back through MapProbe.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreetViewFragmentTest {

	@Test
	public void panoramaShowsThePagePointOrTheCommandPoint() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Street view");
		StreetViewFragment street = (StreetViewFragment) main.getContentPagerAdapter().fragments.get(0);
		assertEquals("52.5163,13.3777", text(MapProbe.panoramaPosition(street.getStreetViewPanorama())));

		// A link to the page with the command "lat;lng" shows that point instead.
		main.showPage("streetview.json", "52.505;13.442", street);
		AppRun.settle();
		// The page opened by the command is added as the second fragment of the content pager, so
		// it is read from index 1 while the first one stays at index 0.
		street = (StreetViewFragment) main.getContentPagerAdapter().fragments.get(1);
		assertEquals("52.505,13.442", text(MapProbe.panoramaPosition(street.getStreetViewPanorama())));
	}

	private static String text(LatLng point) {

		// Java's default double-to-string conversion keeps a short value as written, so 52.505 and
		// 13.442 turn into "52.505,13.442".
		return point.latitude + "," + point.longitude;
	}
}
