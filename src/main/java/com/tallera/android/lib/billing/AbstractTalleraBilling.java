/*
 * Binds to the Play Store in-app billing service at construction, but only when the billing
 * permission is granted and the Google Play services package is installed, and exposes purchase,
 * ownership, price and consume calls over that binder. Every service call first checks that the
 * binder has arrived through the connection callback, so callers should wait for the bind listener
 * before using them. A purchase runs in two halves: startPurchase launches the buy flow and stores
 * the consume flag, then the host activity forwards its result to onActivityResult, which passes
 * success to the subclass's onPurchase and reports anything else as a failed billing end. destroy
 * releases the binding.
 */
package com.tallera.android.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Abstract billing class. Implements base functionality
 * @category Billing
 */
public abstract class AbstractTalleraBilling{

	public static final String PURCHASE_TYPE_INAPP = "inapp";
	public static final String BUNDLE_TAG_RESPONSE_CODE="RESPONSE_CODE";
	
	/**
	 * Version passed to the buy and consume calls; getPurchaseToken and getItemPrice pass the same
	 * value as the literal 3.
	 */
	public static final int BILLING_API_LEVEL = 3;
	
	public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned
	
	/**
	 * Assigned only by the connection callbacks, so it is non-null between onServiceConnected and
	 * onServiceDisconnected; every public service call throws while it is null.
	 */
	protected IInAppBillingService billingService=null;
	
	//Activity this object is instantiated
	protected Context activity;
	
	//Listener for billing service bind. Can be set zero or more times.
	private BillingBindListener bindListener=null;
	//Listener for billing operation end.
	protected BillingEndListener billingEndListener=null;
	/**
	 * Assigned only in the constructor from the result of bindService, so it reports whether the
	 * bind request was accepted, not whether the connection is currently up.
	 */
	private boolean isBinded = false;

	/**
	 * The same instance is handed to bindService and unbindService; the framework matches the
	 * binding by this object.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			billingService=null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy so later calls go to the service process.
			billingService=IInAppBillingService.Stub.asInterface(service);
			
			//Call listener if was registered to a bind event
			if(bindListener!=null){
				bindListener.onBillingBind();
				// The bind listener is one-shot: it is cleared after firing, so a later reconnect
				// does not call it again.
				bindListener=null;
			}
			
		}
	};

	public boolean isBinded(){
		return isBinded;
	}

	private String productID=null;
	
	private String payLoad=null;
	
	/**
	 * Read by the subclass's onPurchase to decide whether to consume the item right after a
	 * successful purchase.
	 */
	protected boolean consumeOnPurchase=false;
	
	/**
	 * Creates new tallera billing object. To use this object you have to ensure that the client has the
	 * necessary billing permission set in the manifest xml (uses-permission android:name="com.android.vending.BILLING")
	 * @param activity The calling activity
	 */
	public AbstractTalleraBilling(Context activity){
		this.activity=activity;
		// When the check fails no bind is attempted, billingService stays null and every service
		// call throws.
		if(isSupportGPlayBilling()) {
			Intent it = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Restricting the intent to the Play Store package makes it explicit, so only that
			// app's service can receive the bind.
			it.setPackage("com.android.vending");
			isBinded = this.activity.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private boolean isSupportGPlayBilling(){
		boolean ret = false;
		//Check that the BILLING permission is granted
		boolean billA = activity.checkCallingOrSelfPermission("com.android.vending.BILLING") == 0;
		//Check that Google Play services is installed
		if (billA){

			try {
				// Only whether the lookup succeeds matters: a missing package throws, the catch
				// swallows it and ret stays false.
				int versionCode = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
				ret = true;
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public void destroy(){
		if(serviceConnection!=null){
			// Must be called from the owner's teardown to release the binding made in the
			// constructor.
			activity.unbindService(serviceConnection);
		}
	}
	
	/**
	 * Start a purchase with google play. Checks that the billing service is not null and the payload is
	 * not null or empty.
	 * @param productID The product id (sku) to purchase
	 * @param payLoad Developer payload sent with the purchase. It cannot be null or empty.
	 * @param billingRequestCode Request code
	 * @param consumeOnPurchase If set, the purchase will be consumed after it completes
	 */
	public void startPurchase(String productID,String payLoad, int billingRequestCode, boolean consumeOnPurchase) throws Exception{
		// Precondition: the service must have connected; see setBindListener for waiting on that.
		if(billingService==null){
			throw new Exception("Billing service not connected yet.");
		}
		// TextUtils.isEmpty covers both null and the empty string.
		if(TextUtils.isEmpty(payLoad)){
			throw new NullPointerException("Payload == null or \"\".");
		}
		
		Bundle buyIntentBundle = billingService.getBuyIntent(BILLING_API_LEVEL, activity.getPackageName(), productID, PURCHASE_TYPE_INAPP, payLoad);
		// The default of 0 equals BILLING_RESPONSE_RESULT_OK, so a bundle without a response code
		// is treated as success.
		int response = buyIntentBundle.getInt(BUNDLE_TAG_RESPONSE_CODE, 0);
		if(response!=BILLING_RESPONSE_RESULT_OK){
			throw new Exception("getBuyIntent response "+response+".");
		}
		
	    final String KEY_BUY_INTENT = "BUY_INTENT";
	    // The context is cast to Activity here, so the object must have been built with an
	    // Activity; the result comes back to that activity's onActivityResult with
	    // billingRequestCode.
	    PendingIntent pendingIntent = buyIntentBundle.getParcelable(KEY_BUY_INTENT);
	    ((Activity) activity).startIntentSenderForResult(pendingIntent.getIntentSender(), billingRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

		// The fields are stored only after the flow launched; if any earlier step throws, the
		// previous consume flag stays in place.
		this.payLoad=payLoad;
		this.productID=productID;
		this.consumeOnPurchase=consumeOnPurchase;
	}
	
	/**
	 * Must be called inside implementation's <code>onActivityResult</code>. The data intent will be supplied
	 * to the method onPurchase, wich must be implemented.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent dataIn) {
		// requestCode is not checked here, so the caller must forward only results for the billing
		// request code.
		if(resultCode == Activity.RESULT_OK) {
			onPurchase(dataIn);
		}else{
			if(billingEndListener!=null){
				billingEndListener.onBillingEnd(false);
			}
		}
	}
	
	/**
	 * Sets the listener to be called after billing service binds. A later call replaces a pending listener.
	 * If the bind was completed the call is made immediately.
	 * @param bindListener The listener to be called on service bind.
	 */
	public void setBindListener(BillingBindListener bindListener){
		// When already bound, the listener runs at once on the caller's thread and is not stored;
		// otherwise it replaces any pending one and runs from onServiceConnected.
		if(billingService!=null){
			bindListener.onBillingBind();
			this.bindListener=null;
		}else{
			this.bindListener=bindListener;
		}
	}
	
	/**
	 * Sets the listener to be called after billing finishes.
	 * @param billingResultListener The listener to be called on billing end
	 */
	public void setBillingEndLister(BillingEndListener billingResultListener){
		this.billingEndListener=billingResultListener;
	}
	
	/**
	 * Listener to be called when billing results are received.
	 */
	public interface BillingEndListener{
		public void onBillingEnd(boolean success);
		public void onException(Throwable e);
	}
	
	/**
	 * Listener called when billing service bind is completed.
	 */
	public interface BillingBindListener{
		public void onBillingBind();
	}	
	
	/**
	 * This method has to be implemented to handle the onActivityResult from calling the billing intent.
	 * It's corresponding to onActivityResult callback of the <code>Activity</code>.
	 * @param data
	 */
	public abstract void onPurchase(Intent data);
	
	/**
	 * Check if an item is already purchased.
	 * @param itemRef Product reference
	 * @return Purchased or not
	 * @throws <br>
	 * Exception if service reject item.
	 */
	public boolean isItemOwned(String itemRef) throws Exception{
		if(billingService==null){
			throw new Exception("Billing service not connected yet.");
		}
		// Relies on getPurchaseToken returning null when no owned purchase matches the item.
		return getPurchaseToken(itemRef)!=null;
	}
	
	/**
	 * Retrieve the purchase token of an already purchased item. Applicable for already purchased items
	 * which are not consumed.
	 * @param itemRef Product reference
	 * @return Purchase token, or null if not found
	 * @throws Exception if service reject item
	 */
	public String getPurchaseToken(String itemRef) throws Exception{
		if(billingService==null){
			throw new Exception("Billing service not connected yet.");
		}
		
		String ret=null;
		String continueTk=null;
		// Pages through owned in-app purchases, since each response can hold only part of the
		// list. Example: if the item is on the second page, the first call with a null token finds
		// no match and returns token T, and the second call with T finds it and breaks; a null
		// continuation token ends the loop.
		do {
			Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", continueTk);
			int result = ownedItems.getInt("RESPONSE_CODE");
			if(result!=BILLING_RESPONSE_RESULT_OK){
				throw new Exception("getPurchases response "+result+".");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> itemsList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			continueTk = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			
			// The item and data lists are parallel, so the index of the SKU selects its JSON
			// purchase record.
			int idx = itemsList.indexOf(itemRef);
			if(idx!=-1){
				String inAppDataStr = purchaseDataList.get(idx);
				JSONObject o = new JSONObject(inAppDataStr);
				// getString throws JSONException if the record has no purchaseToken; that
				// propagates to the caller.
				ret = o.getString("purchaseToken");
				break;
			}
		} while (continueTk!=null);
		
		return ret;
	}
	
	/**
	 * Return the item price related to the given in app purchase reference
	 * @param inAppPurchaseRef The item in app reference
	 * @return The item price
	 * @throws Exception if service reject item
	 */
	public String getItemPrice(String inAppPurchaseRef) throws Exception{
		if(billingService==null){
			throw new Exception("Billing service not connected yet.");
		}
		
		// The details query is built for this single SKU only.
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(inAppPurchaseRef);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
		
		int result = skuDetails.getInt("RESPONSE_CODE");
		if(result!=BILLING_RESPONSE_RESULT_OK){
			throw new Exception("getPurchases response "+result+".");
		}
		ArrayList<String> skdDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		//Only the first details entry is used
		for (String thisResponse : skdDetailsList) {
			JSONObject object = new JSONObject(thisResponse);
			String price = object.getString("price");
            return price;
		}
		throw new Exception("No price found for item "+inAppPurchaseRef+".");
	}
	
	/**
	 * Consume a purchased item. Applicable for purchased items which are consumed, so that
	 * they can be purchased more than once.
	 * @param purchaseToken Product order receipt
	 * @return Response result. Output codes:
	 * <br> BILLING_RESPONSE_RESULT_OK | BILLING_RESPONSE_RESULT_ERROR | BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
	 * @throws Exception if service reject item
	 */
	public int consume(String purchaseToken) throws Exception{
		if(billingService==null){
			throw new Exception("Billing service not connected yet.");
		}
		// Returns the service's response code as is, without throwing on a non-OK code; the caller
		// decides what to do with it.
		return billingService.consumePurchase(BILLING_API_LEVEL, activity.getPackageName(), purchaseToken);
	}
	
}
