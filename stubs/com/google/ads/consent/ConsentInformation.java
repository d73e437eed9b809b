/*
 * Stand-in for com.google.ads.consent.ConsentInformation of the Google consent library (an ad
 * consent service), which no registry serves; the service is not rebuilt. It keeps the status
 * and test devices it is given in memory. With no consent service to ask, an
 * info update always fails and the request location stays unknown.
 */
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {

    private static ConsentInformation instance;

    private final List<String> testDevices = new ArrayList<>();
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public boolean isTestDevice() {
        return !testDevices.isEmpty();
    }

    /**
     * A debug geography only changes the consent service's answers, and there is none here.
     */
    public void setDebugGeography(DebugGeography debugGeography) {
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * Only the consent service knows the request location: here it stays unknown.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onFailedToUpdateConsentInfo("No consent service available");
    }
}
