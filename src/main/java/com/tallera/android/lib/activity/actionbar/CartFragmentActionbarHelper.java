/*
 * Fills the action bar of one page in a cart pager. initButtons picks the left button from where
 * that page and the cart fragment sit: a menu or back button when the first page is hosted in
 * MainActivity, a close button in any other activity, and a back-one-page button on later pages.
 * It also adds a currency button, except on customer pages. That button opens a single-choice
 * list; picking a currency stores it, updates the currency symbol and broadcasts the change.
 * onConfigurationChanged shows or hides the menu button depending on whether sidebar and content
 * are visible together.
 */
package com.tallera.android.lib.activity.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.fragments.cart.CartFragment;
import com.tallera.android.lib.fragments.cart.CustomerFragment;
import com.tallera.android.lib.fragments.cart.CustomerListFragment;
import com.tallera.android.lib.fragments.face.CartSubfragmentInterface;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.List;

public class CartFragmentActionbarHelper extends AbstractActionBarHelper {

	/**
	 * Set only in the MainActivity branch when the cart fragment is the first content page, so it
	 * is null in every other case.
	 */
	private View menuButton = null;
	private Activity activity = null;
	private CartSubfragmentInterface targetFragment;
	private CartFragment cartFragment;

	public CartFragmentActionbarHelper(View layout, final Activity activity, CartFragment cartFragment, CartSubfragmentInterface targetFragment) {
		super(layout);
		this.activity = activity;
		this.cartFragment = cartFragment;
		this.targetFragment = targetFragment;
	}
	
	public void initButtons() {
		int colorDark = Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark());
		// indexOf is -1 when the target page is not in the cart pager, which also leads to the
		// back-one-page branch.
		if(this.cartFragment.getPagerAdapter().fragments.indexOf(this.targetFragment) == 0) {
			if(this.activity instanceof MainActivity) {
				final MainActivity mainActivity = (MainActivity)this.activity;
				
				// -1 means the cart fragment is not a content page; the last branch handles that
				// case, where it may sit in the sidebar pager.
				int navigationIndex = mainActivity.getContentPagerAdapter().fragments.indexOf(this.cartFragment);
				if(navigationIndex == 0) {
					this.menuButton = AbstractActionBarHelper.createLeftButton(mainActivity, leftBar, R.drawable.ic_action_list, colorDark, colorDark);
					this.menuButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mainActivity.toggleSideBar();
						}
					});
					leftBar.addView(this.menuButton);
				} else if(navigationIndex > 0) {
					View menuButton = AbstractActionBarHelper.createLeftButton(mainActivity, leftBar, R.drawable.ic_action_arrow_left, colorDark, colorDark);
					menuButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mainActivity.navigateBackContent();
						}
					});
					leftBar.addView(menuButton);
				} else if(navigationIndex < 0) {
					//Check if we have to show a "back" button for subnavigation
					if(mainActivity.getSideBarPagerAdapter().fragments.indexOf(this.cartFragment) > 0) {
						View menuButton = AbstractActionBarHelper.createLeftButton(mainActivity, leftBar, R.drawable.ic_action_arrow_left, colorDark, colorDark);
						menuButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mainActivity.navigateBackSideBar();
							}
						});
						leftBar.addView(menuButton);
					}
					
					if(this.targetFragment.getTitle() != null)
						this.titleView.setText(StringManager.getInstance().getString(this.targetFragment.getTitle()));
					this.titleView.setVisibility(View.VISIBLE);
					this.logoView.setVisibility(View.GONE);
				}
				// Gives the menu button the right visibility for the current configuration at
				// once, without waiting for a configuration change.
				onConfigurationChanged(mainActivity.getResources().getConfiguration());
			} else {
				View closeButton = AbstractActionBarHelper.createLeftButton(this.leftBar.getContext(), this.leftBar, R.drawable.ic_action_close);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						activity.finish();
					}
				});
				leftBar.addView(closeButton);
			}	
		} else {
			View backButton = AbstractActionBarHelper.createLeftButton(this.leftBar.getContext(), this.leftBar, R.drawable.ic_action_arrow_left);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Smooth-scrolls the cart pager to the page before the current one.
					cartFragment.getPager().setCurrentItem(cartFragment.getPager().getCurrentItem()-1, true);
				}
			});
			leftBar.addView(backButton);
		}
		
		//Add currency button if necessary
		if(!(this.targetFragment instanceof CustomerListFragment) && !(this.targetFragment instanceof CustomerFragment)) {
			final View currencyButton = AbstractActionBarHelper.createRightButton(this.cartFragment.getActivity(), this.getRightBar(), R.drawable.ic_settings_currency);
			final int popUpBackgroundColor = this.cartFragment.getResources().getColor(R.color.checkmarked_item_backgroundColor);
			final int popUpDividerColor = this.cartFragment.getResources().getColor(R.color.checkmarked_item_selectedColor);
			
			currencyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The list and selection are rebuilt on every tap, so the popup reflects the
					// current application currency; currencies are matched by ID.
					List<AppCurrency> currencies = AppConfig.getInstance().getCurrencies();
					AppCurrency selectedCurrency = AppConfig.getInstance().getApplicationCurrency();
					boolean[] currencySelection = new boolean[currencies.size()];
					for(int i = 0; i < currencies.size(); i++)
						currencySelection[i] = currencies.get(i).getID().equals(selectedCurrency.getID());
					// enableCheckAllItem false leaves out the "all" row, so list positions equal
					// currency indices.
					SelectionAdapter<AppCurrency> adapter = new SelectionAdapter<AppCurrency>(CartFragmentActionbarHelper.this.cartFragment.getActivity(), R.layout.listitem_checkmarked, android.R.id.text1, R.id.check, currencies, currencySelection, false);
					AbstractActionBarHelper.showListPopupWindow(CartFragmentActionbarHelper.this.cartFragment.getActivity(), currencyButton, adapter, new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// getItem works with the raw position here because no "all" row shifts
							// the positions; the default dismiss flag has already closed the
							// popup.
							AppCurrency selectedCurrency = (AppCurrency)parent.getAdapter().getItem(position);
							// commit writes the override synchronously, so it is stored before the
							// symbol update and the broadcast below.
							CartFragmentActionbarHelper.this.cartFragment.getActivity().getSharedPreferences("shared_preferences_override", Context.MODE_PRIVATE).edit().putString("currency_override", selectedCurrency.getID()).commit();
							SymbolManager.getInstance().setSymbol("CURRENCY", selectedCurrency.getID(), true, false);
							CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CURRENCY_CHANGED);
						}
					}, popUpBackgroundColor, popUpDividerColor);
				}
			});
			this.getRightBar().addView(currencyButton);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// menuButton is non-null only when the activity is a MainActivity, so this cast is reached
		// only in that case.
		if(this.menuButton != null) {
			if(((MainActivity)this.activity).isSidebarAndContentVisible())
				this.menuButton.setVisibility(View.GONE);
			else this.menuButton.setVisibility(View.VISIBLE);
		}
	}
	
}
