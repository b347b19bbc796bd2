/*
 * Hands each call straight to the android.util.Log method of the same level and adds nothing; v
 * exists only with an explicit tag.
 */
package com.brareno.core.internal.util;

import android.util.Log;

/**
 * Static logger of the SDK core; calls without a tag use "pplus".
 */
public class PPLog {
	private static final String TAG = "pplus";

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * Logs only the throwable under the given tag, with no message text.
	 */
	public static void w(String tag, Throwable t) {
		Log.w(tag, t);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
