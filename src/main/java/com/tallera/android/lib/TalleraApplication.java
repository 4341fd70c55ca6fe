/*
 * Application subclass exposed as a static singleton. At startup it applies version changes, loads
 * AppConfig and starts SavedFormsManager. It then binds billing to replay each owned in-app
 * product's symbol changes into SymbolManager, consuming consumable purchases, and releases the
 * billing connection afterwards.
 */
package com.tallera.android.lib;

import android.app.Application;

import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.InAppProduct;
import com.tallera.android.lib.billing.AbstractTalleraBilling;
import com.tallera.android.lib.billing.TalleraBilling;
import com.tallera.android.lib.encryption.AccessHelper;
import com.tallera.android.lib.forms.SavedFormsManager;
import com.tallera.android.lib.pages.IntentUrlsConfig;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class TalleraApplication extends Application {

	private static TalleraApplication instance = null;
	private IntentUrlsConfig intentUrlsConfig = null;
	private HostnameVerifier systemHostNameVerifier = null;

	{
		// Instance initializers run when Android constructs the Application, so getInstance is
		// non-null before onCreate; the default hostname verifier is captured at that moment.
		this.systemHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		instance = this;
	}

	public static TalleraApplication getInstance() {

		return instance;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();

		// Version changes are processed before AppConfig loads, and the config must be loaded
		// before the billing callback reads its in-app products.
		VersionManager.getInstance().processVersionChanges(this);

		AppConfig.reload(this);
		SavedFormsManager.getInstance();
		final TalleraBilling billing = new TalleraBilling(this);
		billing.setBindListener(new AbstractTalleraBilling.BillingBindListener() {
			@Override
			public void onBillingBind() {
				try {
					for (InAppProduct product : AppConfig.getInstance().getInAppProducts()) {
						// Only products with a purchase token have their symbols set or removed.
						String token = billing.getPurchaseToken(product.getProductID());
						if (token != null) {
							Map<String, String> setSymbols = product.getSetSymbols();
							Set<String> removeSymbols = product.getRemoveSymbols();
							boolean symbolsChanged = false;
							SymbolManager symbolManager = SymbolManager.getInstance();
							for (String key : setSymbols.keySet()) {
								// The call comes before "||", so every symbol is applied; written
								// the other way round, short-circuiting would skip calls once a
								// change had been seen.
								symbolsChanged = symbolManager.setSymbol(key, setSymbols.get(key), true, false) || symbolsChanged;
							}
							for (String key : removeSymbols) {
								symbolsChanged = symbolManager.removeSymbol(key, false) || symbolsChanged;
							}
							if (product.getConsume()) {
								// Consumption happens only after that product's symbols have been
								// applied.
								billing.consume(token);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Billing is destroyed whether or not the loop throws, so the connection is
					// used once per launch.
					billing.destroy();
				}
			}
		});
	}

	public IntentUrlsConfig getIntentUrlsConfig() {

		return intentUrlsConfig;
	}

	public void setIntentUrlsConfig(IntentUrlsConfig intentUrlsConfig) {

		this.intentUrlsConfig = intentUrlsConfig;
	}

	public PublicKey getKey() throws IOException {

		return AccessHelper.getKey();
	}

	public boolean isTestDrive() {

		// Always false here.
		return false;
	}
}
