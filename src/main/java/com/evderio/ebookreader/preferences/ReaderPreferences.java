package com.evderio.ebookreader.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.belnevo.ebookreader.preferences.EpubPreferences;

import java.util.HashMap;

/**
 * Static holder for reader settings. Each setter writes to this app's own preference file and then
 * mirrors the value into EpubPreferences.
 */
public class ReaderPreferences {

	/**
	 * Set only by init(). Until then getSharedPreferences() and getEditor() return null, so every
	 * getter and setter below throws NullPointerException.
	 */
	private static Context sContext;

	/**
	 * The constants' name() strings are the stored preference keys. Renaming a constant orphans
	 * any value already saved under the old name.
	 */
	private enum Key {
		NIGHT_MODE,
		ROTATION_LOCK,
		BRIGHTNESS,
		BRIGHTNESS_AUTO
	}

	private final static float BRIGHTNESS_MIN = 1.0f;
	private final static float BRIGHTNESS_MAX = 100.0f;

	/**
	 * The getters unbox these defaults with casts to Boolean, Integer and Float. Each entry must
	 * keep exactly that boxed type: writing 0.5 instead of 0.5f would store a Double and make
	 * getBrightness() throw ClassCastException.
	 */
	private final static HashMap<Key, Object> sInitValues = new HashMap<Key, Object>();

	static {
		sInitValues.put(Key.NIGHT_MODE, false);
		sInitValues.put(Key.ROTATION_LOCK, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		sInitValues.put(Key.BRIGHTNESS, 0.5f);
		sInitValues.put(Key.BRIGHTNESS_AUTO, true);
	}

	/**
	 * Must run before any other method here. It also initialises EpubPreferences so the mirrored
	 * writes in the setters have somewhere to go.
	 */
	public static void init(Context context) {
		sContext = context;

		EpubPreferences.init(context);
	}

	/**
	 *
	 * @return SharedPreferences instance
	 */
	public static SharedPreferences getSharedPreferences() {
		// The getters and setters all go through this same file name, so changing it drops every
		// stored setting.
		return sContext != null ? sContext.getSharedPreferences("Already Run", Context.MODE_PRIVATE) : null;
	}

	/**
	 *
	 * @return SharedPreferences Editor
	 */
	public static SharedPreferences.Editor getEditor() {
		return sContext != null ? sContext.getSharedPreferences("Already Run", Context.MODE_PRIVATE).edit() : null;
	}

	/****************************************************** SETTINGS *****************************/

	/**
	 * getNightMode will valutes current night mode value
	 * @return true - is night mode, false - is normal mode
	 */
	public static boolean getNightMode() {
		return getSharedPreferences().getBoolean(Key.NIGHT_MODE.name(),
				(Boolean) sInitValues.get(Key.NIGHT_MODE));
	}

	/**
	 * setNightMode will set the night mode settings
	 * @param nightMode night mode setting, true - is night mode, false - normal mode
	 */
	public static void setNightMode(boolean nightMode) {
		// commit() writes synchronously before the value is passed on to EpubPreferences, so both
		// stores hold the new value when this returns.
		getEditor().putBoolean(Key.NIGHT_MODE.name(), nightMode).commit();

		EpubPreferences.setNightMode(nightMode);
	}

	/**
	 * getRotationLock is valuates saved value for screen orientation
	 * @return orientation
	 */
	public static int getRotationLock() {
		return getSharedPreferences().getInt(Key.ROTATION_LOCK.name(),
				(Integer) sInitValues.get(Key.ROTATION_LOCK));
	}

	/**
	 * setRotationLock will set value for screen rotation
	 * @param orientation
	 */
	public static void setRotationLock(int orientation) {
		getEditor().putInt(Key.ROTATION_LOCK.name(), orientation).commit();

		EpubPreferences.setRotationLock(orientation);
	}

	public static float getBrightness() {
		return getSharedPreferences().getFloat(Key.BRIGHTNESS.name(),
				(Float) sInitValues.get(Key.BRIGHTNESS));
	}

	public static void setBrightness(float brightness) {
		getEditor().putFloat(Key.BRIGHTNESS.name(), brightness).commit();

		EpubPreferences.setBrightness(brightness);
	}

	/**
	 * getBrightnessAuto will valuates is brightness is auto value
	 * @return
	 */
	public static boolean getBrightnessAuto() {
		return getSharedPreferences().getBoolean(Key.BRIGHTNESS_AUTO.name(),
				(Boolean) sInitValues.get(Key.BRIGHTNESS_AUTO));
	}

	/**
	 * setBrightnessAuto will set brightness auto setting
	 * @param auto true - is auto, false - is not
	 */
	public static void setBrightnessAuto(boolean auto) {
		getEditor().putBoolean(Key.BRIGHTNESS_AUTO.name(), auto).commit();

		EpubPreferences.setBrightnessAuto(auto);
	}

}
