/*
 * ORMLite helper for the local cart database, which holds saved orders, order items, customers,
 * prices, taxes, units, options, names and currencies. The database file is put under the app's
 * external files directory when external storage is mounted; otherwise the base helper gets a null
 * name, which SQLiteOpenHelper treats as an in-memory database. All tables are created on first
 * open, and each DAO is created lazily on first request and then cached in its field.
 */
package com.tallera.android.lib.cart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.tallera.android.lib.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper to access and manage local database using ORMLite
 * @category Cart
 */
public class CartDBHelper extends OrmLiteSqliteOpenHelper{
	
	public static final String DATABASE_NAME="effcart.effortixdb";
	/**
	 * Raising this value makes the helper call onUpgrade on databases created with the older
	 * version.
	 */
	private static final int DATABASE_VERSION=1;

	public static final Long CART_DATABASE_ID = -1l;
	
	//Dao that gives access to the table with orders in local database
	private Dao<SavedOrder, Long> ordersDao=null;
	
	//Dao that gives access to the table with order items in local database
	private Dao<OrderItem, Long> itemsDao=null;
	
	//Dao that gives access to the table with customers (clients) in local database
	private Dao<Customer, Long> customersDao=null;
	
	//Dao that gives access to the table with prices in local database
	private Dao<Price, Long> pricesDao=null;
	
	//Dao that gives access to the table with taxes in local database
	private Dao<Tax, Long> taxesDao=null;
	
	//Dao that gives access to the table with units in local database
	private Dao<Unit, Long> unitsDao=null;
	
	//Dao that gives access to the table with item options in local database
	private Dao<OrderOption, Long> optionsDao=null;

	//Dao that gives access to the names table
	private Dao<Name, Long> namesDao = null;

	//Dao that gives access to the currencies table
	private Dao<Currency, String> currenciesDao = null;


	public CartDBHelper(Context context) {
		// The raw ormlite_config resource supplies prebuilt table mappings for the entity classes,
		// which ORMLite uses when creating DAOs.
		super(context, getDatabaseFile(context), null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
		// All tables are created in one try block: an SQLException on one table prints the trace
		// and skips the tables after it, and onCreate still returns normally.
		try {
			TableUtils.createTable(connectionSource, SavedOrder.class);
			TableUtils.createTable(connectionSource, OrderItem.class);
			TableUtils.createTable(connectionSource, Customer.class);
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Tax.class);
			TableUtils.createTable(connectionSource, OrderOption.class);
			TableUtils.createTable(connectionSource, Name.class);
			TableUtils.createTable(connectionSource, Unit.class);
			TableUtils.createTable(connectionSource, Currency.class);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {

		//No upgrade statements yet
		List<String> allSql = new ArrayList<String>(); 
		for (String sql : allSql) {
			db.execSQL(sql);
		}
	}

	//Get database file on external storage, or null if it is not mounted.
	private static String getDatabaseFile(Context context){
		String ret;
		// Only the MEDIA_MOUNTED state counts as present; read-only or removed storage falls to
		// the null path.
		boolean isSdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File dir;
		File file;
		if(isSdPresent){
			// App-specific external directory under the given subdirectory name; the database file
			// sits directly inside it.
			dir=context.getExternalFilesDir("effortixdbs");
			file=new File(dir,CartDBHelper.DATABASE_NAME);
			ret=file.getAbsolutePath();
		}else{
			ret =null;
		}
		
		return ret;
	}
	
	/**
	 * Each DAO getter follows the same pattern: the first call creates the DAO with getDao and
	 * caches it, and on SQLException it prints the trace and returns null, so the next call tries
	 * again.
	 */
	public Dao<SavedOrder, Long> getOrdersDao() {
		if (ordersDao == null) {
			try {
				ordersDao=getDao(SavedOrder.class);
			} catch (SQLException e) {
				ordersDao=null;
				e.printStackTrace();
			}
		}

		return ordersDao;
	}
	
	public Dao<OrderItem, Long> getItemsDao() {
		if (itemsDao==null) {
			try {
				itemsDao=getDao(OrderItem.class);
			} catch (SQLException e) {
				itemsDao=null;
				e.printStackTrace();
			}
		}

		return itemsDao;
	}
	
	public Dao<Customer, Long> getCustomersDao() {
		if (customersDao==null) {
			try {
				customersDao=getDao(Customer.class);
			} catch (SQLException e) {
				customersDao=null;
				e.printStackTrace();
			}
		}

		return customersDao;
	}
	
	public Dao<Price, Long> getPricesDao() {
		if (pricesDao==null) {
			try {
				pricesDao=getDao(Price.class);
			} catch (SQLException e) {
				pricesDao=null;
				e.printStackTrace();
			}
		}

		return pricesDao;
	}
	
	public Dao<Tax, Long> getTaxesDao() {
		if (taxesDao==null) {
			try {
				taxesDao=getDao(Tax.class);
			} catch (SQLException e) {
				taxesDao=null;
				e.printStackTrace();
			}
		}

		return taxesDao;
	}

	public Dao<OrderOption, Long> getOptionsDao() {
		if (optionsDao==null) {
			try {
				optionsDao=getDao(OrderOption.class);
			} catch (SQLException e) {
				optionsDao=null;
				e.printStackTrace();
			}
		}

		return optionsDao;
	}

	public Dao<Name, Long> getNamesDao() {
		if (namesDao==null) {
			try {
				namesDao=getDao(Name.class);
			} catch (SQLException e) {
				namesDao=null;
				e.printStackTrace();
			}
		}

		return namesDao;
	}	
	
	public Dao<Unit, Long> getUnitsDao() {
		if (unitsDao==null) {
			try {
				unitsDao=getDao(Unit.class);
			} catch (SQLException e) {
				unitsDao=null;
				e.printStackTrace();
			}
		}

		return unitsDao;
	}
	
	/**
	 * Unlike the other DAOs, the currency DAO uses a String id type.
	 */
	public Dao<Currency, String> getCurrenciesDao() {
		if (currenciesDao==null) {
			try {
				currenciesDao=getDao(Currency.class);
			} catch (SQLException e) {
				currenciesDao=null;
				e.printStackTrace();
			}
		}

		return currenciesDao;
	}
}
