/*
 * Log levels, each pairing the one-letter tag used in SLog prefixes with the matching
 * android.util.Log priority constant.
 */
package com.evderio.ebookreader.utils;

import android.util.Log;

public enum SLogLvl {

    VERBOSE("v", Log.VERBOSE),
    DEBUG("d", Log.DEBUG),
    INFO("i", Log.INFO),
    WARN("w", Log.WARN),
    ERROR("e", Log.ERROR),
    ASSERT("a", Log.ASSERT),
    /**
     * DISABLED has the "-" tag but reuses the VERBOSE priority.
     */
    DISABLED("-", Log.VERBOSE);

    public String tag;
    public int priority;

    SLogLvl(String tag, int priority) {
        this.tag = tag;
        this.priority = priority;
    }

}
