/*
 * Holds one push message and rebuilds its PushContainer whenever the message is replaced. Every
 * getter except getAlarm_id forwards to that container. Until setGCMMessage is called, it wraps an
 * empty JSON object.
 */
package com.brareno.google.android.gcm;

import android.content.Context;

import com.brareno.push.model.PushContainer;

import org.json.JSONObject;

/**
 * The notification settings of one push message, in the names the notification builders use.
 * The message is read by PushContainer (same JSON keys); only alarm_id is read here.
 */
public class PPGCMContainer {
	private final Context context;
	/**
	 * Kept beside push because getAlarm_id reads the raw JSON; both must describe the same
	 * message.
	 */
	private JSONObject msg = new JSONObject();
	private PushContainer push;

	public PPGCMContainer(Context context) {
		this.context = context;
		push = new PushContainer(context, msg);
	}

	public void setGCMMessage(JSONObject msg) {
		this.msg = msg;
		// Rebuilt here so the forwarding getters never read the previous message.
		push = new PushContainer(context, msg);
	}

	/** Notification id: "alarm_id", else the message id. */
	public String getAlarm_id() {
		// The fallback is built from push.getId() even when alarm_id is present; an empty alarm_id
		// string is returned unchanged.
		return msg.optString("alarm_id", String.valueOf(push.getId()));
	}

	public CharSequence getTitleForHtml() {
		return push.getTitleForHtml();
	}

	public CharSequence getContentForHtml() {
		return push.getContentForHtml();
	}

	public int getTitleColor() {
		return push.getTitleColor();
	}

	public int getContentColor() {
		return push.getContentColor();
	}

	public int getNotiBGColor() {
		return push.getNotifyBgColor();
	}

	public int[] getLight() {
		return push.getLights();
	}

	public long[] getVibrates() {
		return push.getVibrates();
	}

	public int getNotificationOptions() {
		return push.getDefaults();
	}

	public int getNotificationPriority() {
		return push.getPriority();
	}

	public String getNotificationLargeIcon() {
		return push.getGcmNotificationLargeIcon();
	}

	public String getBigImageURL() {
		return push.getBigImageUrl();
	}

	public boolean isExpandNoti() {
		return push.isExpandNoti();
	}

	public boolean getExpandText() {
		return push.isExpandText();
	}

	public boolean isOnGoing() {
		return push.isOnGoing();
	}

	public boolean autoCancel() {
		return push.isAutoCancel();
	}

	public boolean onlyAlertOnce() {
		return push.isOnlyAlertOnce();
	}
}
