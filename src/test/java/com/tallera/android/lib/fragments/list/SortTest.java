/*
 * Checks list sorting: Sort turns a ListOptionSort into a comparator and a list of flags, and
 * ListOptions reads a default sort and the supported sorts from JSON. Items are built from JSON
 * rows whose titles are string-resource keys, and orders are compared by the resolved titles
 * rather than by those keys.
 */
package com.tallera.android.lib.fragments.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallera.android.lib.TalleraApplication;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortTest {

	private static List<ListItem> items(String json) throws Exception {

		List<ListItem> items = new ArrayList<>();
		// Every element of the array must be a JSON object, or the cast throws.
		for (Object item : (JSONArray) new JSONParser().parse(json)) {
			items.add(new ListItem((JSONObject) item));
		}
		return items;
	}

	private static List<String> sorted(List<ListItem> items, ListOptionSort sort) {

		// Only a copy is sorted, so the same input list can be checked against every sort order.
		List<ListItem> copy = new ArrayList<>(items);
		Collections.sort(copy, new Sort(sort).getComparator());
		List<String> titles = new ArrayList<>();
		for (ListItem item : copy) {
			// The title key is resolved through the application instance, so the sorted result is
			// read in the app's language.
			titles.add(item.getTitle(TalleraApplication.getInstance()));
		}
		return titles;
	}

	@Test
	public void sortsOrderByTitleDateOrKeepTheOrder() throws Exception {

		List<ListItem> items = items("[{\"title\":\"places_museum\",\"description\":{\"type\":\"date\",\"data\":\"14022026\"}},"
				+ "{\"title\":\"places_castle\",\"description\":{\"type\":\"date\",\"data\":\"01052026-03052026\"}},"
				+ "{\"title\":\"places_cafe\",\"description\":{\"type\":\"date\",\"data\":\"25122025\"}}]");
		// AZ sorts by the resolved titles, ZA_ALL in reverse, and DEFAULT keeps the input order.
		assertEquals(Arrays.asList("Café by the river", "Castle", "Museum of Art"), sorted(items, ListOptionSort.AZ));
		assertEquals(Arrays.asList("Museum of Art", "Castle", "Café by the river"), sorted(items, ListOptionSort.ZA_ALL));
		assertEquals(Arrays.asList("Museum of Art", "Castle", "Café by the river"), sorted(items, ListOptionSort.DEFAULT));
		// Dates are written as day, month and year digits, with a range joined by a dash; DATE
		// puts the earliest date first.
		assertEquals(Arrays.asList("Café by the river", "Museum of Art", "Castle"), sorted(items, ListOptionSort.DATE));
		assertTrue(new Sort(ListOptionSort.AZ).getFlags().isEmpty());
		// The plain AZ sort carries no flags, while DISTANCE_ALL asks for categories to be
		// removed.
		assertEquals(Arrays.asList(SortFlag.REMOVE_CATEGORIES), new Sort(ListOptionSort.DISTANCE_ALL).getFlags());

		List<ListItem> places = items("[{\"title\":\"places_office\"},{\"title\":\"places_cafe\",\"description\":{\"type\":\"distance\",\"data\":\"52.52,13.40\"}}]");
		// A row without a distance point is placed after the rows that have one.
		assertEquals("rows without a place come last", Arrays.asList("Café by the river", "Tourist office"), sorted(places, ListOptionSort.DISTANCE));
	}

	@Test
	public void optionsFallBackToTheDefaultSort() throws Exception {

		ListOptions options = new ListOptions((JSONObject) new JSONParser().parse(
				"{\"default_sort\":\"Za\",\"supported_sorts\":[\"AZ\",\"nearest\",\"date\"]}"));
		// The default name matches its sort regardless of case, and "nearest" is not a known sort,
		// so it is dropped and only two supported sorts remain.
		assertEquals(ListOptionSort.ZA, options.getDefaultSort().getListOptionSort());
		assertEquals(2, options.getSupportedSorts().size());
		options = new ListOptions((JSONObject) new JSONParser().parse("{\"default_sort\":\"nearest\",\"supported_sorts\":[\"nearest\"]}"));
		// An unknown default falls back to DEFAULT, and when no supported name is known, DEFAULT
		// becomes the only supported sort.
		assertEquals(ListOptionSort.DEFAULT, options.getDefaultSort().getListOptionSort());
		assertEquals(ListOptionSort.DEFAULT, options.getSupportedSorts().get(0).getListOptionSort());
	}
}
