/*
 * Drives one banner: the constructor wires a close action and a load-state listener into the
 * builder, builds the BannerViewComponent and starts the first ad load. Visibility then depends on
 * two inputs, the repository's shouldShowAds and whether the last load succeeded, which the
 * listener callbacks track in adDataLoaded. Consent changes and reloadAd repeat the load with
 * fresh personalization and test-mode flags.
 */
package com.evderio.ebookreader.promotions.ads.components.banner;

import com.evderio.ebookreader.promotions.ads.AdsConfig;
import com.evderio.ebookreader.promotions.ads.AdsInfoRepository;
import com.evderio.ebookreader.utils.SLogBase;

/**
 * Provides the centralized management for the banner view of the App
 */
public class BannerAdManager {

    private BannerViewComponent bannerComponent;
    private AdsInfoRepository repository;

    /**
     * Set true by onAdShown and false by onAdHidden; updateAdVisibility reads it to decide whether
     * the close and info controls stay visible.
     */
    private boolean adDataLoaded = false;

    public BannerAdManager(BannerViewComponent.AdViewBuilder builder, AdsInfoRepository repository) {
        this.repository = repository;
        // The listener callbacks use bannerComponent, which is assigned only when build() returns;
        // they run after a load finishes, which starts below, so the field is set by then.
        bannerComponent = builder
                .setOnCloseAction(() -> resetAndHide(repository))
                .setStateListener(new BannerAdView.StateListener() {
                    @Override
                    public void onAdShown() {
                        adDataLoaded = true;
                        updateAdVisibility();
                    }

                    @Override
                    public void onAdHidden() {
                        adDataLoaded = false;
                        bannerComponent.hide();
                    }
                })
                .build();

        bannerComponent.loadAd(repository.isPersonalizedAdsAllowed(), AdsConfig.getInstance().isTestMode());
    }

    /**
     * Closing the banner clears stored consent and hides both the ad and its controls; it leaves
     * adDataLoaded unchanged.
     */
    private void resetAndHide(AdsInfoRepository repository) {
        repository.resetConsent();
        bannerComponent.hide();
    }

    public int getHeight() {
        return bannerComponent.getHeight();
    }

    public boolean isVisible() {
        return bannerComponent.isVisible();
    }

    public void onConsentChanged(AdsInfoRepository repository) {
        reloadAd();
    }

    public void pause() {
        bannerComponent.pauseAd();
    }

    /**
     * Resumes only when the repository allows ads, so a banner paused while ads are blocked stays
     * paused.
     */
    public void resumeIfAllowed() {
        if (repository.shouldShowAds()) {
            bannerComponent.resumeAd();
        }
    }

    public void updateAdVisibility() {
        boolean shouldShow = repository.shouldShowAds();
        SLogBase.adsLog.log("AM.updateAdVisibility(). ShouldShowAds: " + shouldShow + ", isAdDataLoaded: " + adDataLoaded);
        // When ads are allowed but no load has succeeded yet, show() makes the controls visible
        // and hideControls() hides them again, leaving only the ad frame visible.
        if (shouldShow) {
            bannerComponent.show();
            // Show controls if data is loaded
            if (!adDataLoaded) {
                // Hide controls if data isn't loaded
                bannerComponent.hideControls();
            }
        } else {
            bannerComponent.hide();
        }
    }

    public void reloadAd() {
        bannerComponent.loadAd(repository.isPersonalizedAdsAllowed(), AdsConfig.getInstance().isTestMode());
    }

    public void setInverted(boolean inverted) {
        bannerComponent.setDarkTheme(inverted);
    }
}
