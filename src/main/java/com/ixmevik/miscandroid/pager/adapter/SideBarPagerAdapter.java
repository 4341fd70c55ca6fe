/*
 * Serves up to two page views, side bar first and content second, and rebuilds that list on each
 * call from whichever of the two fields is set. Page widths are fractions of the pager width. The
 * defaults of 0.8 and 1 let the side bar cover most of the screen while the content fills all of
 * it, and a lone page always takes the full width.
 */
package com.ixmevik.miscandroid.pager.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter with widths for different size of sideBar and content views
 */
public class SideBarPagerAdapter extends PagerAdapter {

    private View sideBarView = null;
    private View contentView = null;

    /**
     * These widths can only be set through the constructor, so changing them needs a new adapter.
     */
    private float sideBarWidth = 0.8f, contentWidth = 1f;

    public SideBarPagerAdapter() {
    }

    public SideBarPagerAdapter(float sideBarWidth, float contentWidth) {
        this.sideBarWidth = sideBarWidth;
        this.contentWidth = contentWidth;
    }

    public SideBarPagerAdapter(View sideBarView, View contentView) {
        this.sideBarView = sideBarView;
        this.contentView = contentView;
    }

    public void setSideBarView(View sideBarView) {
        this.sideBarView = sideBarView;
        // Notifying makes an attached pager re-query getItemPosition and then drop or move pages.
        notifyDataSetChanged();
    }

    public View getSideBarView() {
        return sideBarView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        notifyDataSetChanged();
    }

    public View getContentView() {
        return contentView;
    }

    public List<View> getViews() {
        List<View> views = new ArrayList<>();

        // Positions shift with what is set: with only content set, content is at position 0.
        if (sideBarView != null)
            views.add(sideBarView);

        if (contentView != null)
            views.add(contentView);

        return views;
    }

    @Override
    public int getCount() {
        return getViews().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager pager = (ViewPager) container;
        View view = (View) object;
        pager.removeView(view);

        // Clearing the field drops a destroyed page from getViews, so getCount falls with it.
        if (view == sideBarView)
            sideBarView = null;

        if (view == contentView)
            contentView = null;

    }

    @Override
    public int getItemPosition(Object object) {
        int index = getViews().indexOf((View) object);

        // POSITION_NONE tells the pager to remove a page whose view was replaced or cleared.
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getViews().get(position);
        ViewPager pager = (ViewPager) container;
        pager.addView(view);
        return view;
    }

    public float getSideBarWidth() {
        return sideBarWidth;
    }

    public float getContentWidth() { return contentWidth; }

    @Override
    public float getPageWidth(int position) {
        List<View> views = getViews();

        // With both views set and default widths, position 0 returns 0.8 and position 1 returns 1.
        if (views.get(position) == sideBarView)
            return views.size() == 1 ? 1f : sideBarWidth;
        else if (views.get(position) == contentView)
            return views.size() == 1 ? 1f : contentWidth;

        return 1f;
    }
}
