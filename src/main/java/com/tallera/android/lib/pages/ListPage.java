/*
 * Reads the options and categories of a list page from its JSON. Categories are filtered through
 * VisibilityFilter on their device, languages, page and symbols.
 */
package com.tallera.android.lib.pages;

import com.tallera.android.lib.VisibilityFilter;
import com.tallera.android.lib.fragments.list.ListCategory;
import com.tallera.android.lib.fragments.list.ListOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ListPage extends AbstractPage {

	public static final String ATTRIBUTE_NAME_CATEGORIES = "categories";
	public static final String ATTRIBUTE_NAME_OPTIONS = "options";

	public ListPage(JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Builds a new ListOptions on every call from the options object.
	 */
	public ListOptions getOptions() {
		return new ListOptions(
				(JSONObject) jsonObject.get(ATTRIBUTE_NAME_OPTIONS));
	}

	/**
	 * Returns null when categories are absent, and an empty list when all are filtered out; each
	 * element must be a JSON object.
	 */
	public List<ListCategory> getCategories() {
		List<ListCategory> list = null;
		JSONArray array = (JSONArray) jsonObject.get(ATTRIBUTE_NAME_CATEGORIES);
		if (array != null) {
			list = new ArrayList<ListCategory>();
			for (Object o : array) {
				ListCategory lc = new ListCategory((JSONObject) o);
				if (VisibilityFilter.filter(lc.getDevice(), lc.getLangs(),
						lc.getPage(), lc.getSymbols())) {
					list.add(lc);
				}
			}
		}
		return list;
	}

}
