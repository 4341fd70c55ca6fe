/*
 * Lists either the saved or the sent orders kept by CartManager, with the filter taken from the
 * fragment arguments and saved orders used when none is given. Each refresh builds a fresh
 * OrdersAdapter from the current order list and from the cart page's show-prices setting. A
 * refresh happens when the view is created, when an orders-changed broadcast arrives and when the
 * currency changes. Tapping a row asks the parent CartFragment to open its CART subfragment for
 * that order. Every call that reaches the cart page needs the parent fragment to be a
 * CartFragment.
 */
package com.tallera.android.lib.fragments.cart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.CartFragmentActionbarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.fragments.face.AbstractTalleraListFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.strings.StringCommons;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrdersListFragment extends AbstractTalleraListFragment implements CartSubfragmentInterface {
	
	public static enum OrdersFilter {SENT_ORDERS, SAVED_ORDERS}
	/**
	 * The argument value is the enum constant's exact name, for example "SENT_ORDERS", as read by
	 * OrdersFilter.valueOf in setArguments.
	 */
	public static final String ARGUMENT_KEY_ORDERS_FILTER = "orders_filter";

	/**
	 * Stays SAVED_ORDERS unless setArguments receives a recognised filter name.
	 */
	private OrdersFilter ordersFilter = OrdersFilter.SAVED_ORDERS;
	
    /**
     * Any orders-changed broadcast rebuilds the adapter, whatever the filter is.
     */
    private BroadcastReceiver ordersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	refreshOrders();
        }
    };
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		
		// valueOf throws for a null or unknown name, and the empty catch then keeps the current
		// filter; "SENT_ORDERS" selects sent orders, while "sent" leaves SAVED_ORDERS in place.
		if (args.containsKey(ARGUMENT_KEY_ORDERS_FILTER)) {
			try {
				ordersFilter = OrdersFilter.valueOf(args.getString(ARGUMENT_KEY_ORDERS_FILTER));
			} catch (Exception exception) {}
		}
	}

	@Override
	public void onCreateTallera(Bundle savedInstanceState) {
	    // Registered here and unregistered in onDestroyTallera; the two must stay paired or the
	    // activity keeps a receiver for a dead fragment.
	    getActivity().registerReceiver(ordersReceiver, new IntentFilter(CartBroadcastActions.INTENT_ACTION_ORDERS_CHANGED));
	}
	
	@Override
	public View onCreateViewTallera(LayoutInflater inflater, 
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {		
		View vMainView = inflater.inflate(R.layout.fragment_orders_list, container, false);
		
		// The adapter is set before the view is returned, so the list has data on its first
		// layout; getCartFragment must already resolve to the parent here.
		refreshOrders();
		
		return vMainView;
	}
	
	/**
	 * Replaces the adapter on each call instead of updating it, so a change to the order list or
	 * to showPrices is picked up on the next refresh.
	 */
	private void refreshOrders() {
		List<SavedOrder> orders = null;
		
		switch (ordersFilter) {
		case SENT_ORDERS:
			orders = CartManager.getInstance().getSentOrders();
			break;
		case SAVED_ORDERS:
		default:
			orders = CartManager.getInstance().getSavedOrders();
			break;		
		}
		
		// showPrices is read from the cart page at refresh time, so a change to that setting only
		// shows after another refresh.
		setListAdapter(new OrdersAdapter(getActivity(), orders, getCartFragment().getCartPage().getShowPrices()));
		((OrdersAdapter)getListAdapter()).notifyDataSetInvalidated();
		((OrdersAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Both Exception and Error are caught and printed, so a failure while building the action
		// bar still leaves the list usable.
		try {
			actionbarHelper = new CartFragmentActionbarHelper(view, getActivity(), getCartFragment(), this);
			actionbarHelper.initButtons();
			onActionBarCreated();
			// The right bar is emptied after initButtons, so this screen shows no right-hand
			// action buttons.
			getRightBar().removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (java.lang.Error e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Each adapter item is a SavedOrder, and its database ID goes to the CART subfragment
		// under "saved_order_id".
		SavedOrder order = (SavedOrder)l.getAdapter().getItem(position);
		
		Bundle args = new Bundle();
		args.putLong("saved_order_id", order.getDatabaseID());
		
		getCartFragment().showFragment(CartFragment.CartSubfragments.CART, args);
	}
	
	@Override
	public void onActivityCreatedTallera(Bundle savedInstanceState) {

	}
	
	@Override
	public void onResumeTallera() {}

	@Override
	public void onPauseTallera() {}
	
	@Override
	public void onDestroyTallera() {
	    getActivity().unregisterReceiver(ordersReceiver);
	}

	/**
	 * Rows use list_row_cart_item; super.getView recycles the row and fills text1, and getView
	 * then overwrites every field.
	 */
	public class OrdersAdapter extends ArrayAdapter<SavedOrder> {
		private boolean showPrices = false;
		
		public OrdersAdapter(Context context, List<SavedOrder> orders, boolean showPrices) {
			super(context, R.layout.list_row_cart_item, android.R.id.text1, orders);
			this.showPrices = showPrices;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = super.getView(position, convertView, parent);
			
			SavedOrder savedOrder = getItem(position);
			
			TextView tvTitle = (TextView)rowView.findViewById(android.R.id.text1);
			TextView tvSubtitle = (TextView)rowView.findViewById(R.id.subtitleView);
			TextView tvPrice = (TextView)rowView.findViewById(R.id.priceView);
			
			// The price visibility is set again on each call because a recycled row may still
			// carry the previous row's state.
			if (!showPrices) {
				tvPrice.setVisibility(View.GONE);
			} else {
				tvPrice.setVisibility(View.VISIBLE);
			}
			
			String orderTitle = null;
			if (savedOrder.getCustomer() != null) {
				orderTitle = savedOrder.getCustomer().getButtonTitle();
			}
			
			String orderSubtitle = null;
			Date orderDate = savedOrder.getLastChange();
			orderSubtitle = StringCommons.formatDate(orderDate) + ", " + StringCommons.formatTime(orderDate);
			
			// With no customer, or a customer with no button title, the date and time string
			// becomes the title and the subtitle is hidden; with a customer titled "Shop A", the
			// title is "Shop A" and the date is the subtitle.
			if (orderTitle == null) {
				orderTitle = orderSubtitle;
				orderSubtitle = null;
			}
			
			tvTitle.setText(orderTitle);
			if (orderSubtitle != null) {
				tvSubtitle.setVisibility(View.VISIBLE);
				tvSubtitle.setText(orderSubtitle);
			} else {
				tvSubtitle.setVisibility(View.GONE);
			}
			
			float orderPrice = 0;
			// The order's own currency comes first and the app currency is the fallback; if
			// neither exists, the price view is hidden.
			Currency displayCurrency = savedOrder.getCurrency();
			if (displayCurrency == null) {
				AppCurrency appCurrency = AppConfig.getInstance().getApplicationCurrency();
				
				if (appCurrency != null) {
					displayCurrency = appCurrency.toSavedCurrency();
				}
			}
			
			if (displayCurrency != null) {
				// The total is the sum of each item's price in the display currency's ID, then
				// formatted by that currency.
				for (OrderItem orderItem : savedOrder.getItems()) {
					orderPrice += orderItem.getPrice(displayCurrency.getCurrencyID(), true);
				}
				
				tvPrice.setText(displayCurrency.getPriceString(orderPrice));
			} else {
				tvPrice.setVisibility(View.GONE);
			}
			
			return rowView;
		}
	}

	@Override
	public String getTitle() {
		String title = "";
		
		switch (ordersFilter) {
		case SENT_ORDERS:
			title = getCartFragment().getCartPage().getTitlePreviousOrders();
			break;
		case SAVED_ORDERS:
			title = getCartFragment().getCartPage().getTitleSavedOrders();
			break;
		// Unreachable with the two current filters, but it yields the cart page's general title if
		// a filter is added.
		default:
			title = getCartFragment().getCartPage().getTitle();
		}
		
		return title;
	}
	
	@Override
	public void onActionBarCreated() {

	}
	
	@Override
	public Map<String, Map<String, String>> getInlineTexts() {
		return null;
	}

	@Override
	public List<String> getPrecache() {
		return null;
	}

	@Override
	public CartFragment getCartFragment() {
		// The cast fails unless this fragment is nested inside a CartFragment.
		return (CartFragment)getParentFragment();
	}
	
	@Override
	public void onCurrencyChanged() {
		// Rebuilds the adapter so each row's total is shown again in the new currency.
		refreshOrders();
	}

}
