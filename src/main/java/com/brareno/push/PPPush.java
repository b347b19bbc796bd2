/*
 * Declares notification cancelling and click-info lookup; Factory lazily creates one shared
 * PPPushImpl under a lock and returns it on every call.
 */
package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushImpl;

/**
 * 푸시 (notifications shown and clicked)
 */
public interface PPPush {

	void cancelNotification(Context context, String pushType);

	String getPushClickInfo();

	class Factory {
		private static PPPush instance;

		public static synchronized PPPush getInstance() {
			if (instance == null) {
				instance = new PPPushImpl();
			}
			return instance;
		}
	}
}
