/*
 * A currency stored under its string id, with a display name and a flag for whether that name
 * follows the amount.
 */
package com.tallera.android.lib.cart;

import com.j256.ormlite.field.DatabaseField;

public class Currency {
	@DatabaseField(id = true)
	private String currencyID;
	@DatabaseField
	private String name;
	@DatabaseField
	private boolean postPosition;
	
	public String getCurrencyID() {
		return currencyID;
	}
	public void setCurrencyID(String currencyID) {
		this.currencyID = currencyID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isPostPosition() {
		return postPosition;
	}
	public void setPostPosition(boolean postPosition) {
		this.postPosition = postPosition;
	}
	
	/**
	 * Formats to two decimals in the default locale. With name N and price 3.5, post position
	 * gives "3.50 N", otherwise "N 3.50".
	 */
	public String getPriceString(float price) {
		if (isPostPosition()) {
			return String.format("%.2f", price) + " " + getName();
		} else {
			return getName() + " " + String.format("%.2f", price);
		}
	}
}
