/*
 * Runs StringManager against the app's English texts under Robolectric: a plain id, a named
 * parameter filled from a map, and an unknown id, then inline texts added under the source name
 * "test", whose numbered slots and date, time, symbol and unit tags are filled. Each inline set is
 * removed again, so the shared singleton keeps no test text.
 */
package com.tallera.android.lib.strings;

import static org.junit.Assert.assertEquals;

import com.tallera.android.lib.symbols.SymbolManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StringManagerTest {

	@Test
	public void patternsAndParametersFillTheTexts() {

		StringManager strings = StringManager.getInstance();
		assertEquals("Times in this guide are local time (UTC+01:00).", strings.getString("about_timezone"));
		assertEquals("Currency: $5 (USD)", strings.getString("settings_currency", Collections.<String, Object>singletonMap("currency", "$5 (USD)")));
		// An unknown id comes back as "@" plus the id, with each argument appended after an
		// underscore.
		assertEquals("@no_such_text_1_a", strings.getString("no_such_text", 1, "a"));

		Map<String, Map<String, String>> inline = Collections.singletonMap("en", Collections.singletonMap("t",
				"[[1]]/[[0]] on {{date:24122026}} at {{time:1830}}, 1--2, {{symbol:member}}..."));
		strings.addInlineTexts("test", inline);
		// With member unset, its symbol tag shows as "@member".
		SymbolManager.getInstance().removeSymbol("member", false);
		assertEquals("b/a on 24/12/2026 at 06:30 PM, 1\u20132, @member.", strings.getString("is://t", "a", "b"));
		strings.removeInlineTexts("test");

		// Two tags of a kind in one text each get their value, and a value may hold a "$".
		strings.addInlineTexts("test", Collections.singletonMap("en", Collections.singletonMap("t",
				"{{symbol:member}} pays {{symbol:fee}} for {{unit:h:1}} or {{unit:h:2}}")));
		SymbolManager.getInstance().setSymbol("member", "Anna", false, false);
		SymbolManager.getInstance().setSymbol("fee", "$ 5", false, false);
		assertEquals("Anna pays $ 5 for 1 h or 2 h", strings.getString("is://t"));
		strings.removeInlineTexts("test");
	}
}
