/*
 * Names the ad-removal options that a StopAdsDialog link reports to its listener.
 */
package com.evderio.ebookreader.promotions.ads.components.dialogs;

public enum AdsFreeRequest {
    PURCHASE_SUBSCRIPTION, PURCHASE_LIFETIME_FREE, BUY_EBOOK, LOG_IN
}
