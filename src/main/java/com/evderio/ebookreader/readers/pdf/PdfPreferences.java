/*
 * Keeps PDF reader settings, currently the font size, in the prefs-pdf store, and each key
 * registers its default value there.
 */
package com.evderio.ebookreader.readers.pdf;

import com.evderio.ebookreader.readers.preferences.PrefsHelper;

public class PdfPreferences {

    private enum Key {
        FONT_SIZE("font-size", 100);

        public String key;

        <T> Key(String key, T defaultValue) {
            this.key = key;
            prefs.registerDefault(key, defaultValue);
        }
    }

    private static PrefsHelper prefs = new PrefsHelper("prefs-pdf");

    public final static class FontSize {
    }

    public static void setFontSize(int fontSize) {
        prefs.putInt(Key.FONT_SIZE.key, fontSize);
    }

    public static int getFontSize() {
        return prefs.getInt(Key.FONT_SIZE.key);
    }
}
