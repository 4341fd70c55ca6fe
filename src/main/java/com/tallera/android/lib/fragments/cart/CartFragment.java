/*
 * A cart screen that shows its pages as a stack in a swipeable pager. When the view is first
 * created, a background task loads the countries and customer categories from files behind a modal
 * loading dialog, and then pushes the CART page. showFragment pushes a page onto the stack, and
 * swiping back pops the last one. Currency-change broadcasts are sent to every open page, and
 * customer selections go only to CustomerFragment pages.
 */
package com.tallera.android.lib.fragments.cart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixmevik.miscandroid.LooperPreparedAsyncTask;
import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.ZoomOutPageTransformer;
import com.ixmevik.miscandroid.actions.Action;
import com.ixmevik.miscandroid.pager.SwipeBackPageListener;
import com.ixmevik.miscandroid.pager.SwipeControlViewPager;
import com.ixmevik.miscandroid.pager.adapter.FragmentingPagerAdapter;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.fragments.face.AbstractTalleraFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.pages.cart.CartPage;
import com.tallera.android.lib.pages.cart.Countries;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.android.lib.pages.cart.CustomersCategory;
import com.tallera.android.lib.strings.StringManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CartFragment extends AbstractTalleraFragment {
    private SwipeControlViewPager pager;
    private FragmentingPagerAdapter<Action<CartSubfragments>> pagerAdapter;
    private CartPage cartPage = null;
    private List<Country> countries = null;
    private List<CustomersCategory> commonCustomerCategories = new ArrayList<>();

    /**
     * Casts every page to CartSubfragmentInterface, so every page type the adapter can hold must
     * implement it, or the broadcast throws.
     */
    private BroadcastReceiver currencyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (Fragment f : pagerAdapter.fragments) {
                CartSubfragmentInterface csf = (CartSubfragmentInterface) f;
                csf.onCurrencyChanged();
            }
        }
    };

    /**
     * Pages that are not CustomerFragment are skipped. If none is open, the call does nothing.
     */
    public void dispatchCustomerSelected(Customer c) {
        for (Fragment f : pagerAdapter.fragments) {
            if (f instanceof CustomerFragment) {
                CustomerFragment cli = (CustomerFragment) f;
                cli.onCustomerSelected(c);
            }
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        JSONObject config = (JSONObject) bundle.getSerializable("config");
        cartPage = new CartPage(config);
    }

    /**
     * Registered here and unregistered in onDestroyTallera, so the receiver lives from create to
     * destroy.
     */
    @Override
    public void onCreateTallera(Bundle savedInstanceState) {
        this.getActivity().registerReceiver(currencyChangedReceiver, new IntentFilter(CartBroadcastActions.INTENT_ACTION_CURRENCY_CHANGED));
    }

    @Override
    public View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The pager is reused when the view is recreated, so the page stack survives, and the load
        // task runs only on the first creation.
        if (pager != null) return pager;
        pager = new SwipeControlViewPager(getActivity());
        pager.setId(R.id.cartFragmentPagerID);
        pager.setBlockSwipe(false);
        // The adapter builds each page lazily from its Action through getFragmentForItem.
        pagerAdapter = new FragmentingPagerAdapter<Action<CartSubfragments>>(getChildFragmentManager()) {
            @Override
            public Fragment getFragmentForItem(Action<CartSubfragments> item) {
                return CartFragment.this.getFragmentForItem(item);
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new SwipeBackPageListener(pager) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                MiscMethods.hideKeyboard(CartFragment.this.getActivity());
            }

            @Override
            protected void onSwipedBack() {
                if (pagerAdapter.getCount() != 0) {
                    pagerAdapter.remove(pagerAdapter.getCount() - 1);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });
        pager.setPageTransformer(false, new ZoomOutPageTransformer(0.95f, 0.35f));
        // Load countries and customer categories behind a loading dialog, then show the cart
        final LooperPreparedAsyncTask loadTask = new LooperPreparedAsyncTask<Object, Object, Object>() {
            // The activity is taken when the task is built, because the background step needs a
            // context to load files.
            Activity activity = CartFragment.this.getActivity();
            final Dialog dialog = new Dialog(CartFragment.this.getActivity(), R.style.Tallera_Theme_LoadingDialog) {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    // The status bar colour needs API 21, and the flag is added before
                    // super.onCreate.
                    if (Build.VERSION.SDK_INT >= 21) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
                    }
                    super.onCreate(savedInstanceState);
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
                    setContentView(R.layout.dialog_loading);
                }
            };

            @Override
            protected void onPreExecute() {
                // The dialog is not cancelable, so the user cannot reach the cart until loading
                // ends.
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected Object doInBackgroundLooperPrepared(Object... params) {
                StringManager stringManager = StringManager.getInstance();
                try {
                    // The file name is resolved through StringManager from the key the page config
                    // gives.
                    String countriesFile = stringManager.getString(cartPage.getFileCountries());
                    InputStream countriesStream = FileLoader.getInstance().loadPage(activity, countriesFile, null);
                    JSONObject countriesJs = (JSONObject) new JSONParser().parse(new InputStreamReader(countriesStream));
                    Countries countries = new Countries(countriesJs);
                    CartFragment.this.countries = countries.getCountries();
                    countriesStream.close();
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
                try {
                    String customersFile = stringManager.getString(cartPage.getFileCustomers());
                    InputStream customersStream = FileLoader.getInstance().loadPage(activity, customersFile, null);
                    JSONArray customersJs = (JSONArray) new JSONParser().parse(new InputStreamReader(customersStream));
                    // The list is cleared only after the parse succeeds, so a failed parse keeps
                    // the old list, while a reload replaces the entries instead of appending to
                    // them.
                    CartFragment.this.commonCustomerCategories.clear();
                    for (Object o : customersJs) {
                        CustomersCategory customerCategory = new CustomersCategory((JSONObject) o);
                        CartFragment.this.commonCustomerCategories.add(customerCategory);
                    }
                    customersStream.close();
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // CART becomes the first page whether or not either file loaded.
                dialog.dismiss();
                CartFragment.this.showFragment(CartSubfragments.CART, null);
            }
        };
        // The start is queued on the pager's handler rather than done inline, so the task starts
        // after onCreateView has returned the pager.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                MiscMethods.startTask(loadTask, (Void[]) null);
            }
        }, 0L);
        return pager;
    }

    /**
     * Appends the page and scrolls to it smoothly: with 1 page open, adding one gives a count of 2
     * and shows index 1.
     */
    public void showFragment(CartSubfragments subfragment, Bundle bundle) {
        pagerAdapter.add(new Action<>(subfragment, bundle));
        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
    }

    /**
     * A new fragment is created on every call. Its arguments copy the item's bundle first, so the
     * orders_filter set afterwards replaces any value of the same key.
     */
    protected Fragment getFragmentForItem(Action<CartSubfragments> item) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (item.getData() != null) args.putAll(item.getData());
        switch (item.getAction()) {
            case CART:
                fragment = new CartItemsFragment();
                break;
            case SAVED_ORDERS:
                fragment = new OrdersListFragment();
                args.putString("orders_filter", OrdersListFragment.OrdersFilter.SAVED_ORDERS.name());
                break;
            case SENT_ORDERS:
                fragment = new OrdersListFragment();
                args.putString("orders_filter", OrdersListFragment.OrdersFilter.SENT_ORDERS.name());
                break;
            case CLIENTS:
                fragment = new CustomerListFragment();
                break;
            case CLIENT:
                fragment = new CustomerFragment();
                break;
            case ORDER_OPTIONS:
                fragment = new OrderOptionsFragment();
                break;
            default:
                fragment = null;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Sets no action bar for the cart, and super.onViewCreated is not called.
        actionbarHelper = null;
    }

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
        // Pairs with the registration in onCreateTallera.
        this.getActivity().unregisterReceiver(currencyChangedReceiver);
    }

    @Override
    public Map<String, Map<String, String>> getInlineTexts() {
        return cartPage.getInlineTexts();
    }

    @Override
    public List<String> getPrecache() {
        return cartPage.getPrecache();
    }

    public void onActionBarCreated() {

    }

    /**
     * The pages the pager can show. getFragmentForItem maps each one to its fragment type.
     */
    protected enum CartSubfragments {
        CART, CLIENTS, CLIENT, SAVED_ORDERS, SENT_ORDERS, ORDER_OPTIONS
    }

    public SwipeControlViewPager getPager() {
        return pager;
    }

    public FragmentingPagerAdapter<Action<CartSubfragments>> getPagerAdapter() {
        return pagerAdapter;
    }

    public CartPage getCartPage() {
        return cartPage;
    }

    /**
     * These hold what the load task filled in: null or empty until it finishes.
     */
    public List<Country> getCountries() {
        return countries;
    }

    public List<CustomersCategory> getCommonCustomerCategories() {
        return commonCustomerCategories;
    }

}
