package com.tortara.ts2mainlibrary;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Each posted notification takes the next id from this counter, so a new alarm never replaces
	 * an earlier notification. The counter starts again at 0 whenever the process restarts.
	 */
	private static final AtomicInteger uniqueId = new AtomicInteger(0);

	/**
	 * Must match the channel created in LocalNotification.InitializeNotification, which registers
	 * this id and name.
	 */
	public static final String NotificationChannelId ="tstop_01"; // 의미없는 id
	public static final String NotificationChannelName ="Tapsonic TOP"; // 채널명
	@SuppressLint("WrongConstant")
	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();

		String message = intent.getStringExtra("Message");
		int resIdAppName = res.getIdentifier("app_name", "string", context.getPackageName());
		String app_title = res.getString(resIdAppName);
		Notification notification;

		Notification.Builder builder = new Notification.Builder(context)
			.setContentIntent(PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE))
			.setAutoCancel(true)
			.setContentTitle(app_title)
			.setContentText(message)
			.setTicker(message)
			.setStyle(new Notification.BigTextStyle().bigText(message))
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		int largeIconId = res.getIdentifier("app_icon", "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, so the large icon is then left
		// unset.
		if (largeIconId != 0) {
			Bitmap iconImage = BitmapFactory.decodeResource(res, largeIconId);
			builder.setLargeIcon(iconImage);
		}
		int smallIconId = res.getIdentifier("gcm_notification_icon", "drawable", context.getPackageName());
		// Same 0-means-missing rule: the small icon is set only when this drawable exists.
		if (smallIconId != 0) {
			builder.setSmallIcon(smallIconId);
		}
		// setChannelId and notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(NotificationChannelId);

		}

		notification = builder.build();


		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// incrementAndGet makes the first id 1, not 0.
		notificationManager.notify(uniqueId.incrementAndGet(), notification);
	}
}
