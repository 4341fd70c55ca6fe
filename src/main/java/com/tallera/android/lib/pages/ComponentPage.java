/*
 * Reads the tabs and bar entries of a component page from raw JSON. Each entry is built into a Tab
 * or BarItem and kept only if its isEnabled check passes.
 */
package com.tallera.android.lib.pages;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ComponentPage extends AbstractPage {

	private static final String KEY_BAR = "bar";
	private static final String KEY_TABS = "tabs";

	protected ComponentPage(JSONObject jsonObject) {
		super(jsonObject);
	}

	/**
	 * Returns null when the tabs key is absent, but an empty list when every tab is filtered out.
	 */
	public static List<Tab> getTabs(JSONObject json) {
		List<Tab> list = null;
		JSONArray array = (JSONArray) json.get(KEY_TABS);
		if (array != null) {
			list = new ArrayList<Tab>();
			for (Object o : array) {
				Tab t = new Tab((JSONObject) o);
				if (t.isEnabled())
					list.add(t);
			}
		}
		return list;
	}

	/**
	 * Unlike getTabs, this always returns a list, which is empty when the bar key is absent.
	 */
	public static List<BarItem> getBar(JSONObject json) {
		List<BarItem> list = new ArrayList<BarItem>();
		JSONArray array = (JSONArray) json.get(KEY_BAR);
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				JSONObject o = (JSONObject) array.get(i);
				BarItem item = new BarItem(o);
				if (item.isEnabled())
					list.add(item);
			}
		}
		return list;
	}

}
