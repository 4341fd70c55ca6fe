/*
 * A localized name for an order item, one row per language, linked to the OrderItem whose getName
 * chooses among them.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;

public class Name {
	
	public Name() {}

	@DatabaseField(generatedId = true)
	private Long databaseID;
	/**
	 * Foreign key to the owning item; foreignAutoRefresh loads the full item when this row is
	 * read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
    private OrderItem item;
	@DatabaseField
	private String language;
	@DatabaseField
	private String name;
	public Long getDatabaseID() {
		return databaseID;
	}
	public OrderItem getItem() {
		return item;
	}
	public String getLanguage() {
		return language;
	}
	public String getName() {
		return name;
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
	public void setName(String name) {
		this.name = name;
	}
	
}
