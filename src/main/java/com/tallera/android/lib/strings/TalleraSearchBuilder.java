/*
 * Turns a list of search rows into a JSON page description. The page holds one category with one
 * page, whose items are the parsed button JSON of each row, plus fixed format, options, position
 * and type entries. Nothing is read from or written to the database here, and the list order
 * becomes the item order.
 */
package com.tallera.android.lib.strings;

import android.util.Log;

import com.tallera.android.lib.fragments.list.ListOptionSort;
import com.tallera.android.lib.pages.PagePosition;
import com.tallera.android.lib.pages.PageType;

import java.util.List;
import java.util.Locale;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TalleraSearchBuilder {

	private static final String TAG = "Tallera TalleraSearchBuilder";

	/**
	 * Fixed values written as the page "id" and the root "format" entries.
	 */
	private static final String SEARCH_PAGE_ID = "0";
	private static final String SEARCH_PAGE_FORMAT = "1";

	private TalleraSearchBuilder() {
		// To prevent class initialization
	}

	public static JSONObject build(List<TalleraSearch> list) {
		JSONParser parser = null;
		JSONObject rootBranch = null;

		// Prepare root branch, categories subbranch and search results page
		// (single category)
		rootBranch = new JSONObject();

		JSONArray categoriesArray = new JSONArray();
		JSONObject pageObject = new JSONObject();
		JSONArray pageItems = new JSONArray();

		// Prepare page object
		pageObject.put("id", SEARCH_PAGE_ID);
		pageObject.put("title", "search_result_page_title");

		// Fill page with search items
		for (TalleraSearch es : list) {
			// A row whose button text fails to parse is logged and left out, so the page can hold
			// fewer items than the list has rows; an empty list yields a page with an empty items
			// array.
			parser = new JSONParser();
			try {
				pageItems.add((JSONObject) parser.parse(es.getButton()));
			} catch (ParseException e) {
				Log.e(TAG,
						"TalleraSearchBuilder has failed: " + e.getMessage());
				e.printStackTrace();
			}
		}
		pageObject.put("items", pageItems);

		// Add page and categories to the root branch
		categoriesArray.add(pageObject);

		rootBranch.put("categories", categoriesArray);
		rootBranch.put("format", SEARCH_PAGE_FORMAT);

		// Prepare options object
		JSONObject optionsObj = new JSONObject();
		// Filter, search and sort are switched off, while supported_sorts still lists the default
		// sort. Enum names are lowercased with Locale.ENGLISH so the result is the same on every
		// device locale.
		optionsObj.put("filter", Boolean.valueOf(false));
		optionsObj.put("search", Boolean.valueOf(false));
		optionsObj.put("sort", Boolean.valueOf(false));

		JSONArray sortsArr = new JSONArray();
		sortsArr.add(ListOptionSort.DEFAULT.toString().toLowerCase(
				Locale.ENGLISH));

		optionsObj.put("supported_sorts", sortsArr);

		// Add options to the root branch
		rootBranch.put("options", optionsObj);

		rootBranch.put("position", PagePosition.RIGHT.toString().toLowerCase(
				Locale.ENGLISH));
		rootBranch.put("type", PageType.LIST.toString().toLowerCase(
				Locale.ENGLISH));

		return rootBranch;
	}

}
