/*
 * Base for fragments in single-screen activities: once the view exists it installs a
 * SoloActivityActionBarHelper over it, initialises its buttons and calls onActionBarCreated,
 * printing rather than throwing any failure.
 */
package com.tallera.android.lib.fragments.face;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tallera.android.lib.activity.actionbar.SoloActivityActionBarHelper;

public abstract class AbstractSoloActivityFragment extends AbstractTalleraFragment {
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            actionbarHelper = new SoloActivityActionBarHelper(view, this);
            actionbarHelper.initButtons();
            onActionBarCreated();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
