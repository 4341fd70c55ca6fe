package com.tallera.android.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStandInActivity;
import com.android.vending.billing.BillingStandInService;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CInAppPurchaseTest {

	@Before
	public void storeInstalled() {

		AppRun.installStore();
	}

	/** Unpaid: the price shows and the purchase screen answers cancelled, so nothing is unlocked. */
	@Test
	public void unpaidProductShowsPriceAndBuyingChangesNothing() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Premium tours");
		List<String> shown = AppRun.texts(main);
		assertTrue(shown.toString(), shown.contains("Buy for $0.99"));
		assertTrue(shown.contains("Buy premium tours to see the tour list."));

		main.findViewById(R.id.overlayLayout).performClick();
		AppRun.settle();
		ShadowActivity.IntentForResult purchase = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BillingStandInActivity.class.getName(), purchase.intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(BillingStandInActivity.class, purchase.intent).setup().get();
		shadowOf(main).receiveResult(purchase.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		AppRun.settle();

		// A cancelled purchase sets no "premium_tours" symbol, so the tour list stays hidden.
		assertNull(SymbolManager.getInstance().getSymbol("premium_tours"));
		assertFalse(AppRun.texts(main).contains("Premium tours: harbour walk, castle by night."));
	}

	/** Bought (by the test's own call): the page shows it owned and offers no purchase. */
	@Test
	public void boughtProductShowsOwned() throws Exception {

		// Records the product as bought before the app starts, so the page reads it owned on its
		// first build.
		BillingStandInService.markBought(RuntimeEnvironment.getApplication(), "demo_premium_tours");
		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Premium tours");
		List<String> shown = AppRun.texts(main);
		assertTrue(shown.toString(), shown.contains("Purchased"));
		main.findViewById(R.id.overlayLayout).performClick();
		AppRun.settle();
		// Drains every activity started after the tap; none may be the purchase screen.
		// String.valueOf copes with intents that have no component.
		for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null;) {
			assertFalse(started.toString(), String.valueOf(started.getComponent()).contains(BillingStandInActivity.class.getName()));
		}
	}
}
