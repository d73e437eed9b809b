package com.evderio.ebookreader.utils;

import android.content.Context;
import android.provider.Settings;

public final class UtilsSettings {
    /**
     * The private constructor blocks creating instances of this class.
     */
    private UtilsSettings() {
    }

    /**
     * The system's screen brightness as a window brightness, 0 to 1 (full when it cannot be read).
     */
    public static float getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
    }
}
