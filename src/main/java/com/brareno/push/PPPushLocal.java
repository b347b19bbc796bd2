package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushLocalImpl;

/**
 * 로컬푸시: alarms that post a notification at a given time.
 */
public interface PPPushLocal {

	void setPushAllow(boolean isAllow);

	boolean isPushAllow();

	/** intervalTime: milliseconds from now. */
	void registerPush(Context context, int pushId, long intervalTime, String jsonMessage);

	void cancelPush(Context context, int pushId);

	class Factory {
		private static PPPushLocal instance;

		public static synchronized PPPushLocal getInstance() {
			if (instance == null) {
				instance = new PPPushLocalImpl();
			}
			return instance;
		}
	}
}
