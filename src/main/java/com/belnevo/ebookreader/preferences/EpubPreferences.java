/*
 * Keeps the reader's display and input settings in one private SharedPreferences file, with each
 * enum constant's name as its key. Each getter asks SharedPreferences for the stored value and
 * passes the matching entry of the static defaults map as the fallback. Each setter writes one key
 * and commits synchronously. Text and background colors each have a day slot and a night slot, and
 * the current night-mode flag picks which slot is read or written. init must run before any getter
 * or setter, since they dereference the result of getSharedPreferences or getEditor.
 */
package com.belnevo.ebookreader.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import java.util.HashMap;

public class EpubPreferences {
    public static final String EPUB_PREFERENCES_NAME = "EpubSharedPreferences";

    /**
     * Fallback value for each key. Each value's boxed type must match the cast in its getter
     * (Boolean, Integer or Float), or that getter throws ClassCastException.
     */
    private static final HashMap<Key, Object> sInitValues = new HashMap<EpubPreferences.Key, Object>();
    /**
     * Set only by init and held for the life of the process; the whole class reads preferences
     * through it.
     */
    private static Context sContext;

    /**
     * name() of each constant is the stored preference key, so renaming a constant leaves values
     * already saved under the old name unread.
     */
    private enum Key {
        //Light/Night mode
        NIGHT_MODE,

        //User screen settings
        ROTATION_LOCK, //an ActivityInfo.SCREEN_ORIENTATION_* value
        BRIGHTNESS,
        BRIGHTNESS_AUTO,

        //User reading environment settings
        TEXT_COLOR,
        BACKGROUND_COLOR,
        NIGHT_TEXT_COLOR,
        NIGHT_BACKGROUND_COLOR,
        FONT_TYPE,
        FONT_SIZE,
        VOLUME_BUTTONS_MODE,
    }

    static {
        sInitValues.put(Key.NIGHT_MODE, false);
        sInitValues.put(Key.ROTATION_LOCK, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        sInitValues.put(Key.BRIGHTNESS, 0.5f);
        sInitValues.put(Key.BRIGHTNESS_AUTO, true);
        sInitValues.put(Key.TEXT_COLOR, Color.BLACK);
        sInitValues.put(Key.BACKGROUND_COLOR, Color.WHITE);
        sInitValues.put(Key.NIGHT_TEXT_COLOR, Color.WHITE);
        sInitValues.put(Key.NIGHT_BACKGROUND_COLOR, Color.BLACK);
        sInitValues.put(Key.FONT_TYPE, 0);
        // Stored as a Float because getFontSize casts the default to Float for getFloat; for
        // example, 100 becomes 100.0f, whereas a boxed Integer would fail that cast.
        sInitValues.put(Key.FONT_SIZE, (float) EpubConstants.FontSize.DEFAULT);
        sInitValues.put(Key.VOLUME_BUTTONS_MODE, true);
    }

    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Returns null until init has supplied a Context.
     */
    public static SharedPreferences getSharedPreferences() {
        if (sContext != null) {
            return sContext.getSharedPreferences(EPUB_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    public static SharedPreferences.Editor getEditor() {
        if (sContext != null) {
            return sContext.getSharedPreferences(EPUB_PREFERENCES_NAME, Activity.MODE_PRIVATE).edit();
        } else {
            return null;
        }
    }

    public static boolean getNightMode() {
        return getSharedPreferences().getBoolean(Key.NIGHT_MODE.name(), (Boolean) sInitValues.get(Key.NIGHT_MODE));
    }

    public static void setNightMode(boolean nightMode) {
        // commit() writes to disk on the calling thread before returning; its success flag is not
        // checked.
        getEditor().putBoolean(Key.NIGHT_MODE.name(), nightMode).commit();
    }

    public static int getRotationLock() {
        return getSharedPreferences().getInt(Key.ROTATION_LOCK.name(), (Integer) sInitValues.get(Key.ROTATION_LOCK));
    }

    public static void setRotationLock(int orientation) {
        getEditor().putInt(Key.ROTATION_LOCK.name(), orientation).commit();
    }

    public static float getBrightness() {
        return getSharedPreferences().getFloat(Key.BRIGHTNESS.name(), (Float) sInitValues.get(Key.BRIGHTNESS));
    }

    public static void setBrightness(float brightness) {
        getEditor().putFloat(Key.BRIGHTNESS.name(), brightness).commit();
    }

    public static boolean getBrightnessAuto() {
        return getSharedPreferences().getBoolean(Key.BRIGHTNESS_AUTO.name(), (Boolean) sInitValues.get(Key.BRIGHTNESS_AUTO));
    }

    public static void setBrightnessAuto(boolean auto) {
        getEditor().putBoolean(Key.BRIGHTNESS_AUTO.name(), auto).commit();
    }

    /**
     * The night-mode flag is read first to pick the slot; for example, with night mode on and
     * nothing stored, NIGHT_TEXT_COLOR's default Color.WHITE is returned.
     */
    public static int getTextColor() {
        final Key key;
        if (getNightMode()) {
            key = Key.NIGHT_TEXT_COLOR;
        } else {
            key = Key.TEXT_COLOR;
        }
        return getSharedPreferences().getInt(key.name(), (Integer) sInitValues.get(key));
    }

    /**
     * Writes only the slot for the current mode, so setting a night color leaves the day color
     * unchanged and vice versa.
     */
    public static void setTextColor(int color) {
        final Key key = getNightMode() ? Key.NIGHT_TEXT_COLOR : Key.TEXT_COLOR;
        getEditor().putInt(key.name(), color).commit();
    }

    public static int getBackgroundColor() {
        final Key key;
        if (getNightMode()) {
            key = Key.NIGHT_BACKGROUND_COLOR;
        } else {
            key = Key.BACKGROUND_COLOR;
        }
        return getSharedPreferences().getInt(key.name(), (Integer) sInitValues.get(key));
    }

    /**
     * Same slot choice as getBackgroundColor: the night-mode flag decides which key is
     * overwritten.
     */
    public static void setBackgroundColor(int color) {
        final Key key = getNightMode() ? Key.NIGHT_BACKGROUND_COLOR : Key.BACKGROUND_COLOR;
        getEditor().putInt(key.name(), color).commit();
    }

    public static int getFontType() {
        return getSharedPreferences().getInt(Key.FONT_TYPE.name(), (Integer) sInitValues.get(Key.FONT_TYPE));
    }

    public static void setFontType(int fontType) {
        getEditor().putInt(Key.FONT_TYPE.name(), fontType).commit();
    }

    public static float getFontSize() {
        return getSharedPreferences().getFloat(Key.FONT_SIZE.name(), (Float) sInitValues.get(Key.FONT_SIZE));
    }

    public static void setFontSize(float fontSize) {
        getEditor().putFloat(Key.FONT_SIZE.name(), fontSize).commit();
    }

    public static boolean getVolumeButtonsMode() {
        return getSharedPreferences().getBoolean(Key.VOLUME_BUTTONS_MODE.name(), (Boolean) sInitValues.get(Key.VOLUME_BUTTONS_MODE));
    }

    public static void setVolumeButtonsMode(boolean volumeButtonsMode) {
        getEditor().putBoolean(Key.VOLUME_BUTTONS_MODE.name(), volumeButtonsMode).commit();
    }
}
