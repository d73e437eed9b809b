/*
 * Switches analytics, crash reporting and messaging auto-init on or off together when the user
 * grants or revokes consent. Each public call first saves the choice in EbookReaderPrefs. It then
 * sets all four Firebase Analytics consent types to one status, toggles analytics collection, and
 * finally toggles Crashlytics collection and FirebaseMessaging auto-init. The class keeps no state
 * of its own.
 */
package com.evderio.ebookreader;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.EnumMap;

public final class ConsentManager {

    /**
     * Private constructor; only the static methods are used.
     */
    private ConsentManager() {
    }

    /**
     * The preference is written before any SDK is switched on.
     */
    public static void grantConsent(Context context) {
        EbookReaderPrefs.General.setConsentGranted(true);
        applyGrantedConsent(context);
        enableTracking();
    }

    public static void revokeConsent(Context context) {
        EbookReaderPrefs.General.setConsentGranted(false);
        applyDeniedConsent(context);
        disableTracking();
    }

    /**
     * All four consent types are set to DENIED together, and setConsent is called before
     * collection is turned off.
     */
    private static void applyDeniedConsent(Context context) {
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
        FirebaseAnalytics.getInstance(context).setConsent(consentMap);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
    }

    /**
     * Mirror of applyDeniedConsent with GRANTED and collection turned on; a new consent type must
     * be added to both maps.
     */
    private static void applyGrantedConsent(Context context) {
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        FirebaseAnalytics.getInstance(context).setConsent(consentMap);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    private static void disableTracking() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    private static void enableTracking() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }
}
