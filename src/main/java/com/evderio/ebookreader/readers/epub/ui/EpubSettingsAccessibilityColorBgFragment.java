/*
 * Background variant of the accessibility color screen. It reads and writes the listener's
 * background color and shows the background title.
 */
package com.evderio.ebookreader.readers.epub.ui;

import android.graphics.Color;

import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.listeners.EpubSettingsListener;

public class EpubSettingsAccessibilityColorBgFragment extends EpubSettingsAccessibilityColorBaseFragment {
    @Override
    protected int getColor() {
        EpubSettingsListener listener = getSettingsListener();
        if (listener != null) {
            return listener.getBackgroundColor();
        }
        // With no listener attached, the picker starts at white, and setColor below drops the
        // chosen color.
        return Color.WHITE;
    }

    @Override
    protected void setColor(int color) {
        EpubSettingsListener listener = getSettingsListener();
        if (listener != null) {
            listener.setBackgroundColor(color);
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_settings_epub_font_bg;
    }
}
