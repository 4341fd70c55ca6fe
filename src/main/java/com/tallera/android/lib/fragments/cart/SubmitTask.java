/*
 * Submits a saved order to the cart page's URL as one JSON POST in the background, then updates
 * local state from the server's JSON reply. onPreExecute hides the keyboard and shows a progress
 * dialog that cannot be cancelled. doInBackground first checks that every order item still exists
 * in the items database; only then does it build the body from the currency, language, taxes,
 * total, customer, symbols, options and items, send it, and wrap the reply in SubmitResult. Any
 * Throwable is returned instead of being thrown. onPostExecute dismisses the dialog and shows an
 * error on failure; on success it calls the subclass hook, marks the order sent and saves it,
 * stores an unknown customer, then shows the message and/or opens the returned URL and resets the
 * cart pager.
 */
package com.tallera.android.lib.fragments.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.cart.CartItemsDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.cart.TalleraCartItem;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.Price;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.Tax;
import com.tallera.android.lib.cart.Unit;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.pages.cart.CommonCustomer;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.android.lib.pages.cart.CustomersCategory;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public abstract class SubmitTask extends AsyncTask<Object, Object, Object> {
	
	/**
	 * Wraps the server reply: result is false when the "result" key is missing, and message and
	 * url are null when absent; a non-Boolean "result" throws ClassCastException, which
	 * doInBackground's catch turns into a Throwable result.
	 */
	private class SubmitResult {
		public static final String JSON_KEY_RESULT = "result";
		public static final String JSON_KEY_MESSAGE = "message";
		private static final String JSON_KEY_URL = "url";
		
		private boolean result = false;
		private String message = null;
		private String url = null;
		
		public SubmitResult(JSONObject json){
			if (json.containsKey(JSON_KEY_RESULT)) {
				result = (Boolean)json.get(JSON_KEY_RESULT);
			}
			message = (String)json.get(JSON_KEY_MESSAGE);
			url = (String)json.get(JSON_KEY_URL);
		}
		
		public boolean getResult() {
			return result;
		}
		
		public String getMessage(){
			return message;
		}
		
		public String getUrl() {
			return url;
		}
	}

	private CartFragment cartFragment;
	private ProgressDialog uploadDialog;
	private Activity context;
	
	private SavedOrder order;
	/**
	 * These empty defaults let the three-argument constructor submit no options, so both option
	 * loops add nothing.
	 */
	private Set<CartOptionItem> selectedOptions = new HashSet<CartOptionItem>();
	private Map<CartOptionItem, String> textOptions = new HashMap<>();
	
	public SubmitTask(SavedOrder order, CartFragment cartFragment, Activity context) {
		this.cartFragment = cartFragment;
		this.context = context;
		this.order = order;
	}
	
	/**
	 * The given option collections are stored as passed, and doInBackground reads them later on
	 * the background thread.
	 */
	public SubmitTask(SavedOrder order, CartFragment cartFragment, Activity context, Set<CartOptionItem> selectedOptions, Map<CartOptionItem, String> textOptions) {
		this.cartFragment = cartFragment;
		this.context = context;
		this.order = order;
		this.selectedOptions = selectedOptions;
		this.textOptions = textOptions;
	}
	
	public Activity getActivity() {
		return context;
	}
	
	public CartFragment getCartFragment() {
		return cartFragment;
	}
	
	@Override
	protected void onPreExecute() {
		// The keyboard is hidden before the progress dialog appears on top of the form.
		MiscMethods.hideKeyboard(getActivity());
		
		StringManager sm = StringManager.getInstance();
		
		uploadDialog = new ProgressDialog(getActivity());
		uploadDialog.setTitle(sm.getString(getCartFragment().getCartPage().getTitleSend()));
		uploadDialog.setIndeterminate(true);
		// Non-cancellable so the dialog stays up until onPostExecute dismisses it, whatever the
		// outcome.
		uploadDialog.setCancelable(false);
		uploadDialog.show();			
		
		super.onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... files) {
		// Ends up as either a SubmitResult or the caught Throwable, and onPostExecute branches on
		// that type.
		Object result = null;
		
		try {
			StringManager sm = StringManager.getInstance();
			
			String dbFile = sm.getString(getCartFragment().getCartPage().getFileItemsDB());
			
			CartItemsDBHelper cartItemsDBHelper = CartItemsDBHelper.newInstance(getActivity(), dbFile, null);
			
			//Comprobación de disponibilidad de los productos en el pedido
			boolean orderOK = true;
			
			// Stops at the first item missing from the items database, and one missing item fails
			// the whole order without any request being sent.
			for (OrderItem orderItem : order.getItems()) {
				TalleraCartItem cartItem = cartItemsDBHelper.getItem(orderItem.getItemID());
				if (cartItem == null) {
					orderOK = false;
					
					break;
				}
			}
			
			if (orderOK) {
				// Starts from the app currency and switches to the order's currency when the app
				// has it configured; an order saved in a currency the app no longer lists falls
				// back to the app currency.
				AppCurrency currency = AppConfig.getInstance().getApplicationCurrency();
				
				if (order.getCurrency() != null) {
					AppCurrency otherCurrency = AppConfig.getInstance().getCurrency(order.getCurrency().getCurrencyID());
					if (otherCurrency != null) {
						currency = otherCurrency;
					}
				}		
				
				JSONObject params = new JSONObject();
				
				// When no currency is found, "currency" is sent as null and "price_total" is left
				// out.
				params.put("currency", (currency != null?currency.getID():null));
				
				params.put("lang", AppConfig.getInstance().getApplicationLanguage().getCode());
				
				params.put("params", getCartFragment().getCartPage().getParams());
				
				params.put("add_country_tax", getCartFragment().getCartPage().getAddCountryTax());
				
				// Taxes are sent only for a customer with a country; if no known country matches
				// that ID, an empty "country_taxes" object is sent.
				if (order.getCustomer() != null && order.getCustomer().getCountry() != null) {
					JSONObject countryTaxes = new JSONObject();
					
					for (Country country : getCartFragment().getCountries()) {
						if (order.getCustomer().getCountry().equals(country.getId())) {
							countryTaxes.putAll(country.getAllTaxes());
							break;
						}
					}				
					
					params.put("country_taxes", countryTaxes);
				}
				
				if (currency != null) {
					// The total includes the selected options and the text options, passing only
					// the text options' keys.
					params.put("price_total", order.getPrice(currency.toSavedCurrency(), getCartFragment().getCartPage(), getCartFragment().getCountries(), selectedOptions, textOptions.keySet()));
				}
				
				if (order.getCustomer() != null) {
					CommonCustomer commonCustomer = null;
					List<CustomersCategory> commonCustomerCategories = getCartFragment().getCommonCustomerCategories(); 
					// Every category and customer is scanned with no break, so the last match
					// wins; the cast requires that match to be a CommonCustomer.
					for (CustomersCategory customersCategory : commonCustomerCategories) {
						List<Customer> customers = customersCategory.getCustomers();
						for (Customer customer : customers) {
							if (order.getCustomer().equalsCustomer(customer)) {
								commonCustomer = (CommonCustomer)customer;
							}
						}
					}
					
					JSONObject customerParams = new JSONObject();
					
					// "id" is sent only when the order's customer matches a common customer; the
					// address fields are always sent.
					if (commonCustomer != null) {
						customerParams.put("id", commonCustomer.getCommonID());
					}
					
					customerParams.put("city", order.getCustomer().getCity());
					customerParams.put("company", order.getCustomer().getCompany());
					customerParams.put("company_id", order.getCustomer().getCompanyId());
					customerParams.put("country", order.getCustomer().getCountry());
					customerParams.put("email", order.getCustomer().getEmail());
					customerParams.put("name", order.getCustomer().getName());
					customerParams.put("phone", order.getCustomer().getPhone());
					customerParams.put("state", order.getCustomer().getState());
					customerParams.put("street", order.getCustomer().getStreet());
					customerParams.put("vat_id", order.getCustomer().getVatId());
					customerParams.put("zip", order.getCustomer().getZip());
					
					params.put("customer", customerParams);
				}
				
				//Add symbols
				Map<String, String> symbols = new HashMap<String, String>();
				
				// Each symbol key on the cart page maps to a symbol key that SymbolManager
				// resolves to the text actually sent.
				Map<String, String> mapSymbols = getCartFragment().getCartPage().getSymbols();
				for (String key : mapSymbols.keySet()) {
					String symbolKey = mapSymbols.get(key);
					
					symbols.put(key, SymbolManager.getInstance().getSymbol(symbolKey));
				}
				
				params.put("symbols", symbols);
				
				JSONArray optionItems = new JSONArray();
				// Selected options carry their prices, while text options below carry the entered
				// text instead.
				for (CartOptionItem option : selectedOptions) {
					JSONObject jsonOption = new JSONObject();
					
					jsonOption.put("item_id", option.getItemID());
					// The type name is lowercased with the root locale, so the text sent does not
					// depend on the device locale.
					jsonOption.put("item_type", option.getType().name().toLowerCase(Locale.ROOT));
					
					JSONObject names = new JSONObject();
					// The option title is looked up once per configured language and keyed by the
					// language code.
					for (AppLang lang : AppConfig.getInstance().getLangs()) {
						StringManager langStrings = StringManager.getStringManager(lang.getCode());
						names.put(lang.getCode(), langStrings.getString(option.getTitle()));
					}
					jsonOption.put("item_name", names);
					
					jsonOption.put("item_price", option.getPrices());
					
					optionItems.add(jsonOption);
				}
				
				for (CartOptionItem option : textOptions.keySet()) {
					JSONObject jsonOption = new JSONObject();
					
					jsonOption.put("item_id", option.getItemID());
					jsonOption.put("item_type", option.getType().name().toLowerCase(Locale.ROOT));
					
					JSONObject names = new JSONObject();
					for (AppLang lang : AppConfig.getInstance().getLangs()) {
						StringManager langStrings = StringManager.getStringManager(lang.getCode());
						names.put(lang.getCode(), langStrings.getString(option.getTitle()));
					}
					jsonOption.put("item_name", names);
					
					jsonOption.put("item_text", textOptions.get(option));
					
					optionItems.add(jsonOption);
				}				
				
				params.put("options", optionItems);
				
				sm = StringManager.getInstance();
				JSONArray items = new JSONArray();
				
				for (OrderItem orderItem : order.getItems()) {
					JSONObject jsonOrderItem = new JSONObject();
					
					jsonOrderItem.put("item_count", orderItem.getQuantity());
					jsonOrderItem.put("item_id", orderItem.getItemID());
					
					// This lookup repeats the availability check above, which found every item, so
					// cartItem is expected to be non-null here.
					TalleraCartItem cartItem = cartItemsDBHelper.getItem(orderItem.getItemID());
					
					jsonOrderItem.put("item_country_tax", cartItem.getCountryTaxId());
					jsonOrderItem.put("item_ean", cartItem.getEan());
					jsonOrderItem.put("item_custom_id", cartItem.getCustomID());
					
					JSONObject prices = new JSONObject();
					// Prices and taxes are keyed by currency ID, so two entries with the same ID
					// leave only the last.
					for (Price price : orderItem.getPrices()) {
						prices.put(price.getCurrency().getCurrencyID(), price.getPrice());
					}
					jsonOrderItem.put("item_price", prices);
					
					JSONObject taxes = new JSONObject();
					for (Tax tax : orderItem.getTaxes()) {
						taxes.put(tax.getCurrency().getCurrencyID(), tax.getTax());
					}
					jsonOrderItem.put("item_tax", taxes);
					
					JSONObject names = new JSONObject();
					for (Name name : orderItem.getNames()) {
						names.put(name.getLanguage(), name.getName());
					}
					jsonOrderItem.put("item_name", names);
					
					JSONObject units = new JSONObject();
					for (Unit unit : orderItem.getUnits()) {
						units.put(unit.getLanguage(), unit.getUnit());
					}			
					jsonOrderItem.put("item_unit", units);
					
					items.add(jsonOrderItem);
				}
				
				params.put("items", items);			
				
				// A connection or read taking over 30 seconds throws, and the error reaches the
				// user through the Throwable branch of onPostExecute.
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);
				
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				
				HttpPost httpPost = new HttpPost(getCartFragment().getCartPage().getUrl());
				
				// The JSON text is sent as UTF-8 bytes with matching encoding and content-type
				// headers.
				ByteArrayEntity requestEntity = new ByteArrayEntity(params.toJSONString().getBytes("UTF-8"));
		        requestEntity.setContentEncoding("UTF-8");
		        requestEntity.setContentType("application/json");
		        httpPost.setEntity(requestEntity);
		        
				HttpResponse httpResponse = httpclient.execute(httpPost);
				
				String response = IOUtils.toString(httpResponse.getEntity().getContent());
				
				JSONParser parser = new JSONParser();
				// A reply that is not a JSON object fails this cast or the parse, and the catch
				// turns that into a Throwable result.
				JSONObject responseJson = (JSONObject)parser.parse(response);
				
				result = new SubmitResult(responseJson);
			} else {
				// A synthetic failed result carries the localized "unavailable" text, so
				// onPostExecute shows it in the normal failure dialog.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(SubmitResult.JSON_KEY_RESULT, false);
				jsonObject.put(SubmitResult.JSON_KEY_MESSAGE, sm.getString("dialog_cart_unavailable"));
				
				result = new SubmitResult(jsonObject);
			}
		} catch (Throwable e) {
			// Returning the Throwable lets onPostExecute show an error on the UI thread instead of
			// the task crashing.
			result = e;
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		
		// The progress dialog is dismissed before any result dialog is shown.
		uploadDialog.dismiss();
		
		StringManager sm = StringManager.getInstance();
				
		// The user sees the cart page's generic order-error text, not the exception's message.
		if (result instanceof Throwable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(sm.getString("dialog_error"));
			builder.setMessage(sm.getString(getCartFragment().getCartPage().getOrderError()));
			builder.setPositiveButton(sm.getString("dialog_ok"), null);
			builder.show();
		} else if (result instanceof SubmitResult){
			final SubmitResult submitResult = (SubmitResult)result;
			if (submitResult.getResult()) {
				// The subclass hook runs only when the server reports success, and before the
				// order is marked sent and saved.
				onSubmitSuccess();
				
				order.setSent(true);
				CartManager.getInstance().saveOrder(order);
				
				//Does the customer exist?
				if (order.getCustomer() != null) {
					// The order's customer is searched for among common customers and then among
					// locally created ones; only when neither list matches is it stored as a new,
					// non-temporary record with its database ID cleared.
					Customer existingCustomer = null;
					
					List<CustomersCategory> commonCustomerCategories = getCartFragment().getCommonCustomerCategories(); 
					for (CustomersCategory customersCategory : commonCustomerCategories) {
						List<Customer> customers = customersCategory.getCustomers();
						for (Customer customer : customers) {
							if (order.getCustomer().equalsCustomer(customer)) {
								existingCustomer = customer;
							}
						}
					}
					
					List<Customer> createdCustomers = CartManager.getInstance().getCustomers();					
					for (Customer customer : createdCustomers) {
						if (order.getCustomer().equalsCustomer(customer)) {
							existingCustomer = customer;
						}
					}
					
					if (existingCustomer == null) {
						order.getCustomer().setDatabaseID(null);
						order.getCustomer().setTemporary(false);
						
						CartManager.getInstance().createCustomer(order.getCustomer());
					}
				}
				
				//Show the message if exists
				if (submitResult.getMessage() != null) {
					// With a message, the URL is opened and the pager reset only after OK is
					// pressed; with only a URL, this happens at once; with neither, no dialog
					// appears and the pager stays as it is.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(sm.getString(getCartFragment().getCartPage().getTitleSend()));
					builder.setMessage(submitResult.getMessage());
					builder.setPositiveButton(sm.getString("dialog_ok"), new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resets the pager and returns to the CART subfragment.
							if (submitResult.getUrl() != null) {
								MiscMethods.viewWeb(getActivity(), submitResult.getUrl());
							}
							// Reset the view pager to its initial state
							getCartFragment().getPagerAdapter().clean();
							getCartFragment().getPagerAdapter().notifyDataSetChanged();
							getCartFragment().showFragment(CartFragment.CartSubfragments.CART, null);
						}
					});
					// Not cancellable, so the pager reset in the OK handler can't be skipped by
					// dismissing the dialog.
					builder.setCancelable(false);
					builder.show();
				} else if (submitResult.getUrl() != null){
					MiscMethods.viewWeb(getActivity(), submitResult.getUrl());
					// Reset the view pager to its initial state
					getCartFragment().getPagerAdapter().clean();
					getCartFragment().getPagerAdapter().notifyDataSetChanged();
					getCartFragment().showFragment(CartFragment.CartSubfragments.CART, null);
				}
			} else {
				// A server-reported failure shows the server's own message, which may be null.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(sm.getString("dialog_error"));
				builder.setMessage(submitResult.getMessage());
				builder.setPositiveButton(sm.getString("dialog_ok"), null);
				builder.show();
			}
		}
	}
	
	/**
	 * Runs on the UI thread once the server reports success; implementations can rely on the
	 * progress dialog already being dismissed.
	 */
	protected abstract void onSubmitSuccess();
}
