/*
 * Builds an Android Bundle by chained puts: each put writes into one Bundle made with the builder
 * and returns the builder itself, so calls can be strung together and closed with build.
 */
package com.evderio.ebookreader.utils;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Chained setters over one Bundle, in the manner of UtilsDb.ContentValuesBuilder.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putFloat(String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putSerializable(String key, Serializable value) {
        bundle.putSerializable(key, value);
        return this;
    }

    /**
     * Returns that same Bundle, not a copy, so puts made after build still change it, and calling
     * build twice gives the same object.
     */
    public Bundle build() {
        return bundle;
    }
}
