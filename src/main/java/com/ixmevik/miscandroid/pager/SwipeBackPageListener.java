/*
 * Calls onSwipedBack when the pager moves back from its last page. Selecting the second-to-last
 * page defers the call until scrolling goes idle, while selecting any earlier page calls it at
 * once.
 */
package com.ixmevik.miscandroid.pager;

import android.support.v4.view.ViewPager;

/**
 * Detects a back swipe on the same ViewPager in which it was set up
 */
public abstract class SwipeBackPageListener implements ViewPager.OnPageChangeListener {

    boolean swipedBack = false;
    private ViewPager pager;

    public SwipeBackPageListener(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing
    }

    @Override
    public void onPageSelected(int position) {
        // With 5 pages, position 3 gives 2 and waits for idle, position 2 gives 3 and fires
        // immediately, and the last page does nothing.
        if (pager.getAdapter().getCount() - position == 2) {
            swipedBack = true;
        } else if (pager.getAdapter().getCount() - position > 2) {
            onSwipedBack();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && swipedBack) {
            onSwipedBack();
            swipedBack = false;
        }
    }

    protected abstract void onSwipedBack();
}
