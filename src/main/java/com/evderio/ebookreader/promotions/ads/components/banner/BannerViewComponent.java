/*
 * Pairs one BannerAdView with its BannerAdViewControls and issues ad loads through an
 * AdsRequestComposer. The nested builder applies the close and info actions to the controls as
 * soon as they are set, while the size, unit id and state listener reach the ad view only in
 * build(). Showing and hiding act on both views together, with hideControls as the one way to hide
 * the controls alone.
 */
package com.evderio.ebookreader.promotions.ads.components.banner;

import android.view.View;

import com.evderio.ebookreader.promotions.ads.AdsComponent;
import com.evderio.ebookreader.promotions.ads.AdsRequestComposer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import rx.functions.Action0;

/**
 * This class encapsulates single ad banner view.
 * It binds all AdsComponent elements into single Banner component.
 */
public class BannerViewComponent implements AdsComponent {

    /**
     * setOnCloseAction and setOnInfoAction take effect on the controls immediately, so the buttons
     * are wired even if build() is never called.
     */
    public static class AdViewBuilder {

        private BannerAdViewControls controls;
        private BannerAdView adView;
        private String adUnitId;
        /**
         * No builder method changes this, so build() configures every banner with the smart banner
         * size.
         */
        private AdSize adSize = AdSize.SMART_BANNER;
        private BannerAdView.StateListener stateListener;

        public AdViewBuilder(BannerAdView adView, BannerAdViewControls controls, String adUnitId) {
            this.adView = adView;
            this.controls = controls;
            this.adUnitId = adUnitId;
        }

        /**
         * Calling build() again reconfigures the same ad view and returns a new component sharing
         * both views.
         */
        public BannerViewComponent build() {
            adView.configure(adUnitId, adSize);
            adView.setAdStateListener(stateListener);
            return new BannerViewComponent(adView, controls, new AdsRequestComposer());
        }

        public AdViewBuilder setOnCloseAction(Action0 action) {
            controls.setOnCloseAction(action);
            return this;
        }

        public AdViewBuilder setOnInfoAction(Action0 action) {
            controls.setOnInfoAction(action);
            return this;
        }

        public AdViewBuilder setStateListener(BannerAdView.StateListener stateListener) {
            this.stateListener = stateListener;
            return this;
        }
    }

    private final BannerAdView adView;
    private final BannerAdViewControls controls;
    private AdsRequestComposer requestComposer;

    private BannerViewComponent(BannerAdView adView, BannerAdViewControls controls, AdsRequestComposer requestComposer) {
        this.adView = adView;
        this.controls = controls;
        this.requestComposer = requestComposer;
    }

    public int getHeight() {
        return adView.getHeight();
    }

    public void hide() {
        adView.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
    }

    public void hideControls() {
        controls.setVisibility(View.GONE);
    }

    /**
     * Visibility is read from the controls, not the ad view, so after hideControls this returns
     * false even while the ad itself is showing.
     */
    public boolean isVisible() {
        return controls.getVisibility() == View.VISIBLE;
    }

    /**
     * Each call builds a fresh request; the outcome arrives through the ad view's StateListener
     * rather than a return value.
     */
    public void loadAd(boolean showPersonalizedAds, boolean loadTestAds) {
        AdRequest request = requestComposer.createRequest(showPersonalizedAds, loadTestAds);
        adView.loadAd(request);
    }

    public void pauseAd() {
        adView.pauseAd();
    }

    public void resumeAd() {
        adView.resumeAd();
    }

    public void show() {
        adView.setVisibility(View.VISIBLE);
        controls.setVisibility(View.VISIBLE);
    }

    public void setDarkTheme(boolean darkTheme) {
        controls.setDarkTheme(darkTheme);
    }
}
