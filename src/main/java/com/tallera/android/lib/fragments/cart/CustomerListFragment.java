/*
 * Shows the cart's customers in a list, filtered as the user types, in one of two modes taken from
 * the fragment arguments. A customers-changed broadcast, a paused search edit and view creation
 * all call refreshCustomers. That method rebuilds the adapter from CartManager's customers; in
 * select mode it also adds sectioned common customer categories from the parent CartFragment. A
 * row tap in list mode opens the client subfragment for that customer. In select mode it reports
 * the customer to the parent and pages back one step. The parent must be a CartFragment, since
 * every cart action goes through the cast in getCartFragment.
 */
package com.tallera.android.lib.fragments.cart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevik.miscandroid.SeparatedListAdapter;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.activity.actionbar.CartFragmentActionbarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.fragments.face.AbstractTalleraListFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.pages.cart.CustomersCategory;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class CustomerListFragment extends AbstractTalleraListFragment implements CartSubfragmentInterface {

    /**
     * Bundle key read by setArguments; its int value selects FRAGMENT_MODE_LIST or
     * FRAGMENT_MODE_SELECT.
     */
    public static final String ARGUMENT_TAG_FRAGMENT_MODE = "fragment_mode";
    public static final int FRAGMENT_MODE_LIST = 0;
    public static final int FRAGMENT_MODE_SELECT = 1;

    /**
     * Any value other than FRAGMENT_MODE_SELECT acts as list mode in refreshCustomers and
     * onListItemClick, but onActionBarCreated adds its button only for exactly FRAGMENT_MODE_LIST.
     */
    private int mode = FRAGMENT_MODE_LIST;

    private EditText searchEdit;
    /**
     * Held in a field so the same receiver object is registered and later unregistered.
     */
    private BroadcastReceiver customersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCustomers();
        }
    };

    @Override
    public void onCreateTallera(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyTallera. Any change to the customers rebuilds
        // the list with the current search text.
        getActivity().registerReceiver(customersReceiver, new IntentFilter(CartBroadcastActions.INTENT_ACTION_CUSTOMERS_CHANGED));
    }

    @Override
    public void setArguments(Bundle args) {
        // Falls back to the current mode when the key is absent, so arguments without it leave
        // list mode in place.
        mode = args.getInt(ARGUMENT_TAG_FRAGMENT_MODE, mode);
        super.setArguments(args);
    }

    @Override
    public View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_customer_list, container, false);

        ((ImageView)returnView.findViewById(R.id.searchButtonIcon)).setImageResource(R.drawable.ic_action_close_dark);
        returnView.findViewById(R.id.searchButtonIconLayout).setBackgroundColor(Color.WHITE);

        // Colours come from AppConfig as strings; Color.parseColor throws IllegalArgumentException
        // on an unparsable value.
        returnView.findViewById(R.id.actionbarUnderline).setBackgroundColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
        returnView.findViewById(R.id.searchLayout).setBackgroundColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderLight()));

        // Assigned before the refreshCustomers call at the end of this method, which reads its
        // text.
        searchEdit = (EditText) returnView.findViewById(R.id.searchEdit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Replaced on every edit; cancel drops the pending task, so three keystrokes 200 ms
            // apart cause a single refresh, 500 ms after the third.
            private Timer timer = new Timer();

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: refresh only after typing pauses for 500 ms
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's background thread, and the adapter must be
                        // replaced on the UI thread. getActivity() is null there if the fragment is
                        // detached before the delay ends, and then nothing is left to refresh.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) refreshCustomers();
                            }
                        });
                    }
                }, 500l);
            }
        });

        // setText("") fires afterTextChanged, so the unfiltered list returns after the same 500 ms
        // delay; an already empty box is left alone.
        returnView.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(searchEdit.getText().length() > 0)
                    searchEdit.setText("");
            }
        });

        // Synchronous first fill, so the list has content when the view is returned, before any
        // broadcast or edit.
        refreshCustomers();

        return returnView;
    }

    /**
     * Builds a new adapter on every call instead of changing the current one, so the list always
     * reflects the latest customers and search text.
     */
    private void refreshCustomers() {
        List<Customer> customers = new ArrayList<>();
        String searchString = searchEdit.getText().toString();

        for (Customer c : CartManager.getInstance().getCustomers()) {
            // A customer passes if the search is empty or the lowercased, accent-stripped search
            // occurs in its lowercased, accent-stripped title or description; null fields never
            // match. For example "ANDRE" becomes "andre" and matches the title "André Silva".
            if (searchString.isEmpty() || (c.getButtonTitle() != null && StringUtils.stripAccents(c.getButtonTitle().toLowerCase(Locale.getDefault())).contains(StringUtils.stripAccents(searchString.toLowerCase(Locale.getDefault())))) || (c.getButtonDescription() != null && StringUtils.stripAccents(c.getButtonDescription().toLowerCase(Locale.getDefault())).contains(StringUtils.stripAccents(searchString.toLowerCase(Locale.getDefault()))))) {
                customers.add(c);
            }
        }

        // In list mode this adapter is the whole list, even when nothing matched.
        ListAdapter adapter = new CustomersAdapter(getActivity(), customers);

        switch (mode) {
            case FRAGMENT_MODE_SELECT:
                SeparatedListAdapter separatedAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_row_list_category, R.id.list_row_list_category_tvwName);
                StringManager sim = StringManager.getInstance();

                // The own-customers section is added only when something matched, so no empty
                // header appears.
                if(!adapter.isEmpty())
                    separatedAdapter.addSection(new SeparatedListAdapter.StringId(sim.getString(getCartFragment().getCartPage().getTitleMyClients())), adapter);

                // Each common category is filtered with the same rule, and categories with no
                // match are left out.
                for (CustomersCategory cc : getCartFragment().getCommonCustomerCategories()) {
                    // A new list is needed because the previous one now backs an adapter already
                    // built.
                    customers = new ArrayList<>();

                    for (Customer c : cc.getCustomers()) {
                        if (searchString.isEmpty() || (c.getButtonTitle() != null && StringUtils.stripAccents(c.getButtonTitle().toLowerCase(Locale.getDefault())).contains(StringUtils.stripAccents(searchString.toLowerCase(Locale.getDefault())))) || (c.getButtonDescription() != null && StringUtils.stripAccents(c.getButtonDescription().toLowerCase(Locale.getDefault())).contains(StringUtils.stripAccents(searchString.toLowerCase(Locale.getDefault()))))) {
                            customers.add(c);
                        }
                    }

                    if(!customers.isEmpty())
                        separatedAdapter.addSection(new SeparatedListAdapter.StringId(sim.getString(cc.getTitle())), new CustomersAdapter(getActivity(), customers));
                }

                setListAdapter(separatedAdapter);
                break;
            default:
                setListAdapter(adapter);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The helper needs the created view, so this runs here; any exception is printed and
            // swallowed so the list still shows.
            actionbarHelper = new CartFragmentActionbarHelper(view, getActivity(), getCartFragment(), this);
            actionbarHelper.initButtons();
            // Runs after initButtons, so the mode-specific button is added once the helper is set
            // up.
            onActionBarCreated();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position is in the coordinates of whichever adapter refreshCustomers installed, the
        // separated adapter in select mode, and the cast holds only if its getItem yields a
        // Customer.
        Customer customer = (Customer) getListAdapter().getItem(position);

        switch (mode) {
            case FRAGMENT_MODE_SELECT:
                // Reports the choice first, then animates the pager one page back, for example
                // from page 2 to page 1.
                getCartFragment().dispatchCustomerSelected(customer);
                getCartFragment().getPager().setCurrentItem(getCartFragment().getPager().getCurrentItem() - 1, true);
                break;
            default:
                Bundle args = new Bundle();
                // A row tap passes the customer's database ID under "customer_dbid"; the add
                // button opens the same subfragment with null arguments.
                args.putLong("customer_dbid", customer.getDatabaseID());
                getCartFragment().showFragment(CartFragment.CartSubfragments.CLIENT, args);
                break;
        }
    }

    @Override
    public void onActivityCreatedTallera(Bundle savedInstanceState) {
    }

    @Override
    public void onResumeTallera() {
    }

    @Override
    public void onPauseTallera() {
    }

    @Override
    public void onDestroyTallera() {
        // Must balance the register in onCreateTallera; unregistering twice or without a
        // registration throws IllegalArgumentException.
        getActivity().unregisterReceiver(customersReceiver);
    }

    @Override
    public Map<String, Map<String, String>> getInlineTexts() {
        // No inline texts for this fragment.
        return null;
    }

    @Override
    public List<String> getPrecache() {
        // No precache entries for this fragment.
        return null;
    }

    @Override
    public CartFragment getCartFragment() {
        // A parent that is not a CartFragment throws ClassCastException, and a fragment without a
        // parent yields null.
        return ((CartFragment) getParentFragment());
    }

    @Override
    public String getTitle() {
        return getCartFragment().getCartPage().getTitleClients();
    }

    /**
     * ArrayAdapter fills text1 of list_row_cart_item; getView then sets the title and subtitle
     * itself and hides the price.
     */
    public static class CustomersAdapter extends ArrayAdapter<Customer> {
        public CustomersAdapter(Context context, List<Customer> objects) {
            super(context, R.layout.list_row_cart_item, android.R.id.text1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and writes the item's toString into text1,
            // which the title overwrites below.
            View returnView = super.getView(position, convertView, parent);
            Customer customer = getItem(position);

            TextView tvwTitle = (TextView) returnView.findViewById(android.R.id.text1);
            TextView tvwSubtitle = (TextView) returnView.findViewById(R.id.subtitleView);
            TextView tvwPrice = (TextView) returnView.findViewById(R.id.priceView);

            tvwPrice.setVisibility(View.GONE);
            tvwTitle.setText(customer.getButtonTitle());
            String subtitle = customer.getButtonDescription();

            // Visibility is set in both branches because a recycled row may still carry the
            // previous row's GONE state.
            if (subtitle == null) {
                tvwSubtitle.setVisibility(View.GONE);
            } else {
                tvwSubtitle.setVisibility(View.VISIBLE);
                tvwSubtitle.setText(subtitle);
            }

            return returnView;
        }
    }


    @Override
    public void onCurrencyChanged() {
    }

    @Override
    public void onActionBarCreated() {
        // Only list mode gets the add button; select mode leaves the right bar without it.
        if(mode == FRAGMENT_MODE_LIST) {
            View newCustomerButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_add);
            newCustomerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getCartFragment().showFragment(CartFragment.CartSubfragments.CLIENT, null);
                }
            });

            getRightBar().addView(newCustomerButton);
        }
    }
}
