/*
 * Shows a list page whose rows refreshList rebuilds from three pieces of state: the categories the
 * filter keeps, the chosen sort and the search phrase. The search field, the options popup and a
 * saved-forms broadcast each change one of these and call refreshList, which builds a new
 * sectioned adapter every time. setArguments must run before onCreateTallera, because the page it
 * parses supplies the categories and the default sort. The receiver registered in onCreateTallera
 * is unregistered in onDestroyTallera.
 */
package com.tallera.android.lib.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.SeparatedListAdapter;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.components.form.CFormSave;
import com.tallera.android.lib.fragments.face.AbstractMainActivityListFragment;
import com.tallera.android.lib.fragments.list.ListCategory;
import com.tallera.android.lib.fragments.list.ListItem;
import com.tallera.android.lib.fragments.list.ListItemAdapter;
import com.tallera.android.lib.fragments.list.ListOptions;
import com.tallera.android.lib.fragments.list.Sort;
import com.tallera.android.lib.fragments.list.SortFlag;
import com.tallera.android.lib.pages.ListPage;
import com.tallera.android.lib.pages.PageUtil;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.SystemTexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Fragment to show a ListPage: a section per category, rows through ListItemAdapter, and the
 * search, sort and filter the page's options allow.
 */
public class ListPageFragment extends AbstractMainActivityListFragment {

	/**
	 * Page configuration taken from the arguments; the title is also read from it.
	 */
	private JSONObject jsonObject = null;
	private ListPage listPage;
	/**
	 * Read once in onCreateTallera; the filter popup shows this same list object.
	 */
	private List<ListCategory> categories;
	/**
	 * Parallel to categories: the ones the filter shows. The filter popup changes it in place.
	 */
	private boolean[] categoriesSelection;
	private Sort sort;
	/**
	 * Lower-cased, accent-free search text, or null when nothing is searched.
	 */
	private String phrase = null;

	/**
	 * Saved-forms categories are generated from the database, so a saved or deleted form
	 * rebuilds the list.
	 */
	private BroadcastReceiver savedFormsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		jsonObject = (JSONObject) args.getSerializable(CONFIG_KEY_CONFIG);
		// Parsed as soon as the arguments arrive, so onCreateTallera can read the categories and
		// options from it.
		listPage = new ListPage(jsonObject);
	}

	@Override
	public void onCreateTallera(Bundle savedInstanceState) {
		categories = listPage.getCategories();
		// Sized to categories, so index i in both arrays refers to the same category.
		categoriesSelection = new boolean[categories.size()];
		// Every category starts out shown.
		Arrays.fill(categoriesSelection, true);
		sort = listPage.getOptions().getDefaultSort();
		// Registered on the activity, so it keeps receiving until onDestroyTallera unregisters it.
		getActivity().registerReceiver(savedFormsReceiver, new IntentFilter(CFormSave.INTENT_ACTION_SAVED_FORMS_UPDATED));
	}

	@Override
	public View onCreateViewTallera(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		// A new view starts with a closed search field, so nothing stays filtered.
		phrase = null;
		((TextView) view.findViewById(android.R.id.empty)).setText(StringManager.getInstance().getString(SystemTexts.SEARCH_NO_RESULTS));
		if (shouldUseDarkLayouts()) {
			// Pairs with the dark row layout that refreshList picks.
			view.setBackgroundColor(getResources().getColor(R.color.sidebar_backgroundColor));
		}
		return view;
	}

	@Override
	public void onActivityCreatedTallera(Bundle savedInstanceState) {
		refreshList();
	}

	/**
	 * Builds the adapter from the current filter, sort and search. Categories left without rows
	 * get no header; a sort that removes categories puts every row in one section without header.
	 */
	private void refreshList() {
		// The same locale lower-cases the search text, so titles and phrase compare alike.
		Locale locale = TalleraApplication.getInstance().getResources().getConfiguration().locale;
		// Dark rows match the dark background set in onCreateViewTallera.
		int resource = shouldUseDarkLayouts() ? R.layout.list_row_list_item_dark : R.layout.list_row_list_item;
		int highlightColor = getResources().getColor(R.color.search_highlight_color_light);
		boolean removeCategories = sort.getFlags().contains(SortFlag.REMOVE_CATEGORIES);

		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity(), R.layout.list_row_list_category, R.id.list_row_list_category_tvwName);
		List<ListItem> allItems = new ArrayList<ListItem>();
		for (int i = 0; i < categories.size(); i++) {
			if (categoriesSelection[i]) {
				List<ListItem> items = new ArrayList<ListItem>();
				// Null for a category with neither items nor generate.
				List<ListItem> categoryItems = categories.get(i).getItems();
				if (categoryItems != null) {
					for (ListItem item : categoryItems) {
						if (matchesPhrase(item, locale)) {
							items.add(item);
						}
					}
				}
				// With REMOVE_CATEGORIES, the matching rows of every shown category are pooled and
				// sorted once. For example, categories A with two matches and B with one give a
				// single headerless section of three.
				if (removeCategories) {
					allItems.addAll(items);
				} else if (!items.isEmpty()) {
					// Each category is sorted on its own, so rows never move across headers.
					Collections.sort(items, sort.getComparator());
					adapter.addSection(new SeparatedListAdapter.StringId(categories.get(i).toString()), new ListItemAdapter(getActivity(), resource, items, phrase, highlightColor));
				}
			}
		}
		// An empty pool adds no section, so the adapter stays empty and the no-results text can
		// show.
		if (removeCategories && !allItems.isEmpty()) {
			Collections.sort(allItems, sort.getComparator());
			adapter.addSection(new SeparatedListAdapter.StringId(""), new ListItemAdapter(getActivity(), resource, allItems, phrase, highlightColor));
		}
		// A new adapter each time, so the ListView also re-reads the number of view types.
		setListAdapter(adapter);
	}

	/**
	 * Every word of the phrase must be in the title, compared the way ListItemAdapter highlights:
	 * lower-cased and without accents.
	 */
	private boolean matchesPhrase(ListItem item, Locale locale) {
		if (phrase != null) {
			// Any order works, and a word may be part of a longer one. For example, the phrase
			// "caf mar" matches "Marché Café", since the title becomes "marche cafe".
			String title = StringUtils.stripAccents(item.getTitle(getActivity()).toLowerCase(locale));
			// The phrase is trimmed before it is stored, so the split never yields an empty
			// leading word.
			for (String word : phrase.split("\\s+")) {
				if (!title.contains(word)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Headers are not enabled, so only item rows arrive here.
		ListItem item = (ListItem) getListAdapter().getItem(position);
		// The main activity opens the row's target with its data, and this fragment is passed
		// along.
		getMainActivity().showPage(item.getTarget(), item.getData(), this);
	}

	@Override
	public void onActionBarCreated() {
		ListOptions options = listPage.getOptions();
		if (options.getSearch()) {
			createSearchButton();
		}
		// A single options button serves both sort and filter.
		if (options.getSort() || options.getFilter()) {
			createOptionsButton(options);
		}
	}

	/**
	 * Right buttons take the sidebar colours where MainActivityActionBarHelper gives the bar
	 * those.
	 */
	private View createBarButton(int resourceId) {
		if (shouldUseDarkLayouts()) {
			return AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), resourceId, getResources().getColor(R.color.sidebar_dividerColor),
					getResources().getColor(R.color.sidebar_selectedColor));
		}
		return AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), resourceId);
	}

	/**
	 * The search field replaces the title in the bar; the list follows the typed text 500 ms
	 * after typing stops.
	 */
	private void createSearchButton() {
		final View searchButton = createBarButton(R.drawable.ic_action_search);
		final ImageView searchButtonIcon = (ImageView) searchButton.findViewById(R.id.actionbarButtonIconView);
		final View searchLayout = getActivity().getLayoutInflater().inflate(R.layout.actionbar_search, getCenterBar(), false);
		final EditText searchEdit = (EditText) searchLayout.findViewById(R.id.searchEdit);
		searchEdit.setHint(StringManager.getInstance().getString(SystemTexts.LIST_SEARCH_TITLE));

		// Reads the field when it runs, so only the text present 500 ms after the last change is
		// searched.
		final Runnable searchRunnable = new Runnable() {
			@Override
			public void run() {
				String text = searchEdit.getText().toString().trim();
				// Blank text clears the search; otherwise the text is lower-cased in the app
				// locale and stripped of accents, so " Café " becomes "cafe".
				phrase = text.isEmpty() ? null : StringUtils.stripAccents(text.toLowerCase(TalleraApplication.getInstance().getResources().getConfiguration().locale));
				refreshList();
			}
		};
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cancelling the pending run before posting restarts the delay on every change, so
				// quickly typing "cafe" runs a single search.
				searchEdit.removeCallbacks(searchRunnable);
				searchEdit.postDelayed(searchRunnable, 500);
			}
		});
		searchLayout.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the keyboard; the search itself follows the text watcher.
				MiscMethods.hideKeyboard(getActivity());
			}
		});
		// Starts hidden in the centre bar; the search button swaps it with the title.
		searchLayout.setVisibility(View.GONE);
		searchLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		getCenterBar().addView(searchLayout);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (searchLayout.getVisibility() != View.VISIBLE) {
					searchButtonIcon.setImageResource(R.drawable.ic_action_close);
					getTitleLayout().setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
					searchEdit.requestFocus();
					imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				} else {
					// Clearing the text brings the full list back through the watcher.
					searchEdit.setText("");
					searchButtonIcon.setImageResource(R.drawable.ic_action_search);
					searchLayout.setVisibility(View.GONE);
					getTitleLayout().setVisibility(View.VISIBLE);
					// Hides the keyboard using the field's window, since the field has just been
					// hidden.
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				}
			}
		});
		getRightBar().addView(searchButton);
	}

	/**
	 * One popup holds a sort section (one choice) and a filter section over the categories (with
	 * the "all" row), each under its title.
	 */
	private void createOptionsButton(final ListOptions options) {
		final View optionsButton = createBarButton(R.drawable.ic_action_filter);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				// The popup and its adapters are rebuilt on every click from the current sort
				// field and categoriesSelection.
				StringManager sm = StringManager.getInstance();
				SeparatedListAdapter optionsAdapter = new SeparatedListAdapter(getActivity(), R.layout.list_row_list_category, R.id.list_row_list_category_tvwName);

				final List<Sort> sorts = options.getSupportedSorts();
				AbstractActionBarHelper.SelectionAdapter<Sort> sortsAdapter = null;
				// Each popup gets a fresh selection array for sorts, marked by matching
				// getListOptionSort with the current sort field.
				if (options.getSort() && sorts != null) {
					boolean[] sortsSelection = new boolean[sorts.size()];
					for (int i = 0; i < sorts.size(); i++) {
						sortsSelection[i] = sorts.get(i).getListOptionSort() == sort.getListOptionSort();
					}
					sortsAdapter = new AbstractActionBarHelper.SelectionAdapter<Sort>(getActivity(), R.layout.listitem_checkmarked, android.R.id.text1, R.id.check, sorts, sortsSelection, false);
					sortsAdapter.setEnableSelectNothing(false);
					optionsAdapter.addSection(new SeparatedListAdapter.StringId(sm.getString(SystemTexts.LIST_SORT_TITLE)), sortsAdapter);
				}
				if (options.getFilter()) {
					AbstractActionBarHelper.SelectionAdapter<ListCategory> filterAdapter = new AbstractActionBarHelper.SelectionAdapter<ListCategory>(getActivity(), R.layout.listitem_checkmarked, android.R.id.text1, R.id.check, categories, categoriesSelection, true);
					filterAdapter.setEnableSelectNothing(false);
					optionsAdapter.addSection(new SeparatedListAdapter.StringId(sm.getString(SystemTexts.LIST_FILTER_TITLE)), filterAdapter);
				}

				// Final copy for the listener, which compares adapters by identity to tell a sort
				// click from a filter click.
				final AbstractActionBarHelper.SelectionAdapter<Sort> finalSortsAdapter = sortsAdapter;
				AbstractActionBarHelper.showListPopupWindow(getActivity(), sender, optionsAdapter, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SeparatedListAdapter ca = (SeparatedListAdapter) parent.getAdapter();
						AbstractActionBarHelper.SelectionAdapter adapter = (AbstractActionBarHelper.SelectionAdapter) ca.getAdapterForItem(position);
						// Popup positions count the section headers, so the click is mapped to the
						// row inside its section before select.
						int innerPosition = ca.convertPositionToInnerAdapter(position);
						// select() changes the selection arrays in place; the filter's array is
						// categoriesSelection itself.
						adapter.select(innerPosition);
						if (adapter == finalSortsAdapter) {
							// sorts is the same list the sort adapter shows, so the inner position
							// picks the clicked sort.
							sort = sorts.get(innerPosition);
						}
						// Rebuilt on every click, so a filter or sort change shows at once while
						// the popup stays open.
						refreshList();
					}
				}, getResources().getColor(R.color.checkmarked_item_backgroundColor), getResources().getColor(R.color.checkmarked_item_selectedColor));
			}
		});
		getRightBar().addView(optionsButton);
	}

	@Override
	public void onResumeTallera() {
		// Nothing
	}

	@Override
	public void onPauseTallera() {
		// Nothing
	}

	@Override
	public void onDestroyTallera() {
		// Pairs with the registration in onCreateTallera, so a destroyed fragment gets no more
		// saved-forms broadcasts.
		getActivity().unregisterReceiver(savedFormsReceiver);
	}

	@Override
	public String getTitle() {
		// The title comes from the page JSON, not from the parsed ListPage.
		return PageUtil.getTitle(jsonObject);
	}

	@Override
	public Map<String, Map<String, String>> getInlineTexts() {
		return listPage.getInlineTexts();
	}

	@Override
	public List<String> getPrecache() {
		return listPage.getPrecache();
	}
}
