package com.brareno.base;

import android.content.Context;

/**
 * Holds the application context for the SDK's static helpers (caches, device ids).
 */
public class PPBase {
	private static Context appContext;

	public static void initialize(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	public static Context getAppContext() {
		return appContext;
	}
}
