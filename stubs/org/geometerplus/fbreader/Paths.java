/*
 * Stand-in for FBReader's org.geometerplus.fbreader.Paths: the folders the app keeps its files in,
 * known once init was called at start.
 */
package org.geometerplus.fbreader;

import android.content.Context;

public final class Paths {
    private static Context ourContext;

    private Paths() {
    }

    public static void init(Context context) {
        ourContext = context.getApplicationContext();
    }

    /**
     * The app's cache folder (book covers are kept there).
     */
    public static String cacheDirectory() {
        return ourContext.getCacheDir().getAbsolutePath();
    }
}
