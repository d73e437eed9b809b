/*
 * Shows a loading indicator: either a material progress bar, or a tinted hourglass image turned
 * one step per second through 180, 0 and 90 degrees while the view is attached. The hourglass loop
 * runs on a main-thread handler: attaching posts rotateTask, each run reposts itself, and
 * detaching removes it. The feature flag must read the same at attach and detach as at
 * construction, because hourglassView exists only in the hourglass branch.
 */
package com.evderio.ebookreader.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.base.R;
import com.evderio.ebookreader.dev.FeatureFlags;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class EBookProgressBar extends FrameLayout {
    /**
     * Angles are visited in order. With the starting rotation of 180 the sequence after attach is
     * 180, then 0 at 1 s, 90 at 2 s, 180 at 3 s, and so on.
     */
    private static final int[] ROTATION_ANGLES = {180, 0, 90};
    private ImageView hourglassView;
    private int rotationIndex = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single fixed Runnable, so removeCallbacks in onDetachedFromWindow matches what was posted.
     */
    private final Runnable rotateTask = () -> advanceRotation();

    public EBookProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initProgressView(context, attrs, 0, 0);
    }

    public EBookProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initProgressView(context, attrs, defStyleAttr, 0);
    }

    private void initProgressView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        if (FeatureFlags.Controls.materialProgressBar) {
            MaterialProgressBar bar = new MaterialProgressBar(context, attrs, defStyle);
            // Margins are cleared only when the bar already has margin layout params; otherwise it
            // is added with the frame's default layout params.
            if (bar.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) bar.getLayoutParams();
                layoutParams.bottomMargin = 0;
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
                bar.setLayoutParams(layoutParams);
            }
            addView(bar);
        } else {
            hourglassView = new ImageView(context);
            hourglassView.setImageResource(R.drawable.hourglass);
            // without setting start rotation 180, first advance rotation will result in no rotation.
            hourglassView.setRotation(180f);
            hourglassView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0091C9")));
            addView(hourglassView);
        }
    }

    private void advanceRotation() {
        // The index wraps modulo 3, so it always stays within ROTATION_ANGLES.
        rotationIndex = (rotationIndex + 1) % ROTATION_ANGLES.length;
        hourglassView.setRotation(ROTATION_ANGLES[rotationIndex]);
        handler.postDelayed(rotateTask, 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!FeatureFlags.Controls.materialProgressBar) {
            // After a reattach, rotation resumes from the current index, not from the start.
            handler.postDelayed(rotateTask, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!FeatureFlags.Controls.materialProgressBar) {
            handler.removeCallbacks(rotateTask);
        }
        super.onDetachedFromWindow();
    }
}
