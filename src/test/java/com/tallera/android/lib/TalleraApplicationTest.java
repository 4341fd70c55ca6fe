/*
 * Checks that Application.onCreate loads the config, the strings and the intent URL config. It
 * also checks that products marked bought in the billing service installed by AppRun are restored
 * as symbols.
 */
package com.tallera.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.IBinder;

import com.android.vending.billing.BillingStandInService;
import com.android.vending.billing.IInAppBillingService;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TalleraApplicationTest {

	@Test
	public void startLoadsConfigAndTextsAndRestoresBoughtProducts() throws Exception {

		Application app = RuntimeEnvironment.getApplication();
		// Three products: demo_tour is consumable, sets tour and removes no_tour; demo_map is not
		// consumed and sets map; demo_unbought is never bought, so its symbol must stay unset.
		AppRun.installConfigWith("in_app_products", "{\"demo_tour\": {\"consume\": true, \"set_symbols\": {\"tour\": \"yes\"}, \"remove_symbols\": [\"no_tour\"]},"
				+ " \"demo_map\": {\"consume\": false, \"set_symbols\": {\"map\": \"yes\"}}, \"demo_unbought\": {\"set_symbols\": {\"unbought\": \"yes\"}}}");
		SymbolManager symbols = SymbolManager.getInstance();
		// no_tour is set before the start so its removal by demo_tour can be seen.
		symbols.setSymbol("no_tour", "yes", true, false);
		BillingStandInService.markBought(app, "demo_tour");
		BillingStandInService.markBought(app, "demo_map");
		IBinder store = AppRun.installStore();

		app.onCreate();
		AppRun.settle();
		assertEquals(3, AppConfig.getInstance().getInAppProducts().size());
		assertEquals("Home", StringManager.getInstance().getString("menu_home"));
		assertNotNull(TalleraApplication.getInstance().getIntentUrlsConfig());
		assertEquals("yes", symbols.getSymbol("tour"));
		assertNull(symbols.getSymbol("no_tour"));
		assertEquals("yes", symbols.getSymbol("map"));
		assertNull(symbols.getSymbol("unbought"));
		// demo_tour, being consumable, was consumed while restoring, so the store still lists only
		// demo_map.
		assertEquals("the consumable one is used up", Collections.singletonList("demo_map"), IInAppBillingService.Stub.asInterface(store)
				.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
	}
}
