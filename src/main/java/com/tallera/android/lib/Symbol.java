/*
 * Wraps one symbol JSON object, reading key, value and not_value as strings. Absent fields come
 * back as null.
 */
package com.tallera.android.lib;

import org.json.simple.JSONObject;

public class Symbol {

	private static final String CONFIG_JSON_KEY_KEY = "key";
	private static final String CONFIG_JSON_KEY_VALUE = "value";
	/**
	 * VisibilityFilter reads not_value only when value is null.
	 */
	private static final String CONFIG_JSON_KEY_NOT_VALUE = "not_value";

	private JSONObject jsonObject;

	public Symbol(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public String getKey() {
		return (String) jsonObject.get(CONFIG_JSON_KEY_KEY);
	}

	public String getValue() {
		return (String) jsonObject.get(CONFIG_JSON_KEY_VALUE);
	}

	public String getNotValue() {
		return (String) jsonObject.get(CONFIG_JSON_KEY_NOT_VALUE);
	}
}
