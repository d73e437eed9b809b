package com.evderio.ebookreader.promotions.ads;

import android.os.Bundle;

import com.evderio.ebookreader.utils.SLogBase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Prepares the requests that are passed to the ad views
 */
public class AdsRequestComposer {

    /**
     * The extras are attached for the AdMob adapter only.
     */
    private AdRequest buildRequest(Bundle extras, boolean addTestDeviceId) {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        // Uses the id stored by AdsConfig.init, which is null before init.
        if (addTestDeviceId) {
            requestBuilder.addTestDevice(AdsConfig.getInstance().getTestDeviceId());
        }

        return requestBuilder.build();
    }

    /**
     * AdMob reads "npa": "1" asks for non-personalized ads, "0" for personalized ones.
     */
    private Bundle createExtras(boolean showPersonalizedAds) {
        Bundle extras = new Bundle();
        if (showPersonalizedAds) {
            // Requesting personalized ads
            extras.putString("npa", "0");
            SLogBase.adsLog.log("AM. Show personalized ads");
        } else {
            // Requesting non-personalized ads
            extras.putString("npa", "1");
            SLogBase.adsLog.log("AM. Show non personalized ads");
        }
        return extras;
    }

    /**
     * Creates an {@link AdRequest} based on given input data.
     * @param showPersonalizedAds True if personalized Ads are allowed, false otherwise
     * @param loadTestAds True if this is a test Ad. False otherwise
     * @return Final Ad request
     */
    public AdRequest createRequest(boolean showPersonalizedAds, boolean loadTestAds) {
        return buildRequest(createExtras(showPersonalizedAds), loadTestAds);
    }
}
