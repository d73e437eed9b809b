/*
 * Wraps one named, private SharedPreferences file with typed getters and setters. Defaults
 * registered per key in an in-memory map are returned when the key is absent or when no
 * application context has been set. The context is static and shared by every instance, so
 * setAppContext must run before reads or writes reach storage. Until then getters return the
 * registered defaults and putters do nothing. Each getter casts the registered default to its own
 * type, so a key must be registered with a value of the matching boxed type before it is read.
 */
package com.evderio.ebookreader.readers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PrefsHelper {

	/**
	 * Shared by all instances, so one setAppContext call enables storage for every PrefsHelper.
	 */
	private static Context appContext;
	private final String prefsName;
	/**
	 * Defaults only; the values that are stored live in SharedPreferences, and this map is never
	 * updated by the put methods.
	 */
	private final Map<String, Object> values = new HashMap<>();


	public PrefsHelper(String prefsName){
		this.prefsName = prefsName;
	}

	public static void setAppContext(Context context) {
		appContext = context;
	}

	/**
	 * A later call with the same key replaces the earlier default.
	 */
	public void registerDefault(String key, Object value) {
		values.put(key, value);
	}

	public SharedPreferences.Editor getEditor() {
		return appContext != null ? appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit() : null ;
	}

	public boolean getBoolean(String key) {
		final SharedPreferences prefs = getPreferences();
		// An unregistered key gives null, and unboxing it throws NullPointerException; a default
		// registered as another boxed type throws ClassCastException.
		boolean defaultValue = (boolean)values.get(key);
		return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
	}

	public float getFloat(String key) {
		final SharedPreferences prefs = getPreferences();
		// Registering 1 (an Integer) instead of 1f fails this cast with ClassCastException.
		float defaultValue = (float) values.get(key);
		return prefs == null ? defaultValue : prefs.getFloat(key, defaultValue);
	}

	public int getInt(String key) {
		final SharedPreferences prefs = getPreferences();
		int defaultValue = (int) values.get(key);
		return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
	}

	public long getLong(String key) {
		final SharedPreferences prefs = getPreferences();
		long defaultValue = (long) values.get(key);
		return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
	}

	public String getString(String key) {
		final SharedPreferences prefs = getPreferences();
		String defaultValue = (String) values.get(key);
		return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
	}

	/**
	 * Returns null until setAppContext has been called, which is the case every getter falls back
	 * on.
	 */
	public SharedPreferences getPreferences() {
		return appContext != null ? appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : null;
	}

	public void putBoolean(String key, boolean value) {
		final SharedPreferences.Editor editor = getEditor();
		if(editor != null) {
			// commit writes synchronously on the calling thread, and its success result is
			// discarded.
			editor.putBoolean(key, value).commit();
		}
	}

	public void putFloat(String key, float value) {
		SharedPreferences.Editor editor = getEditor();
		if(editor != null) {
			editor.putFloat(key, value).commit();
		}
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = getEditor();
		if(editor != null) {
			editor.putInt(key, value).commit();
		}
	}

	public void putLong(String key, long value) {
		SharedPreferences.Editor editor = getEditor();
		if(editor != null) {
			editor.putLong(key, value).commit();
		}
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = getEditor();
		if(editor != null) {
			editor.putString(key, value).commit();
		}
	}

}
