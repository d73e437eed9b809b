/*
 * Stand-in for com.google.ads.consent.ConsentStatus of the Google consent library, which no
 * registry serves (see ConsentInformation).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
