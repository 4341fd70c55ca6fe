/*
 * Process-wide entry point to the cart database: a lazily built singleton owns one CartDBHelper
 * and wraps its ORMLite DAOs for orders, order children, customers, options and currencies. Nearly
 * every call catches the exception, prints its stack trace and returns null or nothing, so callers
 * see failure only as a null result or a missing change. The working cart is the SavedOrder row
 * under CartDBHelper.CART_DATABASE_ID, created on first read. saveOrder copies an order with its
 * items and options to a fresh row and then deletes the row it came from.
 */
package com.tallera.android.lib.cart;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class CartManager {
	
	private static CartManager instance;
	/**
	 * Built with the manager from the application instance, so the application must exist before
	 * the first getInstance call.
	 */
	private CartDBHelper dbHelper = new CartDBHelper(TalleraApplication.getInstance());
	
	private CartManager() {}
	
	public static CartManager getInstance() {
		if (instance == null) {
			instance = new CartManager();
		}
		return instance;
	}
	
	/**
	 * Drops the singleton; the next getInstance builds a new manager with a new CartDBHelper.
	 */
	public static void resetInstance() {
		instance = null;
	}
	
	/**
	 * ORMLite createOrUpdate inserts when the id is null or not yet stored, and updates otherwise.
	 */
	public void createOrUpdateOrder(SavedOrder order) {
		try {
			dbHelper.getOrdersDao().createOrUpdate(order);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void updateOrder(SavedOrder order) {
		try {
			dbHelper.getOrdersDao().update(order);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void createOrUpdateItem(OrderItem item) {
		try {
			dbHelper.getItemsDao().createOrUpdate(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void createOrUpdatePrice(Price price) {
		try {
			dbHelper.getPricesDao().createOrUpdate(price);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void createOrUpdateTax(Tax tax) {
		try {
			dbHelper.getTaxesDao().createOrUpdate(tax);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void createOrUpdateName(Name name) {
		try {
			dbHelper.getNamesDao().createOrUpdate(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void createOrUpdateUnit(Unit unit) {
		try {
			dbHelper.getUnitsDao().createOrUpdate(unit);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clearing an ORMLite ForeignCollection deletes its child rows. Prices, taxes, names and units
	 * go first, then the items, then the selected options, and only then the order row.
	 */
	public void deleteOrder(SavedOrder order) {
		try {
			for (OrderItem item : order.getItems()) {
				item.getPrices().clear();
				item.getTaxes().clear();
				item.getNames().clear();
				item.getUnits().clear();
			}
			order.getItems().clear();
			
			order.getSelectedOptions().clear();
			
			dbHelper.getOrdersDao().delete(order);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteCustomer(Customer customer) {
		try {
			dbHelper.getCustomersDao().delete(customer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteItem(OrderItem item) {
		try {
			item.getPrices().clear();
			item.getTaxes().clear();
			item.getNames().clear();
			item.getUnits().clear();
			dbHelper.getItemsDao().delete(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The cart id is routed to getCart, so asking for it creates the cart row if it is missing.
	 * Any other id with no row gives null.
	 */
	public SavedOrder getOrder(long orderId) {
		SavedOrder order = null;
		try {
			if (orderId == CartDBHelper.CART_DATABASE_ID) {
				order = getCart();
			} else {
				order = dbHelper.getOrdersDao().queryForId(orderId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return order;
	}
	
	public List<SavedOrder> getSentOrders() {
		List<SavedOrder> result = null;
		try {
			result = dbHelper.getOrdersDao().queryBuilder().where()
					.eq("sent", true)
					.query();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public List<SavedOrder> getSavedOrders() {
		List<SavedOrder> result = null;
		try {
			result = dbHelper.getOrdersDao().queryBuilder().where()
					.eq("sent", false)
					.and()
					.ne("databaseID", CartDBHelper.CART_DATABASE_ID)
					.query();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Inserts an empty cart stamped with the current time when none exists. The row is read back
	 * so the caller gets the object the DAO builds, not the bare instance. Any exception yields
	 * null.
	 */
	public SavedOrder getCart() {
		SavedOrder cart = null;
		try {
			cart = dbHelper.getOrdersDao().queryForId(CartDBHelper.CART_DATABASE_ID);
			if (cart == null) {
				cart = new SavedOrder();
				cart.setDatabaseID(CartDBHelper.CART_DATABASE_ID);
				cart.setLastChange(Calendar.getInstance().getTime());
				dbHelper.getOrdersDao().createOrUpdate(cart);
				cart = dbHelper.getOrdersDao().queryForId(CartDBHelper.CART_DATABASE_ID);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			cart = null;
		}
		return cart;
	}
	
	public OrderItem getOrderItem(Long itemID) {
		OrderItem item = null;
		try {
			item = dbHelper.getItemsDao().queryForId(itemID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return item;
	}
	
	public void createOrUpdateCustomer(Customer customer) {
		try {
			dbHelper.getCustomersDao().createOrUpdate(customer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A plain insert, unlike createOrUpdateCustomer; an id that is already stored makes the DAO
	 * throw, and that is only logged.
	 */
	public void createCustomer(Customer customer) {
		try {
			dbHelper.getCustomersDao().create(customer);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public List<Customer> getCustomers() {
		List<Customer> customers = null;
		try {
			customers = dbHelper.getCustomersDao().queryBuilder().where()
					.eq(Customer.COLUMN_NAME_TEMPORARY, false)
					.query();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return customers;
	}
	
	public Customer getCustomer(Long id) {
		Customer customer = null;
		try {
			customer = dbHelper.getCustomersDao().queryForId(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return customer;
	}
	
	public void createOrUpdateOrderOption(OrderOption option) {
		try {
			dbHelper.getOptionsDao().createOrUpdate(option);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void deleteOrderOption(OrderOption option) {
		try {
			dbHelper.getOptionsDao().delete(option);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes the order this one replaced, then clears the id so createOrUpdate inserts a new row.
	 * It stamps the time, attaches a currency if none is set, saves the order, and re-points each
	 * item and option to it. Only then is the old row loaded and deleted, so deleteOrder's child
	 * cleanup does not take the moved children along. When the old id is the cart id, getOrder
	 * returns the cart row and that row is deleted too.
	 */
	public void saveOrder(SavedOrder cart) {
		long oldID = cart.getDatabaseID();
		SavedOrder previousOrder = cart.getPreviousOrder();
		if (previousOrder != null) {
			CartManager.getInstance().deleteOrder(previousOrder);
			cart.setPreviousOrder(null);
		}
		cart.setDatabaseID(null);
		cart.setLastChange(Calendar.getInstance().getTime());
		// Stores the application currency as a Currency row keyed by its id, reusing an existing
		// row and copying in the name and whether it follows the amount. With no application
		// currency set, the order keeps none.
		if (cart.getCurrency() == null) {
			AppCurrency acurr = AppConfig.getInstance().getApplicationCurrency();
			if (acurr != null) {
				Currency currency = CartManager.getInstance().getCurrency(acurr.getID());
				if (currency == null) {
					currency = new Currency();
				}
				AppCurrency ccurr = AppConfig.getInstance().getCurrency(acurr.getID());
				currency.setCurrencyID(ccurr.getID());
				currency.setName(ccurr.getName());
				currency.setPostPosition(ccurr.getPosition() == AppCurrency.CurrencyPosition.POST);
				CartManager.getInstance().createOrUpdateCurrency(currency);
				cart.setCurrency(currency);
			} else {
				cart.setCurrency(null);
			}
		}
		createOrUpdateOrder(cart);
		for (OrderItem item : cart.getItems()) {
			item.setOrder(cart);
			createOrUpdateItem(item);
		}
		for (OrderOption option : cart.getSelectedOptions()) {
			option.setOrder(cart);
			createOrUpdateOrderOption(option);
		}
		SavedOrder oldOrder = getOrder(oldID);
		deleteOrder(oldOrder);
	}
	
	public Currency getCurrency(String id) {
		Currency result = null;
		try {
			result = dbHelper.getCurrenciesDao().queryForId(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Only SQLException is caught here, so runtime exceptions from the DAO reach the caller.
	 */
	public void createOrUpdateCurrency(Currency currency) {
		try {
			dbHelper.getCurrenciesDao().createOrUpdate(currency);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

}
