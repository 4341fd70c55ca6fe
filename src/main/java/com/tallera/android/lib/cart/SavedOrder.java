/*
 * Stores a saved order through ORMLite annotations and works out its total price. An order holds a
 * currency, a customer, a sent flag, its items and selected options as foreign collections, a
 * last-change date and an optional earlier order. getPrice goes through the items, adds a
 * customer-country surcharge and the per-currency tax to each, then adds the option prices.
 * GetTotalPriceTask runs getPrice on a background thread and passes the total to an abstract
 * callback. Because the task is an inner class, it can only be created from an existing
 * SavedOrder, and it prices that order.
 */
package com.tallera.android.lib.cart;

import android.os.AsyncTask;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.pages.cart.CartPage;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.android.lib.strings.StringManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * A saved order follows a pattern of a cart and may link
 * to the order it was created from.
 */
public class SavedOrder {

    /**
     * ORMLite generates this id on insert, and allowGeneratedIdInsert also lets a row be inserted
     * with an id already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true, columnName = COLUMN_NAME_DATABASE_ID)
    private Long databaseID;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Currency currency;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Customer customer;

    @DatabaseField(columnName = COLUMN_NAME_SENT)
    private boolean sent;

    /**
     * Eager collections load together with the order, and maxEagerLevel 99 lets eager collections
     * nested inside the items load as well.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 99)
    private ForeignCollection<OrderItem> items;

    @ForeignCollectionField(eager = true, maxEagerLevel = 99)
    private ForeignCollection<OrderOption> selectedOptions;

    @DatabaseField
    private Date lastChange;

    /**
     * Points to another saved order, which auto-refresh loads on read; null means the order has no
     * predecessor.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private SavedOrder previousOrder = null;

    public static final String COLUMN_NAME_DATABASE_ID = "databaseID";
    public static final String COLUMN_NAME_SENT = "sent";

    public SavedOrder() {
    }

    public Long getDatabaseID() {
        return databaseID;
    }

    public void setDatabaseID(Long databaseID) {
        this.databaseID = databaseID;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public ForeignCollection<OrderItem> getItems() {
        return items;
    }

    public void setItems(ForeignCollection<OrderItem> items) {
        this.items = items;
    }

    public void setLastChange(Date d) {
        this.lastChange = d;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public SavedOrder getPreviousOrder() {
        return previousOrder;
    }

    public void setPreviousOrder(SavedOrder previousOrder) {
        this.previousOrder = previousOrder;
    }

    public ForeignCollection<OrderOption> getSelectedOptions() {
        return selectedOptions;
    }

    public void setSelectedOptions(ForeignCollection<OrderOption> options) {
        this.selectedOptions = options;

    }

    /**
     * Adds up each item's price, a country tax percentage when the cart page enables it and the
     * customer's country matches one of countries, the item's own tax, and then every option and
     * text option price once. currency and getItems() must be non-null, or a NullPointerException
     * is thrown. With no items, the result is only the sum of the options.
     */
    public float getPrice(Currency currency, CartPage cpage, Collection<Country> countries, Collection<CartOptionItem> options, Collection<CartOptionItem> textOptions) {

        // The items database name comes from the cart page and is resolved through StringManager.
        // The helper it opens maps each order item to its country tax id.
        String db_items = StringManager.getInstance().getString(cpage.getFileItemsDB());
        CartItemsDBHelper dbhelper = CartItemsDBHelper.newInstance(
                TalleraApplication.getInstance(),
                db_items,
                null);

        float price = 0;
        Collection<OrderItem> iCollection = new ArrayList<>(getItems());
        for (OrderItem orderItem : iCollection) {
            float itemPrice = orderItem.getPrice(currency.getCurrencyID(), false);
            //now add the additional country tax of the customer's country
            if (cpage.getAddCountryTax() && getCustomer() != null && getCustomer().getCountry() != null) {
                // The flag means only the first country whose id equals the customer's country
                // applies its tax, even if countries holds duplicates.
                boolean customerCountryFound = false;
                for (Country country : countries) {
                    //found country of customer
                    if (!customerCountryFound && getCustomer().getCountry().equals(country.getId())) {
                        customerCountryFound = true;
                        //get item
                        TalleraCartItem item = dbhelper.getItem(orderItem.getItemID());
                        if (item != null) {
                            // The country tax is a percentage of the item price. For example, a
                            // 20.00 item with a 10 percent tax becomes 20 + 0.10 × 20 = 22.00
                            // before the item tax is added.
                            itemPrice = itemPrice + (country.getCountryTax(item.getCountryTaxId()) / 100f) * itemPrice;
                        }
                    }
                }
            }
            //and now tax
            price += itemPrice + orderItem.getTax(currency.getCurrencyID());

        }
        //and finally add rest of price paid for options etc
        for (CartOptionItem item : options) {
            price += item.getPrice(currency.getCurrencyID());
        }

        for (CartOptionItem item : textOptions) {
            price += item.getPrice(currency.getCurrencyID());
        }

        return price;

    }

    public abstract class GetTotalPriceTask extends AsyncTask<Object, Object, Float> {

        private CartPage cartPage = null;
        private Collection<Country> countries = new ArrayList<>();
        private Collection<CartOptionItem> options = new ArrayList<>();
        private Collection<CartOptionItem> textOptions = new ArrayList<>();
        private Currency currency = null;

        /**
         * The application currency is the default. It stays null when the app config has no
         * currency.
         */
        public GetTotalPriceTask(CartPage cartPage, Collection<Country> countries, Collection<CartOptionItem> options, Collection<CartOptionItem> textOptions) {
            AppCurrency cur = AppConfig.getInstance().getApplicationCurrency();
            if (cur != null) {
                currency = cur.toSavedCurrency();
            }
            this.cartPage = cartPage;
            this.countries = countries;
            this.options = options;
            this.textOptions = textOptions;
        }

        @Override
        protected Float doInBackground(Object... params) {
            //might be that we have a currency preset
            if (getCurrency() != null) {
                // getCurrency reads the enclosing SavedOrder, so the order's own currency
                // overrides the application default. If both are null, getPrice throws.
                currency = getCurrency();
            }

            return getPrice(currency, cartPage, countries, options, textOptions);
        }

        @Override
        protected void onPostExecute(Float f) {
            // Runs on the UI thread and reports the currency that was actually used.
            onPriceCalculated(f, currency);
            super.onPostExecute(f);
        }

        public abstract void onPriceCalculated(Float price, Currency currency);
    }
}
