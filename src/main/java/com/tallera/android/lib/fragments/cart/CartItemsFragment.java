/*
 * Shows the items of one order, either the live cart or a saved or sent order, together with a
 * total price and a bottom action bar whose buttons depend on which of the two it is. setArguments
 * picks the order before the fragment is created, and onCreateTallera then listens for cart
 * content changes, but only for the cart. refreshItems rebuilds the list adapter, and the
 * adapter's notifyDataSetChanged shows or hides the bars. The bottom bar can empty the order, save
 * the cart, start sending it, or load a saved order back into the cart; loading uses
 * copyFromCatalog to rebuild prices, taxes, names and units from catalogue data.
 */
package com.tallera.android.lib.fragments.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.activity.actionbar.CartFragmentActionbarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartDBHelper;
import com.tallera.android.lib.cart.CartItemsDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.cart.TalleraCartItem;
import com.tallera.android.lib.cart.Name;
import com.tallera.android.lib.cart.OrderItem;
import com.tallera.android.lib.cart.OrderOption;
import com.tallera.android.lib.cart.Price;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.cart.Tax;
import com.tallera.android.lib.cart.Unit;
import com.tallera.android.lib.fragments.face.AbstractTalleraListFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.strings.TalleraString;
import com.tallera.android.lib.strings.TalleraStringManager;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page nested inside CartFragment. Every branch between cart mode and saved-order mode compares
 * the order's database ID with CartDBHelper.CART_DATABASE_ID.
 */
public class CartItemsFragment extends AbstractTalleraListFragment implements CartSubfragmentInterface {

	/**
	 * Bundle key for the order to show; when it is absent the live cart is shown. The send flow
	 * also uses it to pass the order ID to the order options page.
	 */
	public static final String ARGUMENT_KEY_SAVED_ORDER_ID = "saved_order_id";

	private TextView priceView;
	private View bottomActionBar;
	private View priceLayout;
	/**
	 * Assigned in setArguments and replaced from CartManager when the cart broadcast arrives and
	 * before saving, so code elsewhere should read the field, not keep its own reference.
	 */
	private SavedOrder order = null;

	/**
	 * Non-null only while a cart-mode page is registered; onDestroyTallera unregisters it and
	 * clears it.
	 */
	private BroadcastReceiver cartItemsReceiver = null;

	/*
	 * Lifecycle methods
	 * -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 */

	@Override
	public void onCreateTallera(Bundle savedInstanceState) {
		// Only the live cart listens for INTENT_ACTION_CART_CONTENT_CHANGED; saved and sent orders
		// never register, so they are not reloaded by that broadcast.
		if (order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID) {
			cartItemsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The held order would be stale after another page edits the cart, so it is
					// fetched again before the list and total are rebuilt.
					order = CartManager.getInstance().getOrder(order.getDatabaseID());
					refreshItems();
				}
			};
			// Registered on the activity, so it has to be unregistered on that same activity in
			// onDestroyTallera.
			getActivity().registerReceiver(cartItemsReceiver, new IntentFilter(CartBroadcastActions.INTENT_ACTION_CART_CONTENT_CHANGED));
		}
	}

	@Override
	public CartFragment getCartFragment() {
		// The cast requires this fragment to be a child of a CartFragment; any other parent throws
		// ClassCastException.
		return (CartFragment) getParentFragment();
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		// Defaults to the cart. For example, arguments without the saved order key show the live
		// cart. args must not be null, because containsKey is called on it.
		long orderID = CartDBHelper.CART_DATABASE_ID;
		if (args.containsKey(ARGUMENT_KEY_SAVED_ORDER_ID)) orderID = args.getLong(ARGUMENT_KEY_SAVED_ORDER_ID);
		// The order is looked up here so it already exists when onCreateTallera and
		// onCreateViewTallera dereference it.
		order = CartManager.getInstance().getOrder(orderID);
	}

	@Override
	public View onCreateViewTallera(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cart_list, container, false);

		bottomActionBar = v.findViewById(R.id.bottomActionbar);
		priceLayout = v.findViewById(R.id.priceLayout);
		priceView = (TextView) v.findViewById(R.id.priceView);

		TextView customersButton = (TextView) v.findViewById(R.id.customersButton);
		TextView sentOrdersButton = (TextView) v.findViewById(R.id.sentOrdersButton);
		TextView savedOrdersButton = (TextView) v.findViewById(R.id.savedOrdersButton);
		// Only visibility depends on the page setting; the click listener below is attached in
		// both cases.
		if (!getCartFragment().getCartPage().getShowCustomers()) customersButton.setVisibility(View.GONE);

		StringManager sm = StringManager.getInstance();
		customersButton.setText(sm.getString(getCartFragment().getCartPage().getTitleMyClients()));
		sentOrdersButton.setText(sm.getString(getCartFragment().getCartPage().getTitlePreviousOrders()));
		savedOrdersButton.setText(sm.getString(getCartFragment().getCartPage().getTitleSavedOrders()));

		customersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCartFragment().showFragment(CartFragment.CartSubfragments.CLIENTS, null);
			}
		});
		sentOrdersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCartFragment().showFragment(CartFragment.CartSubfragments.SENT_ORDERS, null);
			}
		});
		savedOrdersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCartFragment().showFragment(CartFragment.CartSubfragments.SAVED_ORDERS, null);
			}
		});

		// Has to run after priceView, bottomActionBar and priceLayout are found, because
		// refreshItems writes the total to priceView and the adapter's notifyDataSetChanged
		// changes the visibility of the other two.
		refreshItems();

		return v;
	}

	/**
	 * Rebuilds the list from the current order. An item is marked unavailable when its item ID is
	 * no longer found in the catalogue database. Prices are totalled when a currency can be
	 * resolved; for example, two items priced 2.5 and 4 give 6.5, formatted by getPriceString.
	 */
	private void refreshItems() {
		// Works on a copy, so the adapter does not share the order's own list.
		List<OrderItem> items = new ArrayList<>(order.getItems());
		List<OrderItem> unavailableItems = new ArrayList<>();
		float totalPrice = 0;

		// Resolution order is the order's own currency, then the application currency; if neither
		// exists the currency stays null.
		Currency currency = order.getCurrency();
		if (currency == null) {
			AppCurrency appCurrency = AppConfig.getInstance().getApplicationCurrency();
			if (appCurrency != null) currency = appCurrency.toSavedCurrency();
		}

		// The catalogue database name comes from the cart page's items file string. This lookup
		// runs on the calling thread, whereas the load button opens it inside an AsyncTask.
		CartItemsDBHelper itemsDBHelper = CartItemsDBHelper.newInstance(TalleraApplication.getInstance(), StringManager.getInstance().getString(getCartFragment().getCartPage().getFileItemsDB()), null);

		if (currency != null) { // Si hay moneda, además de marcar los items no disponibles, calcula el precio total del carrito
			for (OrderItem item : items) {
				// Every item's price for the resolved currency ID is added to the total, whether
				// or not the item is still in the catalogue.
				totalPrice += item.getPrice(currency.getCurrencyID(), true);
				if (itemsDBHelper.getItem(item.getItemID()) == null) unavailableItems.add(item);
			}
			priceView.setText(currency.getPriceString(totalPrice));

		} else { // Si no hay moneda sólo marca los items no disponibles
			for (OrderItem item : items) {
				if (itemsDBHelper.getItem(item.getItemID()) == null) unavailableItems.add(item);
			}
			// Placeholder total when no currency can be resolved; availability is still checked.
			priceView.setText("---");
		}

		// A new adapter is set on every refresh. The explicit notify calls after it make the
		// overridden notifyDataSetChanged update the bar and price visibility for the new
		// contents.
		setListAdapter(new CartItemAdapter(getActivity(), items, unavailableItems, getCartFragment().getCartPage().getShowPrices()));
		((CartItemAdapter) getListAdapter()).notifyDataSetInvalidated();
		((CartItemAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The top bar is built by CartFragmentActionbarHelper and the bottom bar by the anonymous
		// helper below. Everything is inside a catch for Exception and Error, so a failure is only
		// printed and the bars may be left partly built.
		super.onViewCreated(view, savedInstanceState);

		try {
			actionbarHelper = new CartFragmentActionbarHelper(view, getActivity(), getCartFragment(), this);
			actionbarHelper.initButtons();
			onActionBarCreated();

			// Saved and sent orders get no buttons in the top bar's right side.
			if (order.getDatabaseID() != CartDBHelper.CART_DATABASE_ID) {
				getRightBar().removeAllViews();
			}

			// Implementación de la action bar inferior
			new AbstractActionBarHelper(bottomActionBar) {

				@Override
				public void onConfigurationChanged(Configuration newConfig) {
					// Do nothing
				}

				// Builds the bottom bar in a fixed order: the delete button always, the save
				// button only for the cart, the clickable background, the main button's text and
				// action for the current mode, and finally the title shown in place of the logo.
				@SuppressLint("NewApi")
				@Override
				public void initButtons() {
					// Creación del botón izquierdo
					View btn = AbstractActionBarHelper.createLeftButton(getActivity(), getLeftBar(), R.drawable.ic_action_delete);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));
							builder.setMessage(StringManager.getInstance().getString("dialog_cart_empty"));

							builder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A temporary customer is deleted along with the order only
									// when the order has no previous order. Orders loaded from an
									// unsent saved order share that order's customer and set
									// previousOrder, so that customer is kept.
									if (order.getCustomer() != null && order.getCustomer().isTemporary() && order.getPreviousOrder() == null)
										CartManager.getInstance().deleteCustomer(order.getCustomer());
									CartManager.getInstance().deleteOrder(order);

									// For the cart the list is refreshed in place. For a saved
									// order the other order lists are notified and the pager moves
									// one page back with smooth scrolling, since this page's order
									// no longer exists.
									if (order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID) {
										refreshItems();
									} else {
										CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_ORDERS_CHANGED);
										getCartFragment().getPager().setCurrentItem(getCartFragment().getPager().getCurrentItem() - 1, true);
									}
								}
							});

							builder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
							builder.create().show();
						}
					});
					getLeftBar().addView(btn);

					// Only the live cart can be saved as a named order.
					if (order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID) {
						btn = AbstractActionBarHelper.createLeftButton(getActivity(), getLeftBar(), R.drawable.ic_action_save);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));
								builder.setMessage(StringManager.getInstance().getString("dialog_cart_save"));

								builder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The customer and options were saved through other pages' copies of the order.
										order = CartManager.getInstance().getOrder(order.getDatabaseID());
										CartManager.getInstance().saveOrder(order);

										// Clearing the pager adapter and notifying it rebuilds the
										// cart pages, so none of them keeps the cart that was just
										// saved before the cart page is shown again.
										getCartFragment().getPagerAdapter().clean();
										getCartFragment().getPagerAdapter().notifyDataSetChanged();
										getCartFragment().showFragment(CartFragment.CartSubfragments.CART, null);
									}
								});

								builder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
								builder.create().show();
							}
						});
						getLeftBar().addView(btn);
					}

					// Fondo clickable de la action bar
					StateListDrawable selector = AbstractActionBarHelper.getSelector(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));

					if (Build.VERSION.SDK_INT >= 16) {
						//noinspection deprecation: El problema con este método es que no existe en versiones anteriores a la 4.1. Hemos preparado el código para que funcione con cualquier versión
						getMainABLayout().setBackground(selector);
					} else {
						getMainABLayout().setBackgroundDrawable(selector);
					}

					// Needed so the selector's pressed state shows and the whole layout acts as
					// the main button.
					getMainABLayout().setClickable(true);
					getMainABLayout().setFocusable(true);

					// Texto correspondiente al botón derecho/main y su respectiva funcionalidad (si es el carrito, el botón main es para enviar el pedido, en caso contrario es para cargarlo en el carrito)
					if (order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID) {
						getTitleView().setText(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitleSend()));
						getMainABLayout().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Send flow priority: the client form if the page defines client
								// fields, otherwise the options page if it defines options,
								// otherwise a direct price confirmation. The client page receives
								// the ID under "order_id", while the options page receives it
								// under ARGUMENT_KEY_SAVED_ORDER_ID.
								if (getCartFragment().getCartPage().getClientFields() != null) {
									Bundle args = new Bundle();
									args.putLong("order_id", order.getDatabaseID());
									getCartFragment().showFragment(CartFragment.CartSubfragments.CLIENT, args);

								} else if (getCartFragment().getCartPage().getOptions() != null) {
									Bundle args = new Bundle();
									args.putLong(ARGUMENT_KEY_SAVED_ORDER_ID, order.getDatabaseID());
									getCartFragment().showFragment(CartFragment.CartSubfragments.ORDER_OPTIONS, args);

								} else {
									// The empty lists mean the order has no options or text options
									// to add to the price calculation.
									MiscMethods.startTask(order.new GetTotalPriceTask(getCartFragment().getCartPage(), getCartFragment().getCountries(), new ArrayList<>(), new ArrayList<>()) {
										@Override
										public void onPriceCalculated(Float price, Currency currency) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));

											Map<String, String> map = new HashMap<>();
											map.put("price", currency.getPriceString(price));
											builder.setMessage(StringManager.getInstance().getString(getCartFragment().getCartPage().getShowPrices() ? "dialog_cart_send" : "dialog_cart_send_no_price", map));

											builder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Submission is delegated to SubmitTask with this
													// order, the cart fragment and the activity; this
													// subclass adds nothing on success.
													MiscMethods.startTask(new SubmitTask(order, getCartFragment(), getActivity()) {
														@Override
														protected void onSubmitSuccess() {
														}
													});
												}
											});

											builder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
											builder.create().show();
										}
									});
								}
							}
						});

					} else {
						// A sent order is offered for duplication and an unsent one for loading;
						// both run the same copy routine below.
						if (order.isSent()) {
							getTitleView().setText(StringManager.getInstance().getString("dialog_duplicate"));
						} else {
							getTitleView().setText(StringManager.getInstance().getString("dialog_load"));
						}

						getMainABLayout().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Read into a final local so the background task can use it; only
								// the database is opened off the main thread, and all copying runs
								// in onPostExecute.
								final String itemsDB = getCartFragment().getCartPage().getFileItemsDB();

								MiscMethods.startTask(new AsyncTask<Object, Object, CartItemsDBHelper>() {
									@Override
									protected CartItemsDBHelper doInBackground(Object... params) {
										return CartItemsDBHelper.newInstance(TalleraApplication.getInstance(), StringManager.getInstance().getString(itemsDB), null);
									}

									@Override
									protected void onPostExecute(CartItemsDBHelper itemsDBHelper) {
										super.onPostExecute(itemsDBHelper);

										// The current cart is deleted first, and newCart is
										// fetched after the deletion, so everything below attaches
										// to the cart returned at that point and not to the
										// deleted one.
										SavedOrder originalCart = CartManager.getInstance().getCart();
										CartManager.getInstance().deleteOrder(originalCart);
										SavedOrder newCart = CartManager.getInstance().getCart();

										// Example: duplicating a sent order re-inserts its
										// customer as a temporary customer with a null database
										// ID, so createCustomer stores a new row and the new cart
										// has no previous order. Loading an unsent order keeps the
										// same customer and links it as previousOrder.
										if (order.isSent()) { // Si el pedido fue enviado, su cliente se copia como cliente temporal
											if (order.getCustomer() != null) {
												Customer customer = order.getCustomer();
												customer.setTemporary(true);
												customer.setDatabaseID(null);
												CartManager.getInstance().createCustomer(customer);
												newCart.setCustomer(customer);
											}
											newCart.setPreviousOrder(null);
										} else { // Si no, se guarda la relación entre el nuevo pedido y el original
											newCart.setCustomer(order.getCustomer());
											newCart.setPreviousOrder(order);
										}
										// The cart is stored before its items so that each item
										// refers to a persisted order.
										CartManager.getInstance().createOrUpdateOrder(newCart);

										for (OrderItem orderItem : order.getItems()) {
											// A null database ID makes createOrUpdateItem insert a
											// new row for the new cart instead of updating the
											// saved order's row.
											orderItem.setDatabaseID(null);
											orderItem.setOrder(newCart);
											CartManager.getInstance().createOrUpdateItem(orderItem);

											// When the catalogue still has the item, prices,
											// taxes, names and units are rebuilt from current
											// catalogue data. Otherwise the order item's own rows
											// are re-inserted with null IDs and point to the new
											// item row.
											TalleraCartItem eci = itemsDBHelper.getItem(orderItem.getItemID());
											if (eci != null) {
												copyFromCatalog(eci, orderItem);

											} else { // El item probablemente sólo existe en pedidos, por lo que copiar los elementos relacionados como precios, impuestos, nombres y unidades
												for (Price price : orderItem.getPrices()) {
													price.setDatabaseID(null);
													price.setItem(orderItem);
													CartManager.getInstance().createOrUpdatePrice(price);
												}

												for (Tax tax : orderItem.getTaxes()) {
													tax.setDatabaseID(null);
													tax.setItem(orderItem);
													CartManager.getInstance().createOrUpdateTax(tax);
												}

												for (Name name : orderItem.getNames()) {
													name.setDatabaseID(null);
													name.setItem(orderItem);
													CartManager.getInstance().createOrUpdateName(name);
												}

												for (Unit unit : orderItem.getUnits()) {
													unit.setDatabaseID(null);
													unit.setItem(orderItem);
													CartManager.getInstance().createOrUpdateUnit(unit);
												}
											}
										}

										// Selected options are re-inserted the same way, with null
										// IDs and owned by the new cart.
										for (OrderOption orderOption : order.getSelectedOptions()) {
											orderOption.setDatabaseID(null);
											orderOption.setOrder(newCart);
											CartManager.getInstance().createOrUpdateOrderOption(orderOption);
										}

										// Same pager reset as after saving, so the cart page is
										// rebuilt with the loaded contents.
										getCartFragment().getPagerAdapter().clean();
										getCartFragment().getPagerAdapter().notifyDataSetChanged();
										getCartFragment().showFragment(CartFragment.CartSubfragments.CART, null);
									}
								});
							}
						});
					}

					// The bottom bar shows the mode text set above instead of a logo.
					getLogoView().setVisibility(View.GONE);
					getTitleView().setVisibility(View.VISIBLE);
				}
			}.initButtons();

		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreatedTallera(Bundle savedInstanceState) {
		// Do nothing
	}

	@Override
	public void onResumeTallera() {
		// Do nothing
	}

	@Override
	public void onPauseTallera() {
		// Do nothing
	}

	@Override
	public void onDestroyTallera() {
		// The null check covers saved-order pages, which never register, and repeated destroy
		// calls.
		if (cartItemsReceiver != null) {
			getActivity().unregisterReceiver(cartItemsReceiver);
			cartItemsReceiver = null;
		}
	}

	/*
	 * Other methods
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 */

	@Override
	public Map<String, Map<String, String>> getInlineTexts() {
		return null;
	}

	@Override
	public List<String> getPrecache() {
		return null;
	}

	@Override
	public void onActionBarCreated() {
		// Do nothing
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Rows are OrderItem objects from the adapter that refreshItems created.
		final OrderItem item = (OrderItem) listView.getAdapter().getItem(position);

		if (getActivity() instanceof MainActivity) {
			// Available items open their catalogue page. Unavailable ones can only be removed, and
			// only in the cart; saved-order rows are disabled by the adapter, so they are not
			// clickable at all.
			if (((CartItemAdapter) listView.getAdapter()).isAvailable(item)) {
				((MainActivity) getActivity()).showPage(item.getPage(), null, this);

			} else { // El Item no existe (posiblemente sea un pedido viejo), quitarlo
				if (order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID) {
					StringManager sm = StringManager.getInstance();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(sm.getString("dialog_error"));
					builder.setMessage(sm.getString("dialog_cart_item_id_unavailable"));

					builder.setPositiveButton(sm.getString("dialog_yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The quantity is zeroed before the delete, the order's last change
							// time is updated and saved, and the broadcast then makes this page's
							// own receiver reload the order and refresh the list.
							item.setQuantity(0);
							CartManager.getInstance().deleteItem(item);
							order.setLastChange(Calendar.getInstance().getTime());
							CartManager.getInstance().createOrUpdateOrder(order);

							// Notificar a otros fragments que el contenido del pedido cambió
							CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CART_CONTENT_CHANGED);
						}
					});

					builder.setNegativeButton(sm.getString("dialog_no"), null);
					builder.show();
				}
			}
		}
	}

	@Override
	public String getTitle() {
		// The page title comes from the cart page configuration and is the same in both modes.
		return getCartFragment().getCartPage().getTitle();
	}

	@Override
	public void onCurrencyChanged() {
		// The total and row prices depend on the resolved currency, so the whole list is rebuilt.
		refreshItems();
	}

	/*
	 * Adapters and view helpers
	 * ----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 */

	public class CartItemAdapter extends ArrayAdapter<OrderItem> {

		/**
		 * Membership is tested with contains, so it relies on OrderItem equality with the objects
		 * from the same order list.
		 */
		private List<OrderItem> unavailableItems;
		private boolean showPrices;

		@Override
		public void notifyDataSetChanged() {
			// An empty cart hides both bars, while an empty saved order keeps its bottom bar so it
			// can still be deleted or loaded. The price layout follows the page's current
			// showPrices setting, not this adapter's field.
			super.notifyDataSetChanged();

			if (isEmpty() && order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID) {
				bottomActionBar.setVisibility(View.GONE);
				priceLayout.setVisibility(View.GONE);

			} else {
				bottomActionBar.setVisibility(View.VISIBLE);
				if (!getCartFragment().getCartPage().getShowPrices()) {
					priceLayout.setVisibility(View.GONE);
				} else {
					priceLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		public CartItemAdapter(Context context, List<OrderItem> items, List<OrderItem> unavailableItems, boolean showPrices) {
			// ArrayAdapter fills text1 with each item's toString; getView then overwrites it with
			// the item name.
			super(context, R.layout.list_row_cart_item, android.R.id.text1, items);
			this.showPrices = showPrices;
			this.unavailableItems = unavailableItems;
		}

		public boolean isAvailable(OrderItem item) {
			return !unavailableItems.contains(item);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Only cart rows are selectable; isEnabled returns the same value for every position.
			return order.getDatabaseID() == CartDBHelper.CART_DATABASE_ID; // Si no es el carrito, entonces los items no se pueden seleccionar
		}

		@Override
		public boolean isEnabled(int position) {
			return areAllItemsEnabled();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so the unavailable marker is set explicitly on both branches to
			// avoid showing a stale state from a reused view.
			View v = super.getView(position, convertView, parent);
			OrderItem item = getItem(position);

			TextView nameView = (TextView) v.findViewById(android.R.id.text1);
			TextView subtitleView = (TextView) v.findViewById(R.id.subtitleView);
			TextView priceView = (TextView) v.findViewById(R.id.priceView);

			if (!showPrices) priceView.setVisibility(View.GONE);

			View unavailableLayout = v.findViewById(R.id.unavailableLayout);
			if (unavailableItems.contains(item)) {
				unavailableLayout.setVisibility(View.VISIBLE);
			} else {
				unavailableLayout.setVisibility(View.GONE);
			}

			nameView.setText(item.getName());
			// For example, a quantity of 3 with a unit that reads kg shows "3 kg".
			subtitleView.setText(item.getQuantity() + " " + item.getUnit());

			// Same currency resolution as refreshItems, so row prices match the total.
			Currency currency = order.getCurrency();
			if (currency == null) {
				AppCurrency appCurrency = AppConfig.getInstance().getApplicationCurrency();
				if (appCurrency != null) currency = appCurrency.toSavedCurrency();
			}

			// With no currency, the row's price text is not set here.
			if (currency != null) priceView.setText(currency.getPriceString(item.getPrice(currency.getCurrencyID(), true)));

			return v;
		}

	}

	/**
	 * Stores the catalogue item's prices, taxes, names and units for the order item.
	 */
	public static void copyFromCatalog(TalleraCartItem eci, OrderItem orderItem) {

		Map<String, Float> hm;

		// Los precios
		hm = eci.getPrices();
		// Price map keys are looked up as application currency codes, and keys without a
		// configured currency are skipped. The currency row is created or updated before the price
		// refers to it.
		for (String key : hm.keySet()) {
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

		// Los impuestos
		hm = eci.getTaxes();
		// Taxes follow the same rule as prices: skipped for unknown currency codes and stored
		// after their currency row.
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

		// Los nombres
		for (AppLang appLang : AppConfig.getInstance().getLangs()) {
			// One name row and one unit row are stored for each configured language, using that
			// language's string manager to resolve the catalogue item's name and unit keys. A key
			// with no string is stored as an empty text rather than skipped.
			TalleraStringManager manager = TalleraStringManager.getManager(appLang.getCode());
			TalleraString name = manager.getString(eci.getName());
			Name n = new Name();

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
}
