/*
 * Stand-in for com.flurry.android.FlurryAgent (the Flurry analytics SDK; the served versions no
 * longer have the two-argument session calls). Analytics is a service that is not rebuilt here:
 * sessions are counted by nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    private FlurryAgent() {
    }
}
