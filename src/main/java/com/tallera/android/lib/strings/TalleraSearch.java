/*
 * Maps one row of the searches table: the button JSON, two text columns and a Long primary key.
 */
package com.tallera.android.lib.strings;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Each row holds, in "button", the JSON text of one list item that TalleraSearchBuilder places on
 * the results page.
 */
@DatabaseTable(tableName = TalleraSearch.TABLE_NAME_SEARCHES)
public class TalleraSearch {

	public static final String TABLE_NAME_SEARCHES = "searches";

	/**
	 * Column names are public constants so queries can refer to them; TalleraSearchManager matches
	 * search text against COLUMN_NAME_TEXT_SEARCH with LIKE.
	 */
	public static final String COLUMN_NAME_BUTTON = "button";
	public static final String COLUMN_NAME_TEXT_ORIGINAL = "textOriginal";
	public static final String COLUMN_NAME_TEXT_SEARCH = "textSearch";
	public static final String COLUMN_NAME_ID = "id";

	/**
	 * All three text columns are declared non-null, so inserting a row that lacks any of them
	 * fails at the database.
	 */
	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_BUTTON)
	private String button;

	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_TEXT_ORIGINAL)
	private String textOriginal;

	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_TEXT_SEARCH)
	private String textSearch;

	/**
	 * The id is supplied through setId; it is not declared as a generated id.
	 */
	@DatabaseField(id = true, columnName = COLUMN_NAME_ID)
	private Long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getButton() {
		return button;
	}

	public void setButton(String button) {
		this.button = button;
	}

	public String getTextOriginal() {
		return textOriginal;
	}

	public void setTextOriginal(String textOriginal) {
		this.textOriginal = textOriginal;
	}

	public String getTextSearch() {
		return textSearch;
	}

	public void setTextSearch(String textSearch) {
		this.textSearch = textSearch;
	}

}
