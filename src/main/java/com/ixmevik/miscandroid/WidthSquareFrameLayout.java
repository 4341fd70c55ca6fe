/*
 * Measures itself by passing the parent's width constraint in place of its height constraint, so
 * the parent's height constraint is ignored.
 */
package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WidthSquareFrameLayout extends FrameLayout {

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    public WidthSquareFrameLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public WidthSquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WidthSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidthSquareFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a parent giving exactly 300px wide and 100px tall yields a 300 by 300
        // frame.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
