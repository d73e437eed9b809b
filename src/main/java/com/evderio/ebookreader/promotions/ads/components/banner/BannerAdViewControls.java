/*
 * Builds a horizontal row of two inflated image buttons, info then close, and anchors that row to
 * the top end corner of the banner view inside a CoordinatorLayout. Click handling is attached
 * later through the action setters, and setDarkTheme swaps both icons between the normal and
 * inverted drawables. The layout-params override demands a CoordinatorLayout parent and rewrites
 * the anchoring every time params are applied.
 */
package com.evderio.ebookreader.promotions.ads.components.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.evderio.ebookreader.promotions.R;

import rx.functions.Action0;

/**
 * Encapsulates control buttons of the banner ad (basically close and info button)
 */
public class BannerAdViewControls extends LinearLayout {

    private ImageButton infoButton;
    private ImageButton closeButton;

    public BannerAdViewControls(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initButtons(context);
    }

    public BannerAdViewControls(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButtons(context);
    }

    /**
     * Inflates with attachToRoot false, so this layout is used only to resolve layout attributes;
     * initButtons adds each button itself with its own params.
     */
    private ImageButton createButton(Context context) {
        return (ImageButton) LayoutInflater
                .from(context).inflate(R.layout.ad_view_banner_control, this, false);
    }

    private void initButtons(Context context) {
        setOrientation(HORIZONTAL);

        infoButton = createButton(context);
        infoButton.setImageResource(R.drawable.ads_ic_help);

        closeButton = createButton(context);
        closeButton.setImageResource(R.drawable.ads_ic_close);

        // Info is added before close, so it sits on the start side of the horizontal row.
        addView(infoButton, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        addView(closeButton, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Icons start in the light variant from initButtons; each call sets both buttons together, so
     * the two never show mixed variants.
     */
    public void setDarkTheme(boolean darkTheme) {
        if (darkTheme) {
            infoButton.setImageResource(R.drawable.ads_ic_help_inv);
            closeButton.setImageResource(R.drawable.ads_ic_close_inv);
        } else {
            infoButton.setImageResource(R.drawable.ads_ic_help);
            closeButton.setImageResource(R.drawable.ads_ic_close);
        }
    }

    /**
     * Any params type other than CoordinatorLayout.LayoutParams throws. The anchor and gravity
     * values are written into the incoming params object itself before it is passed on, overriding
     * whatever the layout declared for these fields.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new RuntimeException("BannerAdViewControls must be placed inside CoordinatorLayout");
        }

        CoordinatorLayout.LayoutParams coordinateParams = (CoordinatorLayout.LayoutParams) params;
        coordinateParams.anchorGravity = Gravity.TOP | Gravity.END;
        coordinateParams.gravity = (Gravity.END);
        coordinateParams.setAnchorId(R.id.banner_ad_view);

        super.setLayoutParams(coordinateParams);
    }

    /**
     * Each call replaces the close button's click listener, so only the most recent action runs.
     */
    public void setOnCloseAction(Action0 action) {
        closeButton.setOnClickListener(view -> action.call());
    }

    public void setOnInfoAction(Action0 action) {
        infoButton.setOnClickListener(view -> action.call());
    }
}
