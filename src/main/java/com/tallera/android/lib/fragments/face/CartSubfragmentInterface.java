/*
 * Adds a currency-change callback, the owning CartFragment and a title to the fragment contract.
 */
package com.tallera.android.lib.fragments.face;

import com.tallera.android.lib.fragments.cart.CartFragment;

public interface CartSubfragmentInterface extends TalleraFragmentInterface {
    void onCurrencyChanged();

    CartFragment getCartFragment();

    String getTitle();
}
