/*
 * Fluent wrapper that adds actions to a single IntentFilter.
 */
package com.evderio.ebookreader.utils;

import android.content.IntentFilter;

public class IntentFilterBuilder {

    private IntentFilter filter;

    public IntentFilterBuilder() {
        this.filter = new IntentFilter();
    }

    /**
     * Returns the same filter the builder holds, so actions added after build also change that
     * returned filter.
     */
    public IntentFilter build() {
        return filter;
    }

    public IntentFilterBuilder addAction(String action) {
        filter.addAction(action);
        return this;
    }

}
