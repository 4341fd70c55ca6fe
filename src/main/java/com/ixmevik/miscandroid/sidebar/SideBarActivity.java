/*
 * Shows a side bar page and a content page in one swipe-controlled pager, with the side bar at
 * position 0 and the content at 1 whenever both are set. onCreate builds the pager and its
 * SideBarPagerAdapter from onCreateSideBarView, and setContentView and setSideBarView later feed
 * views into that adapter. Touches on the other page, focus moving into a page, the back key and
 * the menu key all open or close the side bar by changing the pager's current item. onResume
 * publishes the subclass's horizontally scrollable ids to the set that SwipeControllingPager
 * shares across all pagers.
 */
package com.ixmevik.miscandroid.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixmevik.miscandroid.R;
import com.ixmevik.miscandroid.pager.SwipeControlViewPager;
import com.ixmevik.miscandroid.pager.SwipeControllingPager;
import com.ixmevik.miscandroid.pager.adapter.SideBarPagerAdapter;

import java.util.Set;

/**
 * Activity with a content view and side bar view which can be swiped to.
 * To set up do something like
 * <p/>
 * <code>
 * public class SimpleSideBarActivity extends SideBarActivity {
 * <p/>
 * &#64;Override
 * protected View onCreateSideBarView() {
 * return getLayoutInflater().inflate(R.layout.sidebar_layout, null);
 * }
 * <p/>
 * &#64;Override
 * protected Set<Integer> getHorizontalScrollableIds() {
 * Set<Integer> set = new HashSet<>();
 * set.add(R.id.mylittlescrollview);
 * return set;
 * }
 * <p/>
 * // ...
 * <p/>
 * &#64;Override
 * protected void onCreate(Bundle savedInstanceState) {
 * super.onCreate(savedInstanceState);
 * setContentView(R.layout.mainlayout);
 * <p/>
 * findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
 *
 * @Override public void onClick(View view) { toggleSideBar();
 * }
 * });
 * <p/>
 * ListView listView = (ListView) findViewById(R.id.sidebar_side_listview);
 * SomeListAdapter myAdapter = new SomeListAdapter(...)
 * listView.setAdapter(myAdapter);
 * }
 * <p/>
 * }
 * <p/>
 * </code>
 */
public abstract class SideBarActivity extends FragmentActivity {

    private SwipeControlViewPager pager;
    /**
     * setPageWidths replaces this adapter, so read it fresh through the getter rather than caching
     * it.
     */
    private SideBarPagerAdapter pagerAdapter;

    public SwipeControlViewPager getSideBarActivityPager() {
        return pager;
    }

    public SideBarPagerAdapter getSidebarActivityPagerAdapter() {
        return pagerAdapter;
    }

    protected abstract View onCreateSideBarView();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = new SwipeControlViewPager(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // When the pages overlap, a touch on the other page's view switches pages and is
                // intercepted, so the children under it do not receive the rest of it.
                if (!isSidebarAndContentVisible()) {
                    if (isSideBarOpen()) {
                        if (pager.isInView(pagerAdapter.getContentView(), ev)) {
                            closeSideBar(true);
                            return true;
                        }
                    } else {
                        if (pager.isInView(pagerAdapter.getSideBarView(), ev)) {
                            openSideBar(true);
                            return true;
                        }
                    }
                }

                return super.onInterceptTouchEvent(ev);
            }
        };

        pager.setId(R.id.sidebaractivity_pager);
        // SwipeControlViewPager starts with swiping blocked; setSideBarView later blocks it again
        // when only one page exists.
        pager.setBlockSwipe(false);

        pagerAdapter = new SideBarPagerAdapter();
        // The side bar view may be null, as in FragmentingSideBarActivity, which leaves the
        // adapter empty until content is set.
        pagerAdapter.setSideBarView(onCreateSideBarView());
        pager.setAdapter(pagerAdapter);

        pager.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (newFocus != null) {
                    // Focus landing inside the content closes the side bar and focus inside the
                    // side bar opens it, so the page holding the focused view is the one shown.
                    ViewParent parent = newFocus.getParent();

                    // The walk starts at the parent of the focused view, so a view directly
                    // inside the content or side bar view also matches.
                    for (; parent != null; parent = parent.getParent()) {
                        if (parent == pagerAdapter.getContentView()) {
                            closeSideBar(true);
                            break;
                        } else if (parent == pagerAdapter.getSideBarView()) {
                            openSideBar(true);
                            break;
                        }
                    }
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(pager);

        super.setContentView(frameLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The set is static and replaced rather than merged, so the ids of the most recently
        // resumed activity apply to every pager.
        SwipeControllingPager.setHorizontalScrollableIDs(getHorizontalScrollableIds());
    }

    protected abstract Set<Integer> getHorizontalScrollableIds();

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null root drops the layout params of the layout's root.
        setContentView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        pagerAdapter.setContentView(view);
        // The index is 1 when a side bar exists and 0 otherwise.
        pager.setCurrentItem(pagerAdapter.getViews().indexOf(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // The given layout params are not applied.
        setContentView(view);
    }

    protected void setSideBarView(int layoutResID) {
        setSideBarView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResID, null));
    }

    protected void setSideBarView(View view) {
        pagerAdapter.setSideBarView(view);

        // With both pages present the pager shows the content, keeping the side bar closed.
        if (pagerAdapter.getCount() >= 2)
            pager.setCurrentItem(pagerAdapter.getViews().indexOf(pagerAdapter.getContentView()));

        // A single page has nothing to swipe to, so swiping is blocked.
        if (pagerAdapter.getCount() == 1)
            pager.setBlockSwipe(true);
        else
            pager.setBlockSwipe(false);
    }

    public boolean isSidebarAndContentVisible() {
        // For example 0.3 + 0.7 = 1 fits both pages on screen, and isSideBarOpen is then always
        // false.
        return pagerAdapter.getContentWidth() + pagerAdapter.getSideBarWidth() <= 1f;
    }

    public boolean isSideBarOpen() {
        // Needs at least one page, since the current item is used as an index into getViews.
        return !isSidebarAndContentVisible() && pagerAdapter.getViews().get(pager.getCurrentItem()) == pagerAdapter.getSideBarView();
    }

    protected void openSideBar() {
        openSideBar(true);
    }

    public void openSideBar(boolean smoothScroll) {
        // Requiring two pages guarantees the side bar sits at 0 and the content at 1.
        if (pagerAdapter.getCount() > 1)
            pager.setCurrentItem(0, smoothScroll);
    }

    protected void closeSideBar() {
        closeSideBar(true);
    }

    public void closeSideBar(boolean smoothScroll) {
        if (pagerAdapter.getCount() > 1)
            pager.setCurrentItem(1, smoothScroll);
    }

    public void toggleSideBar() {
        if (pagerAdapter.getCount() > 1) {
            boolean sidebarOpen = isSideBarOpen();

            if (sidebarOpen)
                closeSideBar();
            else
                openSideBar();
        }
    }

    /**
     * Sets the content and the side bar width in percent (1f = 100% of the screen width)
     *
     * @param sidebarWidth the width of the side bar in percent
     * @param contentWidth the width of the content in percent
     */
    protected void setPageWidths(float sidebarWidth, float contentWidth) {
        SideBarPagerAdapter adapter = new SideBarPagerAdapter(sidebarWidth, contentWidth);
        adapter.setContentView(pagerAdapter.getContentView());
        adapter.setSideBarView(pagerAdapter.getSideBarView());
        adapter.notifyDataSetChanged();
        // Both views must already be set, since their layout params are reset below.
        int item = pager.getCurrentItem();
        // Detaching the old children lets setAdapter add the same views again under the new
        // adapter.
        pager.removeAllViews();
        adapter.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter.getSideBarView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setAdapter(adapter);
        pagerAdapter = adapter;
        // The previous index is restored without animation.
        pager.setCurrentItem(item, false);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open side bar before it can leave the activity.
        if (isSideBarOpen())
            closeSideBar();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key is consumed whenever a side bar view exists, even when
                // toggleSideBar does nothing because the content is missing.
                if (pagerAdapter.getSideBarView() != null) {
                    toggleSideBar();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }
}
