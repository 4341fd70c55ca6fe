/*
 * List variant of the MainActivity base: after the ListFragment's own onViewCreated, it builds the
 * action bar helper, initialises its buttons and calls onActionBarCreated, printing any failure.
 */
package com.tallera.android.lib.fragments.face;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.MainActivityActionBarHelper;

public abstract class AbstractMainActivityListFragment extends AbstractTalleraListFragment implements MainActivityFragmentInterface {
    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            actionbarHelper = new MainActivityActionBarHelper(view, this);
            actionbarHelper.initButtons();
            onActionBarCreated();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public boolean shouldUseDarkLayouts() {
        // Dark when there is no MainActivity or when this fragment is not one of the content
        // pager's fragments (indexOf gives -1), e.g. a list shown outside the paged interface.
        return (getMainActivity() == null || getMainActivity().getContentPagerAdapter().fragments.indexOf(this) < 0);
    }
}
