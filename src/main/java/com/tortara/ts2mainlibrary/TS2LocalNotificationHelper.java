package com.tortara.ts2mainlibrary;

import android.app.Activity;
import android.app.AlarmManager;

public class TS2LocalNotificationHelper {
	public static void InitializeNotification(Activity unityActivity) {
		LocalNotification.InitializeNotification(unityActivity);
	}
	/**
	 * duration is in seconds from now.
	 */
	public static void ReservePush(Activity unityActivity, int pushId, int duration, String message) {
		LocalNotification.SetLocalPush(unityActivity, pushId, duration, message);
	}

	public static void ReservePushEveryDay(Activity unityActivity, int hour, int minute, int second, String message){
		LocalNotification.SetLocalPushWithInterval(unityActivity, hour, minute, second, message, AlarmManager.INTERVAL_DAY);
	}

	public static void CancelPush(Activity unityActivity, int pushId) {
		LocalNotification.CancelLocalPush(unityActivity, pushId);
	}
}
