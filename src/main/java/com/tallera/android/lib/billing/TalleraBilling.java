/*
 * Handles the purchase result intent passed on from onActivityResult, optionally consumes the
 * bought item, and reports the outcome to the end listener. Success is reported only when the
 * result code is OK, the purchase JSON parses, and, if consuming was requested at startPurchase,
 * consumePurchase returns OK. Any failure on the way is reported to the listener as an exception
 * followed by a failed end.
 */
package com.tallera.android.lib.billing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Controller to be used to start a purchase in application billing. It uses the billing external api, and provides
 * an easy interface to call it. For use this class ensure that the app has the correct permission set in the manifest.
 * @category Billing
 */
public class TalleraBilling extends AbstractTalleraBilling{
	
	/**
	 * 
	 * @param activity The calling activity
	 */
	public TalleraBilling(Context activity){
		super(activity);
	}

	public void onPurchase (Intent data) {
		// The default 0 equals BILLING_RESPONSE_RESULT_OK, so an intent with no code is treated as
		// OK and the JSON parsing decides.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		System.out.println();
		
		if (responseCode == BILLING_RESPONSE_RESULT_OK) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				// getString and getLong throw when a key is missing, which sends control to the
				// catch; only orderId is treated as optional.
				String sku = jo.getString("productId");
				String orderId = "";
				if(jo.has("orderId")){
					orderId = jo.getString("orderId");
				}
				String token = jo.getString("purchaseToken");
				String payLoad = jo.getString("developerPayload");
				Long purchaseTime = jo.getLong("purchaseTime");
				
				// The flag was stored on this object by startPurchase before the purchase flow was
				// shown.
				if(consumeOnPurchase) {
					// consume calls the service synchronously and throws if it is no longer
					// connected; both cases land in the catch below.
					int result = consume(token);
					if(result!=BILLING_RESPONSE_RESULT_OK){
						throw new Exception("consumePurchase result "+result+".");
					}
					if(billingEndListener!=null){
						billingEndListener.onBillingEnd(true);
					}
				}else{
					if(billingEndListener!=null){
						billingEndListener.onBillingEnd(true);
					}
				}
				
			}
	        catch (Exception e) {
	        	e.printStackTrace();
				// The listener gets the exception first and then the failed end, so it sees two
				// callbacks for one failure.
				if(billingEndListener!=null){
					billingEndListener.onException(e);
					billingEndListener.onBillingEnd(false);
				}
			}
		} else {
			if(billingEndListener!=null){
				billingEndListener.onBillingEnd(false);
			}
		}
	}
}
