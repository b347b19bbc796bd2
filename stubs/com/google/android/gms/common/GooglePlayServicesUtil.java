// Stand-in for Google Play services' GooglePlayServicesUtil: the notification asking the user to
// fix Play services.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class GooglePlayServicesUtil {
	private static final String CHANNEL_ID = "play_services";
	private static final int NOTIFICATION_ID = 39789;

	/** Posts a notification for a user-resolvable error code; other codes are ignored. */
	@SuppressWarnings("deprecation")
	public static void showErrorNotification(int errorCode, Context context) {
		if (!GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle("Google Play services error " + errorCode)
				.setContentText("This app won't run without Google Play services.").setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
