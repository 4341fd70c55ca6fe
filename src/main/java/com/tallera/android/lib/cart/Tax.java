/*
 * Holds one ORMLite row with a float tax value that links an order item to a currency, so an item
 * can carry a different tax in each currency. Both references are auto-refreshed when the row is
 * read.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;

public class Tax {

	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Currency currency;
	
	@DatabaseField
	private float tax;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private OrderItem item;
	
	/**
	 * ORMLite generates this id on insert.
	 */
	@DatabaseField(generatedId = true)
	private Long databaseID;
	
	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public float getTax() {
		return tax;
	}

	public void setTax(float tax) {
		this.tax = tax;
	}

	public OrderItem getItem() {
		return item;
	}

	public void setItem(OrderItem item) {
		this.item = item;
	}

	public Long getDatabaseID() {
		return databaseID;
	}

	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}


}
