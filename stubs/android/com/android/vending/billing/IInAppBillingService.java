/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the interface (AIDL) of the store's
 * in-app billing service, version 3, which no repository serves. Written from its one caller,
 * billing/AbstractTalleraBilling: the four methods it calls and Stub.asInterface. The answering
 * side in the tests is BillingStandInService; its binder is local, so no calls cross processes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/**
	 * @param skusBundle ITEM_ID_LIST: the product ids asked for
	 * @return RESPONSE_CODE, and DETAILS_LIST: one JSON object per known product (productId, price)
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * @return RESPONSE_CODE, and when it is 0 BUY_INTENT: the PendingIntent of the purchase screen,
	 *         whose activity result carries RESPONSE_CODE, INAPP_PURCHASE_DATA and
	 *         INAPP_DATA_SIGNATURE
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * @return RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST (product ids), INAPP_PURCHASE_DATA_LIST (JSON
	 *         of each purchase: productId, purchaseToken) and INAPP_CONTINUATION_TOKEN (none: no
	 *         more pages)
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * @return 0 when the purchase was consumed, 8 when no owned purchase has the token
	 */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * The service side: a binder that is its own interface.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {

			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The interface of a binder of this process; null for a binder of another process (the
		 * stand-in carries no calls across processes).
		 */
		public static IInAppBillingService asInterface(IBinder obj) {

			// A null binder throws NullPointerException here, where the generated AIDL asInterface
			// returns null.
			return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {

			return this;
		}
	}
}
