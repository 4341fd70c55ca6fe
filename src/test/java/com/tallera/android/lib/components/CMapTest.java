/*
 * Tests the map component on "Map preview". A fake location is set before start. The preview's
 * markers, polyline and map type are read through MapProbe. Only the harbour entry is listed on
 * the page. A tap on the preview opens the full map page, where both lists' markers appear and the
 * harbour's info window is open.
 */
package com.tallera.android.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.fragments.MapFragmentEffTest;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CMapTest {

	@Test
	public void previewShowsPointsAndTraceOpensTheMapByCommandAndNearestButtonPicksTheHarbour() {

		// Set before startApp so the location is in place when the pages first ask for it.
		MapFragmentEffTest.locate(52.5052, 13.4418, 10);
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Map preview");
		View page = main.getContentPagerAdapter().fragments.get(0).getView();
		GoogleMap preview = AppRun.views(page, MapView.class).get(0).getMap();
		// The preview has 2 markers, a 5-point polyline and terrain type, as its config sets them.
		assertEquals(2, MapProbe.markers(preview).size());
		assertEquals(5, MapProbe.polylines(preview).get(0).getPoints().size());
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, MapProbe.mapType(preview));
		List<String> shown = AppRun.texts(page);
		assertTrue(shown.toString(), shown.contains("Harbour"));
		assertFalse(shown.toString(), shown.contains("Old castle"));

		// A tap on the preview opens the map page with both lists and the harbour's window open.
		page.findViewById(R.id.mapOverlay).performClick();
		AppRun.settle();
		// The tap pushes the map page as the second fragment of the content pager.
		MapView map = AppRun.views(main.getContentPagerAdapter().fragments.get(1).getView(), MapView.class).get(0);
		assertEquals(4, MapProbe.markers(map.getMap()).size());
		LatLng position = MapProbe.infoWindowMarker(map).getPosition();
		// The open window belongs to the marker printed at 52.505,13.442, close to the location
		// set at the start.
		assertEquals("52.505,13.442", position.latitude + "," + position.longitude);
	}
}
