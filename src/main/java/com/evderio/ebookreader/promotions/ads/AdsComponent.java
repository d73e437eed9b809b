package com.evderio.ebookreader.promotions.ads;

/**
 * Ads component that encapsulates some piece of functionality respective to
 * ads manipulation.
 * <p>
 * Note: Concrete classes may or may not implement some common interface or class while
 * maintaining the same functionality.
 */
public interface AdsComponent {
}
