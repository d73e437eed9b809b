/*
 * Drives the ad consent flow. init applies debug settings, builds the consent form and requests
 * the user's consent status; that request's callback records the location flag, stores the status
 * and starts loading the form. Success or failure of the form or the status request sets formReady
 * or formFailed and notifies the current listener. Because loading may finish before a screen
 * attaches, register immediately replays the known outcome to the new listener, and unregister
 * drops it. showConsentForm shows the form, and closing it saves the chosen status and reports the
 * ad-free preference.
 */
package com.evderio.ebookreader.ui;

import android.content.Context;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.promotions.ads.AdsConfig;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsMisc;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

import java8.util.Optional;

public class AdsConsentController {

    /**
     * Assigned only in init, so init must run before showConsentForm. It is empty when the privacy
     * URL fails to parse, which turns later form calls into no-ops.
     */
    private Optional<ConsentForm> consentForm;
    Optional<AdsConsentFormListener> formListener = Optional.empty();
    /**
     * formReady and formFailed are never both true. Both false means loading is still pending or
     * init has not completed.
     */
    boolean formReady = false;
    boolean formFailed = false;
    AdsConsentRepository repository;
    Context context;

    public AdsConsentController(Context context, AdsConsentRepository repository) {
        this.context = context;
        this.repository = repository;
    }

    public interface AdsConsentFormListener {
        void onPrefersAdFree(boolean shouldShowPromotions);

        void onFormLoaded();

        void onFormFailed();
    }

    private Optional<ConsentForm> createConsentForm() {

        URL privacyUrl;
        try {
            privacyUrl = new URL("https://bookstore.example/information/privacy.asp");
        } catch (MalformedURLException e) {
            SLogBase.ADS_CONSENT.logError(e, "Cannot parse privacy policy url");
            return Optional.empty();
        }

        ConsentForm consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        SLogBase.ADS_CONSENT.log("Consent form was closed. Status: " + consentStatus + ", userPrefersAdFree: " + userPrefersAdFree);
                        // The chosen status is stored both in the SDK's consent information and
                        // through the repository.
                        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
                        repository.saveStatus(consentStatus.name());

                        formListener.ifPresent(listener -> listener.onPrefersAdFree(userPrefersAdFree));
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        SLogBase.ADS_CONSENT.log("Consent form failed with error message: " + errorDescription);
                        // The listener is notified before the flags change, so a listener that
                        // reads the flags would see the earlier state.
                        formListener.ifPresent(AdsConsentFormListener::onFormFailed);
                        formReady = false;
                        formFailed = true;
                    }

                    @Override
                    public void onConsentFormLoaded() {
                        SLogBase.ADS_CONSENT.log("Consent form loaded successfully");
                        formListener.ifPresent(AdsConsentFormListener::onFormLoaded);
                        formReady = true;
                        formFailed = false;
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Do nothing on open event
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        return Optional.of(consentForm);
    }

    private ConsentInfoUpdateListener createConsentInfoListener() {

        return new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(context)
                        .isRequestLocationInEeaOrUnknown();

                // Stores app-wide whether the request location is in the EEA or unknown.
                EbookReaderApp.setRequestLocationInEeaOrUnknown(isRequestLocationInEeaOrUnknown);
                SLogBase.ADS_CONSENT.log("ConsentInformation. User's consent status successfully updated. Current status: " + consentStatus);
                SLogBase.ADS_CONSENT.log("ConsentInformation. isRequestLocationInEeaOrUnknown: " + isRequestLocationInEeaOrUnknown);
                repository.saveStatus(consentStatus.name());

                // The form is loaded only after the consent info has been updated, so if the
                // update fails no load is started.
                consentForm.ifPresent(ConsentForm::load);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                SLogBase.ADS_CONSENT.log("User's consent status failed to update. Reason: " + errorDescription);
                formListener.ifPresent(AdsConsentFormListener::onFormFailed);
                formReady = false;
                formFailed = true;
                // A failed update overwrites the stored status with UNKNOWN.
                repository.saveStatus(ConsentStatus.UNKNOWN.name());
            }
        };
    }

    public void init() {
        SLogBase.ADS_CONSENT.log("init ads consent controller");

        // For debug in Debug mode and if test device is specified
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String testDeviceId = AdsConfig.getInstance().getTestDeviceId();
        // The test device and debug geography apply only in debug builds that have a test device
        // id. The preference chooses between forcing EEA and disabling the override.
        if (UtilsMisc.isDebugBuild() && testDeviceId != null) {
            consentInformation.addTestDevice(testDeviceId);

            if (EbookReaderPrefs.Promotions.isDebugGeographyEea()) {
                consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
            } else {
                consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
            }
        }
        SLogBase.ADS_CONSENT.log("Consent form used with test device id: " + consentInformation.isTestDevice());

        // The flags are reset so that a repeated init does not replay an old outcome to listeners.
        formReady = false;
        formFailed = false;
        consentForm = createConsentForm();
        ConsentInfoUpdateListener consentInfoUpdateListener = createConsentInfoListener();
        SLogBase.ADS_CONSENT.log("Request consent info update");
        consentInformation.requestConsentInfoUpdate(AdsConfig.getInstance().getTestDeviceIds(), consentInfoUpdateListener);
    }

    public void register(AdsConsentFormListener listener) {
        SLogBase.ADS_CONSENT.log("Register ads consent controller. Is consent form ready: " + formReady);

        // A null listener clears the current one, and nothing is replayed.
        formListener = Optional.ofNullable(listener);
        // Replays an outcome reached before registration. While loading is pending nothing is
        // called, and the listener waits for the form callbacks.
        if (formReady) {
            if (listener != null) {
                listener.onFormLoaded();
            }
        } else if (formFailed) {
            if (listener != null) {
                listener.onFormFailed();
            }
        }
    }

    public void showConsentForm() {
        SLogBase.ADS_CONSENT.log("Try to show consent form");
        // Skips showing when no form exists or the form is already showing.
        consentForm.filter(form -> !form.isShowing())
                .ifPresent(ConsentForm::show);
    }

    public void unregister() {
        SLogBase.ADS_CONSENT.log("Unregister ads consent controller. Is consent form ready: " + formReady);

        // After unregistering, form callbacks still update the flags but notify nobody.
        formListener = Optional.empty();
    }

    public static class AdsConsentRepository {

        /**
         * Reverses saveStatus. A missing or unrecognized stored name makes valueOf throw, so the
         * result falls back to UNKNOWN.
         */
        ConsentStatus readStatus() {
            String statusString = EbookReaderPrefs.Promotions.getConsentStatus();
            try {
                return ConsentStatus.valueOf(statusString);
            } catch (Exception e) {
                return ConsentStatus.UNKNOWN;
            }
        }

        void saveStatus(String consentStatus) {
            EbookReaderPrefs.Promotions.setConsentStatus(consentStatus);
        }
    }
}
