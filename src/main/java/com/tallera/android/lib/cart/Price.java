/*
 * A stored price row tied to one currency and one order item by foreign fields, which ORMLite
 * refreshes when the row is read.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;

/**
 * One unit price of an order item in one currency, stored as its own row.
 */
public class Price {

	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Currency currency;
	
	@DatabaseField
	private float price;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private OrderItem item;
	
	/**
	 * The item has a setter but no getter, and the id is assigned by the database when the row is
	 * created.
	 */
	@DatabaseField(generatedId = true)
	private Long databaseID;
	
	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setItem(OrderItem item) {
		this.item = item;
	}

	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}


}
