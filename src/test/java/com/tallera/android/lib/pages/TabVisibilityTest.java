/*
 * Tabs and components are built straight from parsed JSON, with no page around them, and a
 * VisibilityFilter decides from their keys whether a tab is enabled or a component gives a view.
 * Symbols live in the SymbolManager singleton, which is where a symbol rule is made to match.
 */
package com.tallera.android.lib.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.symbols.SymbolManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Which tabs and components a page shows (VisibilityFilter through Tab and Component), in English on a phone. */
@RunWith(RobolectricTestRunner.class)
public class TabVisibilityTest {

	/** Tab hands each of its keys to the filter; of several symbol rules one match is enough. */
	@Test
	public void tabsShowWhereDeviceLangsPageAndSymbolsAllow() throws Exception {

		// An object without any visibility keys makes an enabled tab.
		assertTrue(tab("{}").isEnabled());
		for (String hides : new String[] { "{\"device\":\"tablet\"}", "{\"langs\":[\"de\"]}", "{\"page\":\"gallery\"}",
				"{\"symbols\":[{\"key\":\"tab_member\",\"value\":\"yes\"},{\"key\":\"tab_guest\",\"value\":\"yes\"}]}" }) {
			// Each key hides the tab on its own in an English phone setting, including a symbol
			// rule while neither of its symbols is set.
			assertFalse(hides, tab(hides).isEnabled());
		}
		SymbolManager.getInstance().setSymbol("tab_guest", "yes", true, false);
		// Setting just one of the two symbols is enough to enable the tab.
		assertTrue(tab("{\"symbols\":[{\"key\":\"tab_member\",\"value\":\"yes\"},{\"key\":\"tab_guest\",\"value\":\"yes\"}]}").isEnabled());
	}

	/** A hidden component gives no view, and the shown ones join their card around it. */
	@Test
	public void hiddenComponentsGiveNoViewAndAreSkippedAsNeighbours() throws Exception {

		Tab tab = tab("{\"components\":["
				+ "{\"type\":\"text\",\"text\":\"components_text_plain\"},"
				+ "{\"type\":\"text\",\"text\":\"components_text_plain\",\"langs\":[\"de\"]},"
				+ "{\"type\":\"text\",\"text\":\"components_text_plain\",\"compatibility\":2},"
				+ "{\"type\":\"text\",\"text\":\"components_text_plain\",\"device\":\"tablet\"},"
				+ "{\"type\":\"text\",\"text\":\"components_text_plain\",\"symbols\":[{\"key\":\"visitor\",\"value\":\"yes\"}]},"
				+ "{\"type\":\"text\",\"text\":\"components_text_plain\",\"device\":\"watch\",\"symbols\":[{\"key\":\"visitor\",\"not_value\":\"yes\"}]}]}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout parent = new LinearLayout(activity);
		List<Component> components = tab.getComponents();
		// Hidden components still count in the list; they only give no view.
		assertEquals(6, components.size());
		for (int i = 1; i < 5; i++) {
			// Components 1 to 4 are hidden by German, compatibility 2, tablet and a visitor symbol
			// that is not set.
			assertNull("component " + i, components.get(i).getView(activity, parent, null));
		}
		View first = components.get(0).getView(activity, parent, null);
		// The last one passes its rules: "watch" is not a device name the filter knows, and
		// not_value "yes" matches while visitor is unset.
		View last = components.get(5).getView(activity, parent, null);
		// The first and last shown components take the first and last card backgrounds, so
		// neighbours are judged over the shown components only.
		assertEquals(R.drawable.component_background_first, shadowOf(first.getBackground()).getCreatedFromResId());
		assertEquals("an unknown device name means every device", R.drawable.component_background_last,
				shadowOf(last.getBackground()).getCreatedFromResId());
	}

	private static Tab tab(String json) throws Exception {

		JSONObject object = (JSONObject) new JSONParser().parse(json);
		// The helper adds an empty components array when the JSON has none, so a tab can be built
		// from the visibility keys alone.
		if (!object.containsKey("components")) {
			object.put("components", new JSONParser().parse("[]"));
		}
		return new Tab(object);
	}
}
