/*
 * Tests which state a button_symbol component shows. shown() builds the component fresh from
 * STATES each time and reads the first title line. Symbols are changed step by step on the shared
 * SymbolManager, so each assertion relies on the ones before it.
 */
package com.tallera.android.lib.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.symbols.SymbolManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which state a button_symbol shows for the symbols set. */
@RunWith(RobolectricTestRunner.class)
public class CButtonSymbolTest {

	/**
	 * The first state is the default and is disabled when a=1. The second is enabled by (a=1 and
	 * b=2) or by c=3. Their title keys resolve to "Comfortable shoes" and "A rain jacket".
	 */
	private static final String STATES = "{\"components\":[{\"type\":\"button_symbol\",\"states\":["
			+ "{\"title\":\"components_text_list_1\",\"default\":true,\"disabled_by\":[{\"a\":\"1\"}]},"
			+ "{\"title\":\"components_text_list_2\",\"enabled_by\":[{\"a\":\"1\",\"b\":\"2\"},{\"c\":\"3\"}]}]}]}";

	@Test
	public void firstValidStateElseTheDefault() throws Exception {

		// Traced: nothing set, so state one is valid (shoes). a=1 disables it and the second lacks
		// b or c, so the default shows. b=2 fulfils the first set (jacket). b=0 with c=3 fulfils
		// the second set (jacket). a=0 makes state one valid again, and it is first.
		assertEquals("Comfortable shoes", shown());
		SymbolManager symbols = SymbolManager.getInstance();
		symbols.setSymbol("a", "1", true, false);
		assertEquals("no state valid: the default", "Comfortable shoes", shown());
		symbols.setSymbol("b", "2", true, false);
		assertEquals("A rain jacket", shown());
		symbols.setSymbol("b", "0", true, false);
		symbols.setSymbol("c", "3", true, false);
		assertEquals("enabled_by sets: AND inside, OR between", "A rain jacket", shown());
		symbols.setSymbol("a", "0", true, false);
		assertEquals("the first valid state wins", "Comfortable shoes", shown());
	}

	/** The title of the state the component builds. */
	private static String shown() throws Exception {

		// A new Tab and a plain Activity each time, so the view reflects the symbols at this call
		// only.
		Tab tab = new Tab((JSONObject) new JSONParser().parse(STATES));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup view = (ViewGroup) tab.getComponents().get(0).getView(activity, new LinearLayout(activity), null);
		// The component's view holds the state's button as its first child, and the title sits in
		// that button's first-line text view.
		return ((TextView) view.getChildAt(0).findViewById(R.id.cbutton_tvwFirstLine)).getText().toString();
	}
}
