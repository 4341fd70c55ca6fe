/*
 * Hosts a single page fragment outside the app's normal navigation, built from a JSON page-config
 * string and an argument bundle passed in the intent. onCreate parses the config, stores it in the
 * bundle under "config", and asks the base class to add a content fragment. That request comes
 * back through getFragmentForItem. Only TEST pages are supported, and any other page type throws.
 */
package com.tallera.android.lib.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixmevik.miscandroid.actions.Action;
import com.tallera.android.lib.FragmentItems;
import com.tallera.android.lib.fragments.TestFragment;
import com.tallera.android.lib.pages.PageType;
import com.tallera.android.lib.pages.PageUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SoloActivity extends TalleraActivity {

    public static final String FRAGMENT_CONFIG = "fragment_config";

    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives null, so it runs as a fresh creation. The page is rebuilt here
        // from the intent or from the saved values instead.
        super.onCreate(null);

        Bundle fragmentConfig = getIntent().getBundleExtra(FRAGMENT_CONFIG);
        String config = getIntent().getStringExtra("config");
        if (savedInstanceState != null) {
            fragmentConfig = savedInstanceState.getBundle(FRAGMENT_CONFIG);
            config = savedInstanceState.getString("config");
        }
        JSONObject pageConfig = null;
        // A parse failure is only logged, which leaves pageConfig null for the type lookup below.
        try {
            pageConfig = (JSONObject) (new JSONParser()).parse(config);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        fragmentConfig.putSerializable("config", pageConfig);

        PageType pageType = PageUtil.getType(pageConfig);
        switch (pageType) {
            case TEST:
                FragmentItems fragmentType = FragmentItems.PAGE_TEST;
                this.addContentFragmentForItem(new Action<FragmentItems>(fragmentType, fragmentConfig), false);
                break;
            default:
                throw new RuntimeException("Unimplemented page type " + pageType.name() + " in SoloActivity.");
        }
    }

    /**
     * This method is empty, so symbol-change broadcasts, which the base class turns into
     * restart(true), do not rebuild this screen.
     */
    public void restart(boolean hard) {
    }

    protected Set<Integer> getHorizontalScrollableIds() {
        return new HashSet<Integer>();
    }

    public Fragment getFragmentForItem(Action<FragmentItems> action) {
        Fragment fragment;
        switch (action.getAction()) {
            case PAGE_TEST:
                fragment = new TestFragment();
                fragment.setArguments(action.getData());
                break;
            default:
                throw new IllegalArgumentException("Unimplemented page fragment in SoloActivity: "
                        + action.getAction().name());
        }
        return fragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the values from the launching intent. On recreation, onCreate prefers these saved
        // values over the intent.
        outState.putBundle(FRAGMENT_CONFIG, getIntent().getBundleExtra(FRAGMENT_CONFIG));
        outState.putString("config", getIntent().getStringExtra("config"));
        super.onSaveInstanceState(outState);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        // Passing null again keeps the base class treating this as a fresh creation.
        // TalleraActivity still registers its symbols receiver here.
        super.onPostCreate(null);
    }

}
