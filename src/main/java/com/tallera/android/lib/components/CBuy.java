/*
 * Adds a catalog item to the stored cart from a button's overlay. A click reads the item off the
 * UI thread through CartItemsDBHelper. Back on the UI thread, it either shows an error, or updates
 * or creates the order row, saves the order, broadcasts the change and shows an optional
 * confirmation. Every button writes to the order that CartManager returns as the cart.
 */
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
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartItemsDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.TalleraCartItem;
import com.tallera.android.lib.components.button.ButtonTarget;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.fragments.cart.CartItemsFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.Calendar;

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
					// The catalog key is read at click time; its value is a string id that
					// StringManager resolves to the catalog name.
					final String itemsDB = (String) getJsonObject().get(COMPONENT_KEY_FILE_ITEMS_DB);

					// The catalog is copied and read off the UI thread; the cart is changed in
					// onPostExecute, as CartItemsFragment does.
					MiscMethods.startTask(new AsyncTask<Object, Object, TalleraCartItem>() {
						@Override
						protected TalleraCartItem doInBackground(Object... params) {
							// The helper is built on the application context rather than the click
							// context, and it looks the item up by item_id.
							return CartItemsDBHelper.newInstance(TalleraApplication.getInstance(), StringManager.getInstance().getString(itemsDB), null).getItem((String) getJsonObject().get(COMPONENT_KEY_ITEM_ID));
						}

						@Override
						protected void onPostExecute(TalleraCartItem cartItem) {
							StringManager sm = StringManager.getInstance();
							// A null item shows a retry message and leaves the cart untouched.
							if (cartItem == null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(sm.getString("dialog_error"));
								builder.setMessage(sm.getString("dialog_error_retry"));
								builder.setPositiveButton(sm.getString("dialog_ok"), null);
								builder.show();
							} else {
								// Runs on the UI thread, so cart writes from clicks happen one
								// after another.
								addToCart(cartItem);

								// Lets an open cart reload its items.
								CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CART_CONTENT_CHANGED);

								// The confirmation shows only when the component names a dialog
								// string id.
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
	 * units copied from the catalog, as CartItemsFragment does when loading an order.
	 */
	private void addToCart(TalleraCartItem eci) {
		SavedOrder cart = CartManager.getInstance().getCart();

		OrderItem orderItem = null;
		// There is no break, so if several rows carry the id, the last one gets the extra unit.
		for (OrderItem item : cart.getItems()) {
			if (eci.getId().equals(item.getItemID())) {
				orderItem = item;
			}
		}

		if (orderItem != null) {
			// Example: a row with quantity 2 becomes 3 and is saved in place.
			orderItem.setQuantity(orderItem.getQuantity() + 1);
			CartManager.getInstance().createOrUpdateItem(orderItem);
		} else {
			orderItem = new OrderItem();
			// A new row belongs to the cart order and starts at one unit in the current app
			// language.
			orderItem.setOrder(cart);
			orderItem.setItemID(eci.getId());
			// The cart opens this page when the row is tapped.
			orderItem.setPage(eci.getPage());
			orderItem.setQuantity(1);
			orderItem.setLanguage(AppConfig.getInstance().getApplicationLanguage().getCode());
			// The row is created before copyFromCatalog fills in its catalog data.
			CartManager.getInstance().createOrUpdateItem(orderItem);

			CartItemsFragment.copyFromCatalog(eci, orderItem);
		}

		// The order's change time is set and the order is saved after either branch, so the cart
		// records every addition.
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
