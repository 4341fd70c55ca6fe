/*
 * Stand-in for the store's purchase screen, the activity behind the BUY_INTENT that
 * BillingStandInService gives. Nothing can be bought in this build: it answers at once as a user
 * who cancelled (RESULT_CANCELED with RESPONSE_CODE 1) and closes.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BillingStandInActivity extends Activity {

	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
		finish();
	}
}
