/*
 * Holds the JSON object of an input's default by reference and reads its type and value from it on
 * every call, checking nothing at construction.
 */
package com.tallera.android.lib.components.form;

import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * The "default" of a form input: a literal value (data), the name of a symbol whose value is used
 * (symbol), or a string id whose text is used (app_text).
 */
public class FormInputDefault {

	private static final String KEY_TYPE = "type";
	private static final String KEY_VALUE = "value";

	private JSONObject jsonObject;

	public FormInputDefault(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * A missing type throws NullPointerException, an unknown one IllegalArgumentException.
	 */
	public DefaultType getType() {
		// The type text is upper-cased in the device's default locale before valueOf, so
		// "app_text" gives APP_TEXT.
		return DefaultType.valueOf(((String) jsonObject.get(KEY_TYPE)).toUpperCase(Locale.getDefault()));
	}

	/**
	 * The value as parsed from the JSON: a String, Boolean, Long or Double.
	 */
	public Object getValue() {
		return jsonObject.get(KEY_VALUE);
	}

	public enum DefaultType {
		DATA, SYMBOL, APP_TEXT
	}
}
