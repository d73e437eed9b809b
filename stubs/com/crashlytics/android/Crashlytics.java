/*
 * Stand-in for Fabric's com.crashlytics.android.Crashlytics (the old crash reporter, which no
 * registry serves). Only the member the code calls; the report goes to Firebase Crashlytics, its
 * served successor, when that is set up.
 */
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (IllegalStateException notSetUp) {
            // No Firebase app: there is nowhere to report to.
        }
    }
}
