/*
 * Chains extras onto one Android Intent: each add method writes into the same instance and returns
 * this builder, and getIntent hands it out.
 */
package com.evderio.ebookreader.utils;

import android.content.Intent;

import java.io.Serializable;

public class IntentBuilder {

    private Intent intent;

    public IntentBuilder() {
        intent = new Intent();
    }

    public IntentBuilder(String action) {
        intent = new Intent(action);
    }

    public Intent getIntent() {
        // The live instance is returned, so later add calls still change it.
        return intent;
    }

    public IntentBuilder addLongExtra(String name, long param) {
        intent.putExtra(name, param);
        return this;
    }

    public IntentBuilder addSerializableExtra(String name, Serializable item) {
        intent.putExtra(name, item);
        return this;
    }

    public IntentBuilder addStringExtra(String name, String item) {
        intent.putExtra(name, item);
        return this;
    }
}
