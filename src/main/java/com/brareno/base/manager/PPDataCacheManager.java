package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brareno.base.PPBase;

/**
 * Key/value store of the SDK, kept in SharedPreferences of PPBase's context so values survive a
 * process restart. PPBase.initialize must have run first.
 */
public class PPDataCacheManager {
	private static final String PREF_NAME = "pp_data_cache";

	private static SharedPreferences prefs() {
		return PPBase.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static long getLong(String key, long defaultValue) {
		return prefs().getLong(key, defaultValue);
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).apply();
	}

	public static void remove(String key) {
		prefs().edit().remove(key).apply();
	}

	public static void clear() {
		prefs().edit().clear().apply();
	}
}
