package com.tortara.ts2mainlibrary;

import android.app.Activity;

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
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in an int and is widened to the
		// long interval.
		LocalNotification.SetLocalPushWithInterval(unityActivity, hour, minute, second, message, 24 * 60 * 60 * 1000);
	}

	public static void CancelPush(Activity unityActivity, int pushId) {
		LocalNotification.CancelLocalPush(unityActivity, pushId);
	}
}
