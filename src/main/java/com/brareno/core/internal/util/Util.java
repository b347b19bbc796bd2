/*
 * Static helpers used across the core; none keeps data between calls. The locale and identity
 * helpers only forward to PPDeviceUtil, using values read from the Android context.
 */
package com.brareno.core.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.brareno.device.model.LocalCd;
import com.brareno.device.util.PPDeviceUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Util {

	/** Hides the status and navigation bars (immersive sticky). */
	public static void FullScreencall(Activity activity) {
		View decorView = activity.getWindow().getDecorView();
		// IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again; the LAYOUT
		// flags lay content out as if the bars were absent.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** Key/value pairs: newMap("k1", v1, "k2", v2). */
	public static Map<String, Object> newMap(Object... keyValues) {
		// An odd count means the last key lacks its value: newMap("a", 1, "b") fails here instead
		// of reading past the end.
		if (keyValues.length % 2 != 0) {
			throw new IllegalArgumentException("key without value");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			// Each key must be a String or the cast throws ClassCastException; a repeated key
			// keeps the later value.
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	public static Map<String, Object> copyMap(Map<String, Object> src) {
		// Shallow copy: the new map shares its value objects with src.
		return new HashMap<String, Object>(src);
	}

	public static String encodeUrlInUTF8(String url) {
		try {
			// Form encoding turns spaces into + and / into %2F, so the whole url becomes one
			// parameter value.
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	/** versionName of this app, "" when unknown. */
	public static String getAppVersion(Context ctx) {
		try {
			String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The FCM server key arrives Base64-encoded in the register-token answer's fcmheader. */
	public static String getCustomFcmServerKey(String fcmHeader) {
		// Base64 is decoded to bytes, which are read as UTF-8; malformed Base64 makes
		// Base64.decode throw IllegalArgumentException.
		return new String(Base64.decode(fcmHeader, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	public static LocalCd getLocaleCode() {
		return PPDeviceUtil.getLocaleCode();
	}

	/** Salted hash of the app's stored uuid and the device's ANDROID_ID. */
	public static String getSaltSecureId(Context ctx) {
		return PPDeviceUtil.getUdid(PPDeviceUtil.getShareUuid(ctx),
				Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
