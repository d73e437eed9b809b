/*
 * Wraps a single AdMob AdView in a FrameLayout, where it starts collapsed at zero height. The ad
 * listener expands the AdView to wrap its content when an ad loads and collapses it back to zero
 * when a load fails, notifying the optional StateListener first in each case. configure must run
 * before loadAd, since the ad size and unit id are set there.
 */
package com.evderio.ebookreader.promotions.ads.components.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java8.util.Optional;

/**
 * Encapsulates common logic of ad banner view
 */
public class BannerAdView extends FrameLayout {

    /**
     * Receives notifications when the banner ad is shown or hidden.
     */
    public interface StateListener {
        void onAdShown();
        void onAdHidden();
    }

    private AdView adView;

    /**
     * Empty until setAdStateListener is called; the ad callbacks skip notification while it is
     * empty.
     */
    private Optional<StateListener> stateListener = Optional.empty();

    public BannerAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAdView(context);
    }

    public BannerAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdView(context);
    }

    /**
     * The cast relies on the view having FrameLayout params, which initAdView gives it; only the
     * height changes, the width stays MATCH_PARENT.
     */
    private void collapseView(View view) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        layoutParams.height = 0;
        view.setLayoutParams(layoutParams);
    }

    private void initAdView(Context context) {

        adView = new AdView(context);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                stateListener.ifPresent(StateListener::onAdHidden);
                collapseView(adView);
            }

            @Override
            public void onAdLoaded() {
                stateListener.ifPresent(StateListener::onAdShown);
                expandView(adView);
            }
        });

        // Zero initial height keeps the banner from taking space until the first successful load
        // expands it.
        addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                0
        ));
    }

    private void expandView(View view) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);
    }

    public void configure(String adUnitID, AdSize adSize) {
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitID);
    }

    public void loadAd(AdRequest request) {
        adView.loadAd(request);
    }

    public void pauseAd() {
        adView.pause();
    }

    public void resumeAd() {
        adView.resume();
    }

    /**
     * Passing null clears the listener, since ofNullable turns it into an empty Optional.
     */
    public void setAdStateListener(StateListener stateListener) {
        this.stateListener = Optional.ofNullable(stateListener);
    }
}
