/*
 * Parses a titled group of customers from JSON: each key of the "customers" object becomes a
 * customer's id, and its value is handed to CommonCustomer. getCustomers returns the internal list
 * itself.
 */
package com.tallera.android.lib.pages.cart;

import com.tallera.android.lib.cart.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class CustomersCategory {

	private static final String ATTRIBUTE_NAME_TITLE = "title";
	private static final String ATTRIBUTE_NAME_CUSTOMERS = "customers";
	
	private String title;
	private List<Customer> customers = new ArrayList<Customer>();
	
	public CustomersCategory (JSONObject jsonObject)
	{
		title = (String) jsonObject.get(ATTRIBUTE_NAME_TITLE);
		
		JSONObject customersObj = (JSONObject) jsonObject.get(ATTRIBUTE_NAME_CUSTOMERS);
		// A missing "customers" entry throws NullPointerException. List order follows the JSON
		// object's key iteration, not the order in the file.
		for (Object customerKey : customersObj.keySet())
		{
			JSONObject customerObj = (JSONObject) customersObj.get(customerKey);
			customers.add(new CommonCustomer(customerKey.toString(), customerObj));
		}
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public List<Customer> getCustomers()
	{
		return customers;
	}
}
