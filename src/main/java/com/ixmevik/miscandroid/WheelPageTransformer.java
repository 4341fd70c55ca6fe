/*
 * Turns ViewPager pages about their vertical centre line by an angle proportional to their offset,
 * and hides pages further than one position from centre.
 */
package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class WheelPageTransformer implements ViewPager.PageTransformer {

    private float maxAngle = 30f;

    public WheelPageTransformer(){

    }

    public WheelPageTransformer(float maxAngle){
        this.maxAngle = maxAngle;
    }

    @TargetApi(11)
    public void transformPage(View view, float position) {

        if(Build.VERSION.SDK_INT<11)return;

        if (position < -1 || position > 1) {
            view.setAlpha(0);
        } else {
            view.setAlpha(1);

            view.setPivotY(view.getHeight()/2f);

            // Left pages hinge on their right edge and right pages on their left, so neighbours
            // meet at the seam.
            if(position<0){
                view.setPivotX(view.getWidth());
            }else{
                view.setPivotX(0);
            }
            // With the default 30, position -0.5 gives -15 degrees.
            view.setRotationY(maxAngle * position);

        }
    }
}
