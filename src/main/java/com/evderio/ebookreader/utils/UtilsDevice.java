/*
 * Holds Type, an enum of three device families: Android, Kindle, BlackBerry.
 */
package com.evderio.ebookreader.utils;

public class UtilsDevice {
    public enum Type {
        ANDROID,
        KINDLE,
        BLACKBERRY
    }
}
