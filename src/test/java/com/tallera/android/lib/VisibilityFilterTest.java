/*
 * Tests that content is shown or hidden according to symbols, date windows, languages, devices and
 * pages. The first test drives the running app. A button on the Membership page sets the "member"
 * symbol. After the symbols-changed broadcast, the menu and the Places list pick up member-only
 * entries, while the open page stays. The second test calls VisibilityFilter's static checks
 * directly on one-symbol rules built by rule(). It adds and removes "member" itself on the shared
 * SymbolManager, so its results do not depend on what the other test left set.
 */
package com.tallera.android.lib;

import static com.tallera.demo.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisibilityFilterTest {

	/** Taps the button of a component page showing the title. */
	private static void tapButton(View page, String title) {

		// Collects every view under the page whose text matches the title. If none matches, get(0)
		// below throws IndexOutOfBoundsException.
		ArrayList<View> found = new ArrayList<>();
		page.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		// Walks up from the label's parent and stops at the first ancestor that has an
		// overlayLayout in its subtree. Because findViewById searches descendants, this is the
		// nearest container holding the button's overlay. If no ancestor has one, nothing is
		// tapped and the method returns quietly.
		for (View view = (View) found.get(0).getParent(); view != null; view = (View) view.getParent()) {
			View overlay = view.findViewById(R.id.overlayLayout);
			if (overlay != null) {
				overlay.performClick();
				AppRun.settle();
				return;
			}
		}
	}

	@Test
	public void membershipSymbolShowsMembersEntries() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Membership");
		tapButton(shown(main).getView(), "Become a member");
		assertEquals("yes", SymbolManager.getInstance().getSymbol("member"));
		assertTrue(AppRun.texts(shown(main).getView()).contains("End the membership"));

		// The test sends the symbols-changed broadcast itself; the menu only gains the member
		// entry once this broadcast is received and settled.
		main.sendBroadcast(new Intent(SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED));
		AppRun.settle();
		assertTrue(AppRun.menuTexts(main).contains("Log out"));
		// Rebuilding on the broadcast must not replace the open page with the entry page.
		assertTrue("the page stays", AppRun.texts(shown(main).getView()).contains("End the membership"));
		AppRun.openMenu(main, "Places");
		List<String> rows = AppRun.rows(((ListFragment) shown(main)).getListView());
		assertTrue(rows.toString(), rows.contains("Members evening"));
	}

	/**
	 * Builds a one-element, immutable rule list from JSON holding "key" plus one condition field,
	 * such as value, not_value or a date value.
	 */
	private static List<Symbol> rule(String key, String field, String value) {

		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put(field, value);
		return Collections.singletonList(new Symbol(json));
	}

	@Test
	public void dateWindowsValuesLanguagesDevicesAndPages() {

		SymbolManager.getInstance().removeSymbol("member", false);
		long now = System.currentTimeMillis();
		// Date rule values are millisecond timestamps written as strings, and each check is one
		// minute off the current time. VALID_FROM passes once now is past the value; VALID_TO
		// passes while now is before it.
		assertTrue(VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_FROM", "value", "" + (now - 60000))));
		assertFalse(VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_FROM", "value", "" + (now + 60000))));
		assertTrue(VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_TO", "value", "" + (now + 60000))));
		assertFalse(VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_TO", "value", "" + (now - 60000))));
		// VALID_FROM_TO takes "start_end" joined by an underscore. Passes here because now lies
		// between now-60000 and now+60000, and fails for a window that ended a minute ago.
		assertTrue(VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_FROM_TO", "value", (now - 60000) + "_" + (now + 60000))));
		assertFalse(VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_FROM_TO", "value", (now - 120000) + "_" + (now - 60000))));
		assertTrue("a malformed date shows the content", VisibilityFilter.filterBySymbols(rule("TALLERA:VALID_FROM_TO", "value", "" + now)));

		// With "member" unset, a value rule fails and a not_value rule passes; once set to "yes"
		// both flip. A field the filter does not know ("other") fails even though the symbol is
		// set.
		assertFalse(VisibilityFilter.filterBySymbols(rule("member", "value", "yes")));
		assertTrue(VisibilityFilter.filterBySymbols(rule("member", "not_value", "yes")));
		SymbolManager.getInstance().setSymbol("member", "yes", false, false);
		assertTrue(VisibilityFilter.filterBySymbols(rule("member", "value", "yes")));
		assertFalse(VisibilityFilter.filterBySymbols(rule("member", "not_value", "yes")));
		assertFalse(VisibilityFilter.filterBySymbols(rule("member", "other", "yes")));
		SymbolManager.getInstance().removeSymbol("member", false);
		// An empty rule list hides the content, while a null list shows it.
		assertFalse(VisibilityFilter.filterBySymbols(new ArrayList<Symbol>()));
		assertTrue(VisibilityFilter.filterBySymbols(null));

		// An empty language list hides the content; a list holding the test locale's language
		// passes. Under the default (phone) configuration TABLET fails and ALL passes.
		assertFalse(VisibilityFilter.filterByLanguage(new ArrayList<String>()));
		assertTrue(VisibilityFilter.filterByLanguage(Arrays.asList("de", "en")));
		assertFalse(VisibilityFilter.filterByDevice(Device.TABLET));
		assertTrue(VisibilityFilter.filterByDevice(Device.ALL));
		assertTrue(VisibilityFilter.filterByPage("Map"));
		assertFalse(VisibilityFilter.filterByPage("gallery"));
	}
}
