/*
 * Copies the id and name out of an option's JSON object once, at construction; later changes go
 * only through the setters.
 */
package com.tallera.android.lib.components.form.select;

import org.json.simple.JSONObject;

/**
 * One option of a select input: the value stored for the form (id) and the string id of its
 * text (name).
 */
public class FormSelectOption {

	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";

	private String id;
	private String name;

	public FormSelectOption(JSONObject jsonObject) {
		// A missing key leaves the field null, and a non-string value throws ClassCastException at
		// the cast.
		setID((String) jsonObject.get(KEY_ID));
		setName((String) jsonObject.get(KEY_NAME));
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
