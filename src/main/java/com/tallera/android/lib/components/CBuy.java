package com.tallera.android.lib.components;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartItemsDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.Price;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.TalleraCartItem;
import com.tallera.android.lib.cart.Tax;
import com.tallera.android.lib.cart.Unit;
import com.tallera.android.lib.components.button.ButtonTarget;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.TalleraString;
import com.tallera.android.lib.strings.TalleraStringManager;

import java.util.Calendar;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A button that puts one unit of a catalog item ("item_id" in the "file_items_db" catalog) into
 * the cart. Its target accessors return null because the overlay click handler takes over.
 */
public class CBuy extends CButton {

	private static final String COMPONENT_KEY_ITEM_ID = "item_id";
	private static final String COMPONENT_KEY_FILE_ITEMS_DB = "file_items_db";
	private static final String COMPONENT_KEY_DIALOG = "dialog";

	public CBuy(JSONObject jsonObject, Tab tab) {
		super(jsonObject, tab);
	}

	@Override
	public View getView(final Context context, ViewGroup parent, ComponentPageFragment pageFragment) {
		View view = super.getView(context, parent, pageFragment);

		if (view != null) {
			// Replaces whatever click listener the parent button set on the overlay.
			view.findViewById(R.id.overlayLayout).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String itemsDB = (String) getJsonObject().get(COMPONENT_KEY_FILE_ITEMS_DB);

					// The catalog is copied and read off the UI thread; the cart is changed in
					// onPostExecute, as CartItemsFragment does.
					MiscMethods.startTask(new AsyncTask<Object, Object, TalleraCartItem>() {
						@Override
						protected TalleraCartItem doInBackground(Object... params) {
							return CartItemsDBHelper.newInstance(TalleraApplication.getInstance(), StringManager.getInstance().getString(itemsDB), null).getItem((String) getJsonObject().get(COMPONENT_KEY_ITEM_ID));
						}

						@Override
						protected void onPostExecute(TalleraCartItem cartItem) {
							StringManager sm = StringManager.getInstance();
							if (cartItem == null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(sm.getString("dialog_error"));
								builder.setMessage(sm.getString("dialog_error_retry"));
								builder.setPositiveButton(sm.getString("dialog_ok"), null);
								builder.show();
							} else {
								addToCart(cartItem);

								// Lets an open cart reload its items.
								CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CART_CONTENT_CHANGED);

								if (getJsonObject().get(COMPONENT_KEY_DIALOG) != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle(sm.getString((String) getJsonObject().get(COMPONENT_KEY_DIALOG)));
									builder.setPositiveButton(sm.getString("dialog_ok"), null);
									builder.show();
								}
							}
						}
					});
				}
			});
		}

		return view;
	}

	/**
	 * An item already in the cart gets one more unit. A new one gets its prices, taxes, names and
	 * units copied from the catalog the way CartItemsFragment copies them when loading an order.
	 */
	private void addToCart(TalleraCartItem eci) {
		SavedOrder cart = CartManager.getInstance().getCart();

		OrderItem orderItem = null;
		for (OrderItem item : cart.getItems()) {
			if (eci.getId().equals(item.getItemID())) {
				orderItem = item;
			}
		}

		if (orderItem != null) {
			orderItem.setQuantity(orderItem.getQuantity() + 1);
			CartManager.getInstance().createOrUpdateItem(orderItem);
		} else {
			orderItem = new OrderItem();
			orderItem.setOrder(cart);
			orderItem.setItemID(eci.getId());
			// The cart opens this page when the row is tapped.
			orderItem.setPage(eci.getPage());
			orderItem.setQuantity(1);
			orderItem.setLanguage(AppConfig.getInstance().getApplicationLanguage().getCode());
			CartManager.getInstance().createOrUpdateItem(orderItem);

			Map<String, Float> hm;

			// Prices
			hm = eci.getPrices();
			for (String key : hm.keySet()) {
				// Catalogue prices in currencies that the app configuration does not know are
				// skipped.
				AppCurrency appCurrency = AppConfig.getInstance().getCurrency(key);
				if (appCurrency != null) {
					Price price = new Price();
					Currency currency = appCurrency.toSavedCurrency();
					CartManager.getInstance().createOrUpdateCurrency(currency);
					price.setCurrency(currency);
					price.setPrice(hm.get(key));
					price.setItem(orderItem);
					CartManager.getInstance().createOrUpdatePrice(price);
				}
			}

			// Taxes
			hm = eci.getTaxes();
			for (String key : hm.keySet()) {
				AppCurrency appCurrency = AppConfig.getInstance().getCurrency(key);
				if (appCurrency != null) {
					Tax tax = new Tax();
					Currency currency = appCurrency.toSavedCurrency();
					CartManager.getInstance().createOrUpdateCurrency(currency);
					tax.setCurrency(currency);
					tax.setTax(hm.get(key));
					tax.setItem(orderItem);
					CartManager.getInstance().createOrUpdateTax(tax);
				}
			}

			// Names and units, one row per configured language
			for (AppLang appLang : AppConfig.getInstance().getLangs()) {
				TalleraStringManager manager = TalleraStringManager.getManager(appLang.getCode());
				TalleraString name = manager.getString(eci.getName());
				Name n = new Name();

				// A missing translation is stored as an empty name, so every configured language
				// gets a row.
				String nameValue = "";
				if (name != null) nameValue = name.getValue();

				n.setItem(orderItem);
				n.setLanguage(appLang.getCode());
				n.setName(nameValue);
				CartManager.getInstance().createOrUpdateName(n);

				TalleraString unit = manager.getString(eci.getUnit());
				Unit u = new Unit();

				String unitValue = "";
				if (unit != null) unitValue = unit.getValue();

				u.setItem(orderItem);
				u.setLanguage(appLang.getCode());
				u.setUnit(unitValue);
				CartManager.getInstance().createOrUpdateUnit(u);
			}
		}

		cart.setLastChange(Calendar.getInstance().getTime());
		CartManager.getInstance().createOrUpdateOrder(cart);
	}

	@Override
	public ButtonTarget getTarget() {
		return null;
	}

	@Override
	public String getTargetData() {
		return null;
	}

	@Override
	public String getTargetId() {
		return null;
	}

}
