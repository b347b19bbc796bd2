package com.brareno.ui.internal;

import android.content.Context;

/**
 * Resolves the app's resources by name (the game's resources are not compiled into the SDK).
 */
public class ResourceUtil {

	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * 0 when there is no such resource. A null context uses the one given to init.
	 */
	public static int getId(Context context, String name, String type) {
		Context ctx = context != null ? context : appContext;
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
