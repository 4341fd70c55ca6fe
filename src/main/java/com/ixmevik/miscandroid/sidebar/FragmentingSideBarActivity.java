/*
 * Builds a side bar activity whose content and side bar are each a swipe-controlled pager of
 * fragments made from items. onCreate runs the parent setup with no side bar view, then wraps a
 * content pager in a frame and passes it to the parent as the content page. The side bar pager,
 * wrapped together with a shadow overlay, is built on the first addSideBarFragmentForItem call and
 * passed to the parent as the side bar page. The setContentView and setSideBarView overrides
 * throw, so pages change only through the add methods, which reach the parent versions through
 * super.
 */
package com.ixmevik.miscandroid.sidebar;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixmevik.miscandroid.R;
import com.ixmevik.miscandroid.pager.SwipeControllingPager;
import com.ixmevik.miscandroid.pager.adapter.FragmentingPagerAdapter;

/**
 * Side bar activity with Fragment pager adapters for content and side bar views, set up in onCreate
 * Use addContentFragmentForItem and addSideBarFragmentForItem to set up content (please don't use setContentView methods, they are intended to be used by other helper subclasses).
 * You can get access to the content and side bar pager adapter with getContentPagerAdapter and getSideBarPagerAdapter methods.
 *
 * @param <ITEMSTYPE> the type of objects for which a content/side bar Fragment can be created
 */
public abstract class FragmentingSideBarActivity<ITEMSTYPE> extends SideBarActivity {

    /**
     * Created along with the activity, so delayed adds run on the looper of the thread that
     * constructed the activity.
     */
    Handler handler = new Handler();
    private SwipeControllingPager contentPager;
    private FragmentingPagerAdapter<ITEMSTYPE> contentPagerAdapter;
    private SwipeControllingPager sideBarPager;
    private FragmentingPagerAdapter<ITEMSTYPE> sideBarPagerAdapter;

    public SwipeControllingPager getContentPager() {
        return contentPager;
    }

    public FragmentingPagerAdapter<ITEMSTYPE> getContentPagerAdapter() {
        return contentPagerAdapter;
    }

    public SwipeControllingPager getSideBarPager() {
        return sideBarPager;
    }

    public FragmentingPagerAdapter<ITEMSTYPE> getSideBarPagerAdapter() {
        return sideBarPagerAdapter;
    }

    @Override
    protected final View onCreateSideBarView() {
        // Returning null leaves out the side bar page until a side bar fragment is added.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentPagerAdapter = new FragmentingPagerAdapter<ITEMSTYPE>(getSupportFragmentManager()) {
            @Override
            public Fragment getFragmentForItem(ITEMSTYPE t) {
                // The content and side bar adapters both build their fragments through this one
                // factory method.
                return FragmentingSideBarActivity.this.getFragmentForItem(t);
            }
        };

        contentPager = new SwipeControllingPager(this) {
            @Override
            protected boolean blockSwipe() {
                // When the widths sum to at most 1, both pages show and swiping is never blocked;
                // otherwise, as with 0.8 + 1 = 1.8, content swiping is blocked while the side bar
                // is open.
                return getSidebarActivityPagerAdapter().getContentWidth() + getSidebarActivityPagerAdapter().getSideBarWidth() <= 1f ? false : isSideBarOpen();
            }
        };

        // FragmentPagerAdapter places and tags its fragments by the container's id, so the pager
        // needs an id, distinct from the side bar pager's.
        contentPager.setId(R.id.content_pager);
        contentPager.setAdapter(contentPagerAdapter);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(contentPager);

        // The overrides below throw, so the frame goes straight to SideBarActivity, which makes it
        // the content page.
        super.setContentView(frameLayout);
    }

    /**
     * Must be implemented for creating the Fragment for a content item
     *
     * @param t the item to create Fragment for
     * @return the Fragment for the content item
     */
    public abstract Fragment getFragmentForItem(ITEMSTYPE t);

    @Override
    public void setContentView(int layoutResID) {
        throw new Error("FragmentingSideBarActivity.setContentView not allowed.");
    }

    @Override
    public void setContentView(View view) {
        throw new Error("FragmentingSideBarActivity.setContentView not allowed.");
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        throw new Error("FragmentingSideBarActivity.setContentView not allowed.");
    }

    protected void addContentFragmentForItem(final ITEMSTYPE item, boolean delayedAdd) {
        if (delayedAdd) {
            // A delayed add runs 20 ms later on the handler instead of during this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentPagerAdapter.add(item);
                    contentPagerAdapter.notifyDataSetChanged();
                }
            }, 20);
        } else {
            contentPagerAdapter.add(item);
            contentPagerAdapter.notifyDataSetChanged();
        }
    }

    protected void addSideBarFragmentForItemImpl(ITEMSTYPE side) {
        // Nothing is added when getFragmentForItem returns null for the item.
        sideBarPagerAdapter.add(side);
        sideBarPagerAdapter.notifyDataSetChanged();
    }

    protected void addSideBarFragmentForItem(final ITEMSTYPE side, boolean delayedAdd) {
        // The side bar pager and its wrapper are built once, on the first call, and later calls
        // only add items.
        if (sideBarPagerAdapter == null) {
            sideBarPagerAdapter = new FragmentingPagerAdapter<ITEMSTYPE>(getSupportFragmentManager()) {
                @Override
                public Fragment getFragmentForItem(ITEMSTYPE t) {
                    return FragmentingSideBarActivity.this.getFragmentForItem(t);
                }
            };

            sideBarPager = new SwipeControllingPager(this) {
                @Override
                protected boolean blockSwipe() {
                    // Mirrors the content pager: when the pages overlap, side bar swiping is
                    // blocked while the side bar is closed.
                    return getSidebarActivityPagerAdapter().getContentWidth() + getSidebarActivityPagerAdapter().getSideBarWidth() <= 1f ? false : !isSideBarOpen();
                }
            };

            sideBarPager.setId(R.id.side_pager);
            sideBarPager.setAdapter(sideBarPagerAdapter);
            RelativeLayout sideBarRelativeLayout = new RelativeLayout(this);
            sideBarRelativeLayout.addView(sideBarPager);

            // The shadow is added after the pager, so it is drawn over the pager at full layout
            // size.
            View shadow = new View(this);
            shadow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shadow.setBackgroundResource(R.drawable.sidebar_shadow);

            sideBarRelativeLayout.addView(shadow);

            // Going through super skips the throwing override; once both pages exist, the parent
            // then shows the content page and enables swiping.
            super.setSideBarView(sideBarRelativeLayout);
        }

        if (delayedAdd) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addSideBarFragmentForItemImpl(side);
                }
            }, 20);
        } else {
            addSideBarFragmentForItemImpl(side);
        }
    }

    @Override
    protected void setSideBarView(int layoutResID) {
        throw new Error("FragmentingSideBarActivity.setSideBarView not allowed.");
    }

    @Override
    protected void setSideBarView(View view) {
        throw new Error("FragmentingSideBarActivity.setSideBarView not allowed.");
    }
}
