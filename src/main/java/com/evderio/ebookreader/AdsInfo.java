package com.evderio.ebookreader;

import com.evderio.ebookreader.promotions.ads.AdsInfoRepository;
import com.evderio.ebookreader.sync.Session;
import com.google.ads.consent.ConsentStatus;

import java.io.Serializable;

/**
 * AdsInfo Stores the state and info about App session counts, thresholds and other related info.<br/>
 * Singleton
 */
public class AdsInfo implements AdsInfoRepository, Serializable {
    private static AdsInfo instance;

    /**
     * Promotion is allowed once the threshold flag is set, or once the session count reaches the
     * threshold; an equal count already passes.
     */
    private boolean isPromotionAllowed() {
        if (EbookReaderPrefs.Promotions.isThresholdPassed()) {
            return true;
        }

        return EbookReaderPrefs.General.getSessionCount() >= EbookReaderPrefs.Promotions.getSessionThreshold();
    }

    /**
     * @return The instance of the AdsInfo.
     */
    public static AdsInfo getInstance() {
        if (instance == null) {
            instance = new AdsInfo();
        }
        return instance;
    }

    private Session.SessionInfo getSessionInfo() {
        return Session.getInfo();
    }

    /**
     * @return True if promo is enabled. False otherwise.
     */
    private boolean isPromoEnabled() {
        return EbookReaderPrefs.Promotions.isPromoEnabled();
    }

    /**
     * @return True if promo has been dismissed. False otherwise.
     */
    private boolean isPromoDismissed() {
        return EbookReaderPrefs.Promotions.isPromoDismissed();
    }

    private boolean isPromoShown() {
        return EbookReaderPrefs.Promotions.isPromoShown();
    }

    /**
     * AdsInfo storage helper
     *
     * @return True if Ads are blocked in the current session.
     */
    private boolean isAdsBlocked() {
        // Any one of these blocks ads: promo dismissed; logged in with promo shown or enabled;
        // threshold not reached; logged in with an ad-free account. Logged-out sessions are
        // blocked only by dismissal or the threshold.
        return isPromoDismissed() ||
                (getSessionInfo().isLoggedIn() && (isPromoShown() || isPromoEnabled())) ||
                !isPromotionAllowed() ||
                (getSessionInfo().isLoggedIn() && getSessionInfo().isAdFree());
    }

    @Override
    public void resetConsent() {
        EbookReaderPrefs.Promotions.resetConsent();
    }

    @Override
    public boolean isPersonalizedAdsAllowed() {
        String consentStatus = EbookReaderPrefs.Promotions.getConsentStatus();
        ConsentStatus status;
        try {
            // valueOf throws on null or an unknown name; any such value falls back to UNKNOWN.
            status = ConsentStatus.valueOf(consentStatus);
        } catch (Exception e) {
            status = ConsentStatus.UNKNOWN;
        }
        // When consent is not required, personalized ads are allowed whatever status is stored.
        return status == ConsentStatus.PERSONALIZED || !EbookReaderApp.isConsentRequired();
    }

    @Override
    public boolean isFirstSession() {
        return !getSessionInfo().isLoggedIn();
    }

    @Override
    public boolean shouldShowAds() {
        return !isAdsBlocked();
    }
}
