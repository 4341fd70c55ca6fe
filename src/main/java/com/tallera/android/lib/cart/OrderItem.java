/*
 * An ordered product line in a SavedOrder, holding item id, page, quantity and language.
 * Per-currency prices and taxes and per-language names and units are kept as child rows. The eager
 * collections are filled when the item is queried, and the getters pick the matching child and
 * scale it by quantity.
 */
package com.tallera.android.lib.cart;

import com.tallera.android.lib.application.AppConfig;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class OrderItem {
	
	public OrderItem() {}

	@DatabaseField(generatedId = true)
	private Long databaseID;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SavedOrder order;
	@DatabaseField
    private String itemID;
	@DatabaseField
    private String page;
	@DatabaseField
    private int quantity;
	@DatabaseField
	private String language;
	
	/**
	 * Loaded together with the item. Clearing these collections deletes the child rows, which
	 * CartManager does before it deletes an item.
	 */
	@ForeignCollectionField(eager = true, maxEagerLevel=99)
    private ForeignCollection<Price> prices;
	@ForeignCollectionField(eager = true, maxEagerLevel=99)
    private ForeignCollection<Tax> taxes;
	@ForeignCollectionField(eager = true, maxEagerLevel=99)
    private ForeignCollection<Name> names;
	@ForeignCollectionField(eager = true, maxEagerLevel=99)
    private ForeignCollection<Unit> units;
	
	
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
	public String getItemID() {
		return itemID;
	}
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}
	public String getPage() {
		return page;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public ForeignCollection<Price> getPrices() {
		return prices;
	}
	public void setPrices(ForeignCollection<Price> prices) {
		this.prices = prices;
	}
	public ForeignCollection<Tax> getTaxes() {
		return taxes;
	}
	public void setTaxes(ForeignCollection<Tax> taxes) {
		this.taxes = taxes;
	}
	
	/**
	 * Takes the first price in the given currency times the quantity, or 0 if none matches;
	 * taxIncluded adds getTax. With price 2.5, tax 0.5 and quantity 3 this gives 7.5, or 9.0 with
	 * tax.
	 */
	public float getPrice(String currencyID, boolean taxIncluded) {
		float result = 0;
		for (Price price : getPrices()) {
			if (currencyID.equals(price.getCurrency().getCurrencyID())) {
				result = price.getPrice() * getQuantity();
				break;
			}
		}
		if (taxIncluded) {
			result += getTax(currencyID);
		}
		return result;
	}
	
	/**
	 * A name in the application language wins and ends the loop. Otherwise the last name in the
	 * item's own language is kept, and with neither the result is "". Every name needs a non-null
	 * language.
	 */
	public String getName() {
		String result = "";
		for (Name name : getNames()) {
			if (name.getLanguage().equals(this.getLanguage())) {
				result = name.getName();
			}
			if (name.getLanguage().equals(AppConfig.getInstance().getApplicationLanguage().getCode())) {
				result = name.getName();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same language choice as getName, applied to units.
	 */
	public String getUnit() {
		String result = "";
		for (Unit unit : getUnits()) {
			if (unit.getLanguage().equals(this.getLanguage())) {
				result = unit.getUnit();
			}
			if (unit.getLanguage().equals(AppConfig.getInstance().getApplicationLanguage().getCode())) {
				result = unit.getUnit();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Takes the first tax row in the currency times the quantity, or 0 when none matches.
	 */
	public float getTax(String currencyID) {
		float result = 0;
		for (Tax tax : getTaxes()) {
			if (currencyID.equals(tax.getCurrency().getCurrencyID())) {
				result = tax.getTax() * getQuantity();
				break;
			}
		}
		return result;
	}
	public ForeignCollection<Name> getNames() {
		return names;
	}
	public void setNames(ForeignCollection<Name> names) {
		this.names = names;
	}
	public ForeignCollection<Unit> getUnits() {
		return units;
	}
	public void setUnits(ForeignCollection<Unit> units) {
		this.units = units;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getLanguage() {
		return language;
	}
	
}
