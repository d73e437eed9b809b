/*
 * Holds the ad unit identifiers and test-device data used when building ad requests, as a lazily
 * created singleton. Identifiers are kept as EncodedString objects and decoded on each getter
 * call, except in debug builds, where the unit-id getters return fallbackId without decoding
 * anything. The hashed test device id is only set once init(Context) runs, so getTestDeviceId
 * returns null until then.
 */
package com.evderio.ebookreader.promotions.ads;

import android.content.Context;

import com.evderio.ebookreader.promotions.purchases.EncodedString;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsMisc;

/**
 * Encapsulates Ad config variables (encoded)
 */
public class AdsConfig {

    public final String appId;

    /**
     * Each entry is decoded into one element of the array built by getTestDeviceIds, in the same
     * order.
     */
    private final EncodedString[] encodedTestIds = {
            new EncodedString("FRcQclhESGhdU1FGalBBQmtTV1Q=")
    };

    private final String placeholderId;
    private final EncodedString bannerAdUnitId;
    private final String fallbackId;
    private final EncodedString interstitialAdUnitId;
    /**
     * Hashed Device Id. Only can be retrieved in Android Context
     */
    private String testDeviceId;

    private static AdsConfig instance;

    private AdsConfig() {
        this.appId = "";
        this.placeholderId = "";
        this.bannerAdUnitId = new EncodedString("BgNfPhEAXS8eB09La1lHRmlYUVdDblNESG1dSlZGbFNJQ2pbUlM=");
        this.fallbackId = "";
        this.interstitialAdUnitId = new EncodedString("BgNfPhEAXS8eB09La1lHRmlYUVdDblNESG1dSlFKallCQm9bVVs=");
    }

    /**
     * Creation and the null check run inside one lock on the class object, so concurrent first
     * callers get the same instance; every later call also takes the lock.
     */
    public static AdsConfig getInstance() {
        synchronized (AdsConfig.class) {
            if (instance == null) {
                instance = new AdsConfig();
            }
            return instance;
        }
    }

    /**
     * Test mode follows the build type alone, so the unit-id getters and the test-ad flag that
     * BannerAdManager passes to loadAd switch together.
     */
    public boolean isTestMode() {
        return UtilsMisc.isDebugBuild();
    }

    public String getBannerAdUnitId() {
        return isTestMode() ? fallbackId : bannerAdUnitId.decode();
    }

    public String getInterstitialAdUnitId() {
        return isTestMode() ? fallbackId : interstitialAdUnitId.decode();
    }

    /**
     * Builds a new array on each call and decodes every entry again, so callers may change the
     * returned array without touching this config.
     */
    public String[] getTestDeviceIds() {
        String[] ids = new String[encodedTestIds.length];
        for (int i = 0; i < encodedTestIds.length; i += 1) {
            ids[i] = encodedTestIds[i].decode();
        }
        return ids;
    }

    public String getTestDeviceId() {
        return testDeviceId;
    }

    /**
     * Must run with an Android context before getTestDeviceId is used for a test request; it
     * overwrites any earlier value and returns this so it can be chained after getInstance().
     */
    public AdsConfig init(Context context) {
        String testDeviceIdString = TestDeviceIdRetriever.getTestDeviceId(context);
        SLogBase.adsLog.log("AC.init() testDeviceIdString: " + testDeviceIdString);
        this.testDeviceId = testDeviceIdString;
        return this;
    }

}
