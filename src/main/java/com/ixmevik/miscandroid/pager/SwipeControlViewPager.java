/*
 * Supplies the swipe switch for SwipeControllingPager as a plain settable flag.
 */
package com.ixmevik.miscandroid.pager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Has swipe enablement control (setBlockSwipe, blockSwipe functions).
 * Please use this instead of SwipeControllingPager.
 */
public class SwipeControlViewPager extends SwipeControllingPager {

    /**
     * Starts true, so swiping stays off until setBlockSwipe(false) is called.
     */
    private boolean blockSwipe = true;

    public SwipeControlViewPager(Context context) {
        super(context, null);
    }

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlockSwipe(boolean blockSwipe) {
        this.blockSwipe = blockSwipe;
    }

    @Override
    protected boolean blockSwipe() {
        return blockSwipe;
    }
}
