/*
 * Image button for banner controls that centers its icon without enlarging it and reports a size
 * of 70 percent of what the parent class measured.
 */
package com.evderio.ebookreader.promotions.ads.components.banner;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Specific ImageView control with custom parameters for banner ad controls
 */
public class BannerControlView extends AppCompatImageButton {
    public BannerControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configureScale();
    }

    public BannerControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureScale();
    }

    private void configureScale() {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a measured 48 by 48 becomes 33 by 33, since the int cast truncates 33.6
        // toward zero.
        setMeasuredDimension((int)(getMeasuredWidth() * 0.7F), (int)(getMeasuredHeight() * 0.7F));
    }
}
