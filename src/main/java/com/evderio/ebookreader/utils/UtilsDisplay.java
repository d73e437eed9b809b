/*
 * Reads the metrics of the default display through the window manager service and derives sizes
 * from them; every call fetches the metrics afresh, with nothing cached.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Metrics of the default display, in pixels unless the name says otherwise.
 */
public final class UtilsDisplay {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // widthPixels and heightPixels come from these metrics as reported for the app, which can
        // leave out system decoration, so they may be smaller than the physical panel.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static Point getScreenSize(Context context) {
        return getDisplaySize(context);
    }

    public static int getDensityDpi(Context context) {
        return getDisplayMetrics(context).densityDpi;
    }

    /**
     * Diagonal of the display in inches.
     */
    public static double getScreenDiagonal(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Pixels divided by dots per inch give inches on each side; for example 1080 px at 480
        // xdpi is 2.25 in and 1920 px at 480 ydpi is 4.0 in, so the diagonal is sqrt(5.0625 + 16)
        // ≈ 4.59 in.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    private UtilsDisplay() {
    }
}
