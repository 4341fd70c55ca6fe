/*
 * Base for MainActivity-hosted fragments: once the view exists, it wraps it in a
 * MainActivityActionBarHelper, sets up its buttons, then calls onActionBarCreated. Any throw in
 * that chain is only printed.
 */
package com.tallera.android.lib.fragments.face;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.MainActivityActionBarHelper;

public abstract class AbstractMainActivityFragment extends AbstractTalleraFragment implements MainActivityFragmentInterface {
    @Override
    public MainActivity getMainActivity() {
        // Unchecked cast, so any other host activity throws ClassCastException here.
        return (MainActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            actionbarHelper = new MainActivityActionBarHelper(view, this);
            actionbarHelper.initButtons();
            onActionBarCreated();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
