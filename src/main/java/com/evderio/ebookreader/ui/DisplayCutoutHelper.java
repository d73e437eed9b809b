/*
 * Sets the display cutout mode on the given window layout params.
 */
package com.evderio.ebookreader.ui;

import android.view.WindowManager;

public final class DisplayCutoutHelper {

    public static void applyCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
