/*
 * Writes android.util.Log messages tagged with the simple class name of the caller, found by
 * walking a fresh stack trace. Calls that take an explicit tag skip that lookup, and v with three
 * arguments joins message and more with no separator.
 */
package com.cyneren.ebooks.ebookreader.utils;

/**
 * Debug log of the reader: android.util.Log under the caller's class name, or under a given tag.
 * POINT marks that the caller was reached, CRASH logs where a caught failure happened.
 */
public final class Log {

    private Log() {
    }

    public static void v(Object message) {
        // String.valueOf lets a null message be logged as "null".
        android.util.Log.v(callerTag(), String.valueOf(message));
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void v(String tag, String message, String more) {
        android.util.Log.v(tag, message + more);
    }

    public static void d(Object message) {
        android.util.Log.d(callerTag(), String.valueOf(message));
    }

    public static void i(Object message) {
        android.util.Log.i(callerTag(), String.valueOf(message));
    }

    public static void e(Object message) {
        android.util.Log.e(callerTag(), String.valueOf(message));
    }

    public static void POINT() {
        android.util.Log.v(callerTag(), "at " + caller());
    }

    public static void CRASH() {
        android.util.Log.e(callerTag(), "failure caught at " + caller());
    }

    /**
     * The first frame outside this class is the caller; skipping every frame of Log also skips
     * this method and the public method that called it.
     */
    private static StackTraceElement caller() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Log.class.getName())) {
                return element;
            }
        }
        return null;
    }

    private static String callerTag() {
        StackTraceElement caller = caller();
        String name = caller != null ? caller.getClassName() : "Log";
        // Keeps the text after the last dot, so "a.b.Reader" gives "Reader"; the fallback "Log"
        // has no dot and stays whole.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
