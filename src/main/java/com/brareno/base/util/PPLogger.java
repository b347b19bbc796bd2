package com.brareno.base.util;

import android.util.Log;

/**
 * Logger for one class; messages are printf-style formats (used as is when no args are given).
 */
public class PPLogger {
	private final String tag;

	public PPLogger(String tag) {
		this.tag = tag;
	}

	private static String format(String format, Object... args) {
		return args == null || args.length == 0 ? format : String.format(format, args);
	}

	public void d(String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public void i(String format, Object... args) {
		Log.i(tag, format(format, args));
	}

	public void w(String format, Object... args) {
		Log.w(tag, format(format, args));
	}

	public void w(String message, Throwable t) {
		Log.w(tag, message, t);
	}

	public void w(Throwable t) {
		Log.w(tag, t);
	}

	public void e(String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public void e(String message, Throwable t) {
		Log.e(tag, message, t);
	}

	public void e(Throwable t) {
		Log.e(tag, String.valueOf(t), t);
	}
}
