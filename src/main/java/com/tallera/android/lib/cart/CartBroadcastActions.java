/*
 * Builds broadcast action names scoped to the application's package and sends plain broadcasts
 * when cart-related data changes. The static fields are computed when the class is first loaded,
 * so TalleraApplication.getInstance() must already be set up by then. Example: a package named
 * com.example.app gives "com.example.app_currencychanged_intentaction".
 */
package com.tallera.android.lib.cart;

import android.content.Intent;

import com.tallera.android.lib.TalleraApplication;

/**
 * Class to handle and send broadcasts related to the cart functionality
 * @category Cart
 */
public class CartBroadcastActions {
	
	//Event thrown when the current currency changes.
	public static final String INTENT_ACTION_CURRENCY_CHANGED=TalleraApplication.getInstance().getPackageName()+"_currencychanged_intentaction";
	
	//Event thrown when the cart content changes
	public static final String INTENT_ACTION_CART_CONTENT_CHANGED=TalleraApplication.getInstance().getPackageName()+"_cartcontentchanged_intentaction";
	
	//Event thrown when customer lists changes
	public static final String INTENT_ACTION_CUSTOMERS_CHANGED=TalleraApplication.getInstance().getPackageName()+"_customerschanged_intentaction";
	
	//Event thrown when ordes lists changes
	public static final String INTENT_ACTION_ORDERS_CHANGED=TalleraApplication.getInstance().getPackageName()+"_orderschanged_intentaction";
	
	/**
	 * The intent carries only the action and no extras, so receivers must reload whatever state
	 * they show.
	 */
	public static void sendBroadcast(String action){
		Intent intent=new Intent(action);
		TalleraApplication.getInstance().sendBroadcast(intent);
	}
}
