package com.brareno.push;

import android.content.Context;

import com.brareno.core.PPCallbackAdapter;
import com.brareno.push.internal.PPPushRemoteImpl;

/**
 * 원격푸시 (FCM): token and topics.
 */
public interface PPPushRemote {

	/** The callback gets the token on the main thread, only when one was issued. */
	void requestFcmToken(Context context, PPCallbackAdapter<String> callback);

	void subscribeToTopic(String topic);

	void unsubscribeFromTopic(String topic);

	boolean isPushAllow();

	class Factory {
		private static PPPushRemote instance;

		public static synchronized PPPushRemote getInstance() {
			if (instance == null) {
				instance = new PPPushRemoteImpl();
			}
			return instance;
		}
	}
}
