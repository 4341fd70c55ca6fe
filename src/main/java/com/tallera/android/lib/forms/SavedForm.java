/*
 * Describes one saved form row: its identifiers, display fields, creation time, JSON file name and
 * the group it belongs to, together with its input values. Forms are found by group through the
 * named column constant. The values collection is filled from SavedFormValue rows whose form field
 * points back to this row.
 */
package com.tallera.android.lib.forms;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

public class SavedForm {
	/**
	 * This must equal the columnName on groupID, because group queries filter by this constant.
	 */
	public static final String COLUMN_NAME_GROUP_ID = "groupID";
	/**
	 * Stays null until the DAO inserts the row, which then sets it to the generated key.
	 */
	@DatabaseField(generatedId = true)
	private Long databaseID;
	@DatabaseField
	private String formID;
	@DatabaseField
	private String title;
	@DatabaseField
	private String icon;
	@DatabaseField
	private Date created;
	@DatabaseField
	private String jsonFilename;
	@DatabaseField(columnName = "groupID")
	private String groupID;
	/**
	 * Eager loading fills the collection whenever a form is read. Clearing the collection removes
	 * those value rows from the database as well.
	 */
	@ForeignCollectionField(eager = true, maxEagerLevel = 99)  
	private ForeignCollection<SavedFormValue> values;
	
	public void setJsonFilename(String jsonFilename) {
		this.jsonFilename = jsonFilename;
	}
	
	public String getJsonFilename() {
		return this.jsonFilename;
	}
	
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	
	public String getGroupID() {
		return this.groupID;
	}
	
	public void setValues(ForeignCollection<SavedFormValue> values) {
		this.values = values;
	}
	
	public ForeignCollection<SavedFormValue> getValues() {
		return values;		
	}


	public Long getDatabaseID() {
		return databaseID;
	}


	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}


	public String getFormID() {
		return formID;
	}


	public void setFormID(String formID) {
		this.formID = formID;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getIcon() {
		return icon;
	}


	public void setIcon(String icon) {
		this.icon = icon;
	}



	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Date getCreated() {
		return this.created;
	}

}
