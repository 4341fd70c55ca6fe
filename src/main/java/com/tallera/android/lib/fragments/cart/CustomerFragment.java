/*
 * Shows an editable customer form inside a parent cart fragment, in one of two modes picked by
 * setArguments: editing a stored customer on its own, or editing the customer of a saved order.
 * setArguments loads the customer, and in order mode the order, from CartManager before any view
 * exists. onCreateViewTallera then binds the inputs, hides fields the cart page leaves
 * unconfigured, fills a sorted country spinner and copies the customer into the views.
 * onViewCreated builds the top bar and a bottom bar whose buttons depend on the mode. In order
 * mode, text edits are written back to the stored customer and order after a 500 ms pause and
 * spinner changes at once, with timer threads and UI callbacks sharing the customer and order
 * fields. The bottom bar either stores a standalone customer as permanent, or checks required
 * fields and moves the order on to its options or to submission.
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
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.activity.actionbar.CartFragmentActionbarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.fragments.face.AbstractTalleraFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.pages.cart.CartPage;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.android.lib.strings.StringManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CustomerFragment, form to edit a customer, either standalone or as the customer of an order.
 */
public class CustomerFragment extends AbstractTalleraFragment implements CartSubfragmentInterface {
	/**
	 * Argument key for the database id of a customer edited on its own; setArguments reads it
	 * before the order key.
	 */
	public static final String ARG_KEY_CUSTOMER_ID = "customer_dbid";
	/**
	 * Argument key for the database id of a saved order; when it is used, the order field is set
	 * and the fragment runs in order mode.
	 */
	public static final String ARG_KEY_ORDER_ID = "order_id";

	/**
	 * Container for the bottom bar; it is found in onCreateViewTallera and filled in
	 * onViewCreated, so it stays null until the view is inflated.
	 */
	private View bottomActionBar;
	/**
	 * Null until set from the arguments or created on the first save; every save path first
	 * creates it if needed and then fills it from the inputs.
	 */
	private Customer customer = null;
	private EditText companyEdit, nameEdit, streetEdit, cityEdit, zipEdit, stateEdit, phoneEdit, emailEdit, companyIdEdit, vatIdEdit;
	/**
	 * Warning markers next to each input; check shows one when its required field is empty, and
	 * typing into the field hides it again.
	 */
	private View cityRequiredLayout, companyRequiredLayout, companyIdRequiredLayout, countryRequiredLayout, emailRequiredLayout, nameRequiredLayout, phoneRequiredLayout, stateRequiredLayout, streetRequiredLayout, vatIdRequiredLayout, zipRequiredLayout;
	private Spinner countrySpinner;
	/**
	 * A non-null order selects order mode: it turns on automatic saving, adds the search button
	 * and picks the continue variant of the bottom bar.
	 */
	private SavedOrder order = null;

	// Configurable client fields
	private Boolean cityField = null, companyField = null, companyIdField = null, countryField = null, emailField = null,
			nameField = null, phoneField = null, stateField = null, streetField = null, vatIdField = null, zipField = null;

	@Override
	public void onCreateTallera(@Nullable Bundle savedInstanceState) {
	}

	@Override
	public void setArguments(Bundle args) {
		// The customer id wins when both keys are present; with neither key, customer and order
		// stay null and the form starts empty. This runs before the view exists, so the fields are
		// filled later in onCreateViewTallera.
		if (args.containsKey(ARG_KEY_CUSTOMER_ID)) {
			// A customer has been selected
			long customer_id = args.getLong(ARG_KEY_CUSTOMER_ID);
			// Whatever CartManager returns becomes the edited customer; a null result leaves the
			// form empty, as in the case with no keys.
			customer = CartManager.getInstance().getCustomer(customer_id);

		} else if(args.containsKey(ARG_KEY_ORDER_ID)) {
			// Load the order and take its customer
			order = CartManager.getInstance().getOrder(args.getLong(CustomerFragment.ARG_KEY_ORDER_ID));
			// The order id must resolve to a stored order, because its customer is read without a
			// null check.
			customer = order.getCustomer();
		}
		// The bundle is also handed to the base class, so the framework keeps the arguments as
		// usual.
		super.setArguments(args);
	}

	@Override
	public View onCreateViewTallera(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		final View ret = inflater.inflate(R.layout.fragment_customer,container,false);

		bottomActionBar = ret.findViewById(R.id.bottomActionbar);

		// All inputs must be bound before the listeners and updateViewsWithCustomer below run,
		// since both read these fields.
		companyEdit = (EditText) ret.findViewById(R.id.companyEdit);
		nameEdit = (EditText) ret.findViewById(R.id.nameEdit);
		streetEdit = (EditText) ret.findViewById(R.id.streetEdit);
		cityEdit = (EditText) ret.findViewById(R.id.cityEdit);
		zipEdit = (EditText) ret.findViewById(R.id.zipEdit);
		stateEdit = (EditText) ret.findViewById(R.id.stateEdit);
		countrySpinner = (Spinner) ret.findViewById(R.id.countrySpinner);
		phoneEdit = (EditText) ret.findViewById(R.id.phoneEdit);
		emailEdit = (EditText) ret.findViewById(R.id.emailEdit);
		companyIdEdit = (EditText) ret.findViewById(R.id.companyIdEdit);
		vatIdEdit = (EditText) ret.findViewById(R.id.vatIdEdit);	        

		cityRequiredLayout = ret.findViewById(R.id.cityRequiredLayout);
		companyRequiredLayout = ret.findViewById(R.id.companyRequiredLayout);
		companyIdRequiredLayout = ret.findViewById(R.id.companyIdRequiredLayout);
		countryRequiredLayout = ret.findViewById(R.id.countryRequiredLayout);
		emailRequiredLayout = ret.findViewById(R.id.emailRequiredLayout);
		nameRequiredLayout = ret.findViewById(R.id.nameRequiredLayout);
		phoneRequiredLayout = ret.findViewById(R.id.phoneRequiredLayout);
		stateRequiredLayout = ret.findViewById(R.id.stateRequiredLayout);
		streetRequiredLayout = ret.findViewById(R.id.streetRequiredLayout);
		vatIdRequiredLayout = ret.findViewById(R.id.vatIdRequiredLayout);
		zipRequiredLayout = ret.findViewById(R.id.zipRequiredLayout);

		// Each watcher owns its own timer, so the delay is kept per field. A watcher only hides
		// its warning marker and never shows it; showing is left to check.
		class CustomerTextWatcher implements TextWatcher {
			private Timer saveTimer = new Timer();
			private View requiredLayout;
			public CustomerTextWatcher(View requiredLayout) { this.requiredLayout = requiredLayout; };

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing a field does not bring the marker back; it reappears only when the
				// continue button runs check.
				if(s.length() > 0) {
					requiredLayout.setVisibility(View.GONE);
				}
				// Delay the customer update after each modification
				saveTimer.cancel();
				saveTimer = new Timer();
				saveTimer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// The task runs on the Timer's own thread, not the UI thread; in
								// standalone mode it does nothing.
								if(order!=null) {
									// Only the customer of an order is saved automatically
									synchronized(CustomerFragment.this) {
										if(customer==null) {
											customer = new Customer();
										}
										// Every input is read, not just this field, so whichever
										// timer fires last writes the whole current form.
										updateCustomerWithInputs(customer);
										CartManager.getInstance().createOrUpdateCustomer(customer);
										order.setCustomer(customer);
										CartManager.getInstance().createOrUpdateOrder(order);
									}
								}
							}
						}, 500);
			}
		}
		// One watcher per text field, each paired with that field's warning marker; the country
		// spinner has its own listener below.
		cityEdit.addTextChangedListener(new CustomerTextWatcher(cityRequiredLayout));
		companyEdit.addTextChangedListener(new CustomerTextWatcher(companyRequiredLayout));
		companyIdEdit.addTextChangedListener(new CustomerTextWatcher(companyIdRequiredLayout));
		emailEdit.addTextChangedListener(new CustomerTextWatcher(emailRequiredLayout));
		nameEdit.addTextChangedListener(new CustomerTextWatcher(nameRequiredLayout));
		phoneEdit.addTextChangedListener(new CustomerTextWatcher(phoneRequiredLayout));
		stateEdit.addTextChangedListener(new CustomerTextWatcher(stateRequiredLayout));
		streetEdit.addTextChangedListener(new CustomerTextWatcher(streetRequiredLayout));
		vatIdEdit.addTextChangedListener(new CustomerTextWatcher(vatIdRequiredLayout));
		zipEdit.addTextChangedListener(new CustomerTextWatcher(zipRequiredLayout));
		// Country changes are saved immediately, without delay
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// A Spinner also reports its first selection after the adapter is set and any
			// programmatic setSelection, so in order mode loading the form can already store the
			// customer.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				parent.getAdapter().getItem(position);
				// Any non-null country counts as filled, so the country warning is hidden on every
				// real selection.
				if(parent.getAdapter().getItem(position)!=null) {
					countryRequiredLayout.setVisibility(View.GONE);
				}
				// Only the customer of an order is saved automatically
				if (order != null) {
					synchronized (CustomerFragment.this) {
						if (customer == null) {
							customer = new Customer();
						}
						updateCustomerWithInputs(customer);
						CartManager.getInstance().createOrUpdateCustomer(customer);
						order.setCustomer(customer);
						CartManager.getInstance().createOrUpdateOrder(order);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// Hide inactive
		CartPage.ClientFields clientFields = getCartFragment().getCartPage().getClientFields();
		// Each value is null when the cart page does not configure that field, which hides the
		// section below; otherwise check treats true as required and false as optional.
		cityField = clientFields.getField("city");
		companyField = clientFields.getField("company");
		companyIdField = clientFields.getField("company_id");
		countryField = clientFields.getField("country");
		emailField = clientFields.getField("email");
		nameField = clientFields.getField("name");
		phoneField = clientFields.getField("phone");
		stateField = clientFields.getField("state");
		streetField = clientFields.getField("street");
		vatIdField = clientFields.getField("vat_id");
		zipField = clientFields.getField("zip");
		// Hide the inactive sections
		if(cityField==null) {
			// The title and the input layout are hidden as a pair, so an inactive field leaves no
			// label behind.
			ret.findViewById(R.id.cityTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.cityLayout).setVisibility(View.GONE);
		}
		if(companyField==null) {
			ret.findViewById(R.id.companyTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.companyLayout).setVisibility(View.GONE);
		}
		if(companyIdField==null) {
			ret.findViewById(R.id.companyIdTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.companyIdLayout).setVisibility(View.GONE);
		}
		if(countryField==null) {
			ret.findViewById(R.id.countryTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.countryLayout).setVisibility(View.GONE);
		}
		if(emailField==null) {
			ret.findViewById(R.id.emailTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.emailLayout).setVisibility(View.GONE);
		}
		if(nameField==null) {
			ret.findViewById(R.id.nameTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.nameLayout).setVisibility(View.GONE);
		}
		if(phoneField==null) {
			ret.findViewById(R.id.phoneTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.phoneLayout).setVisibility(View.GONE);
		}
		if(stateField==null) {
			ret.findViewById(R.id.stateTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.stateLayout).setVisibility(View.GONE);
		}
		if(streetField==null) {
			ret.findViewById(R.id.streetTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.streetLayout).setVisibility(View.GONE);
		}
		if(vatIdField==null) {
			ret.findViewById(R.id.vatIdTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.vatIdLayout).setVisibility(View.GONE);
		}
		if(zipField==null) {
			ret.findViewById(R.id.zipTitle).setVisibility(View.GONE);
			ret.findViewById(R.id.zipLayout).setVisibility(View.GONE);
		}

		// Collections.sort reorders the list object returned by getCountries in place.
		List<Country> countries = getCartFragment().getCountries();

		// Sort countries
		Collections.sort(countries, new Comparator<Country>() {
			// A Collator compares titles by the rules of the default locale, so accented names
			// sort next to their plain letters rather than by character code.
			Collator collator = Collator.getInstance();  // TODO: Set locale
			@Override
			public int compare(Country c1, Country c2) {
				return collator.compare(c1.getTitle(), c2.getTitle());
			}
		});

		// ArrayAdapter would show each item's toString; both view methods below replace the text
		// with the country title.
		ArrayAdapter<Country> countryAdapter = new ArrayAdapter<Country>(getActivity(), R.layout.component_spinner_item, android.R.id.text1, countries) {
			{
				// Cambiamos el layout del dropdown
				this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Show the country title
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
				return view;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Show the country title
				View view =  super.getDropDownView(position, convertView, parent);
				((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
				return view;
			}
		};

		// The adapter has to be set before updateViewsWithCustomer, which matches the customer's
		// country against the adapter's items.
		countrySpinner.setAdapter(countryAdapter);

		// Load the variables
		if(customer!=null) {
			// With no customer the form stays empty, and the spinner keeps its default first
			// entry.
			updateViewsWithCustomer(customer);
		}

		return ret;
	}

	/**
	 * Every setText here fires the field's watcher, so in order mode filling the form also
	 * schedules a delayed save of the same values.
	 */
	private void updateViewsWithCustomer(Customer customer) {
		companyEdit.setText(customer.getCompany());
		nameEdit.setText(customer.getName());
		streetEdit.setText(customer.getStreet());
		cityEdit.setText(customer.getCity());
		zipEdit.setText(customer.getZip());
		stateEdit.setText(customer.getState());
		phoneEdit.setText(customer.getPhone());
		emailEdit.setText(customer.getEmail());
		companyIdEdit.setText(customer.getCompanyId());
		vatIdEdit.setText(customer.getVatId());
		// Find selected idx
		int select = 0;
		for(int i=0; i<countrySpinner.getAdapter().getCount(); i++) {
			if(((Country)countrySpinner.getAdapter().getItem(i)).getId().equals(customer.getCountry())) {
				select = i;
				break;
			}
		}
		// Changing the selection triggers onItemSelected, which hides the country warning and, in
		// order mode, saves right away.
		countrySpinner.setSelection(select);
	}

	/**
	 * Fills the form with the given customer.
	 */
	public void onCustomerSelected(Customer customer) {
		// Only the views change; the customer field is not replaced, so the next save writes these
		// values into the customer already held, or into a new one.
		updateViewsWithCustomer(customer);
	}

	/**
	 * Copies every input, hidden sections included, into the given customer. The spinner must have
	 * a selected item, because that item's id is read directly.
	 */
	private void updateCustomerWithInputs(Customer customer) {
		customer.setCity(cityEdit.getText().toString());
		customer.setCompany(companyEdit.getText().toString());
		customer.setCompanyId(companyIdEdit.getText().toString());
		customer.setCountry(((Country) countrySpinner.getSelectedItem()).getId());
		customer.setEmail(emailEdit.getText().toString());
		customer.setName(nameEdit.getText().toString());
		customer.setPhone(phoneEdit.getText().toString());
		customer.setState(stateEdit.getText().toString());
		customer.setStreet(streetEdit.getText().toString());
		customer.setVatId(vatIdEdit.getText().toString());
		customer.setZip(zipEdit.getText().toString());
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The base class runs first, before this fragment adds its own bars.
		super.onViewCreated(view, savedInstanceState);
		//################Barra Accion#######################
		try {
			// The top bar helper is set up before the search button is added to its right bar.
			actionbarHelper = new CartFragmentActionbarHelper(view, getActivity(), getCartFragment(), this);
			actionbarHelper.initButtons();

			// When editing the customer of an order, allow to search for a client
			if(this.order!=null) {
				// Create search button
				View rightButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_search);
				// Only order mode gets this search button; its click switches the parent fragment
				// to the CLIENTS subfragment with a fragment_mode argument of 1.
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putInt("fragment_mode", 1);
						getCartFragment().showFragment(CartFragment.CartSubfragments.CLIENTS, args);
					}
				});
				getRightBar().addView(rightButton);
			}

			// An anonymous helper bound to the bottom bar; it is built only to call initButtons
			// once at the end, and it ignores configuration changes.
			new AbstractActionBarHelper(bottomActionBar) {
				@Override
				public void onConfigurationChanged(Configuration newConfig) {}
				@Override
				@SuppressLint("NewApi")
				public void initButtons() {
					// Standalone mode: a delete button on the left, and the main area acts as the
					// save button.
					if(CustomerFragment.this.order==null) {
						// Add the delete button
						View deleteButton = createLeftButton(CustomerFragment.this.getActivity(), getLeftBar(), R.drawable.ic_action_delete);
						deleteButton.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CustomerFragment.this.getActivity());
										alertBuilder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));
										alertBuilder.setMessage(StringManager.getInstance().getString("dialog_customer_delete"));
										alertBuilder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Deletes the held customer, moves the pager one
												// page back with a smooth scroll, and broadcasts the
												// change so customer lists can refresh.
												CartManager.getInstance().deleteCustomer(customer);
												// Return to the previous fragment
												getCartFragment().getPager().setCurrentItem(getCartFragment().getPager().getCurrentItem() - 1, true);
												CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CUSTOMERS_CHANGED);
											}
										});
										alertBuilder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
										alertBuilder.create().show();
									}
								});
						// Hide delete button if we have no customer selected
						if(customer==null) {
							// With no customer loaded there is nothing to delete, so the button is
							// hidden but still added to the bar.
							deleteButton.setVisibility(View.GONE);
						} else {
							deleteButton.setVisibility(View.VISIBLE);
						}
						getLeftBar().addView(deleteButton);
						// Color.parseColor throws IllegalArgumentException on a malformed color
						// string; the outer catch would then skip the rest of the bar setup.
						StateListDrawable sld = AbstractActionBarHelper.getSelector(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
						// View.setBackground exists only from API 16 (Jelly Bean); older devices
						// use the older setBackgroundDrawable call.
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							getMainABLayout().setBackground(sld);
						} else {
							getMainABLayout().setBackgroundDrawable(sld);
						}
						// The whole main layout becomes the clickable save control, with the logo
						// hidden and the title used as its label.
						getMainABLayout().setClickable(true);
						getMainABLayout().setFocusable(true);
						getTitleView().setText(StringManager.getInstance().getString("dialog_save"));
						getLogoView().setVisibility(View.GONE);
						getTitleView().setVisibility(View.VISIBLE);
						getMainABLayout().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Store the customer as a permanent one
								synchronized(CustomerFragment.this) {
									if (customer == null) {
										customer = new Customer();
									}
									updateCustomerWithInputs(customer);
									customer.setTemporary(false);
									CartManager.getInstance().createOrUpdateCustomer(customer);
								}
								// After storing, the pager goes back one page, and the broadcast
								// tells listeners that the customer list changed.
								getCartFragment().getPager().setCurrentItem(getCartFragment().getPager().getCurrentItem()-1,true);
								CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CUSTOMERS_CHANGED);
							}
						});
					} else {
						// Add the save button
						View saveButton = createLeftButton(CustomerFragment.this.getActivity(), getLeftBar(), R.drawable.ic_action_save);
						// Order mode: after confirmation this saves the customer and the order,
						// reloads the order from CartManager and passes the reloaded copy to
						// saveOrder.
						saveButton.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Ask for confirm
										AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CustomerFragment.this.getActivity());
										alertBuilder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));
										alertBuilder.setMessage(StringManager.getInstance().getString("dialog_cart_save"));
										alertBuilder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Save all configured data and return to the cart
												synchronized(CustomerFragment.this) {
													if (customer == null) {
														customer = new Customer();
													}
													updateCustomerWithInputs(customer);
													CartManager.getInstance().createOrUpdateCustomer(customer);
													order.setCustomer(customer);
													CartManager.getInstance().createOrUpdateOrder(order);
													order = CartManager.getInstance().getOrder(order.getDatabaseID());	// Reload the stored order
													// saveOrder gets the instance just read back from
													// CartManager, not the one edited in this fragment.
													CartManager.getInstance().saveOrder(order);
												}

												// Clean up the pager adapter & reload the main cart fragment
												getCartFragment().getPagerAdapter().clean();
												// The adapter is notified only after clean, so the
												// pager drops the old pages before the main cart
												// fragment is shown.
												getCartFragment().getPagerAdapter().notifyDataSetChanged();
												getCartFragment().showFragment(CartFragment.CartSubfragments.CART, null);
											}
										});
										alertBuilder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
										alertBuilder.create().show();
									}
								});
						getLeftBar().addView(saveButton);
						StateListDrawable sld = AbstractActionBarHelper.getSelector(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
						if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							getMainABLayout().setBackground(sld);
						} else {
							getMainABLayout().setBackgroundDrawable(sld);
						}
						getMainABLayout().setClickable(true);
						getMainABLayout().setFocusable(true);
						getTitleView().setText(StringManager.getInstance().getString("dialog_continue"));
						getLogoView().setVisibility(View.GONE);
						getTitleView().setVisibility(View.VISIBLE);
						getMainABLayout().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Grab selected information from interface and copy to current customer
								if (customer == null) {
									customer = new Customer();
								}
								updateCustomerWithInputs(customer);

								// Check that required information is given
								boolean ok = true;
								// Each check runs even after an earlier one fails, so all missing
								// fields get their markers at once rather than only the first.
								if (!check(cityField, customer.getCity(), cityRequiredLayout)) {
									ok = false;
								}
								if (!check(companyField, customer.getCompany(), companyRequiredLayout)) {
									ok = false;
								}
								if (!check(companyIdField, customer.getCompanyId(), companyIdRequiredLayout)) {
									ok = false;
								}
								if (!check(countryField, customer.getCountry(), countryRequiredLayout)) {
									ok = false;
								}
								if (!check(emailField, customer.getEmail(), emailRequiredLayout)) {
									ok = false;
								}
								if (!check(nameField, customer.getName(), nameRequiredLayout)) {
									ok = false;
								}
								if (!check(phoneField, customer.getPhone(), phoneRequiredLayout)) {
									ok = false;
								}
								if (!check(stateField, customer.getState(), stateRequiredLayout)) {
									ok = false;
								}
								if (!check(streetField, customer.getStreet(), streetRequiredLayout)) {
									ok = false;
								}
								if (!check(vatIdField, customer.getVatId(), vatIdRequiredLayout)) {
									ok = false;
								}
								if (!check(zipField, customer.getZip(), zipRequiredLayout)) {
									ok = false;
								}
								// Nothing is stored unless every check passed.
								if (ok) {
									CartManager.getInstance().createOrUpdateCustomer(customer);
									order.setCustomer(customer);
									CartManager.getInstance().createOrUpdateOrder(order);

									// When the cart page defines options, the order id is handed
									// to the ORDER_OPTIONS subfragment; otherwise the total price
									// is computed before the order is sent.
									if(getCartFragment().getCartPage().getOptions()!=null) {
										// The cart has options, go to the next fragment
										// Proceed to the order_options fragment
										Bundle args = new Bundle();
										args.putLong("saved_order_id", CustomerFragment.this.order.getDatabaseID() );
										getCartFragment().showFragment(CartFragment.CartSubfragments.ORDER_OPTIONS, args);
									} else {
										// Get the total price of the order and ask for confirm
										MiscMethods.startTask(Objects.requireNonNull(CustomerFragment.this.order).new GetTotalPriceTask(getCartFragment().getCartPage(), getCartFragment().getCountries(), new ArrayList<>(), new ArrayList<>()) {
											@Override
											public void onPriceCalculated(Float totalPrice, Currency currency) {
												// Ask for confirm
												AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CustomerFragment.this.getActivity());
												alertBuilder.setTitle(StringManager.getInstance().getString(getCartFragment().getCartPage().getTitle()));
												Map<String, String> params = new HashMap<String, String>();
												// The price string is always built, even when the
												// chosen message key does not use it.
												params.put("price", currency.getPriceString(totalPrice));
												// showPrices picks between the message that includes
												// the price parameter and the one without a price.
												alertBuilder.setMessage(StringManager.getInstance().getString(getCartFragment().getCartPage().getShowPrices() ? "dialog_cart_send":"dialog_cart_send_no_price", params));
												alertBuilder.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Submit the order
														SubmitTask submitTask = new SubmitTask(order, getCartFragment(), CustomerFragment.this.getActivity()) {
															@Override
															protected void onSubmitSuccess() {
															}
														};
														// The order is submitted only after this second
														// confirmation, as a task started through
														// MiscMethods.
														MiscMethods.startTask(submitTask);
													}
												});
												alertBuilder.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
												alertBuilder.create().show();
											}
										});
									}
								} else {
									// The markers shown by check point to the empty fields, and
									// this dialog gives the general error.
									AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CustomerFragment.this.getActivity());
									alertBuilder.setTitle(StringManager.getInstance().getString("dialog_error"));
									alertBuilder.setMessage(StringManager.getInstance().getString("client_required_empty"));
									alertBuilder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), null);
									alertBuilder.create().show();
								}
							}
						});
					}
				}
			}.initButtons();
			// Called only after both bars are built; an earlier exception skips it.
			this.onActionBarCreated();
		} catch(Exception e) {
			// Any failure while building the bars is only printed, so the fragment stays open with
			// whatever buttons were already added.
			e.printStackTrace();
		}
	}

	/**
	 * A null flag means the field is inactive and a false flag means optional; both pass. A true
	 * flag passes only a non-null, non-empty value. For example, (true, "") shows the marker and
	 * returns false, and (true, "Lima") hides it and returns true.
	 */
	private boolean check(Boolean required, String value, View errorView) {
		if(required==null || !required || (value!=null && !value.isEmpty())) {
			errorView.setVisibility(View.GONE);
			return true;
		} else {
			errorView.setVisibility(View.VISIBLE);
		}
		return false;
	}

	/**
	 * This fragment needs no work in these lifecycle hooks, so the overrides are empty.
	 */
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
	public Map<String, Map<String, String>> getInlineTexts() {
		// Returns null: the fragment supplies no inline texts.
		return null;
	}

	@Override
	public List<String> getPrecache() {
		// Returns null: the fragment supplies nothing to precache.
		return null;
	}

	/**
	 * Requires this fragment to be nested in a CartFragment, since the parent is cast without a
	 * check.
	 */
	@Override
	public CartFragment getCartFragment() {
		// Access parent fragment
		return ((CartFragment)this.getParentFragment());
	}
	
	@Override
	public String getTitle() {
		// The title comes from the cart page's clients title, not from the order or the customer.
		return getCartFragment().getCartPage().getTitleClients();
	}

	/**
	 * Left empty; onViewCreated calls it once both bars are built.
	 */
	@Override
	public void onActionBarCreated() {
	}

	/**
	 * Currency changes do not affect this form, so nothing is done.
	 */
	@Override
	public void onCurrencyChanged() {
	}

}
