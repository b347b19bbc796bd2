package com.brareno.push.internal;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.task.PPTask;
import com.brareno.push.PPPushRemote;
import com.brareno.push.util.PPFcmUtil;
import com.brareno.ui.internal.Utility;

/**
 * 원격푸시 구현체
 */
public class PPPushRemoteImpl implements PPPushRemote {

	private static PPLogger logger = PPLoggerManager.getLogger(PPPushRemote.class);

	@Override
	public void requestFcmToken(final Context context, PPCallbackAdapter<String> callback) {
		// The token call blocks, so it runs on the task pool; an empty result (no Play services,
		// missing Firebase strings, failure) is logged and the callback is not called.
		new PPTask<Context, String>(callback) {
			@Override
			protected String doWork(Context ctx) throws PPException {
				return PPFcmUtil.getFcmToken(ctx);
			}

			@Override
			protected void onSuccess(String token) {
				if (TextUtils.isEmpty(token)) {
					logger.e("requestFcmToken, no token");
					return;
				}
				super.onSuccess(token);
			}
		}.executePPTaskPool(context.getApplicationContext());
	}

	@Override
	public void subscribeToTopic(String topic) {
		logger.i("subscribeToTopic : %s", topic);
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}

	@Override
	public void unsubscribeFromTopic(String topic) {
		logger.i("unsubscribeFromTopic : %s", topic);
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
	}

	/**
	 * The flag that setPushAllow and the server's register answer save.
	 */
	@Override
	public boolean isPushAllow() {
		return Utility.isPushAllow();
	}
}
