// Stand-in for BookFlipPageTransformer of the "EasyFlipViewPager" library (wajahatkarim3).
// This is a small stand-in written for this app, not the library itself.
package com.wajahatkarim3.easyflipviewpager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns ViewPager pages like the pages of a book: the page on the left (position -1..0) is
 * held in place and rotates around its left edge, uncovering the page on the right
 * (position 0..1), which lies flat underneath. Meant for setPageTransformer(true, ...), so that
 * the left page is drawn on top.
 */
public class BookFlipPageTransformer implements ViewPager.PageTransformer {

    private boolean enableScale = false;
    private float scaleAmountPercent = 5f;

    public void setEnableScale(boolean enableScale) {
        this.enableScale = enableScale;
    }

    public void setScaleAmountPercent(float scaleAmountPercent) {
        this.scaleAmountPercent = scaleAmountPercent;
    }

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.abs(position);
        if (distance >= 1f) {
            // off screen: reset and hide
            page.setAlpha(0f);
            page.setVisibility(View.INVISIBLE);
            page.setRotationY(0f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
            return;
        }

        int width = page.getWidth();
        page.setVisibility(View.VISIBLE);
        page.setAlpha(1f);
        // keep the page where it is instead of sliding with the pager
        page.setTranslationX(-position * width);
        page.setPivotY(page.getHeight() * 0.5f);

        if (position < 0f) {
            // the page being turned: folds away around its left edge, 0 to 90 degrees
            page.setPivotX(0f);
            if (width > 0) {
                // far camera: little perspective distortion while the page turns
                page.setCameraDistance(width * 10f);
            }
            page.setRotationY(-90f * position);
        } else {
            page.setPivotX(width * 0.5f);
            page.setRotationY(0f);
        }

        float scale = 1f;
        if (enableScale) {
            scale = Math.max(0f, 1f - scaleAmountPercent / 100f * distance);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
