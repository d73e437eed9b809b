/*
 * Static access to one PrefsHelper store named "prefs-reader", which holds reader settings and
 * details of the last opened book. Each stored value has a Key constant giving its string name and
 * default. Each getter or setter reads or writes that name with the typed call that matches the
 * default's type. Brightness is the only value bounded on write.
 */
package com.evderio.ebookreader.readers.preferences;

import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.utils.UtilsMath;

public class ReaderPreferences {

    /**
     * Bounds that setBrightness clamps to.
     */
    public static final class Brightness {
        public static final float MAX_VALUE = 1;
        public static final float MIN_VALUE = 0.01f;
    }

    /**
     * Building each constant registers its default with prefs, so all defaults exist once Key is
     * first used. That first use happens inside this class's static methods, after the class has
     * set prefs.
     */
    private enum Key {
        SHOW_GUIDE("show-guide", true),
        SHOW_GUIDE_ON_EVERY_OPENING("show-guide-on-every-opening", false),
        /**
         * This default comes from a feature flag, read when Key is initialized.
         */
        DISABLE_EPUB_SCROLL("disable-epub-scroll", FeatureFlags.Controls.showZoom),
        /**
         * The boxed type of a default must suit its getter: -1 is an Integer read with getInt,
         * while -1L below is a Long read with getLong.
         */
        ROTATION_LOCK("rotation-lock", -1),
        BRIGHTNESS("brightness", .5f),
        BRIGHTNESS_AUTO("brightness-auto", true),
        FONT_SIZE("font-size", 100),
        VOLUME_BUTTONS_MODE("volume-buttons-mode", true),
        NIGHT_MODE("night-mode", false),
        LAST_BOOK_ID("last-book-id", -1L),
        LAST_BOOK_TITLE("last-book-title", "NO-TITLE"),
        LAST_BOOK_AUTHOR("last-book-author", "NO-AUTHOR"),
        LAST_BOOK_URL("last-book-url", "NO-URL"),
        LAST_BOOK_FILE_NAME("last-book-file-name", "NO-FILE"),
        SHOW_NOTES_EXPORT_HINT("show_notes_export_hint", true);

        /**
         * Name of the stored entry. Changing it makes the getters read a different entry from the
         * one already saved.
         */
        public String key;

        <T> Key(String key, T defaultValue) {
            this.key = key;
            prefs.registerDefault(key, defaultValue);
        }
    }

    private static PrefsHelper prefs = new PrefsHelper("prefs-reader");

    public static boolean isEpubScrollDisabled() {
        return prefs.getBoolean(Key.DISABLE_EPUB_SCROLL.key);
    }

    public static boolean isGuideShown() {
        return prefs.getBoolean(Key.SHOW_GUIDE.key);
    }

    public static boolean isGuideShownOnEveryOpening() {
        return prefs.getBoolean(Key.SHOW_GUIDE_ON_EVERY_OPENING.key);
    }

    public static float getBrightness() {
        return prefs.getFloat(Key.BRIGHTNESS.key);
    }

    public static boolean isBrightnessAuto() {
        return prefs.getBoolean(Key.BRIGHTNESS_AUTO.key);
    }

    /**
     * Night mode is stored as a boolean: true maps to NIGHT and false to DAY.
     */
    public static DayNightMode getNightMode() {
        return prefs.getBoolean(Key.NIGHT_MODE.key) ? DayNightMode.NIGHT : DayNightMode.DAY;
    }

    public static String getLastBookAuthor() {
        return prefs.getString(Key.LAST_BOOK_AUTHOR.key);
    }

    public static String getLastBookFileName() {
        return prefs.getString(Key.LAST_BOOK_FILE_NAME.key);
    }

    public static long getLastBookId() {
        return prefs.getLong(Key.LAST_BOOK_ID.key);
    }

    public static String getLastBookTitle() {
        return prefs.getString(Key.LAST_BOOK_TITLE.key);
    }

    public static String getLastBookUrl() {
        return prefs.getString(Key.LAST_BOOK_URL.key);
    }

    public static int getRotationLock() {
        return prefs.getInt(Key.ROTATION_LOCK.key);
    }

    public static boolean isNotesExportHintShown() { return prefs.getBoolean(Key.SHOW_NOTES_EXPORT_HINT.key); }

    public static boolean isVolumeButtonsMode() {
        return prefs.getBoolean(Key.VOLUME_BUTTONS_MODE.key);
    }

    /**
     * Clamps before storing, so 0 is saved as 0.01 and 1.5 as 1. Values written here therefore
     * read back within [0.01, 1].
     */
    public static void setBrightness(float brightness) {
        prefs.putFloat(Key.BRIGHTNESS.key, UtilsMath.clamp(brightness, Brightness.MIN_VALUE, Brightness.MAX_VALUE));
    }

    public static void setBrightnessAuto(boolean value) {
        prefs.putBoolean(Key.BRIGHTNESS_AUTO.key, value);
    }

    /**
     * Any mode other than NIGHT is stored as false and so reads back as DAY.
     */
    public static void setNightMode(DayNightMode mode) {
        prefs.putBoolean(Key.NIGHT_MODE.key, mode == DayNightMode.NIGHT);
    }

    public static void setEpubScrollDisabled(boolean value) {
        prefs.putBoolean(Key.DISABLE_EPUB_SCROLL.key, value);
    }

    public static void setLastBookAuthor(String author) {
        prefs.putString(Key.LAST_BOOK_AUTHOR.key, author);
    }

    public static void setLastBookFileName(String bookFileName) {
        prefs.putString(Key.LAST_BOOK_FILE_NAME.key, bookFileName);
    }

    public static void setLastBookId(long id) {
        prefs.putLong(Key.LAST_BOOK_ID.key, id);
    }

    public static void setLastBookTitle(String title) {
        prefs.putString(Key.LAST_BOOK_TITLE.key, title);
    }

    public static void setLastBookUrl(String url) {
        prefs.putString(Key.LAST_BOOK_URL.key, url);
    }

    public static void setRotationLock(int orientation) {
        prefs.putInt(Key.ROTATION_LOCK.key, orientation);
    }

    public static void setGuideShown(boolean isShown) {
        prefs.putBoolean(Key.SHOW_GUIDE.key, isShown);
    }

    public static void setGuideShownOnEveryOpening(boolean value) {
        prefs.putBoolean(Key.SHOW_GUIDE_ON_EVERY_OPENING.key, value);
    }

    public static void setNotesExportHintShown(boolean isShown) { prefs.putBoolean(Key.SHOW_NOTES_EXPORT_HINT.key, isShown); }

    public static void setVolumeButtonsMode(boolean value) {
        prefs.putBoolean(Key.VOLUME_BUTTONS_MODE.key, value);
    }
}
