/*
 * Holds one ORMLite row with an order item's unit text for a single language, so one item can have
 * a Unit row for each language. The item reference is auto-refreshed on read, and the id is
 * generated on insert.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;

public class Unit {

	
	@DatabaseField(generatedId = true)
	private Long databaseID;
	
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private OrderItem item;
	
	@DatabaseField
	private String language;
	
	@DatabaseField
	private String unit;

	
	
	public Long getDatabaseID() {
		return databaseID;
	}
	public OrderItem getItem() {
		return item;
	}
	public String getLanguage() {
		return language;
	}
	public String getUnit() {
		return unit;
	}
	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}
	public void setItem(OrderItem item) {
		this.item = item;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	
	
	
	
}
