/*
 * A TestFragment that also serves as a main-activity fragment: it attaches the main action bar to
 * its view and takes its title from the inherited test page.
 */
package com.tallera.android.lib.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.MainActivityActionBarHelper;
import com.tallera.android.lib.fragments.face.MainActivityFragmentInterface;

public class TestFragmentMain extends TestFragment implements MainActivityFragmentInterface {
    public TestFragmentMain() {
        super();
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

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    @Override
    public String getTitle() {
        return testPage.getTitle();
    }
}
