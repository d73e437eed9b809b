package com.evderio.ebookreader.readers.epub;

import android.graphics.Color;

import com.evderio.ebookreader.readers.preferences.PrefsHelper;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;

public class EpubPreferences {

    /**
     * Must be assigned before Key is first loaded, because each Key constructor registers its
     * default with it.
     */
    private static PrefsHelper PREFS = new PrefsHelper("prefs-epub");

    /************************************************************************************************
     * Enums
     ***********************************************************************************************/

    private enum Key {
        /**
         * Day defaults are black on white, and the night pair swaps them.
         */
        TEXT_COLOR("color-day-fg", Color.BLACK),
        BACKGROUND_COLOR("color-day-bg", Color.WHITE),

        NIGHT_TEXT_COLOR("color-night-fg", Color.WHITE),
        NIGHT_BACKGROUND_COLOR("color-night-bg", Color.BLACK),

        OVERRIDE_FONT_FAMILY("override-font-family", true),
        FONT_FAMILY("font-family", 0),
        FONT_SIZE("font-size", 100);

        /**
         * Defaults are registered once, when Key is first loaded, which happens on the first
         * getter or setter call here.
         */
        Key(String name, Object defValue) {
            this.name = name;
            PREFS.add(name, defValue);
        }

        public String name;

    }

    public static final class FontSize {
    }

    /************************************************************************************************
     * Text color
     ***********************************************************************************************/

    public static int getTextColor() {
        // The day and night colors are stored apart, and the current mode picks which one is read.
        switch (ReaderPreferences.getDayNightMode()) {
            case DAY:
                return PREFS.getPrefInt(Key.TEXT_COLOR.name);
            case NIGHT:
                return PREFS.getPrefInt(Key.NIGHT_TEXT_COLOR.name);
        }
        // Reached only for a mode other than DAY or NIGHT, which then gets 0 as the color. A null
        // mode makes the switch throw instead.
        return 0;
    }

    public static void setTextColor(int color) {
        // Only the current mode's color is written, and the other mode's value stays unchanged.
        switch (ReaderPreferences.getDayNightMode()) {
            case DAY:
                setDayTextColor(color);
                break;
            case NIGHT:
                setNightTextColor(color);
                break;
        }
    }

    /**
     * Writes the day color whatever the current mode is.
     */
    public static void setDayTextColor(int color) {
        PREFS.setPrefInt(Key.TEXT_COLOR.name, color);
    }

    public static void setNightTextColor(int color) {
        PREFS.setPrefInt(Key.NIGHT_TEXT_COLOR.name, color);
    }

    /************************************************************************************************
     * Background color
     ***********************************************************************************************/

    public static int getBackgroundColor() {
        switch (ReaderPreferences.getDayNightMode()) {
            case DAY:
                return PREFS.getPrefInt(Key.BACKGROUND_COLOR.name);
            case NIGHT:
                return PREFS.getPrefInt(Key.NIGHT_BACKGROUND_COLOR.name);
        }
        // Same fallback as getTextColor for a mode other than DAY or NIGHT.
        return 0;
    }

    public static void setBackgroundColor(int color) {
        switch (ReaderPreferences.getDayNightMode()) {
            case DAY:
                setDayBackgroundColor(color);
                break;
            case NIGHT:
                setNightBackgroundColor(color);
                break;
        }
    }

    public static void setDayBackgroundColor(int color) {
        PREFS.setPrefInt(Key.BACKGROUND_COLOR.name, color);
    }

    public static void setNightBackgroundColor(int color) {
        PREFS.setPrefInt(Key.NIGHT_BACKGROUND_COLOR.name, color);
    }

    /************************************************************************************************
     * Font family
     ***********************************************************************************************/

    public static boolean shouldOverrideFontFamily() {
        return PREFS.getPrefBoolean(Key.OVERRIDE_FONT_FAMILY.name);
    }

    public static void setOverrideFontFamily(boolean overrideFontFamily) {
        PREFS.setPrefBoolean(Key.OVERRIDE_FONT_FAMILY.name, overrideFontFamily);
    }

    public static int getFontFamily() {
        return PREFS.getPrefInt(Key.FONT_FAMILY.name);
    }

    public static void setFontFamily(int fontFamily) {
        PREFS.setPrefInt(Key.FONT_FAMILY.name, fontFamily);
    }

    /************************************************************************************************
     * Font size
     ***********************************************************************************************/

    public static int getFontSize() {
        return PREFS.getPrefInt(Key.FONT_SIZE.name);
    }

    /**
     * The size is stored as given, with no range check. The default is 100.
     */
    public static void setFontSize(int fontSize) {
        PREFS.setPrefInt(Key.FONT_SIZE.name, fontSize);
    }

}
