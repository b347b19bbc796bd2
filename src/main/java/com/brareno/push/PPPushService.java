package com.brareno.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.push.internal.PPPushImpl;

import org.json.JSONObject;

/**
 * Receives FCM messages. The data map is the push JSON (see PushContainer), handed on as a
 * "remote" push.
 */
public class PPPushService extends FirebaseMessagingService {

	private static PPLogger logger = PPLoggerManager.getLogger(PPPushService.class);

	@Override
	public void onCreate() {
		super.onCreate();
		// the service may start in a fresh process
		PPBase.initialize(getApplicationContext());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String message = new JSONObject(remoteMessage.getData()).toString();
		logger.d("onMessageReceived : %s", message);
		((PPPushImpl) PPPush.Factory.getInstance()).notifyPush(getApplicationContext(), message, "remote");
	}
}
