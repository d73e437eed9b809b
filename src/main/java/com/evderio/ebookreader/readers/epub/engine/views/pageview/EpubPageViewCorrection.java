/*
 * Computes a pixel correction for a scroll percent from the width left over when the view width is
 * cut into padding-sized steps. configure must run first: it sets the width used as the divisor
 * and the factor, both 0 before it.
 */
package com.evderio.ebookreader.readers.epub.engine.views.pageview;

import android.view.View;

import com.evderio.ebookreader.readers.epub.engine.views.EpubPageView;

import java8.util.Optional;

public class EpubPageViewCorrection {
    private int viewWidth;
    private float correctionFactor = 0;

    private Double toRatio(Integer number) {
        return number / (double) viewWidth;
    }

    /**
     * Counts screens as the ceiling of web view width over view width, takes that share of percent
     * in integer steps, and scales it by the factor. Example: 5400 over 1080 gives 5; percent 6000
     * gives 5 * 6000 / 10000 = 3; with a factor of 80 the result is 240. No page view gives 0.
     */
    public float computeCorrection(Optional<EpubPageView> pageView, int percent) {
        final int currentWidth = pageView.map(EpubPageView::getEpub3WebView)
                .map(View::getWidth)
                .map(this::toRatio)
                .map(Math::ceil)
                .map(Double::intValue)
                .orElse(0);

        return currentWidth * percent / 10000 * correctionFactor;
    }

    /**
     * The factor is the fractional part of width / padding times padding, which is the remainder:
     * width 1080 with padding 100 gives 10.8, so about 80.
     */
    public void configure(int widthOfWv, float padding) {
        this.viewWidth = widthOfWv;
        final float fullAdjustedWidth = this.viewWidth / padding;
        final int intAdjustedWidth = (int) fullAdjustedWidth;
        final float accurateAdjustedWidth = (fullAdjustedWidth - intAdjustedWidth);

        correctionFactor = accurateAdjustedWidth * padding;
    }
}
