/*
 * Checks the sidebar that MainActivity keeps in its side-bar pager: which menu entries pass their
 * rules, where the logo is shown, the search field and the settings popup. Each test starts the
 * demo app afresh through AppRun and reaches the sidebar as the first fragment of that pager.
 * Results are read back from the view tree, from shared preferences and from the SymbolManager
 * singleton.
 */
package com.tallera.android.lib.fragments;

import static com.tallera.demo.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SidebarFragmentTest {

	/**
	 * The cast assumes position 0 of the side-bar pager adapter's fragment list always holds the
	 * sidebar; any other fragment there makes every test fail with a ClassCastException.
	 */
	private static SidebarFragment sidebar(MainActivity main) {

		return (SidebarFragment) main.getSideBarPagerAdapter().fragments.get(0);
	}

	@Test
	public void menuShowsSeparatorsLogoAndTheItemsItsRulesAllow() {

		MainActivity main = AppRun.startApp();
		List<String> menu = AppRun.menuTexts(main);
		assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Explore", "Places", "Membership", "Festival week")));
		// In the state of a freshly started app (English, phone, no symbols set), these entries
		// are expected to be filtered out by their rules, while the four above must pass.
		assertFalse(menu.contains("Log out"));
		assertFalse(menu.contains("Notes in German"));
		assertFalse(menu.contains("Tablet overview"));
		assertFalse(menu.contains("Winter offer"));
		// The content's bar shows the logo; the menu's bar its title instead.
		ImageView logo = (ImageView) shown(main).getView().findViewById(R.id.actionbarLogoView);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertNotNull(logo.getDrawable());
		// Both bars carry an actionbarLogoView, so the check needs two lookups: one through the
		// shown content fragment and one through the sidebar's own view.
		assertEquals(View.GONE, sidebar(main).getView().findViewById(R.id.actionbarLogoView).getVisibility());

		// Opening an entry replaces the shown content fragment, so shown(main) must be read again
		// after the call rather than kept from before.
		AppRun.openMenu(main, "Membership");
		assertTrue(AppRun.texts(shown(main).getView()).contains("You are a guest."));
	}

	@Test
	public void searchFieldListsMatchingPagesWithoutAccents() {

		MainActivity main = AppRun.startApp();
		// The first left-bar button is clicked before searchEdit is looked up, so that the search
		// field is in place when the lookup runs.
		sidebar(main).getLeftBar().getChildAt(0).performClick();
		EditText field = (EditText) sidebar(main).getView().findViewById(R.id.searchEdit);
		// The query carries an accent; the test name says accents are ignored when matching, and a
		// page without the word, "About", must not be listed.
		field.setText("Café");
		sidebar(main).getView().findViewById(R.id.searchButton).performClick();
		// The search runs through queued work, so the results page only becomes the shown fragment
		// after settle.
		AppRun.settle();
		assertTrue(shown(main) instanceof ListPageFragment);
		List<String> found = AppRun.texts(shown(main).getView());
		assertTrue(found.toString(), found.contains("Café by the river"));
		assertFalse(found.contains("About"));

		// A result row opens its page, which is recognised by the text "Castle" it contains.
		AppRun.clickRow(shown(main).getView(), "Café by the river");
		assertTrue(AppRun.texts(shown(main).getView()).contains("Castle"));

		// The same field object is reused for a second search; a query that matches nothing still
		// opens a page, carrying the empty-result message.
		field.setText("nothing like this");
		sidebar(main).getView().findViewById(R.id.searchButton).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(shown(main).getView()).contains("No results found."));
	}

	@Test
	public void settingsSwitchLanguageAndCycleFormatsAndCurrency() {

		MainActivity main = AppRun.startApp();
		// The first right-bar button opens the settings popup, which is fetched as the latest
		// popup window recorded by Robolectric's shadow application.
		sidebar(main).getRightBar().getChildAt(0).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AppRun.clickRow(popup, "DD/MM/YYYY");
		AppRun.clickRow(popup, "Currency: EUR (€)");
		Context context = main.getApplicationContext();
		// As the test name says, a row shows the current value and a click moves on to the next
		// one: the row showing "DD/MM/YYYY" stores DATE_DMY_DASH, and the row showing EUR leaves
		// USD in the CURRENCY symbol.
		assertEquals("DATE_DMY_DASH", context.getSharedPreferences("shared_preferences_override", 0).getString("date_override", null));
		assertEquals("USD", SymbolManager.getInstance().getSymbol("CURRENCY"));

		// Choosing the language rebuilds the menu: titles are translated, and the entry whose rule
		// asks for German now passes it.
		AppRun.clickRow(popup, "Deutsch");
		List<String> menu = AppRun.menuTexts(main);
		assertTrue(menu.toString(), menu.contains("Orte"));
		assertTrue(menu.contains("Hinweise auf Deutsch"));
		assertFalse(menu.contains("Places"));
	}
}
