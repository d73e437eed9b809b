/*
 * Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of the Google consent library,
 * which no registry serves (see ConsentInformation).
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
