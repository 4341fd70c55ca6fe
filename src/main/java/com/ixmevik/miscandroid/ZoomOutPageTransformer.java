package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    /**
     * Lower bounds for scale and alpha. The two-argument constructor takes them in the order
     * scale, then alpha.
     */
    private float MIN_SCALE = 0.15f;
    private float MIN_ALPHA = 0.1f;

    public ZoomOutPageTransformer(){

    }

    public ZoomOutPageTransformer(float minScale, float minAlpha){
        this.MIN_ALPHA=minAlpha;
        this.MIN_SCALE=minScale;
    }

    @TargetApi(11)
    public void transformPage(View view, float position) {

        // The alpha, scale and translation setters need API 11.
        if (Build.VERSION.SDK_INT < 11)
            return;

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // The space freed on each side by scaling down. Width 400 and height 800 at position
            // 0.5 give scale 0.5, horzMargin 100 and vertMargin 200, so the translation is 0.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // Shifts the shrunk page back toward the centre, with the sign depending on which side
            // the page is on.
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(Math.max(MIN_ALPHA,1-Math.abs(position)));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
