package com.evderio.ebookreader.promotions.ads;

/**
 * AdsInfo Storage interface with info about App session counts, thresholds and other related info that can be used by AdsComponents
 */
public interface AdsInfoRepository {

    /**
     * @return true if personalized Ads allowed, false otherwise.
     */
    boolean isPersonalizedAdsAllowed();

    /**
     * Checks if Ads are blocked for the current App session.
     *
     * @return True if Ads should be shown. False otherwise.
     */
    boolean shouldShowAds();

    /**
     * Resets the stored consent values.
     */
    void resetConsent();

    /**
     * @return true if this is a first App session. False otherwise.
     */
    boolean isFirstSession();

}
