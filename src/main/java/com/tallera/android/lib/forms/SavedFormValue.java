/*
 * Stores the value of one input in a saved form and links it to that form by a foreign key.
 */
package com.tallera.android.lib.forms;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class SavedFormValue {

	@DatabaseField(generatedId = true)
	private Long databaseID;
	@DatabaseField
	private String inputID;
	/**
	 * The value is written with Java serialization into a byte column, so the stored object and
	 * its contents must be Serializable.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Serializable value;
	/**
	 * Only the form's id is stored here. Auto-refresh loads the rest of the form when this value
	 * is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private SavedForm form;
	
	public String getInputID() {
		return inputID;
	}
	public void setInputID(String inputID) {
		this.inputID = inputID;
	}
	public Long getDatabaseID() {
		return databaseID;
	}
	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}
	

	public Serializable getValue() {
		return value;
	}
	public void setValue(Serializable value) {
		this.value = value;
	}
	public void setForm(SavedForm form) {
		this.form = form;
	}
	public SavedForm getForm() {
		return form;
	}

	
}
