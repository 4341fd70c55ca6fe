/*
 * Shows a Street View panorama centred on a point of interest, placed under the main activity's
 * action bar. setArguments must run first: it builds the page config from the "config" entry and
 * takes the point from a "lat;lng" command string, or from the page when there is none. The final
 * lifecycle methods call the matching Tallera hook inside a catch that prints any error or
 * exception. On create the page's inline texts are registered under a per-instance ID, and on
 * destroy they are removed. Once the activity exists, the panorama is moved to the point with user
 * navigation enabled.
 */
package com.tallera.android.lib.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.MainActivityActionBarHelper;
import com.tallera.android.lib.fragments.face.TalleraFragmentInterface;
import com.tallera.android.lib.fragments.face.MainActivityFragmentInterface;
import com.tallera.android.lib.pages.map.StreetPage;
import com.tallera.android.lib.strings.StringManager;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;

/**
 * Street View fragment that opens a panorama at a point of interest, wrapping each lifecycle
 * callback in a catch-all so errors from the Tallera hooks are printed and never propagate.
 */
public class StreetViewFragment extends SupportStreetViewPanoramaFragment implements MainActivityFragmentInterface {
    /**
     * Set in setArguments and read in onActivityCreatedTallera, so it must be set before the
     * activity is created.
     */
    private LatLng poi = null;
    private MainActivityActionBarHelper actionbarHelper;
    private StreetPage mapPage;
    /**
     * A random UUID for each instance. It keys this fragment's inline texts in the shared
     * StringManager, so two open instances never overwrite or remove each other's texts.
     */
    private final String inlineTextsID = UUID.randomUUID().toString();

    public MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }

    public String getInlineTextsID() {
        return this.inlineTextsID;
    }

    /**
     * Nests the panorama view built by the Street View base class inside fragmentLayout of the
     * blank layout, so the surrounding layout can hold the action bar.
     */
    public View onCreateViewTallera(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        RelativeLayout fl = (RelativeLayout) view.findViewById(R.id.fragmentLayout);
        fl.addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public void onCreateTallera(Bundle savedInstanceState) {

    }

    @Override
    public void onResumeTallera() {

    }

    @Override
    public void onPauseTallera() {

    }

    @Override
    public void onDestroyTallera() {

    }

    /**
     * The bundle must hold "config", or the cast and the StreetPage constructor get null. With
     * command "48.85;2.35" the tokens give LatLng(48.85, 2.35). Tokens after the second are
     * ignored.
     */
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        JSONObject config = (JSONObject) bundle.getSerializable("config");
        this.mapPage = new StreetPage(config);
        String poiStr = bundle.getString("command");
        if (poiStr != null) {
            String[] poiTokens = poiStr.split(";");
            poi = new LatLng(Double.valueOf(poiTokens[0]), Double.valueOf(poiTokens[1]));
        } else {
            poi = mapPage.getPoi();
        }
    }

    /**
     * Final, so subclasses customise through onCreateTallera; the hook runs before inline texts
     * and precache are registered.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The base class is created before the hook, and the hook runs before the texts and
        // precache, which read mapPage from setArguments.
        super.onCreate(savedInstanceState);
        try {
            onCreateTallera(savedInstanceState);
            StringManager.getInstance().addInlineTexts(this.getInlineTextsID(), this.getInlineTexts());
            TalleraFragmentInterface.EffFragmentHelper.precache(this.getActivity(), this.getPrecache());
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure in the hook returns the fragment_error layout instead of letting the exception
     * reach the fragment manager.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        try {
            view = onCreateViewTallera(inflater, container, savedInstanceState);
        } catch (Error | Exception e) {
            e.printStackTrace();
            view = inflater.inflate(R.layout.fragment_error, container, false);
        }
        return view;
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
            // Teardown runs the hook before super, the reverse of the order used in onCreate and
            // onResume.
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
            // Uses the same ID as onCreate, so only this instance's texts are dropped.
            StringManager.getInstance().removeInlineTexts(this.getInlineTextsID());
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        try {
            // The helper is built before super.onViewCreated. The action-bar getters below
            // delegate to it, so they can be used only once it exists.
            actionbarHelper = new MainActivityActionBarHelper(view, this);
            actionbarHelper.initButtons();
            onActionBarCreated();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void onActivityCreatedTallera(Bundle savedInstanceState) {
        // Called when the activity is created. If no panorama is available yet, the position is
        // not set.
        StreetViewPanorama streetPanorama = getStreetViewPanorama();
        if (streetPanorama != null) {
            streetPanorama.setUserNavigationEnabled(true);
            // Street View looks for a panorama within 100 metres of poi.
            streetPanorama.setPosition(poi, 100);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionbarHelper.onConfigurationChanged(newConfig);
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
        // The centre bar is the helper's main action-bar layout.
        return actionbarHelper.getMainABLayout();
    }

    public void onActionBarCreated() {

    }

    /**
     * These three read mapPage, so setArguments must have run before they are called.
     */
    public String getTitle() {
        return mapPage.getTitle();
    }

    public Map<String, Map<String, String>> getInlineTexts() {
        return mapPage.getInlineTexts();
    }

    public List<String> getPrecache() {
        return mapPage.getPrecache();
    }
}
