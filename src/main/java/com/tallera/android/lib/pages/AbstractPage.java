/*
 * Base for page definitions backed by one parsed JSON object. It reads the shared attributes type,
 * position, format, title, inline texts, precache and symbols on each call, rather than caching
 * them. Enum attributes are upper-cased with Locale.ROOT before valueOf. Symbol parsing is
 * delegated to PageUtil, so subclasses and code holding only raw JSON read it the same way.
 */
package com.tallera.android.lib.pages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class AbstractPage {

	public static final String ATTRIBUTE_NAME_FORMAT = "format";
	public static final String ATTRIBUTE_NAME_INLINE_TEXTS = "inline_texts";
	public static final String ATTRIBUTE_NAME_POSITION = "position";
	public static final String ATTRIBUTE_NAME_REMOVE_SYMBOLS = "remove_symbols";
	/**
	 * Protected so subclasses such as ListPage and ComponentPage can read their own keys from the
	 * same object.
	 */
	protected JSONObject jsonObject;

	protected AbstractPage(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * With the root locale, "list" becomes LIST whatever the device language. A missing key throws
	 * NullPointerException, and an unknown name throws IllegalArgumentException.
	 */
	public PageType getType() {
		return PageType.valueOf(((String) jsonObject.get(ATTRIBUTE_NAME_TYPE))
				.toUpperCase(Locale.ROOT));
	}

	public PagePosition getPosition() {
		return PagePosition.valueOf(((String) jsonObject
				.get(ATTRIBUTE_NAME_POSITION)).toUpperCase(Locale.ROOT));
	}

	/**
	 * The JSON parser yields Long for integral numbers, so the value is read as a Number. A
	 * missing key throws NullPointerException.
	 */
	public int getFormat() {
		return ((Number) jsonObject.get(ATTRIBUTE_NAME_FORMAT)).intValue();
	}

	public String getTitle() {
		return (String) jsonObject.get(ATTRIBUTE_NAME_TITLE);
	}

	/**
	 * Unchecked cast of the raw JSON value; returns null when the key is absent, and a wrong shape
	 * only fails when entries are read.
	 */
	public Map<String, Map<String, String>> getInlineTexts() {
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) jsonObject
				.get(ATTRIBUTE_NAME_INLINE_TEXTS);
		return map;
	}

	public static final String ATTRIBUTE_NAME_PRECACHE = "precache";

	/**
	 * Each element is converted with toString, so numbers in the array become their text. A
	 * missing key gives an empty list.
	 */
	public List<String> getPrecache() {
		List<String> list = new ArrayList<String>();
		JSONArray array = (JSONArray) jsonObject.get(ATTRIBUTE_NAME_PRECACHE);
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				list.add(array.get(i).toString());
			}
		}
		return list;
	}

	public static final String ATTRIBUTE_NAME_SET_SYMBOLS = "set_symbols";
	public static final String ATTRIBUTE_NAME_TITLE = "title";
	public static final String ATTRIBUTE_NAME_TYPE = "type";

	public Map<String, String> getSetSymbols() {
		return PageUtil.getSetSymbols(jsonObject);
	}

	public Set<String> getRemoveSymbols() {
		return PageUtil.getRemoveSymbols(jsonObject);
	}

}
