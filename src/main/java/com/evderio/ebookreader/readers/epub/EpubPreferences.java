/*
 * Stores EPUB reader display settings in one preference store named prefs-epub, with each read and
 * write going through a Key constant's string name. Every key registers its default with the store
 * when the Key enum is first loaded, so getters return that default until a setter writes a value.
 * The color getters and the mode-aware color setters ask ReaderPreferences for the shared night
 * mode to pick the day or night slot. The day- and night-specific setters write one slot whatever
 * the mode. Screen size comes from system display metrics rather than from stored settings.
 */
package com.evderio.ebookreader.readers.epub;

import android.content.res.Resources;
import android.graphics.Color;

import com.evderio.ebookreader.readers.preferences.PrefsHelper;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;

public class EpubPreferences {

    /**
     * Shared by every accessor, and it must exist before Key loads, since each Key constructor
     * registers into it.
     */
    private static PrefsHelper PREFS = new PrefsHelper("prefs-epub");

    /************************************************************************************************
     * Enums
     ***********************************************************************************************/

    private enum Key {
        TEXT_COLOR("color-day-fg", Color.BLACK),
        BACKGROUND_COLOR("color-day-bg", Color.WHITE),

        NIGHT_TEXT_COLOR("color-night-fg", Color.WHITE),
        NIGHT_BACKGROUND_COLOR("color-night-bg", Color.BLACK),

        OVERRIDE_FONT_FAMILY("override-font-family", true),
        FONT_FAMILY("font-family", 0),
        FONT_SIZE("font-size", 100),
        LINE_HEIGHT("line-height", 100),
        PADDING("padding", 30);

        /**
         * Registering here ties each default to its key, so a new constant needs only a name and a
         * default to be readable.
         */
        Key(String name, Object defValue) {
            this.name = name;
            PREFS.registerDefault(name, defValue);
        }

        /**
         * The stored preference key, which differs from the constant's own enum name():
         * TEXT_COLOR, for example, is stored as color-day-fg.
         */
        public String name;

    }

    public static final class FontSize {
    }

    /************************************************************************************************
     * Text color
     ***********************************************************************************************/

    public static int getTextColor() {
        // Day and night each keep their own color slot; for any mode other than DAY or NIGHT the
        // method returns 0.
        switch (ReaderPreferences.getNightMode()) {
            case DAY:
                return PREFS.getInt(Key.TEXT_COLOR.name);
            case NIGHT:
                return PREFS.getInt(Key.NIGHT_TEXT_COLOR.name);
        }
        return 0;
    }

    public static void setTextColor(int color) {
        // Only the current mode's slot changes, so setting white at night leaves the day text
        // color as it was.
        switch (ReaderPreferences.getNightMode()) {
            case DAY:
                setDayTextColor(color);
                break;
            case NIGHT:
                setNightTextColor(color);
                break;
        }
    }

    public static void setDayTextColor(int color) {
        PREFS.putInt(Key.TEXT_COLOR.name, color);
    }

    public static void setNightTextColor(int color) {
        PREFS.putInt(Key.NIGHT_TEXT_COLOR.name, color);
    }

    /************************************************************************************************
     * Background color
     ***********************************************************************************************/

    public static int getBackgroundColor() {
        // Same mode split as the text color, with a fallback of 0 for any other mode.
        switch (ReaderPreferences.getNightMode()) {
            case DAY:
                return PREFS.getInt(Key.BACKGROUND_COLOR.name);
            case NIGHT:
                return PREFS.getInt(Key.NIGHT_BACKGROUND_COLOR.name);
        }
        return 0;
    }

    public static void setBackgroundColor(int color) {
        // Writes only the current mode's background slot; any other mode value writes nothing.
        switch (ReaderPreferences.getNightMode()) {
            case DAY:
                setDayBackgroundColor(color);
                break;
            case NIGHT:
                setNightBackgroundColor(color);
                break;
        }
    }

    public static void setDayBackgroundColor(int color) {
        PREFS.putInt(Key.BACKGROUND_COLOR.name, color);
    }

    public static void setNightBackgroundColor(int color) {
        PREFS.putInt(Key.NIGHT_BACKGROUND_COLOR.name, color);
    }

    /************************************************************************************************
     * Font family
     ***********************************************************************************************/

    public static boolean shouldOverrideFontFamily() {
        // Defaults to true, so the chosen font family applies until this is turned off.
        return PREFS.getBoolean(Key.OVERRIDE_FONT_FAMILY.name);
    }

    public static void setOverrideFontFamily(boolean overrideFontFamily) {
        PREFS.putBoolean(Key.OVERRIDE_FONT_FAMILY.name, overrideFontFamily);
    }

    public static int getFontFamily() {
        // Stored as a plain int with default 0; this class places no range on it.
        return PREFS.getInt(Key.FONT_FAMILY.name);
    }

    public static void setFontFamily(int fontFamily) {
        PREFS.putInt(Key.FONT_FAMILY.name, fontFamily);
    }

    /**
     * Alias of setOverrideFontFamily, writing the same key.
     */
    public static void setFontOverride(boolean overrideFontFamily) {
        setOverrideFontFamily(overrideFontFamily);
    }

    /**
     * Alias of setFontFamily, writing the same key.
     */
    public static void setFontType(int fontFamily) {
        setFontFamily(fontFamily);
    }

    /************************************************************************************************
     * Font size
     ***********************************************************************************************/

    public static int getFontSize() {
        // Default 100, returned as stored.
        return PREFS.getInt(Key.FONT_SIZE.name);
    }

    public static void setFontSize(int fontSize) {
        PREFS.putInt(Key.FONT_SIZE.name, fontSize);
    }

    /************************************************************************************************
     * Line height and padding
     ***********************************************************************************************/

    /**
     * Line height in percent of the normal one; the default 100 is "1.0" in the page style.
     */
    public static int getLineHeight() {
        return PREFS.getInt(Key.LINE_HEIGHT.name);
    }

    public static void setLineHeight(int lineHeight) {
        PREFS.putInt(Key.LINE_HEIGHT.name, lineHeight);
    }

    /**
     * Page padding in CSS pixels on each side of the text.
     */
    public static int getPadding() {
        return PREFS.getInt(Key.PADDING.name);
    }

    public static void setPadding(int padding) {
        PREFS.putInt(Key.PADDING.name, padding);
    }

    /************************************************************************************************
     * Pagination cache key
     ***********************************************************************************************/

    /**
     * The vertical room each line takes besides the font size: the line height.
     */
    public static int getHeightOffset() {
        // Returns the line height percent unchanged, so with the defaults this gives 100.
        return getLineHeight();
    }

    public static int getScreenWidth() {
        // Read from system resources, so the value reflects the default display metrics rather
        // than an activity's window.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

}
