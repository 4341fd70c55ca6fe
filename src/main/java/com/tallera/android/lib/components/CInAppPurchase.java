package com.tallera.android.lib.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixmevik.miscandroid.SHA1Simple;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.InAppProduct;
import com.tallera.android.lib.billing.AbstractTalleraBilling;
import com.tallera.android.lib.billing.TalleraBilling;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * A button that buys an in-app product; its description goes from loading to default (with price),
 * owned, or error as billing answers.
 */
public class CInAppPurchase extends Component {
	/* Keys. */
	private static final String COMPONENT_KEY_PRODUCT_ID = "product_id";
	private static final String COMPONENT_KEY_PHOTO = "photo";
	private static final String COMPONENT_KEY_ICON = "icon";
	private static final String COMPONENT_KEY_TITLE = "title";
	private static final String COMPONENT_KEY_DESCRIPTION_LOADING = "description_loading";
	private static final String COMPONENT_KEY_DESCRIPTION_DEFAULT = "description_default";
	private static final String COMPONENT_KEY_DESCRIPTION_OWNED = "description_owned";
	private static final String COMPONENT_KEY_DESCRIPTION_ERROR = "description_error";
	
	/* Component constants. */
	public static final int VERSION = 1;
	
	/* Attributes. */
	private TalleraBilling billing = null;
	private String payload = null;
	
	/* Constructors. **/
	public CInAppPurchase(@SuppressWarnings("unchecked") JSONObject componentJSONObject, Tab parentTab) {
		super(componentJSONObject, parentTab);
	}
	
	
	
	
	/* Public methods. **/
	
	@Override
	public View getView(final Context context, final ViewGroup root, @SuppressWarnings("unused") final ComponentPageFragment fragment) {
		/* If is not visible, return null. */
		if (!isVisible()) {
			return null;
		}
		
		/* If is not compatible, return null. */
		if (!isCompatible()) {
			return null;
		}
		
		/* Initialize the result view. */
		FrameLayout result;
		
		/* Check if the product exists. */
		final InAppProduct product = AppConfig.getInstance().getInAppProduct(getProductID());
		if (product == null) { /* Return the error view. */
			// The error view is used when the product ID is not in the app config.
			result = CButton.initView(context, root, getPreviousSiblingType(), getNextSiblingType(), getTitle(), getPhoto(), getIcon(), getDescriptionError());
		}
		else {
			/* Inflate the button. */
			result = CButton.initView(context, root, getPreviousSiblingType(), getNextSiblingType(), getTitle(), getPhoto(), getIcon(), getDescriptionLoading());
			final View rltButton = result.findViewById(R.id.overlayLayout);
			/* Save the component in the button. */
			rltButton.setTag(this);
			
			/* Get the description layout. */
			final RelativeLayout descLayout = (RelativeLayout)result.findViewById(R.id.cbutton_rltDescription);
			
			/* Check billing. */
			if (billing == null) {
				billing = new TalleraBilling((Activity)context);
			}
			
			// A billing object that is not bound is dropped so the next getView or click creates a
			// new one.
			if (!billing.isBinded()) {
				billing = null;
				
				/* Return error view. */
				CButton.initDescription(descLayout, getDescriptionError(), context);
			}
			else {
				/* Setup bind listener. */
				billing.setBindListener(new AbstractTalleraBilling.BillingBindListener() {
					@Override
					public void onBillingBind() {
						try {
							/* Check if the item has been previously purchased. */
							if (billing.isItemOwned(getProductID())) {
								/* Return the owned view. */
								
								CButton.initDescription(descLayout, getDescriptionOwned(), context);
							} else {
								/* Return the default view. */
								ButtonDescription defaultDescription = getDescriptionDefault();
								// The item price fills the default description's text arguments; a
								// missing description_default key makes this throw and shows the
								// error description.
								defaultDescription.setTextArguments(billing.getItemPrice(getProductID()));
								
								CButton.initDescription(descLayout, defaultDescription, context);
								
								rltButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										/* Check billing. */
										if (billing == null) {
											billing = new TalleraBilling((Activity)context);
										}
										
										if (!billing.isBinded()) {
											billing = null;
											showCommonError(context);
										} else {
											/* Setup end listener. */
											billing.setBillingEndLister(new AbstractTalleraBilling.BillingEndListener() {
												private Throwable exception = null;
												
												@Override
												public void onException(Throwable error) {
													exception = error;
												}
												
												@Override
												public void onBillingEnd(boolean success) {
													/* Check if the purchase was successful. */
													if (success) {
														/* Apply symbol changes. */
														Map<String, String> setSymbols = product.getSetSymbols();
														Set<String> removeSymbols = product.getRemoveSymbols();
														
														/* Display flag. */
														boolean displayAll = false;
														
														/* Apply symbol changes. */
														SymbolManager symbolManager = SymbolManager.getInstance();
														for (String symbolName : setSymbols.keySet()) {
															// The || keeps displayAll true once any symbol
															// change asks for a refresh; one broadcast is sent
															// after all changes.
															displayAll = (symbolManager.setSymbol(symbolName, setSymbols.get(symbolName), true, false) || displayAll) ? true : false;
														}
														
														for (String symbolName : removeSymbols) {
															displayAll = (symbolManager.removeSymbol(symbolName, false) || displayAll) ? true : false;
														}
														
														/* Send symbols changed intent. */
														if (displayAll) {
															Intent symbolsChangedIntent = new Intent(SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED);
															TalleraApplication.getInstance().sendBroadcast(symbolsChangedIntent);
														}
														
													} else {
														// A failed purchase without an exception, such as a
														// user cancel, shows no dialog.
														if (exception != null) {
															/* Show common error dialog. */
															showCommonError(context);
														}
													}
													
													System.out.println("BILLING END: " + success);
												}
											});
											
											/* Setup bind listener. */
											billing.setBindListener(new AbstractTalleraBilling.BillingBindListener() {
												@Override
												public void onBillingBind() {
													try {
														/* Start the purchase. */
														billing.startPurchase(getProductID(), getPayLoad(), getRequestCode(), product.getConsume());
													} catch (Exception e) {
														showCommonError(context);
														e.printStackTrace();
													}
												}
											});
										}
									}
								});
							}
						} catch (Exception e) {
							/* In case of an error display the error description. */
							CButton.initDescription(descLayout, getDescriptionError(), context);
							e.printStackTrace();
						}
					}
				});
			}
			
			System.out.println("8");
		}
		
		
		return result;
	}
	
	/**
	 * Show a common error dialog if a payment error has happened.
	 * 
	 * @param context The current context.
	 */
	private void showCommonError(final Context context) {
		StringManager stringManager = StringManager.getInstance();
		new AlertDialog.Builder(context).setTitle(stringManager.getString("dialog_error")).setMessage(stringManager.getString("dialog_error_retry")).setPositiveButton(stringManager.getString("dialog_ok"), null).show();
	}
	
	@Override
	public String receiveCommand(@SuppressWarnings("unused") Context context, @SuppressWarnings("unused") String command) {
		return null;
	}

	@Override
	public boolean isCompatible() {
		return VERSION >= getCompatibility() ? true : false;
	}
	
	public String getProductID() {
		return (String)getJsonObject().get(COMPONENT_KEY_PRODUCT_ID);
	}

	public String getPayLoad() {
		if (payload == null){
			try{
				// Computed once per component: current time plus product ID, hashed; stays null if
				// hashing throws.
				payload = SHA1Simple.SHA1(System.currentTimeMillis() + getProductID());
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return payload;
	}

	public String getPhoto() {
		return (String)getJsonObject().get(COMPONENT_KEY_PHOTO);
	}
	
	public String getIcon() {
		return (String)getJsonObject().get(COMPONENT_KEY_ICON);
	}
	
	public String getTitle() {
		return (String)getJsonObject().get(COMPONENT_KEY_TITLE);
	}
	
	public ButtonDescription getDescriptionLoading() {
		/* Check if the description exists. */
		if (!getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION_LOADING)) {
			return null;
		}
		
		/* Return the description. */
		return new ButtonDescription((JSONObject)getJsonObject().get(COMPONENT_KEY_DESCRIPTION_LOADING));
	}
	
	public ButtonDescription getDescriptionDefault() {
		/* Check if the description exists. */
		if (!getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION_DEFAULT)) {
			return null;
		}
		
		/* Return the description. */
		return new ButtonDescription((JSONObject)getJsonObject().get(COMPONENT_KEY_DESCRIPTION_DEFAULT));
	}
	
	public ButtonDescription getDescriptionOwned() {
		/* Check if the description exists. */
		if (!getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION_OWNED)) {
			return null;
		}
		
		/* Return the description. */
		return new ButtonDescription((JSONObject)getJsonObject().get(COMPONENT_KEY_DESCRIPTION_OWNED));
	}
	
	public ButtonDescription getDescriptionError() {
		/* Check if the description exists. */
		if (!getJsonObject().containsKey(COMPONENT_KEY_DESCRIPTION_ERROR)) {
			return null;
		}
		
		/* Return the description. */
		return new ButtonDescription((JSONObject)getJsonObject().get(COMPONENT_KEY_DESCRIPTION_ERROR));
	}
	
	/**
	 * Return a request code for the purchase, derived from the hash of the product ID and the payload.
	 */
	public int getRequestCode() {
		// Negating makes most values positive, but Integer.MIN_VALUE stays negative, giving a
		// negative result.
		int value = (getProductID() + getPayLoad()).hashCode();
		
		if (value < 0) {
			value = -value;
		}
		
		// Keeps the code below 65535, e.g. hash 70000 gives 4465.
		return value % 65535;
	}

	/** Must call from the app that is implementing the fragment so that we can grab 
	 * 	onActivityResult and pass it to the billing.
	 *
	 * @param requestCode An int to specify a callback request param
	 * @param resultCode	An int to indicate success of request
	 * @param intent	An Intent that will be passed back to the Activity through
	 * 					onActivityResult (Bundle data)
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results arrive only when the hosting activity forwards onActivityResult here.
		if (billing != null) {
			billing.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/** Destroys the billing connection. */
	public void destroyBilling() {
		// Clearing the field makes the next getView create a fresh billing connection.
		if (billing != null) {
			billing.destroy();
			billing = null;
		}
	}
	
}
