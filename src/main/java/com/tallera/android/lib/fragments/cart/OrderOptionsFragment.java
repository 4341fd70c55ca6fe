/*
 * Builds the cart screen where the user picks options for one order: checkboxes, exclusive radio
 * choices and free-text fields. The screen shows a running total and can save or send the order.
 * setArguments loads the order from CartManager, and it must run before the view is built, because
 * onCreateViewTallera reads the order to restore earlier choices. Every change to the two
 * selection collections restarts a 500 ms timer, and the timer ends in saveOptions, which rewrites
 * the order's options and reloads the order. onViewCreated builds a bottom bar with a save button,
 * and tapping that bar computes the total, asks for confirmation and starts a SubmitTask; the
 * fragment must be a child of CartFragment, whose page supplies the options and titles.
 */
package com.tallera.android.lib.fragments.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.activity.actionbar.CartFragmentActionbarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.cart.CartDBHelper;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.OrderOption;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.fragments.face.AbstractTalleraFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.pages.cart.CartOption;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.strings.StringManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

public class OrderOptionsFragment extends AbstractTalleraFragment implements CartSubfragmentInterface {
    /**
     * Bundle key for the database ID of the order to edit; without it, setArguments falls back to
     * CartDBHelper.CART_DATABASE_ID.
     */
    public static final String ARGUMENT_KEY_SAVED_ORDER_ID = "saved_order_id";

    /**
     * The order being edited; it is null until setArguments runs, and each saveOptions replaces it
     * with a freshly loaded instance.
     */
    private SavedOrder order = null;

    /**
     * priceView shows the running total; priceLayout wraps it and is hidden when the page hides
     * prices; bottomActionBar hosts the save button and the tappable send area.
     */
    private TextView priceView;
    private View priceLayout;
    private View bottomActionBar;

    /**
     * Holds the pending debounced save; rescheduleSaveTimer replaces it on every change, and the
     * explicit save and send paths cancel it.
     */
    private Timer saveTimer = new Timer();

    // Debounces saving: the options are persisted 500 ms after the last change.
    private void rescheduleSaveTimer() {
        // A cancelled java.util.Timer cannot schedule again, so each reschedule must create a
        // fresh Timer after cancelling the old one. The timer's thread hands the save to the UI
        // thread, where the selections are changed.
        saveTimer.cancel();
        saveTimer = new Timer();
        // Each change made within 500 ms of the previous one cancels the waiting task, so typing
        // three characters quickly leads to a single save 500 ms after the last keystroke.
        saveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        saveOptions();
                    }
                });
            }
        }, 500);
    }

    /**
     * Items currently chosen in checkbox and radio groups; add and remove are overridden so every
     * call restarts the save timer, even an add of an item already present or a remove of an
     * absent one.
     */
    private Set<CartOptionItem> selectedOptions = new HashSet<CartOptionItem>() {
        @Override
        public boolean add(CartOptionItem cartOptionItem) {
            // The superclass result is passed back unchanged, so callers still learn whether the
            // set changed.
            boolean retval = super.add(cartOptionItem);
            rescheduleSaveTimer();
            return retval;
        }

        @Override
        public boolean remove(Object o) {
            boolean retval = super.remove(o);
            rescheduleSaveTimer();
            return retval;
        }
    };

    /**
     * Maps each synthetic text item to the text entered for it; put and remove restart the save
     * timer like the set above. An emptied field removes its entry instead of storing an empty
     * string.
     */
    private Map<CartOptionItem, String> textOptions = new HashMap<CartOptionItem, String>() {
        @Override
        public String put(CartOptionItem key, String value) {
            String retval = super.put(key, value);
            rescheduleSaveTimer();
            return retval;
        }

        @Override
        public String remove(Object key) {
            String retval = super.remove(key);
            rescheduleSaveTimer();
            return retval;
        }
    };

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // With the key set to, say, 7, the saved order with database ID 7 is edited; otherwise the
        // order stored under CART_DATABASE_ID is. args must not be null, because containsKey is
        // called on it.
        long id = CartDBHelper.CART_DATABASE_ID;
        if (args.containsKey(ARGUMENT_KEY_SAVED_ORDER_ID)) {
            id = args.getLong(ARGUMENT_KEY_SAVED_ORDER_ID);
        }
        // Loading here means order is already set by the time onCreateViewTallera restores
        // selections from it.
        order = CartManager.getInstance().getOrder(id);
    }

    @Override
    public void onCreateTallera(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_options, container, false);

        bottomActionBar = view.findViewById(R.id.bottomActionbar);

        priceLayout = view.findViewById(R.id.priceLayout);
        priceView = (TextView)view.findViewById(R.id.priceView);
        LinearLayout optionsLayout = (LinearLayout)view.findViewById(R.id.optionsLayout);

        StringManager mgr = StringManager.getInstance();

        // Options come from the parent CartFragment's page; each CartOption becomes one titled
        // block, and its items become rows inside that block.
        List<CartOption> options = getCartFragment().getCartPage().getOptions();
        for (final CartOption option : options) {
            LinearLayout optionLayout = (LinearLayout)inflater.inflate(R.layout.cart_option, optionsLayout, false);

            TextView title = (TextView)optionLayout.findViewById(R.id.titleView);
            title.setText(mgr.getString(option.getTitle()));

            List<CartOptionItem> items = option.getItems();

            // Collects only this option's radio buttons, because it is created fresh for each
            // option; this keeps radio exclusivity per option group.
            final Set<RadioButton> radios = new HashSet<RadioButton>();
            // A text option is represented by a single synthetic item
            if (option.getType() == CartOption.CartOptionType.TEXT) {
                JSONObject obj = new JSONObject();
                obj.put("item_id", option.getTextId());
                obj.put("item_title", option.getTitle());
                // The synthetic item is appended to the list returned by getItems, and its item ID
                // is the option's text ID. That is the ID saveOptions stores and the restore loop
                // below matches against.
                items.add(new CartOptionItem(obj, CartOption.CartOptionType.TEXT));
            }

            for (int i = 0; i < items.size(); i++) {
                final CartOptionItem optionItem = items.get(i);
                // Only the last row of a group gets the "last" background selector; all other rows
                // get the "middle" one.
                final boolean isLast = i == items.size() - 1;
                // Stays null for any type not handled below, and such rows are skipped before they
                // are added to the layout.
                View itemLayout = null;

                switch (option.getType()) {
                    case CHECKBOX: {
                        itemLayout = inflater.inflate(R.layout.cart_option_item_check, optionLayout, false);
                        final CheckBox check = (CheckBox)itemLayout.findViewById(R.id.checkbox);
                        check.setText(mgr.getString(optionItem.getTitle()));

                        // Tapping anywhere on the row toggles the checkbox, which fires the change
                        // listener below.
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                check.setChecked(!check.isChecked());
                            }
                        });

                        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Every toggle updates selectedOptions, which restarts the save
                                // timer, and then starts a new total-price calculation.
                                if (isChecked) {
                                    selectedOptions.add(optionItem);
                                }
                                else {
                                    selectedOptions.remove(optionItem);
                                }
                                updateTotalPrice();
                            }
                        });

                        // A checkbox starts checked if the saved order already holds its ID, or if
                        // it is marked default and the order has no saved options yet. Checking it
                        // here fires the listener, which adds the item to selectedOptions and
                        // schedules a save.
                        boolean isSelected = optionItem.isItemDefault() && order.getSelectedOptions().isEmpty();

                        for (OrderOption o : order.getSelectedOptions()) {
                            if (o.getOptionId().equals(optionItem.getItemID())) {
                                isSelected = true;
                                break;
                            }
                        }

                        if (isSelected) {
                            check.setChecked(true);
                        }
                        break;
                    }
                    case RADIO: {
                        itemLayout = inflater.inflate(R.layout.cart_option_item_radio, optionLayout, false);
                        final RadioButton radio = (RadioButton)itemLayout.findViewById(R.id.radioButton);
                        radio.setText(mgr.getString(optionItem.getTitle()));

                        // Tapping the row can only check this radio, never uncheck it, which
                        // matches normal radio behaviour.
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                radio.setChecked(true);
                            }
                        });
                        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Exclusivity is kept by hand here: unchecking every other radio
                                // in the group fires their listeners, which removes their items
                                // from selectedOptions before this item is added.
                                if (isChecked) {
                                    for (RadioButton r : radios) {
                                        if (r != radio) {
                                            r.setChecked(false);
                                        }
                                    }

                                    selectedOptions.add(optionItem);
                                }
                                else {
                                    selectedOptions.remove(optionItem);
                                }

                                updateTotalPrice();
                            }
                        });
                        // Registered before the initial check below, so checking a saved or
                        // default item here unchecks any radio added earlier in the same group.
                        radios.add(radio);

                        // While the order has no saved options, the first radio and any default
                        // are treated as selected; after that, the saved item is. Because each
                        // later check unchecks the earlier ones, the last such item in list order
                        // ends up as the selected one.
                        boolean isSelected = (i == 0 || optionItem.isItemDefault()) && order.getSelectedOptions().isEmpty();
                        for (OrderOption o : order.getSelectedOptions()) {
                            if (o.getOptionId().equals(optionItem.getItemID())) {
                                isSelected = true;
                                break;
                            }
                        }

                        if (isSelected) {
                            radio.setChecked(true);
                        }

                        break;
                    }
                    case TEXT: {
                        itemLayout = inflater.inflate(R.layout.cart_option_item_text, optionLayout, false);
                        final EditText text = (EditText)itemLayout.findViewById(R.id.editText);
                        text.setHint(mgr.getString(optionItem.getTitle()));

                        text.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // A non-empty field stores its full text; clearing the field
                                // removes the entry, so the next save writes no option for it.
                                if (editable.length() > 0) {
                                    textOptions.put(optionItem, editable.toString());
                                }
                                else {
                                    textOptions.remove(optionItem);
                                }

                                updateTotalPrice();
                            }
                        });

                        // Restoring saved text through setText fires afterTextChanged, which puts
                        // the text back into textOptions and schedules a save.
                        for (OrderOption o : order.getSelectedOptions()) {
                            if (o.getOptionId().equals(optionItem.getItemID())) {
                                text.setText(o.getData());
                                // Moves the cursor to the end of the restored text.
                                text.setSelection(text.getText().length());
                                break;
                            }
                        }
                        break;
                    }
                }

                if (itemLayout == null) {
                    continue;
                }

                int background = R.drawable.component_background_middle_selector;
                if (isLast) {
                    background = R.drawable.component_background_last_selector;
                }
                itemLayout.setBackgroundResource(background);
                optionLayout.addView(itemLayout);

                // Currency is resolved for each item: first the order's own currency, then the
                // application currency converted with toSavedCurrency. If neither exists it stays
                // null, which leaves the item's price text empty.
                Currency cur = order.getCurrency();
                if (cur == null) {
                    AppCurrency appCur = AppConfig.getInstance().getApplicationCurrency();
                    if (appCur != null) {
                        cur = appCur.toSavedCurrency();
                    }
                }
                TextView price = (TextView)itemLayout.findViewById(R.id.priceView);
                // Text items never show a per-item price, and when the page hides prices every
                // item price view is removed from the layout with GONE.
                if (getCartFragment().getCartPage().getShowPrices() && option.getType() != CartOption.CartOptionType.TEXT) {
                    price.setText(cur != null? cur.getPriceString(optionItem.getPrice(cur.getCurrencyID())) : "");
                }
                else {
                    price.setVisibility(View.GONE);
                }
            }

            optionsLayout.addView(optionLayout);
        }

        // The total row follows the same showPrices flag as the per-item prices.
        if (!getCartFragment().getCartPage().getShowPrices()) {
            priceLayout.setVisibility(View.GONE);
        }
        else {
            priceLayout.setVisibility(View.VISIBLE);
        }

        // Ensures one calculation runs even when no initial check fired a listener, for instance a
        // group with only unchecked checkboxes.
        updateTotalPrice();

        return view;
    }

    /**
     * The total is computed asynchronously from copies of the current selections and text options;
     * the view is updated in the callback. This runs on every change and once after the view is
     * built.
     */
    private void updateTotalPrice() {
        // The task gets copies of the selections, so later edits cannot change a calculation
        // already in progress. Text options contribute only their items, not the entered text, and
        // a null currency in the callback yields empty text.
        MiscMethods.startTask(
                order.new GetTotalPriceTask(getCartFragment().getCartPage(),
                        getCartFragment().getCountries(), new HashSet<>(selectedOptions), new HashSet<>(textOptions.keySet())) {
                    @Override
                    public void onPriceCalculated(Float price, Currency currency) {
                        priceView.setText(currency != null? currency.getPriceString(price) : "");
                    }
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception while building the action bars is printed and not rethrown, so the
        // fragment stays on screen with the bars possibly only partly set up.
        try {
            actionbarHelper = new CartFragmentActionbarHelper(view, getActivity(),
                    getCartFragment(), OrderOptionsFragment.this);
            actionbarHelper.initButtons();

            // The right-hand area of the top bar is emptied, leaving only what
            // CartFragmentActionbarHelper put on the left.
            getRightBar().removeAllViews();

            // The bottom bar is driven by an anonymous helper whose initButtons is called right
            // after construction; its configuration-change hook does nothing.
            new AbstractActionBarHelper(bottomActionBar) {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {

                }

                @Override
                @SuppressLint("NewApi")
                public void initButtons() {
                    // The save button asks for confirmation before writing anything.
                    View saveButton = AbstractActionBarHelper.createLeftButton(OrderOptionsFragment.this.getActivity(), getLeftBar(), R.drawable.ic_action_save);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderOptionsFragment.this.getActivity());
                            builder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));
                            builder.setMessage(StringManager.getInstance().getString("dialog_cart_save"));
                            builder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The pending debounce is dropped and the options are written
                                    // at once. saveOptions reassigns order, so saveOrder receives
                                    // the freshly reloaded instance.
                                    saveTimer.cancel();
                                    saveOptions();
                                    CartManager.getInstance().saveOrder(order);
                                    // The pager's pages are cleared and refreshed before switching
                                    // back to the cart subfragment, so the cart view is rebuilt
                                    // from current data.
                                    getCartFragment().getPagerAdapter().clean();
                                    getCartFragment().getPagerAdapter().notifyDataSetChanged();
                                    getCartFragment().showFragment(CartFragment.CartSubfragments.CART, null);
                                }
                            });
                            builder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
                            builder.create().show();
                        }
                    });
                    getLeftBar().addView(saveButton);

                    // The pressed-state selector uses the configured dark header colour.
                    StateListDrawable selector = AbstractActionBarHelper.getSelector(
                            Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));

                    // setBackground exists only from API 16 (JELLY_BEAN); older devices use
                    // setBackgroundDrawable, and the NewApi suppression above covers this branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getMainABLayout().setBackground(selector);
                    }
                    else {
                        getMainABLayout().setBackgroundDrawable(selector);
                    }

                    // The whole bottom bar acts as the send button.
                    getMainABLayout().setClickable(true);
                    getMainABLayout().setFocusable(true);

                    getTitleView().setText(StringManager.getInstance().
                            getString(getCartFragment().getCartPage().getTitleSend()));

                    getLogoView().setVisibility(View.GONE);
                    getTitleView().setVisibility(View.VISIBLE);

                    // Tapping the bar computes a fresh total from copies of the selections and
                    // shows it in the confirmation. The message uses the "price" argument, or the
                    // no-price text when the page hides prices.
                    getMainABLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MiscMethods.startTask(
                                    order.new GetTotalPriceTask(getCartFragment().getCartPage(),
                                            getCartFragment().getCountries(), new HashSet<>(selectedOptions), new HashSet<>(textOptions.keySet())) {
                                        @Override
                                        public void onPriceCalculated(Float price, Currency currency) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderOptionsFragment.this.getActivity());
                                            builder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));

                                            Map<String, String> arg = new HashMap<String, String>();
                                            arg.put("price", currency != null? currency.getPriceString(price) : "");
                                            builder.setMessage(
                                                    StringManager.getInstance().getString(
                                                            getCartFragment().getCartPage().getShowPrices()? "dialog_cart_send" :
                                                                    "dialog_cart_send_no_price" , arg));
                                            builder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // The pending save is cancelled and the options are
                                                            // persisted before submitting, so the order sent and
                                                            // stored as sent holds them.
                                                            saveTimer.cancel();
                                                            saveOptions();
                                                            // The submit task gets its own copies of the
                                                            // selections and the text map; success needs no
                                                            // extra handling in this fragment.
                                                            MiscMethods.startTask(
                                                                    new SubmitTask(order, getCartFragment(), OrderOptionsFragment.this.getActivity(), new HashSet<>(selectedOptions), new HashMap<>(textOptions)) {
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
                    });
                }
            }.initButtons();

            onActionBarCreated();
        }
        catch (Exception ex) {
            ex.printStackTrace();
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
        // The cast requires the parent fragment to be a CartFragment; any other parent throws
        // ClassCastException on the first call.
        return (CartFragment)getParentFragment();
    }

    @Override
    public String getTitle() {
        // The title is the page's clients title, not the send title used on the bottom bar.
        return getCartFragment().getCartPage().getTitleClients();
    }

    private void saveOptions() {
        // Runs on the UI thread, after the debounce and when the user saves or sends the order.
        synchronized (this) {
            // Saving replaces rather than merges: the stored option list is cleared and the order
            // is written with a new last-change time. After that, one OrderOption is created for
            // each chosen item and each non-empty text entry.
            order.getSelectedOptions().clear();
            order.setLastChange(Calendar.getInstance().getTime());
            // The order is written before its options, and each option refers back to it through
            // setOrder.
            CartManager.getInstance().createOrUpdateOrder(order);

            for (CartOptionItem i : selectedOptions) {
                OrderOption o = new OrderOption();
                o.setOrder(order);
                o.setOptionId(i.getItemID());

                CartManager.getInstance().createOrUpdateOrderOption(o);
            }

            for (CartOptionItem i : textOptions.keySet()) {
                OrderOption o = new OrderOption();
                o.setOrder(order);
                o.setOptionId(i.getItemID());
                // Only text options carry data; checkbox and radio options are stored by item ID
                // alone.
                o.setData(textOptions.get(i));

                CartManager.getInstance().createOrUpdateOrderOption(o);
            }

            // Reloading by database ID makes order.getSelectedOptions reflect exactly what was
            // just stored, which is what the next view build restores from.
            order = CartManager.getInstance().getOrder(order.getDatabaseID());
        }
    }

    @Override
    public void onCurrencyChanged() {
        // Only the total is recomputed; the per-item price labels keep the currency they were
        // built with until the view is recreated.
        updateTotalPrice();
    }
}
