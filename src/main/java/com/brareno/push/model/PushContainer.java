package com.brareno.push.model;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * One push message (local or remote) read from its JSON. FCM data values are all strings, so
 * numbers and flags are read from their string form as well. Keys:
 * id, type, title, content (HTML), url, extra_info, badge, badge_incr, title_color,
 * content_color, bg_color ("#RRGGBB"), lights ("#AARRGGBB,onMs,offMs"), vibrates ("0,300,200"),
 * priority (-2..2), defaults (Notification.DEFAULT_* bits), large_icon, big_image (URLs),
 * expand, expand_text, ongoing, auto_cancel, only_alert_once (true/false or Y/N).
 */
public class PushContainer {
	private final Context context;
	private final JSONObject json;

	public PushContainer(Context context, JSONObject json) {
		this.context = context;
		this.json = json;
	}

	/** A message without content is not shown. */
	public boolean isAvailable() {
		return !TextUtils.isEmpty(json.optString("content"));
	}

	public long getId() {
		return json.optLong("id");
	}

	public String getType() {
		return json.optString("type", "normal");
	}

	/** Without a title the app's name is used. */
	public CharSequence getTitleForHtml() {
		String title = json.optString("title");
		if (TextUtils.isEmpty(title)) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager());
		}
		return fromHtml(title);
	}

	public CharSequence getContentForHtml() {
		return fromHtml(json.optString("content"));
	}

	public String getUrl() {
		return json.optString("url");
	}

	public String getExtraInfo() {
		return json.optString("extra_info");
	}

	public int getBadge() {
		return json.optInt("badge");
	}

	/** true: the badge goes up by one instead of being set to getBadge(). */
	public boolean isIncr() {
		return flag("badge_incr", false);
	}

	public int getTitleColor() {
		return color(json.optString("title_color"), Color.BLACK);
	}

	public int getContentColor() {
		return color(json.optString("content_color"), Color.DKGRAY);
	}

	/** 0: no background. */
	public int getNotifyBgColor() {
		return color(json.optString("bg_color"), 0);
	}

	/** ARGB colour, on ms, off ms; null when not given or malformed. */
	public int[] getLights() {
		String[] p = json.optString("lights").split(",");
		if (p.length != 3) {
			return null;
		}
		try {
			return new int[] { Color.parseColor(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** null when not given or malformed. */
	public long[] getVibrates() {
		String v = json.optString("vibrates");
		if (TextUtils.isEmpty(v)) {
			return null;
		}
		String[] p = v.split(",");
		long[] pattern = new long[p.length];
		try {
			for (int i = 0; i < p.length; i++) {
				pattern[i] = Long.parseLong(p[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return pattern;
	}

	/** NotificationCompat priority; kept within -2..2 because the channel importance is priority + 3. */
	public int getPriority() {
		return Math.max(NotificationCompat.PRIORITY_MIN, Math.min(NotificationCompat.PRIORITY_MAX, json.optInt("priority")));
	}

	public int getDefaults() {
		return json.optInt("defaults", Notification.DEFAULT_ALL);
	}

	/** URL of the large icon; empty: the bundled gcm_notification_large_icon. */
	public String getGcmNotificationLargeIcon() {
		return json.optString("large_icon");
	}

	public String getBigImageUrl() {
		return json.optString("big_image");
	}

	public boolean isExpandNoti() {
		return flag("expand", false);
	}

	public boolean isExpandText() {
		return flag("expand_text", false);
	}

	public boolean isOnGoing() {
		return flag("ongoing", false);
	}

	public boolean isAutoCancel() {
		return flag("auto_cancel", true);
	}

	public boolean isOnlyAlertOnce() {
		return flag("only_alert_once", false);
	}

	private boolean flag(String key, boolean def) {
		String v = json.optString(key, Boolean.toString(def));
		return "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
	}

	private static int color(String value, int def) {
		if (TextUtils.isEmpty(value)) {
			return def;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	@SuppressWarnings("deprecation")
	private static CharSequence fromHtml(String html) {
		return Html.fromHtml(html);
	}
}
