/*
 * Checks the logout command. Setting the key "TALLERA:LOGOUT" to "type;key,key" removes the listed
 * keys, both from memory and from the "symbols" preferences, and broadcasts an intent whose logout
 * extra is true only for the "logout" type. The command itself is never stored as a symbol. The
 * login's own logout symbol is cleared even when none of the listed keys was set.
 */
package com.tallera.android.lib.symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tallera.android.lib.TalleraApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SymbolManagerTest {

	@Test
	public void logoutCommandRemovesItsKeysAndOnlyLogoutAsksForTheSplash() {

		SymbolManager symbols = SymbolManager.getInstance();
		symbols.setSymbol("member", "yes", true, false);
		symbols.setSymbol("token", "t1", false, false);
		symbols.setSymbol(SymbolManager.SYMBOL_KEY_LOGOUT_SYMBOL, "logout;member", false, false);
		// Broadcasts are counted from here on, since the shadow keeps every intent the application
		// has sent so far.
		int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();

		assertFalse("no listed key set: no change", symbols.setSymbol("TALLERA:LOGOUT", "logout;other", false, false));
		assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertNull("the login's logout symbol goes anyway", symbols.getSymbol(SymbolManager.SYMBOL_KEY_LOGOUT_SYMBOL));

		// A "Clear" command that removes a set key broadcasts too, but with the logout extra
		// false, so no splash is asked for.
		assertTrue(symbols.setSymbol("TALLERA:LOGOUT", "Clear;token", false, false));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(before + 1, sent.size());
		assertFalse(sent.get(before).getBooleanExtra(SymbolManager.INTENT_EXTRA_LOGOUT, false));

		assertTrue(symbols.setSymbol("TALLERA:LOGOUT", "logout;member,token", false, false));
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(before + 2, sent.size());
		assertTrue(sent.get(before + 1).getBooleanExtra(SymbolManager.INTENT_EXTRA_LOGOUT, false));
		assertNull(symbols.getSymbol("member"));
		assertFalse("the persisted value is gone too",
				TalleraApplication.getInstance().getSharedPreferences("symbols", 0).contains("member"));
		assertNull("the command itself is no symbol", symbols.getSymbol("TALLERA:LOGOUT"));

		// Of the types, only "logout" and "Clear" are shown to be accepted; any other throws
		// IllegalArgumentException.
		try {
			symbols.setSymbol("TALLERA:LOGOUT", "leave;member", false, false);
			throw new AssertionError("an unknown command type is refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
