/*
 * Copies a list of boxed Long values into a primitive long array in the same order.
 */
package com.evderio.ebookreader.utils;

import java.util.List;

public final class UtilsCollections {

    public static long[] toLongArray(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = values.get(i);
        }
        return result;
    }

    private UtilsCollections() {
    }
}
