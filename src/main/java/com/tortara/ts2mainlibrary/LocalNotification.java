package com.tortara.ts2mainlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import java.text.DateFormat;
import java.util.Calendar;

public class LocalNotification {
	@SuppressLint("WrongConstant")
	public static void InitializeNotification( Activity unityActivity) {
		// Channels exist only from API 26. Re-creating a channel with an existing id is allowed
		// and keeps the settings the user has changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel =
				new NotificationChannel(AlarmReceiver.NotificationChannelId, AlarmReceiver.NotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.BLUE);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{200, 200});
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}



	/**
	 * Broadcasts at once, with no alarm and no push id, so CancelLocalPush cannot stop it.
	 */
	public static void SetLocalPushNow(Activity unityActivity, String message) {
		Intent intent = new Intent(unityActivity, AlarmReceiver.class);
		intent.putExtra("Message", message);
		unityActivity.sendBroadcast(intent);
	}
	// 일회성 푸시
	@SuppressLint("WrongConstant")
    public static void SetLocalPush(Activity unityActivity,int pushId, int duration, String message) {
        // Negative delays are ignored. A delay of 0 schedules for the current time.
        if( duration < 0 )
            return;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, duration);
		Intent intent = new Intent(unityActivity, AlarmReceiver.class);
		intent.putExtra("Message", message);
        // pushId is the request code. Scheduling again with the same pushId updates the extras and
        // replaces the earlier alarm, because AlarmManager keys alarms by PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(unityActivity, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if( sender != null ) {
			AlarmManager am = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

	// 반복 푸시
	@SuppressLint("WrongConstant")
    public static void SetLocalPushWithInterval(Activity unityActivity, int hours, int minutes, int seconds, String message, long interval) {
		// Sets today's date with the given time. For example, at 21:00 a request for 09:00:00 is
		// moved to 09:00:00 the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, seconds);
		calendar.set(Calendar.MILLISECOND, 0);

		Calendar currentCalendar = Calendar.getInstance();

		// 만일 현재시간이 설정한 시간보다 더 크다. 즉 이전 시간이다.
		if (currentCalendar.compareTo(calendar) > 0 ) {
			// 다음날로 예약 날짜를 하나 증가시켜준다.
			calendar.add(Calendar.DATE, 1);
		}

		Intent intent = new Intent(unityActivity, AlarmReceiver.class);
		intent.putExtra("Message", message);
		// The request code is the hour, so two daily pushes at the same hour replace each other. A
		// one-shot push whose pushId equals that hour also shares this slot, and
		// CancelLocalPush(hours) cancels it.
		PendingIntent sender = PendingIntent.getBroadcast(unityActivity, hours, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if( sender != null ) {
			AlarmManager am = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, sender);
		}
    }

	// 등록된 푸시 삭제
	@SuppressLint("WrongConstant")
    public static void CancelLocalPush(Activity unityActivity,int pushId){
		Intent intent = new Intent(unityActivity, AlarmReceiver.class);
        // PendingIntent matching ignores extras, so this intent without "Message" still finds the
        // scheduled one. FLAG_UPDATE_CURRENT creates one if none matches, so cancel runs even when
        // nothing was scheduled.
        PendingIntent sender = PendingIntent.getBroadcast(unityActivity, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if( sender != null ) {
			AlarmManager am = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            // am.cancel removes the alarm, and sender.cancel invalidates the PendingIntent itself.
            sender.cancel();
        }
	}

	private static String MakeTimeFormat(Calendar calendar)
	{
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		DateFormat tf = DateFormat.getTimeInstance(DateFormat.LONG);
		df.setTimeZone(calendar.getTimeZone());
		tf.setTimeZone(calendar.getTimeZone());
		return df.format(calendar.getTime()) + " " + tf.format(calendar.getTime());
	}
}
