/*
 * Hosts two pager stacks of page fragments and opens pages into them from JSON page files.
 * showPage loads and parses a file and applies the symbols it sets or removes. Then, by the page's
 * type and position, it either starts SoloActivity or trims the chosen stack after the requesting
 * fragment and pushes a new page there. getFragmentItem maps the page type to an action, and
 * getFragmentForItem later turns that action into a fragment that carries the config bundle.
 * Swipe-back listeners and back presses move the pagers down, and pages past the one shown are
 * dropped once the pager settles.
 */
package com.tallera.android.lib.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.actions.Action;
import com.ixmevik.miscandroid.pager.SwipeBackPageListener;
import com.ixmevik.miscandroid.pager.adapter.FragmentingPagerAdapter;
import com.tallera.android.lib.Device;
import com.tallera.android.lib.FragmentItems;
import com.tallera.android.lib.R;
import com.tallera.android.lib.Settings;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppGps;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.fragments.ArFragment;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.fragments.ListPageFragment;
import com.tallera.android.lib.fragments.MapFragmentEff;
import com.tallera.android.lib.fragments.QRFragment;
import com.tallera.android.lib.fragments.SidebarFragment;
import com.tallera.android.lib.fragments.StreetViewFragment;
import com.tallera.android.lib.fragments.TestFragmentMain;
import com.tallera.android.lib.fragments.WebFragment;
import com.tallera.android.lib.fragments.cart.CartFragment;
import com.tallera.android.lib.fragments.face.TalleraFragmentInterface;
import com.tallera.android.lib.pages.AbstractPage;
import com.tallera.android.lib.pages.PagePosition;
import com.tallera.android.lib.pages.PageType;
import com.tallera.android.lib.pages.PageUtil;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.strings.SystemTexts;
import com.tallera.android.lib.strings.TalleraSearchBuilder;
import com.tallera.android.lib.strings.TalleraSearchManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Main screen: the sidebar stack (menu first) beside the content stack (entry page first). Pages
 * open by their "position": right on the content stack, left on the sidebar stack, or a test on
 * its own screen in SoloActivity.
 */
public class MainActivity extends TalleraActivity {

	private static final String TAG = "TalleraLib MainActivity";

	/**
	 * Page to open after the entry page (a VIEW intent resolved by SplashActivity).
	 */
	public static final String EXTRA_TARGET = "target";
	public static final String EXTRA_DATA = "data";

	private static final float TABLET_SIDEBAR_WIDTH = 0.3f;
	private static final float TABLET_CONTENT_WIDTH = 0.7f;

	protected void onCreate(Bundle savedInstanceState) {

		// The saved state is passed on as null, and the sidebar menu and the entry page are added
		// again below on every creation.
		super.onCreate(null);

		// The menu becomes sidebar item 0, which restart relies on when it takes item 0 as the
		// menu.
		this.addSideBarFragmentForItem(new Action<FragmentItems>(FragmentItems.SIDEBAR, new Bundle()), false);
		// Both widths summing to 1 shows the sidebar and the content side by side.
		if (AppConfig.getInstance().getDevice() == Device.TABLET) {
			setPageWidths(TABLET_SIDEBAR_WIDTH, TABLET_CONTENT_WIDTH);
		}

		setSwipeBackListener(getContentPager(), getContentPagerAdapter());
		setSwipeBackListener(getSideBarPager(), getSideBarPagerAdapter());

		// Unless the entry page's position is LEFT, the null from gives index -1, so the entry
		// page becomes the content root and the sidebar closes.
		showPage(AppConfig.getInstance().getEntry(), null, null);

		// The map, AR, GPS input and nearest-button pages read the location; config "gps" DISABLED
		// leaves it unasked.
		if (AppConfig.getInstance().getGps() != AppGps.DISABLED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1733);
		}

		String target = getIntent().getStringExtra(EXTRA_TARGET);
		if (target != null) {
			// The target opens from the last content fragment, so it lands after the last content
			// page, or as the content root while the list is still empty.
			List<Fragment> fragments = getContentPagerAdapter().fragments;
			showPage(target, getIntent().getStringExtra(EXTRA_DATA), fragments.isEmpty() ? null : fragments.get(fragments.size() - 1));
		}
	}

	/**
	 * Swiping back, or going back with setCurrentItem, drops the pages after the one shown once the
	 * pager settles.
	 */
	private void setSwipeBackListener(final ViewPager pager, final FragmentingPagerAdapter<Action<FragmentItems>> adapter) {

		pager.setOnPageChangeListener(new SwipeBackPageListener(pager) {
			@Override
			public void onPageSelected(int position) {

				super.onPageSelected(position);
				// A keyboard opened for an input on the page left behind is hidden on every page
				// change.
				MiscMethods.hideKeyboard(MainActivity.this);
			}

			@Override
			protected void onSwipedBack() {

				// The page now shown becomes the last one; with four pages and item 1 shown, pages
				// 3 and 2 are removed.
				removeAfter(adapter, pager.getCurrentItem());
			}
		});
	}

	/**
	 * Removes the pages after index (all of them for -1).
	 */
	private void removeAfter(FragmentingPagerAdapter<Action<FragmentItems>> adapter, int index) {

		// Removing from the end keeps the lower indexes valid; index -1 gives a bound of 0, so the
		// loop empties the adapter, and an index at or past the last page removes nothing.
		while (adapter.getCount() > index + 1) {
			adapter.remove(adapter.getCount() - 1);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the page file target with the command data; from is the fragment asking for it (null for
	 * the entry page).
	 */
	public void showPage(String target, String data, Fragment from) {

		JSONObject page = null;
		// A null stream, for a page that cannot be loaded, skips parsing and ends in the error
		// dialog below.
		InputStream is = FileLoader.getInstance().loadPage(this, target, null);
		if (is != null) {
			try {
				page = (JSONObject) new JSONParser().parse(new InputStreamReader(is, Settings.ENCODING_UTF_8));
			} catch (IOException e) {
				Log.e(TAG, "Unable to read the page " + target + ": " + e.getMessage());
			} catch (ParseException e) {
				Log.e(TAG, "Unable to parse the page " + target + ": " + e.getMessage());
			} finally {
				try {
					// Closed in every case; a failure on close is ignored, since the page is
					// already read or given up by then.
					is.close();
				} catch (IOException e) {
				}
			}
		}

		// Read and parse errors are only logged; the user sees a bare error dialog, and the stacks
		// stay as they were.
		if (page == null) {
			StringManager strings = StringManager.getInstance();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(strings.getString(SystemTexts.DIALOG_ERROR));
			alert.setPositiveButton(strings.getString(SystemTexts.DIALOG_OK), null);
			alert.show();
			return;
		}

		showPage(page, target, data, from);
	}

	public void showSearchPage(String searchText, Fragment from) {

		// The search results are built into a page object, which opens like a file's page but with
		// no file name and no command data.
		showPage(TalleraSearchBuilder.build(TalleraSearchManager.getInstance().search(searchText)), null, null, from);
	}

	private void showPage(JSONObject page, String target, String data, Fragment from) {

		PageType pageType = PageUtil.getType(page);
		// A missing position key means RIGHT; every position but LEFT, including SCREEN for types
		// other than TEST, ends on the content stack.
		PagePosition position = page.containsKey(AbstractPage.ATTRIBUTE_NAME_POSITION) ? PageUtil.getPosition(page) : PagePosition.RIGHT;

		SymbolManager symbolManager = SymbolManager.getInstance();
		Map<String, String> setSymbols = PageUtil.getSetSymbols(page);
		// Symbols are set and removed as soon as the page is opened, before any fragment for it is
		// built or started.
		for (String key : setSymbols.keySet()) {
			symbolManager.setSymbol(key, setSymbols.get(key), true, false);
		}
		for (String key : PageUtil.getRemoveSymbols(page)) {
			symbolManager.removeSymbol(key, false);
		}

		Bundle fragmentConfig = new Bundle();
		// Both entries may be null: the entry page has no data, and a search page has no file
		// name.
		fragmentConfig.putString(TalleraFragmentInterface.CONFIG_KEY_COMMAND, data);
		fragmentConfig.putString(ComponentPageFragment.CONFIG_KEY_JSON_FILENAME, target);

		// Only a test page shown on its own screen leaves this activity. Its bundle goes without
		// the page object, which is only added further down, and the page travels instead as JSON
		// text in a separate extra.
		if (position == PagePosition.SCREEN && pageType == PageType.TEST) {
			Intent intent = new Intent(this, SoloActivity.class);
			intent.putExtra(SoloActivity.FRAGMENT_CONFIG, fragmentConfig);
			intent.putExtra(TalleraFragmentInterface.CONFIG_KEY_CONFIG, page.toJSONString());
			startActivity(intent);
			return;
		}

		fragmentConfig.putSerializable(TalleraFragmentInterface.CONFIG_KEY_CONFIG, page);
		// The type decides the fragment class, and the bundle becomes that fragment's arguments in
		// getFragmentForItem.
		Action<FragmentItems> action = new Action<FragmentItems>(getFragmentItem(pageType), fragmentConfig);

		if (position == PagePosition.LEFT) {
			// When from is not on the sidebar, the page goes after the sidebar page now shown; for
			// example, item 0 shown trims everything after the menu and moves to the new page at
			// 1.
			int index = indexOf(getSideBarPagerAdapter(), from);
			if (index < 0) {
				index = getSideBarPager().getCurrentItem();
			}
			removeAfter(getSideBarPagerAdapter(), index);
			this.addSideBarFragmentForItem(action, false);
			getSideBarPager().setCurrentItem(index + 1, true);
			// The sidebar is opened in case the page was asked for from the content side.
			openSideBar(true);
		} else {
			// Called from the sidebar (or for the entry page) the page becomes the content's root.
			int index = indexOf(getContentPagerAdapter(), from);
			// Example: from at 2 keeps pages 0 to 2 and shows the new page at 3; an absent from
			// gives -1, empties the stack and shows the new page at 0.
			removeAfter(getContentPagerAdapter(), index);
			this.addContentFragmentForItem(action, false);
			getContentPager().setCurrentItem(index + 1, true);
			if (index < 0) {
				closeSideBar(true);
			}
		}
	}

	/**
	 * Position of from, or of the page fragment holding it (a cart page inside the cart), in the
	 * adapter; -1 when it is in neither.
	 */
	private int indexOf(FragmentingPagerAdapter<Action<FragmentItems>> adapter, Fragment from) {

		// Climbs the parent chain, so a child fragment resolves to the page that holds it; a null
		// from returns -1 at once.
		for (Fragment fragment = from; fragment != null; fragment = fragment.getParentFragment()) {
			int index = adapter.fragments.indexOf(fragment);
			if (index >= 0) {
				return index;
			}
		}
		return -1;
	}

	private FragmentItems getFragmentItem(PageType pageType) {

		// A type without a case here throws, so a new page type needs a case both here and in
		// getFragmentForItem.
		switch (pageType) {
			case CMPVIEW:
				return FragmentItems.PAGE_COMPONENT;
			case LIST:
				return FragmentItems.PAGE_LIST;
			case MAP:
				return FragmentItems.PAGE_MAP;
			case WEBVIEW:
				return FragmentItems.PAGE_WEB;
			case ARVIEW:
				return FragmentItems.PAGE_AR;
			case QR:
				return FragmentItems.PAGE_QR;
			case STREETVIEW:
				return FragmentItems.PAGE_STREETVIEW;
			case TEST:
				return FragmentItems.PAGE_TEST;
			case CART:
				return FragmentItems.PAGE_CART;
			default:
				throw new IllegalArgumentException("Unimplemented page type " + pageType.name() + " in MainActivity.");
		}
	}

	public Fragment getFragmentForItem(Action<FragmentItems> action) {

		Fragment fragment;
		switch (action.getAction()) {
			case SIDEBAR:
				fragment = new SidebarFragment();
				break;
			case PAGE_COMPONENT:
				fragment = new ComponentPageFragment();
				break;
			case PAGE_LIST:
				fragment = new ListPageFragment();
				break;
			case PAGE_MAP:
				fragment = new MapFragmentEff();
				break;
			case PAGE_WEB:
				fragment = new WebFragment();
				break;
			case PAGE_AR:
				fragment = new ArFragment();
				break;
			case PAGE_QR:
				fragment = new QRFragment();
				break;
			case PAGE_STREETVIEW:
				fragment = new StreetViewFragment();
				break;
			case PAGE_TEST:
				fragment = new TestFragmentMain();
				break;
			case PAGE_CART:
				fragment = new CartFragment();
				break;
			default:
				throw new IllegalArgumentException("Unimplemented page fragment in MainActivity: "
						+ action.getAction().name());
		}
		// The action's bundle, built in showPage with the command, the file name and the page,
		// becomes the fragment's arguments.
		fragment.setArguments(action.getData());
		return fragment;
	}

	public void navigateBackContent() {

		// Moves one item left; the swipe-back listener then drops the page left behind once the
		// pager settles.
		getContentPager().setCurrentItem(getContentPager().getCurrentItem() - 1, true);
	}

	public void navigateBackSideBar() {

		getSideBarPager().setCurrentItem(getSideBarPager().getCurrentItem() - 1, true);
	}

	/**
	 * Back goes down the open stack first (the sidebar while it is open), then asks before leaving.
	 */
	@Override
	public void onBackPressed() {

		// Example: with the sidebar closed, content at 0, both sides visible and the sidebar at 2,
		// back goes to sidebar item 1; with the sidebar at 0 as well, the exit dialog shows.
		if (isSideBarOpen()) {
			if (getSideBarPager().getCurrentItem() > 0) {
				navigateBackSideBar();
			} else {
				closeSideBar(true);
			}
		} else if (getContentPager().getCurrentItem() > 0) {
			navigateBackContent();
		} else if (isSidebarAndContentVisible() && getSideBarPager().getCurrentItem() > 0) {
			navigateBackSideBar();
		} else {
			StringManager strings = StringManager.getInstance();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(strings.getString(SystemTexts.APP_EXIT_TITLE));
			alert.setPositiveButton(strings.getString(SystemTexts.DIALOG_YES), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Only the positive button leaves; the negative one just closes the dialog.
					finish();
				}
			});
			alert.setNegativeButton(strings.getString(SystemTexts.DIALOG_NO), null);
			alert.show();
		}
	}

	/**
	 * Rebuilds the screen. A language change (hard false) gives every page on both stacks a new
	 * fragment in place. Changed symbols (hard true) rebuild the menu's view for the entries they
	 * allow; the pages shown keep their state. A menu the pager has let go builds its view anew.
	 */
	public void restart(boolean hard) {

		if (hard) {
			Fragment menu = getSideBarPagerAdapter().getItem(0);
			if (menu.getView() != null) {
				// Detaching and attaching again makes the fragment manager rebuild the menu's
				// view, and commitAllowingStateLoss lets this run even after the state has been
				// saved.
				menu.getFragmentManager().beginTransaction().detach(menu).attach(menu).commitAllowingStateLoss();
			}
		} else {
			rebuild(getContentPager(), getContentPagerAdapter());
			rebuild(getSideBarPager(), getSideBarPagerAdapter());
		}
	}

	private void rebuild(ViewPager pager, FragmentingPagerAdapter<Action<FragmentItems>> adapter) {

		// The current item is read first, so the same page can be shown again after the refill,
		// without animation.
		int current = pager.getCurrentItem();
		// The actions are copied before clean, and each is added again, so the adapter makes its
		// pages anew from the same actions.
		List<Action<FragmentItems>> items = new ArrayList<Action<FragmentItems>>(adapter.items);
		adapter.clean();
		for (Action<FragmentItems> item : items) {
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
		pager.setCurrentItem(current, false);
	}

	/**
	 * Views the pagers must leave horizontal swipes to.
	 */
	protected Set<Integer> getHorizontalScrollableIds() {

		Set<Integer> ids = new HashSet<Integer>();
		ids.add(R.id.mapView);
		ids.add(R.id.galleryPager);
		ids.add(R.id.seekBar);
		return ids;
	}

}
