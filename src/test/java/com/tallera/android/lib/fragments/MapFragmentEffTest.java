/*
 * Tests the map page and provides helpers that other tests reuse: locate grants location and
 * camera permission, adds a back camera and places the device, and page reads a JSON asset. One
 * test drives the map through its markers, info window, filter popup and map type popup. The
 * others build fragments from a page config and a command string, or parse a MapPage from inline
 * JSON, to check which lists, traces and points survive. Markers are traced back to their points
 * through the fragment's markersMap.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.pages.map.MapPage;
import com.tallera.android.lib.pages.map.PathList;
import com.tallera.android.lib.pages.map.PoiList;
import com.tallera.demo.AppRun;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentEffTest {

	/**
	 * Lets the app read the location and the back camera, and puts the device at the point (GPS
	 * fix now).
	 */
	public static void locate(double lat, double lng, float accuracy) {

		Context context = RuntimeEnvironment.getApplication();
		// Both permissions are granted on the application, so any test that calls this can read
		// the location and open the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The camera shadow then reports one camera, id 0, facing back.
		ShadowCamera.addCameraInfo(0, back);
		// The fix is delivered through the location manager shadow as if it had just arrived.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(lat, lng, accuracy));
	}

	/** A GPS fix at the point, taken now. */
	static Location at(double lat, double lng, float accuracy) {

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// Location time defaults to zero; stamping the current time makes the fix current.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	static JSONObject page(String name) throws Exception {

		// Parses a UTF-8 JSON asset into a json-simple object, the form that the page classes and
		// the fragment's config argument take.
		return (JSONObject) new JSONParser().parse(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(name), "UTF-8"));
	}

	private static List<String> poiIds(MapFragmentEff map) {

		// Ids come in the order MapProbe lists the markers, and every marker must have an entry in
		// markersMap.
		List<String> ids = new ArrayList<>();
		for (Marker marker : MapProbe.markers(map.getMap())) {
			ids.add(map.markersMap.get(marker).getId());
		}
		return ids;
	}

	private static Marker marker(MapFragmentEff map, String poiId) {

		// A linear search by exact point id; the test fails when no marker carries the id.
		for (Marker marker : MapProbe.markers(map.getMap())) {
			if (map.markersMap.get(marker).getId().equals(poiId)) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + poiId);
	}

	@Test
	public void mapShowsListsAndTracesOpensPoiWindowAndPageFiltersAndSwitchesType() {

		locate(52.5163, 13.3877, 10);
		MainActivity main = AppRun.startApp();
		// Config "gps": "REQUEST": the app asks for the location at its start.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		AppRun.openMenu(main, "City map");
		MapFragmentEff map = (MapFragmentEff) main.getContentPagerAdapter().fragments.get(0);
		MapView mapView = AppRun.views(map.getView(), MapView.class).get(0);
		// The sights list and the walk's start point show by default, and the walk is drawn as one
		// polyline of five points.
		assertEquals("[castle, museum, walk_start]", poiIds(map).toString());
		assertEquals(1, MapProbe.polylines(map.getMap()).size());
		assertEquals(5, MapProbe.polylines(map.getMap()).get(0).getPoints().size());

		// The castle's window: photo, title and the distance from the device (680 m east of it).
		Marker castle = marker(map, "castle");
		MapProbe.tapMarker(mapView, castle);
		AppRun.settle();
		assertEquals(castle, MapProbe.infoWindowMarker(mapView));
		View window = MapProbe.infoContents(map.getMap(), castle);
		assertEquals(View.VISIBLE, window.findViewById(R.id.list_row_list_item_frlPhoto).getVisibility());
		assertEquals("[Old castle, 0.68 km]", AppRun.texts(window).toString());
		MapProbe.tapInfoWindow(mapView);
		AppRun.settle();
		assertEquals(2, main.getContentPagerAdapter().getCount());
		assertTrue(AppRun.texts(main.getContentPagerAdapter().fragments.get(1).getView()).contains("The old castle stands above the town. The gate is open all day."));
		main.onBackPressed();
		AppRun.settle();

		// Filter: one list of a group at a time, the harbour (with its own marker icon); then the walk off.
		map.getRightBar().getChildAt(0).performClick();
		AppRun.clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Harbour");
		// Choosing Harbour replaces the sights list, since a group shows one list at a time;
		// walk_start stays because it belongs to the trace.
		assertEquals("[harbour, walk_start]", poiIds(map).toString());
		// A non-null bitmap shows that the harbour list's own marker icon was loaded.
		assertNotNull(marker(map, "harbour").getIcon().getBitmap());
		map.getRightBar().getChildAt(0).performClick();
		AppRun.clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Riverside walk");
		// Choosing the walk turns it off, which removes both its start marker and its polyline.
		assertEquals("[harbour]", poiIds(map).toString());
		assertTrue(MapProbe.polylines(map.getMap()).isEmpty());

		map.getRightBar().getChildAt(1).performClick();
		AppRun.clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Satellite");
		// Bar item 1 opens the map type popup.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MapProbe.mapType(map.getMap()));
	}

	/**
	 * Builds a fragment that is never attached; its arguments carry the page config and a command
	 * string, and the tests read its selections straight after setArguments.
	 */
	private static MapFragmentEff withCommand(JSONObject page, String command) {

		Bundle args = new Bundle();
		args.putSerializable("config", page);
		args.putString("command", command);
		MapFragmentEff map = new MapFragmentEff();
		map.setArguments(args);
		return map;
	}

	/** On/off of the sights list, the harbour list and the walk. */
	private static boolean[] selections(MapFragmentEff map) {

		// Each array follows list order within the first group, so index 0 is the sights list and
		// index 1 the harbour list.
		boolean[] lists = map.poiListsSelections.get(map.poiListGroups.get(0));
		boolean[] traces = map.pathListsSelections.get(map.pathListGroups.get(0));
		return new boolean[] { lists[0], lists[1], traces[0] };
	}

	@Test
	public void commandsChooseListsTracesAndBubble() throws Exception {

		JSONObject page = page("map.json");
		// With no command, the lists' and traces' own defaults apply.
		assertArrayEquals(new boolean[] { true, false, true }, selections(withCommand(page, null)));
		// GROUP names the lists to show and turns the others off; the traces keep their default.
		assertArrayEquals(new boolean[] { false, true, true }, selections(withCommand(page, "group = harbour")));
		// TRACE naming no trace turns every trace off; BUBBLE alone keeps the lists' defaults.
		MapFragmentEff map = withCommand(page, "TRACE=none;BUBBLE=castle");
		assertArrayEquals(new boolean[] { true, false, false }, selections(map));
		// BUBBLE matches the point id exactly, so a different case does not match, and a command
		// without BUBBLE turns no bubble on.
		assertTrue(map.isBubbleCmdOn("castle"));
		assertFalse(map.isBubbleCmdOn("Castle"));
		assertFalse(withCommand(page, "GROUP=sights").isBubbleCmdOn("castle"));
	}

	@Test
	public void poiListsDropHiddenPointsAndListsWhilePathListsKeepTheirPoints() throws Exception {

		JSONObject page = (JSONObject) new JSONParser().parse("{\"groups\": [{\"title\": \"g\", \"list\": ["
				+ "{\"id\": \"a\", \"marker_hue\": 10, \"default\": false, \"points\": ["
				+ "{\"id\": \"en\", \"lat\": 52, \"lng\": 13}, {\"id\": \"de\", \"lat\": 52.1, \"lng\": 13.1, \"langs\": [\"de\"]}]},"
				+ "{\"id\": \"b\", \"marker_hue\": 10, \"default\": true, \"langs\": [\"de\"], \"points\": []}]}],"
				+ "\"traces\": [{\"title\": \"t\", \"list\": [{\"id\": \"w\", \"color\": \"#000000\", \"marker_hue\": 1, \"default\": false,"
				+ "\"trace\": \"file_trace_riverside\", \"points\": [{\"id\": \"de\", \"lat\": 52.1, \"lng\": 13.1, \"langs\": [\"de\"]}]}]}]}");
		// Robolectric's default locale is English, so items limited to German are expected to drop
		// out of point lists: point de, and list b even though it is a default list.
		MapPage mapPage = new MapPage(page);
		List<PoiList> lists = mapPage.getPoiListGroups().get(0).getPoiLists();
		// Only list a remains, still not default, holding only its point that has no langs.
		assertEquals(1, lists.size());
		assertFalse(lists.get(0).isDefault());
		assertEquals(1, lists.get(0).getPois().size());
		assertEquals("en", lists.get(0).getPois().get(0).getId());
		PathList walk = mapPage.getPathListGroups().get(0).getPathLists().get(0);
		// A path list keeps its German-only point.
		assertEquals(1, walk.getPois().size());
		// The trace name resolves to data with five points, while a name with no such file gives
		// null rather than an empty list.
		assertEquals(5, PathList.getPaths(RuntimeEnvironment.getApplication(), walk.getTrace()).get(0).getPoints().size());
		assertNull(PathList.getPaths(RuntimeEnvironment.getApplication(), "no_such_trace.json"));
	}
}
