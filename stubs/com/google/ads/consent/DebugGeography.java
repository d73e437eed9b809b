/*
 * Stand-in for com.google.ads.consent.DebugGeography of the Google consent library, which no
 * registry serves (see ConsentInformation).
 */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA
}
