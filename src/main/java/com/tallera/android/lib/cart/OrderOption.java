/*
 * An option value chosen for an order, stored as an option id with a data string and linked to its
 * SavedOrder.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;

public class OrderOption {

	@DatabaseField
	private String optionId;
	@DatabaseField
	private String data;
	/**
	 * Generated on insert, though allowGeneratedIdInsert lets a row keep an id that is already set
	 * on it.
	 */
	@DatabaseField(allowGeneratedIdInsert=true, generatedId=true, columnName = OrderOption.COLUMN_NAME_DATABASE_ID)
	private Long databaseID;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SavedOrder order;
	
	public String getOptionId() {
		return optionId;
	}

	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public final static String COLUMN_NAME_DATABASE_ID = "databaseID";
	public Long getDatabaseID() {
		return databaseID;
	}

	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}

	public SavedOrder getOrder() {
		return order;
	}

	public void setOrder(SavedOrder order) {
		this.order = order;
	}
	
}
