/*
 * Wraps one interstitial ad whose unit id is read from AdsConfig at construction. loadAd builds a
 * request from the personalization and test flags and starts loading. loadAdWithCallback first
 * installs a listener that runs the callback when loading finishes. showAd displays the ad only
 * once it has loaded.
 */
package com.evderio.ebookreader.promotions.ads.components.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evderio.ebookreader.promotions.ads.AdsComponent;
import com.evderio.ebookreader.promotions.ads.AdsConfig;
import com.evderio.ebookreader.promotions.ads.AdsRequestComposer;
import com.evderio.ebookreader.utils.SLogBase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialViewComponent implements AdsComponent {

    private InterstitialAd interstitialAd;

    public InterstitialViewComponent(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdsConfig.getInstance().getInterstitialAdUnitId());
    }

    @SuppressLint("MissingPermission")
    public void loadAd(boolean showPersonalizedAds, boolean loadTestAds) {
        AdRequest request = new AdsRequestComposer().createRequest(showPersonalizedAds, loadTestAds);
        interstitialAd.loadAd(request);
    }

    public void loadAdWithCallback(boolean showPersonalizedAds, boolean loadTestAds, Runnable callback) {
        // This replaces any earlier listener and stays installed, so later plain loadAd calls also
        // run this callback when an ad loads.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.run();
            }
        });
        loadAd(showPersonalizedAds, loadTestAds);
    }

    public void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // Nothing is shown, so the caller has to load first and call again.
            SLogBase.adsLog.log("The interstitial ad wasn't loaded yet.");
        }
    }

}
