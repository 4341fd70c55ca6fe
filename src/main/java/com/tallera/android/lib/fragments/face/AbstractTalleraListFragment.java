/*
 * ListFragment base with the same forwarding lifecycle: each final framework callback calls its
 * *Tallera hook and prints anything thrown. Creation registers inline texts under a random ID and
 * starts precaching the files named by getPrecache; destruction reverses the text registration.
 * Action bar accessors go through actionbarHelper, which the subclass sets in onViewCreated.
 */
package com.tallera.android.lib.fragments.face;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.strings.StringManager;

import java.util.UUID;

/**
 * List-based twin of AbstractTalleraFragment with the same final lifecycle wrappers; changes to
 * one should be mirrored in the other.
 */
public abstract class AbstractTalleraListFragment extends ListFragment implements TalleraFragmentInterface {
    /**
     * One UUID per instance, created at construction, so the StringManager entry added in onCreate
     * is the one removed in onDestroy.
     */
    private final String inlineTextsID = UUID.randomUUID().toString();

    /**
     * Assigned by the view setup in subclasses; before that, every action bar getter here throws
     * NullPointerException.
     */
    protected AbstractActionBarHelper actionbarHelper;

    @Override
    public abstract void onActionBarCreated();

    @Override
    public String getInlineTextsID() {
        return inlineTextsID;
    }


    @Override
    public ViewGroup getActionBar() {
        return actionbarHelper.getActionBar();
    }

    @Override
    public LinearLayout getRightBar() {
        return actionbarHelper.getRightBar();
    }

    @Override
    public LinearLayout getLeftBar() {
        return actionbarHelper.getLeftBar();
    }

    @Override
    public RelativeLayout getTitleLayout() {
        return actionbarHelper.getTitleLayout();
    }

    @Override
    public TextView getTitleView() {
        return actionbarHelper.getTitleView();
    }

    @Override
    public ImageView getLogoView() {
        return actionbarHelper.getLogoView();
    }

    @Override
    public RelativeLayout getCenterBar() {
        return actionbarHelper.getMainABLayout();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // If the helper is not yet assigned, the resulting NullPointerException is caught and
            // printed.
            actionbarHelper.onConfigurationChanged(newConfig);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            onCreateTallera(savedInstanceState);
            // Order matters: onCreateTallera runs first so subclasses may build their text map and
            // precache list there, and an exception in it skips both registration and precaching.
            StringManager.getInstance().addInlineTexts(getInlineTextsID(), getInlineTexts());
            EffFragmentHelper.precache(getActivity(), getPrecache());
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            return onCreateViewTallera(inflater, container, savedInstanceState);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        // Fallback view from fragment_error when onCreateViewTallera throws, so the ListFragment
        // still receives a non-null view.
        return inflater.inflate(R.layout.fragment_error, container, false);
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            onActivityCreatedTallera(savedInstanceState);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            onResumeTallera();
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onPause() {
        try {
            // Subclass pause work happens before super.onPause.
            onPauseTallera();
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        try {
            onDestroyTallera();
            // Runs only if onDestroyTallera returns normally; super.onDestroy below runs either
            // way.
            StringManager.getInstance().removeInlineTexts(getInlineTextsID());
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
