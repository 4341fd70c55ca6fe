/*
 * Stand-in for the store's in-app billing service (version 3), which AbstractTalleraBilling binds
 * with the action com.android.vending.billing.InAppBillingService.BIND in the store's package; where
 * no store is installed, a test hands this service's binder in for that intent. Nothing is paid here:
 * no product is owned until a test's own call to markBought, every product is listed at one test
 * price, and the purchase screen (BillingStandInActivity) always answers as a user who cancelled.
 * Owned purchases are kept in the app's preferences.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandInService extends Service {

	private static final String TAG = "BillingStandInService";

	private static final String PREFERENCES_NAME = "billing_stand_in_purchases";

	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The one price of every product: 0.99 in the currency of the device's locale. */
	private static final BigDecimal LIST_PRICE = new BigDecimal("0.99");

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {

			String price = NumberFormat.getCurrencyInstance().format(LIST_PRICE);
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Every id asked for gets an entry with only productId and price; the store lists
				// known products only and adds fields such as title and description.
				details.add("{\"productId\": " + JSONObject.quote(sku) + ", \"price\": " + JSONObject.quote(price) + "}");
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {

			Intent purchaseScreen = new Intent(BillingStandInService.this, BillingStandInActivity.class);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			// Always answers 0, even for an owned product, where the store gives 7 (already
			// owned).
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {

			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> purchases = new ArrayList<String>();
			for (Map.Entry<String, ?> purchase : ownedPurchases(BillingStandInService.this).getAll().entrySet()) {
				items.add(purchase.getKey());
				purchases.add((String) purchase.getValue());
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			// No INAPP_DATA_SIGNATURE_LIST is put, unlike the store's answer, and type and
			// continuationToken are ignored.
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {

			SharedPreferences purchases = ownedPurchases(BillingStandInService.this);
			try {
				for (Map.Entry<String, ?> purchase : purchases.getAll().entrySet()) {
					if (new JSONObject((String) purchase.getValue()).getString("purchaseToken").equals(purchaseToken)) {
						purchases.edit().remove(purchase.getKey()).commit();
						return RESULT_OK;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "consumePurchase", e);
				return RESULT_ERROR;
			}
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	/**
	 * For tests only: records productId as bought by this app, so that getPurchases lists it until
	 * it is consumed.
	 */
	public static void markBought(Context context, String productId) {

		String purchase = "{\"productId\": " + JSONObject.quote(productId) + ", \"purchaseToken\": " + JSONObject.quote(UUID.randomUUID().toString()) + "}";
		ownedPurchases(context).edit().putString(productId, purchase).commit();
	}

	/**
	 * Owned purchases: product id to the JSON of its purchase.
	 */
	private static SharedPreferences ownedPurchases(Context context) {

		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
