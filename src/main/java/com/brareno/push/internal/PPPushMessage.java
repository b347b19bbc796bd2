/*
 * Wraps one incoming push message and turns it into a system notification. The constructor parses
 * the JSON into a PushContainer. generateNotification then clears any earlier notification with
 * the same tag and id, creates the channel when needed, and applies sound, vibration, light and
 * behaviour settings. It also attaches a tap intent carrying getPushInfo, builds the content view
 * inside a PPTask and posts the result from its onSuccess. showBadge separately updates the
 * launcher badge count from the container's badge fields.
 */
package com.brareno.push.internal;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brareno.PPReceiver;
import com.brareno.badge.PPBadge;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.task.PPTask;
import com.brareno.core.internal.util.PPLog;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.push.PPPushService;
import com.brareno.push.model.PushContainer;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class PPPushMessage {
	/**
	 * One channel id serves every notification, so the importance set when the channel is first
	 * created applies to all later pushes.
	 */
	static final String CHANNEL_ID = "nwz_notify";

	private final PushContainer pushContainer;
	private final Context mContext;
	/**
	 * Written into the click info as "from"; clickPush stores a click id only when this is
	 * "remote".
	 */
	private final String mFrom; // 로컬인지 원격인지

	private static PPLogger logger = PPLoggerManager.getLogger(PPPushService.class);

	PPPushMessage(Context context, String from, String message) throws JSONException {
		mContext = context;
		mFrom = from;
		pushContainer = new PushContainer(mContext, new JSONObject(message));
	}

	boolean isAvailable() {
		return pushContainer.isAvailable();
	}

	String getPushType() {
		return pushContainer.getType();
	}

	void showBadge() {
		// A badge value of 0 leaves the count untouched; with incr set the current count goes up
		// by one (3 becomes 4), otherwise the count is set to the message's badge value.
		if (pushContainer.getBadge() == 0) {
			return;
		}
		if (pushContainer.isIncr()) {
			int count = PPBadge.Factory.getInstance().getBadgeCount();
			count += 1;
			PPBadge.Factory.getInstance().setBadgeCount(mContext, count, 0);
		} else {
			PPBadge.Factory.getInstance().setBadgeCount(mContext, pushContainer.getBadge(), 0);
		}
	}

	/**
	 * A put failure is printed and the partly filled object is still returned.
	 */
	JSONObject getPushInfo() {
		JSONObject json = new JSONObject();
		try {
			json.put("from", mFrom);
			json.put("id", pushContainer.getId());
			json.put("type", pushContainer.getType());
			json.put("title", pushContainer.getTitleForHtml());
			json.put("content", pushContainer.getContentForHtml());
			json.put("url", pushContainer.getUrl());
			json.put("extra_info", pushContainer.getExtraInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	void generateNotification(PPGCMContainer msg) {
		try {
			final NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The tag "<package>:<type>" plus the numeric alarm id identify the notification, so a
			// newer push with the same pair replaces the older one; a non-numeric alarm id throws
			// here and the push is only logged.
			String tag = mContext.getPackageName() + ":" + pushContainer.getType();
			int alarm_id = Integer.parseInt(msg.getAlarm_id());
			notificationManager.cancel(tag, alarm_id);


			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				PPLog.e("setChannel 시작");
				setChannel(notificationManager, CHANNEL_ID, msg);

				builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
			}else{
				builder = new NotificationCompat.Builder(mContext);
			}

			setNotifyDefaults(builder);
			setContentIntent(builder);
			setNotifyConfigure(builder);

			// setNotifyView runs in doWork, and onSuccess posts the built notification under the
			// same tag and id cancelled above.
			new PPTask<NotificationCompat.Builder, Notification>(new PPCallbackAdapter<Notification>()) {
				@Override
				protected Notification doWork(NotificationCompat.Builder builder) throws PPException {
					return setNotifyView(builder);
				}

				@Override
				protected void onSuccess(Notification notification) {
					notificationManager.notify(tag, alarm_id, notification);
				}
			}.execute(builder);
		} catch (Exception e) {
			logger.e("MessageReceived : ", e);
		}

	}

	private void setNotifyDefaults(final NotificationCompat.Builder builder) {
		builder.setDefaults(pushContainer.getDefaults());

		// sound
		if ((pushContainer.getDefaults() | Notification.DEFAULT_SOUND) == pushContainer.getDefaults()) {
			// getIdentifier returns 0 when the app has no such raw resource, in which case the
			// system default sound from setDefaults stays in effect.
			int resId = mContext.getResources().getIdentifier("gcm_notification_sound", "raw", mContext.getPackageName());
			if (resId != 0) {
				builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId));
			}
		}

		// vibration
		if ((pushContainer.getDefaults() | Notification.DEFAULT_VIBRATE) == pushContainer.getDefaults()) {
			if (hasPermission(mContext, "android.permission.VIBRATE")) {
				if (pushContainer.getVibrates() != null) {
					builder.setVibrate(pushContainer.getVibrates());
				}
			} else {
				// Without the VIBRATE permission, the vibrate bit is cleared from the defaults
				// instead of setting a pattern.
				builder.setDefaults(pushContainer.getDefaults() & ~Notification.DEFAULT_VIBRATE);
			}
		}

		// light
		if ((pushContainer.getDefaults() | Notification.DEFAULT_LIGHTS) == pushContainer.getDefaults()) {
			int[] lights = pushContainer.getLights();
			if (lights != null) {
				// The three values go to setLights as colour, on time and off time in
				// milliseconds.
				builder.setLights(lights[0], lights[1], lights[2]);
			}
		}
	}

	private void setContentIntent(NotificationCompat.Builder builder) throws JSONException {
		Intent intent = new Intent(mContext, PPReceiver.class);
		intent.setAction(PPPushImpl.ACTION_PUSH_CLICK);
		intent.putExtra("push_click_info", getPushInfo().toString());
		// Using the type's hash as request code with FLAG_UPDATE_CURRENT makes pushes of the same
		// type share one PendingIntent, so the newest push's click info replaces the older extras.
		int requestCode = pushContainer.getType().hashCode();
		builder.setContentIntent(PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private void setNotifyConfigure(NotificationCompat.Builder builder) {
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(pushContainer.isOnGoing());
		builder.setAutoCancel(pushContainer.isAutoCancel());
		builder.setOnlyAlertOnce(pushContainer.isOnlyAlertOnce());
		builder.setPriority(pushContainer.getPriority());
	}

	private Notification setNotifyView(NotificationCompat.Builder builder) {
		builder.setTicker(pushContainer.getTitleForHtml());
		builder.setContentTitle(pushContainer.getTitleForHtml());
		builder.setContentText(pushContainer.getContentForHtml());

		int smallIconId = mContext.getResources().getIdentifier("gcm_notification_icon", "drawable",
				mContext.getPackageName());
		builder.setSmallIcon(smallIconId);

		Bitmap largeIcon = getBitmapByUri(pushContainer.getGcmNotificationLargeIcon(), "gcm_notification_large_icon");

		// When no drawable named gcm_notification_large_icon can be decoded, the app icon is used
		// instead.
		if (largeIcon == null) {
			largeIcon = PPAppUtil.getAppIcon(mContext);
		}
		builder.setLargeIcon(largeIcon);
		// Unless the container asks for an expanded notification, the standard layout is built;
		// the custom RemoteViews below is used only for expanded ones.
		if (!pushContainer.isExpandNoti()) {
			return builder.build();
		}
		RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.pp_gcm_notification_normal);
		Date now = new Date();
		remoteViews.setImageViewBitmap(R.id.pp_gcm_normal_background,
				convertColorToBitmap(pushContainer.getNotifyBgColor()));
		remoteViews.setImageViewBitmap(R.id.pp_gcm_normal_large_icon, largeIcon);
		remoteViews.setTextViewText(R.id.pp_gcm_normal_title, pushContainer.getTitleForHtml());
		// 공백을 줄바꿈 없는 공백으로 치환
		String content = pushContainer.getContentForHtml().toString().replace(" ", "\u00A0");
		remoteViews.setTextViewText(R.id.pp_gcm_normal_content, content);
		// Passes the current time to the date view through its setTime method.
		remoteViews.setLong(R.id.pp_gcm_normal_date, "setTime", now.getTime());
		remoteViews.setTextColor(R.id.pp_gcm_normal_title, pushContainer.getTitleColor());
		remoteViews.setTextColor(R.id.pp_gcm_normal_content, pushContainer.getContentColor());
		remoteViews.setTextColor(R.id.pp_gcm_normal_date, pushContainer.getContentColor());
		builder.setContent(remoteViews);
		return builder.build();
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void setChannel(NotificationManager notificationManager, String channelId, PPGCMContainer msg) {
		if (notificationManager.getNotificationChannel(channelId) != null)
			return;
		// Adds 3 to the message priority to get the channel importance, so priority 0 gives 3, 1
		// gives 4 and 2 gives 5; since the method returns early once the channel exists, later
		// priorities do not change it.
		int importance = msg.getNotificationPriority() + 3;
		NotificationChannel channel =
				new NotificationChannel(channelId, "Game", importance); // PriorityMAX = 5,
																				// PriorityHigh =
																				// 4,
																				// PriorityDefalut
																				// = 3 ,
																				// PriorityLow = 2

		channel.enableVibration(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.setShowBadge(true);

		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Only the resource name is used to find the bitmap; an empty name returns null.
	 */
	private Bitmap getBitmapByUri(String url, String resourceName) {
		if (TextUtils.isEmpty(url)) {
		}
		if (!TextUtils.isEmpty(resourceName)) {
			int resId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
			return BitmapFactory.decodeResource(mContext.getResources(), resId);
		}
		return null;
	}

	/**
	 * Builds a 1x1 RGB_565 bitmap of the colour, so alpha is dropped and 0x80FF0000 becomes opaque
	 * red; a colour of 0 returns null, leaving the background image empty.
	 */
	private Bitmap convertColorToBitmap(int color) {
		if (color != 0) {
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			bitmap.setPixel(0, 0, Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
			return bitmap;
		}
		return null;
	}

	private static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

}
