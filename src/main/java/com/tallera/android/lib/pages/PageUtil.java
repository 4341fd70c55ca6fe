/*
 * Static helpers that read page attributes straight from a JSON object, using the key names from
 * AbstractPage. The type, position and title getters return null for a null object. The symbol
 * helpers build new collections, empty when their key is absent.
 */
package com.tallera.android.lib.pages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PageUtil {

	public static PageType getType(JSONObject jsonObject) {
		// Upper-cases with the root locale, as AbstractPage does.
		return jsonObject == null ? null : PageType.valueOf(((String) jsonObject
				.get(AbstractPage.ATTRIBUTE_NAME_TYPE)).toUpperCase(Locale.ROOT));
	}

	public static PagePosition getPosition(JSONObject jsonObject) {
		return jsonObject == null ? null : PagePosition
				.valueOf(((String) jsonObject
						.get(AbstractPage.ATTRIBUTE_NAME_POSITION))
						.toUpperCase(Locale.ROOT));
	}

	public static String getTitle(JSONObject jsonObject) {
		return jsonObject == null ? null : (String) jsonObject
				.get(AbstractPage.ATTRIBUTE_NAME_TITLE);
	}

	/**
	 * Unlike the getters above, a null jsonObject throws NullPointerException. Keys become
	 * strings, and values are cast to String.
	 */
	public static Map<String, String> getSetSymbols(JSONObject jsonObject) {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject obj = (JSONObject) jsonObject
				.get(AbstractPage.ATTRIBUTE_NAME_SET_SYMBOLS);
		if (obj != null) {
			for (Object s : obj.keySet()) {
				map.put(s.toString(), (String) obj.get(s));
			}
		}
		return map;
	}

	/**
	 * Elements become their toString text, and duplicates collapse in the set.
	 */
	public static Set<String> getRemoveSymbols(JSONObject jsonObject) {
		Set<String> set = new HashSet<String>();
		JSONArray array = (JSONArray) jsonObject
				.get(AbstractPage.ATTRIBUTE_NAME_REMOVE_SYMBOLS);
		if (array != null) {
			for (Object s : array) {
				set.add(s.toString());
			}
		}
		return set;
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private PageUtil() {
		super();
	}

}
