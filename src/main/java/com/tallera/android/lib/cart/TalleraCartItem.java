/*
 * A plain holder for a catalogue item: ids, name, icon, page, unit, price and tax maps and a
 * country tax id. Values are fixed at construction and exposed through getters only, with no
 * ORMLite mapping.
 */
package com.tallera.android.lib.cart;

import java.util.Map;

public class TalleraCartItem {
	
	/**
	 * Column name constants, none of them used inside this class; the tax_ and price_ values are
	 * prefixes, not whole names.
	 */
	public final static String COLUMN_NAME_ID = "id";
	public final static String COLUMN_NAME_EAN = "ean";
	public final static String COLUMN_NAME_CUSTOM_ID = "custom_id";
	public final static String COLUMN_NAME_NAME = "name";
	public final static String COLUMN_NAME_ICON = "icon";
	public final static String COLUMN_NAME_PAGE = "page";
	public final static String COLUMN_NAME_UNIT = "unit";
	public final static String COLUMN_NAME_TAX_PREFIX = "tax_";
	public final static String COLUMN_NAME_PRICE_PREFIX = "price_";
	public final static String COLUMN_NAME_COUNTRY_TAX_ID = "country_tax_id";
    
	private String id;
	private String ean;
	private String customID;
	private String name;
	private String icon;
	private String page;
	private String unit;
	private Map<String, Float> prices;
	private Map<String, Float> taxes;
	private String countryTaxId;
	
	/**
	 * The maps are stored as given, not copied, so later changes by the caller show through
	 * getPrices and getTaxes.
	 */
	public TalleraCartItem(String id, String ean, String customID, String name, String icon, String page, String unit, Map<String, Float> prices, Map<String, Float> taxes, String countryTaxId) {
		this.id = id;
		this.ean = ean;
		this.customID = customID;
		this.name = name;
		this.icon = icon;
		this.page = page;
		this.unit = unit;
		this.prices = prices;
		this.taxes = taxes;
		this.countryTaxId = countryTaxId;
	}

	public String getId() {
		return id;
	}

	public String getEan() {
		return ean;
	}

	public String getCustomID() {
		return customID;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getPage() {
		return page;
	}

	public String getUnit() {
		return unit;
	}

	public Map<String, Float> getPrices() {
		return prices;
	}

	public Map<String, Float> getTaxes() {
		return taxes;
	}

	public String getCountryTaxId() {
		return countryTaxId;
	}
	
	

}
