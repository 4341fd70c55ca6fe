/*
 * Builds the main activity's side navigation drawer. It inflates a list of the configured menu
 * items; a tap on an item is passed to the main activity, which switches the page. It also sets up
 * a footer whose visibility and click action depend on test-drive mode and a menu option. When the
 * action bar is created, an optional search toggle hides the title and right bar and shows an
 * animated search field; its text is sent to the search page in lower case with accents stripped.
 * An optional settings button opens a popup of languages and display settings. Picking a language
 * stores an override and restarts the main activity; other settings step to their next value, are
 * saved as an override in shared preferences and update their row in place.
 */
package com.tallera.android.lib.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.MenuItemAdapter;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCurrency;
import com.tallera.android.lib.application.AppDateFormat;
import com.tallera.android.lib.application.AppLang;
import com.tallera.android.lib.application.AppMenu;
import com.tallera.android.lib.application.AppTimeFormat;
import com.tallera.android.lib.application.AppUnits;
import com.tallera.android.lib.cart.CartBroadcastActions;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.fragments.face.AbstractMainActivityFragment;
import com.tallera.android.lib.strings.TalleraStringManager;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.android.push.TalleraPushReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Only view creation, the item click and action-bar creation do work; the other lifecycle hooks
 * and content callbacks are empty or return null.
 */
public class SidebarFragment extends AbstractMainActivityFragment {

	/**
	 * Root of the inflated layout, returned as the fragment's view; list is the menu list found
	 * inside it.
	 */
	private LinearLayout sidebarLayout;
	private ListView list;

	@Override
	public void onCreateTallera(Bundle savedInstanceState) {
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
	public View onCreateViewTallera(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// AppConfig is read as a singleton here and again in each handler, so those handlers see
		// its values at the time they run.
		final AppConfig appConfig = AppConfig.getInstance();

		sidebarLayout = (LinearLayout) inflater.inflate(R.layout.fragment_sidebar, container, false);

		list = (ListView) sidebarLayout.findViewById(R.id.sidebarList);

		View footerView = sidebarLayout.findViewById(R.id.sidebarFooterLayout);
		// The footer is hidden unless this is a test drive or the menu's Tallera option is on.
		if (!TalleraApplication.getInstance().isTestDrive() && !appConfig.getMenu().getOptionTallera()) {
			footerView.setVisibility(View.GONE);
		}
		
		// footer logo
		if (TalleraApplication.getInstance().isTestDrive()) {
			sidebarLayout.findViewById(R.id.testDriveFooterLayout).setVisibility(View.VISIBLE);
			sidebarLayout.findViewById(R.id.sidebarTalleraLogo).setVisibility(View.GONE);
			footerView.setBackgroundResource(R.drawable.sidebar_list_selector_2);
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Finishing the main activity and then starting the package's launch intent
					// relaunches the app from its entry screen.
					getMainActivity().finish();
					startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName()));
				}
			});
		} else {
			sidebarLayout.findViewById(R.id.testDriveFooterLayout).setVisibility(View.GONE);
			sidebarLayout.findViewById(R.id.sidebarTalleraLogo).setVisibility(View.VISIBLE);
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MiscMethods.viewWeb(getActivity(), "http://www.vendor-site.example");
				}
			});
		}

		// The item click listener casts each adapter item to AppMenu.MenuItem, so
		// MenuItemAdapter.getItem must return the configured menu items.
		list.setAdapter(new MenuItemAdapter(getActivity(), appConfig.getMenu().getItems()));
		list.setOnItemClickListener(onItemClickListener);

		return sidebarLayout;
	}

	/**
	 * Passes the tapped item's target and data to MainActivity.showPage, with this fragment as the
	 * caller.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MainActivity mainActivity = getMainActivity();
			AppMenu.MenuItem item = (AppMenu.MenuItem) parent.getAdapter().getItem(position);

			mainActivity.showPage(item.getTarget(), item.getData(), SidebarFragment.this);
		}
	};

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void onActionBarCreated() {

		getActionBar().setBackgroundColor(Color.TRANSPARENT);

		// Left Bar
		AppConfig appConfig = AppConfig.getInstance();
		if (appConfig.getMenu().getOptionSearch()) {
			// The search button goes into the left bar. The search layout is inflated against the
			// center bar without attaching it, then made full size, hidden and added explicitly,
			// so it only appears when the toggle opens it.
			final View searchButton = AbstractActionBarHelper.createLeftButton(getActivity(), getLeftBar(), R.drawable.ic_action_search,
					getResources().getColor(R.color.sidebar_dividerColor), getResources().getColor(R.color.sidebar_selectedColor));

			final ImageView searchButtonIcon = (ImageView) searchButton.findViewById(R.id.actionbarButtonIconView);
			final View searchLayout = getActivity().getLayoutInflater().inflate(R.layout.actionbar_search, getCenterBar(), false);
			final EditText searchEdit = (EditText) searchLayout.findViewById(R.id.searchEdit);
			final FrameLayout buttonSearch = (FrameLayout) searchLayout.findViewById(R.id.searchButton);

			searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
			// The button inside the search layout and the Enter key both end in performSearch, so
			// both start the same search.
			View.OnClickListener searchListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					performSearch(searchEdit);
				}
			};
			buttonSearch.setOnClickListener(searchListener);
			searchLayout.setVisibility(View.GONE);
			searchLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			getLeftBar().addView(searchButton);
			getCenterBar().addView(searchLayout);

			// Only the key-up of Enter acts, so one press searches once. Returning false leaves
			// all keys to the EditText's own handling.
			searchEdit.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					EditText editText = (EditText) v;
					// If the event is a key-up event on the "enter" button
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

						// Hide soft keyboard
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						performSearch(editText);
					}
					return false;
				}
			});

			searchButton.setOnClickListener(new View.OnClickListener() {

				// Tracks whether the search field is open. It starts false, so odd-numbered taps
				// open the field and even-numbered taps close it.
				boolean switcher = false;

				@Override
				public void onClick(View v) {
					switcher = !switcher;

					// Opening hides the title and right bar before the expand animation so the
					// field can fill the bar. Focus and the soft keyboard are requested only when
					// the animation ends.
					if (switcher) {
						searchButtonIcon.setImageResource(R.drawable.ic_action_arrow_left);
						getTitleLayout().setVisibility(View.GONE);
						getRightBar().setVisibility(View.GONE);
						searchLayout.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_from_left);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								searchEdit.requestFocus();
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
							}
						});
						searchLayout.startAnimation(animation);
					} else {
						// Closing keeps the search layout visible while the collapse animation
						// plays. The title and right bar come back, the layout is hidden and the
						// keyboard is dismissed only at the end.
						searchButtonIcon.setImageResource(R.drawable.ic_action_search);
						Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.collapse_from_right);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								getRightBar().setVisibility(View.VISIBLE);
								getTitleLayout().setVisibility(View.VISIBLE);
								searchLayout.setVisibility(View.GONE);
								// hide keyboard.
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
							}
						});
						searchLayout.startAnimation(animation);
					}
				}
			});

		}

		// Right Bar
		if (appConfig.getMenu().getOptionConfig()) {

			// With exactly one language the button shows the settings icon. Otherwise it shows the
			// current language's icon, loaded from a file named after the language code; for
			// example, code "de" loads "lang_de.png".
			final View configDrawableButton;
			if (appConfig.getLangs().size() == 1) {
				configDrawableButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_settings,
						getResources().getColor(R.color.sidebar_dividerColor), getResources().getColor(R.color.sidebar_selectedColor));
			} else {
				Bitmap b = BitmapFactory.decodeStream(FileLoader.getInstance().loadIconAsStream(getActivity(),
						"lang_" + appConfig.getApplicationLanguage().getCode() + ".png", null));

				configDrawableButton = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), b,
						getResources().getColor(R.color.sidebar_dividerColor), getResources().getColor(R.color.sidebar_selectedColor));
			}

			// The list mixes AppLang instances with Class objects that act as markers. The adapter
			// and the click listener tell them apart with instanceof and ==. Languages are added
			// only when there are two or more, the date, time and units markers only when the
			// units option is on, and the currency marker only with two or more currencies.
			final ArrayList<Object> configItems = new ArrayList<Object>();
			if (appConfig.getLangs().size() > 1) {
				configItems.addAll(appConfig.getLangs());
			}
			if (appConfig.getMenu().getOptionConfigUnits()) {
				configItems.add(AppDateFormat.class);
				configItems.add(AppTimeFormat.class);
				configItems.add(AppUnits.class);
			}
			if (appConfig.getCurrencies().size() > 1) {
				configItems.add(AppCurrency.class);
			}

			// The button is always created but added only when the list has items. For example,
			// one language, the units option off and one currency leave the list empty, so no
			// button appears.
			if (configItems.size() > 0) {

				getRightBar().addView(configDrawableButton);

				configDrawableButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each tap builds a new listener and popup. The popup is handed to the
						// listener only after it exists, because showListPopupWindow needs the
						// listener first; the listener checks for null before dismissing.
						final SettingsClickListener clickListener = new SettingsClickListener();

						final ListPopupWindow configPopUp = AbstractActionBarHelper.showListPopupWindow(getActivity(), configDrawableButton,
								new SettingsAdapter(getActivity(), configItems), clickListener, getResources().getColor(R.color.sidebar_backgroundColor),
								getResources().getColor(R.color.sidebar_dividerColor), false);

						clickListener.setPopup(configPopUp);

						configPopUp.getListView().setSelector(getResources().getDrawable(R.drawable.sidebar_list_selector));
					}
				});
			}
		}
	}

	/**
	 * Maps a date format to the key of its localized label. Any constant without a case throws, so
	 * a new enum value needs a case here before it can be shown or cycled to.
	 */
	private String getTitleForDateFormat(AppDateFormat dateFormat) {
		String s;

		switch (dateFormat) {
		case DATE_DMY_SLASH:
			s = StringManager.getInstance().getString("date_dmy_slash");
			break;
		case DATE_DMY_DASH:
			s = StringManager.getInstance().getString("date_dmy_dash");
			break;
		case DATE_DMY_DOT:
			s = StringManager.getInstance().getString("date_dmy_dot");
			break;
		case DATE_YMD_SLASH:
			s = StringManager.getInstance().getString("date_ymd_slash");
			break;
		case DATE_YMD_DASH:
			s = StringManager.getInstance().getString("date_ymd_dash");
			break;
		case DATE_YMD_DOT:
			s = StringManager.getInstance().getString("date_ymd_dot");
			break;
		case DATE_MDY_SLASH:
			s = StringManager.getInstance().getString("date_mdy_slash");
			break;
		default:
			throw new RuntimeException("Unsupported date format.");
		}

		return s;
	}

	/**
	 * Same mapping for time formats. A value without a case throws, so both rows and cycling fail
	 * for it.
	 */
	private String getTitleForTimeFormat(AppTimeFormat timeFormat) {
		String s;

		switch (timeFormat) {
		case TIME_12HOUR:
			s = StringManager.getInstance().getString("time_12hour");
			break;
		case TIME_24HOUR:
			s = StringManager.getInstance().getString("time_24hour");
			break;
		default:
			throw new RuntimeException("Unsupported date format.");
		}

		return s;
	}

	/**
	 * Same mapping for unit systems. A new constant needs a case here, or the settings row throws.
	 */
	private String getTitleForUnits(AppUnits units) {
		String s;

		switch (units) {
		case METRIC:
			s = StringManager.getInstance().getString("units_metric");
			break;
		case IMPERIAL:
			s = StringManager.getInstance().getString("units_imperial");
			break;
		default:
			throw new RuntimeException("Unsupported date format.");
		}

		return s;
	}

	/**
	 * Fills the currency placeholder of the settings_currency string with "ID (Name)"; for
	 * example, ID "EUR" and name "Euro" give "EUR (Euro)".
	 */
	private String getTitleForCurrency(AppCurrency currency) {
		Map<String, String> map = new HashMap<String, String>();

		map.put("currency", currency.getID() + " (" + currency.getName() + ")");

		return StringManager.getInstance().getString("settings_currency", map);
	}

	/**
	 * Rows use the sidebar_menuitem layout, with text1 as the label that ArrayAdapter fills.
	 * super.getView runs only when there is no recycled view. Text and icon are set for every row
	 * below, so a recycled row never keeps stale content.
	 */
	private class SettingsAdapter extends ArrayAdapter<Object> {
		public SettingsAdapter(Context context, List<Object> objects) {
			super(context, R.layout.sidebar_menuitem, android.R.id.text1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.iconView);

			Object object = getItem(position);
			AppConfig appConfig = AppConfig.getInstance();

			// Language rows show the language title and its icon. Marker rows show a fixed icon
			// and the label of the current value from AppConfig. Any other object throws.
			if (object instanceof AppLang) {

				AppLang appLang = (AppLang) object;

				textView.setText(appLang.getTitle());

				final Bitmap b = BitmapFactory.decodeStream(FileLoader.getInstance().loadIconAsStream(getActivity(), "lang_" + appLang.getCode() + ".png", null));
				imageView.setImageBitmap(b);

			} else if (object == AppDateFormat.class) {
				imageView.setImageResource(R.drawable.ic_settings_date);
				textView.setText(getTitleForDateFormat(appConfig.getApplicationDateFormat()));
			} else if (object == AppTimeFormat.class) {
				imageView.setImageResource(R.drawable.ic_settings_time);
				textView.setText(getTitleForTimeFormat(appConfig.getApplicationTimeFormat()));
			} else if (object == AppUnits.class) {
				imageView.setImageResource(R.drawable.ic_settings_units);
				textView.setText(getTitleForUnits(appConfig.getApplicationUnits()));
			} else if (object == AppCurrency.class) {
				imageView.setImageResource(R.drawable.ic_settings_currency);
				textView.setText(getTitleForCurrency(appConfig.getApplicationCurrency()));
			} else {
				throw new RuntimeException("Unsupported setting type.");
			}

			return convertView;
		}
	}

	/**
	 * Handles taps in the settings popup. The popup is set after construction and used only to
	 * dismiss it on a language change.
	 */
	private class SettingsClickListener implements AdapterView.OnItemClickListener {

		private ListPopupWindow popup = null;

		public void setPopup(ListPopupWindow popup) {
			this.popup = popup;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object object = parent.getAdapter().getItem(position);
			// All overrides are written to the private "shared_preferences_override" preferences,
			// and each put is committed synchronously before the handler goes on.
			final SharedPreferences.Editor editor = getActivity().getSharedPreferences("shared_preferences_override", Activity.MODE_PRIVATE).edit();

			if (object instanceof AppLang) {

				// A language change stores the code and removes the push last-checked entry. It
				// then registers with GCM again, resets the string manager so texts reload,
				// dismisses the popup and restarts the main activity.
				editor.putString("language_override", ((AppLang) object).getCode()).commit();

				TalleraApplication.getInstance().getSharedPreferences("push_preferences", Activity.MODE_PRIVATE).edit().remove("push_last_checked").commit();

				TalleraPushReceiver.registerToGCM(getActivity());
				TalleraStringManager.resetInstance();

				if (popup != null) {
					popup.dismiss();
				}
				getMainActivity().restart(false);
			} else {

				// Determine current selection and change to next
				int i = 0;
				final AppConfig appConfig = AppConfig.getInstance();
				final TextView textView = (TextView) view.findViewById(android.R.id.text1);
				if (object == AppDateFormat.class) {
					i = 0;
					for (int j = 0; j < AppDateFormat.values().length; j++) {
						if (AppDateFormat.values()[j] == appConfig.getApplicationDateFormat()) {
							i = ((j + 1) % AppDateFormat.values().length);
						}
					}
					final AppDateFormat f = AppDateFormat.values()[i];
					textView.setText(getTitleForDateFormat(f));
					editor.putString("date_override", f.name()).commit();
				} else if (object == AppTimeFormat.class) {
					i = 0;
					for (int j = 0; j < AppTimeFormat.values().length; j++) {
						if (AppTimeFormat.values()[j] == appConfig.getApplicationTimeFormat()) {
							i = ((j + 1) % AppTimeFormat.values().length);
						}
					}
					final AppTimeFormat f = AppTimeFormat.values()[i];
					textView.setText(getTitleForTimeFormat(f));
					editor.putString("time_override", f.name()).commit();
				} else if (object == AppUnits.class) {
					i = 0;
					for (int j = 0; j < AppUnits.values().length; j++) {
						if (AppUnits.values()[j] == appConfig.getApplicationUnits()) {
							i = ((j + 1) % AppUnits.values().length);
						}
					}
					final AppUnits f = AppUnits.values()[i];
					textView.setText(getTitleForUnits(f));
					editor.putString("units_override", f.name()).commit();
				} else if (object == AppCurrency.class) {

					// Currency cycles through the configured currency list rather than an enum,
					// matching by equals, and stores the ID. It also sets the CURRENCY symbol and
					// broadcasts the change so the shopping cart can react.
					final List<AppCurrency> currencies = appConfig.getCurrencies();

					i = 0;
					for (int j = 0; j < currencies.size(); j++) {
						if (currencies.get(j).equals(appConfig.getApplicationCurrency())) {
							i = ((j + 1) % currencies.size());
						}
					}
					final AppCurrency f = currencies.get(i);
					textView.setText(getTitleForCurrency(f));
					editor.putString("currency_override", f.getID()).commit();

					SymbolManager.getInstance().setSymbol("CURRENCY", f.getID(), true, false);

					// Notify shopping cart.
					CartBroadcastActions.sendBroadcast(CartBroadcastActions.INTENT_ACTION_CURRENCY_CHANGED);

				} else {
					throw new RuntimeException("Unsupported setting type.");
				}

			}
		}

	}

	/**
	 * Empty text does nothing. Text made only of spaces is not empty, so it is still searched. For
	 * example, "Café" becomes "cafe": lower case uses the application configuration's locale, and
	 * StringUtils.stripAccents removes the accent.
	 */
	private void performSearch(EditText searchEdit) {
		if (searchEdit.getText().length() == 0) {
			// Do nothing
		} else {
			// Make sure that the search text is all lower case and that there are no accented words (unicode characters).
			String searchText = searchEdit.getText().toString().toLowerCase(TalleraApplication.getInstance().getResources().getConfiguration().locale);
			searchText = StringUtils.stripAccents(searchText);

			((MainActivity) getActivity()).showSearchPage(searchText, this);
		}
	}

	@Override
	public List<String> getPrecache() {
		return null;
	}

	@Override
	public Map<String, Map<String, String>> getInlineTexts() {
		return null;
	}

}
