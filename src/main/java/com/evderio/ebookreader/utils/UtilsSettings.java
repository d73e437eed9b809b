package com.evderio.ebookreader.utils;

public final class UtilsSettings {
    /**
     * The private constructor blocks creating instances of this class.
     */
    private UtilsSettings() {
    }
}
