/*
 * Reads one country from JSON: the "tax" entry maps tax categories to percentages, and every other
 * entry maps a language code to a title. getTitle tries the app's current language first, then the
 * default language, and returns null if both are missing.
 */
package com.tallera.android.lib.pages.cart;

import com.tallera.android.lib.application.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class Country
{
	private static final String ATTRIBUTE_NAME_TAX = "tax";
	
	public static final String DEFAULT_TAX_CATEGORY = "default";
	
	private String id;
	private String defaultLang;
	private Map<String, String> titleMap = new HashMap<String, String>();
	private Map<String, Float> taxMap = new HashMap<String, Float>();
	
	public Country (String id, JSONObject jsonObject, String defaultLang)
	{
		this.id = id;
		this.defaultLang = defaultLang;
		
		JSONObject taxesJsonObject = (JSONObject) jsonObject.get(ATTRIBUTE_NAME_TAX);
		if (taxesJsonObject != null)
		{
			for (Object taxCategory : taxesJsonObject.keySet())
			{
				float taxPercentage = ((Number) taxesJsonObject.get(taxCategory)).floatValue();
				taxMap.put(taxCategory.toString(), taxPercentage);
			}
			
			// Removing the tax entry changes the caller's object, and it lets the loop below cast
			// every remaining value to a String.
			jsonObject.remove(ATTRIBUTE_NAME_TAX);
		}
		
		for (Object langObj : jsonObject.keySet())
		{
			String lang = (String) jsonObject.get(langObj);
			titleMap.put(langObj.toString(), lang);
		}
	}
	
	public String getTitle()
	{
		String title = titleMap.get(AppConfig.getInstance().getApplicationLanguage().getCode());
		if (title == null) {
			title = titleMap.get(defaultLang);
		}
		
		return title;
	}
	
	public Map<String, Float> getAllTaxes()
	{
		return taxMap;
	}
	
	/**
	 * Example: with taxes {default: 21}, "food" is missing, so the call recurses with "default"
	 * and returns 21. If "default" is missing too, that call returns 0 and the recursion stops.
	 */
	public float getCountryTax(String category)
	{
		float tax = 0.0f;
		if (taxMap.containsKey(category))
		{
			tax = taxMap.get(category);
		}
		else if (category.equals(DEFAULT_TAX_CATEGORY))
		{
			tax = 0;
		}
		else
		{
			tax = getCountryTax(DEFAULT_TAX_CATEGORY);
		}
		
		return tax;
	}
	
	public String getId()
	{
		return this.id;
	}
}
