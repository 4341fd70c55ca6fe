/*
 * ORMLite maps this class to the strings table, with id as the key column and value as the text.
 * The implicit no-argument constructor lets ORMLite create instances and fill their fields.
 */
package com.tallera.android.lib.strings;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One text of a language database, found by its string id.
 */
@DatabaseTable(tableName = TalleraString.TABLE_NAME_STRINGS)
public class TalleraString {

	public static final String TABLE_NAME_STRINGS = "strings";

	public static final String COLUMN_NAME_ID = "id";
	public static final String COLUMN_NAME_VALUE = "value";

	/**
	 * id = true makes this the primary key, so each string id appears once in the table.
	 */
	@DatabaseField(id = true, columnName = COLUMN_NAME_ID)
	private String id;

	@DatabaseField(columnName = COLUMN_NAME_VALUE)
	private String value;

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
