/*
 * Clamps values into ranges and tests them against ranges; both ends of a range count, and the
 * three range tests give the same answer.
 */
package com.evderio.ebookreader.utils;

/**
 * Range helpers. Every range is inclusive at both ends.
 */
public final class UtilsMath {

    public static int clamp(int value, int min, int max) {
        // When min is greater than max the result is always min, because the outer max is applied
        // last; e.g. clamp(5, 10, 0) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static boolean inRange(int value, int min, int max) {
        return min <= value && value <= max;
    }

    public static boolean isInRange(int value, int min, int max) {
        return inRange(value, min, max);
    }

    public static boolean isBetween(int value, int min, int max) {
        return inRange(value, min, max);
    }

    private UtilsMath() {
    }
}
