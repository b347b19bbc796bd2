/*
 * Handles push delivery and taps for the app. notifyPush parses an incoming message into a
 * PPPushMessage and a PPGCMContainer. If the message has a user_payload and the app is in the
 * foreground, the payload goes to the UI delegate on the main thread; otherwise a system
 * notification is posted, and the badge is updated when an access token exists. A tap on the
 * notification later reaches clickPush, which caches the click id and click info in
 * PPDataCacheManager for one-shot reads, handles reward and ad types, and otherwise brings the app
 * to the front.
 */
package com.brareno.push.internal;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.google.android.gcm.PPGCMContainer;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 구현체
 * 
 * */
public class PPPushImpl implements PPPush {

	/**
	 * Broadcast action that PPPushMessage puts on each notification's tap intent aimed at
	 * PPReceiver.
	 */
	public static final String ACTION_PUSH_CLICK = "com.brareno.push.click";
	/**
	 * The click id and click info are each consumed once by their getters, while the reward entry
	 * stays until removeReward is called.
	 */
	private static final String KEY_PUSH_CLICK_ID = "pp_push_click_id";
	private static final String KEY_PUSH_CLICK_INFO = "pp_push_click_info";
	private static final String KEY_PUSH_REWARD_INFO = "pp_push_reward_info";

	private static PPLogger logger = PPLoggerManager.getLogger(PPPush.class);

	private PPCallbackAdapter<String> receivedListener;
	private PPCallbackAdapter<Void> clickedListener;

	@Override
	public void cancelNotification(Context context, String pushType) {
		logger.i("cancelNotification, pushType : %s", pushType);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With a type, only the notification tagged "<package>:<type>" with id 0 is cancelled;
		// with a null or empty type, every notification of the app is cancelled.
		if (!TextUtils.isEmpty(pushType)) {
			String tag = context.getPackageName() + ":" + pushType;
			manager.cancel(tag, 0);
		} else {
			manager.cancelAll();
		}
	}

	public void setOnReceivedListener(PPCallbackAdapter<String> listener) {
		this.receivedListener = listener;
	}

	@Override
	public String getPushClickInfo() {
		logger.i("getPushClickInfoAndRemove");

		// Read-and-remove: the first call after a click returns the stored JSON and deletes it, so
		// a second call returns null.
		String pushClicnkInfo = PPDataCacheManager.getString(KEY_PUSH_CLICK_INFO, null);

		if (!TextUtils.isEmpty(pushClicnkInfo)) {
			PPDataCacheManager.remove(KEY_PUSH_CLICK_INFO);
		}
		logger.i("getPushClickInfoAndRemove, pushClicnkInfo : %s", pushClicnkInfo);
		return pushClicnkInfo;
	}

	/**
	 * Posting to the main looper makes the delegate callback run on the UI thread, whatever thread
	 * received the push; nothing happens when no valid PPImpl instance or delegate exists at that
	 * moment.
	 */
	public static void notifyPush_gcm(String user_payload) {
		try {
			Log.d("Message Received : %s", user_payload);
			if (TextUtils.isEmpty(user_payload)) {
				return;
			}

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
					if (impl != null && impl.getDelegate() != null) {
						impl.getDelegate().onReceiveNotification(user_payload);
						PPLog.d("pplus_gcm", "GCM : onReceiveNotification" + user_payload);
					}
				}
			});
		} catch (Throwable e) {
			Log.e("MessageReceivedError : ", e.toString());
			PPLog.d("pplus_gcm", "GCM : notifyPush exception occur");
		}

	}

	public void notifyPush(Context context, String message, String from) {
		try {
			logger.d("Message Received : %s", message);
			if (TextUtils.isEmpty(message)) {
				return;
			}

			// Building the message parses the JSON, so a malformed message throws here and is only
			// logged by the catch below, with no notification or badge.
			PPPushMessage pushMessage = new PPPushMessage(context, from, message);
			JSONObject msg = new JSONObject(message);

			PPGCMContainer container = new PPGCMContainer(context);
			container.setGCMMessage(msg);
			PPLog.e("alarm_id : " + container.getAlarm_id());

			// In the foreground a user_payload goes to the delegate instead of the notification
			// shade; in the background, or when there is no payload, a notification is posted.
			if (msg.has("user_payload")) {
				String userPayload = msg.getString("user_payload");
				if (isAppForeground(context)) {
					notifyPush_gcm(msg.getString("user_payload"));
					PPLog.d("pplus_gcm", "GCM : ForegroundApp, " + userPayload);
				} else {
					pushMessage.generateNotification(container);
					PPLog.d("pplus_gcm", "GCM : BackgroundApp, " + userPayload);
				}
			} else {
				pushMessage.generateNotification(container);
				PPLog.d("pplus_gcm", "GCM : There is no user_payload");
			}
			// The badge changes only when PPCore holds a non-empty access token.
			if (checkBadge()) pushMessage.showBadge();
		} catch (Throwable e) {
			logger.e("Message Received Error : ", e);
		}
	}

	/**
	 * Stores a reward only when the message has type "reward" and an extra_info string that itself
	 * parses as JSON with a "reward" key; that inner value is cached as a string, and any missing
	 * part returns without touching the cache.
	 */
	private void setReward(String message) {
		try {
			JSONObject info = new JSONObject(message);

			if (!info.has("type") || !info.has("extra_info"))
				return;

			if (!info.optString("type").equals("reward"))
				return;

			String extra_info = info.optString("extra_info");

			if (extra_info.isEmpty())
				return;

			JSONObject data = new JSONObject(extra_info);

			if (!data.has("reward"))
				return;

			PPDataCacheManager.putString(KEY_PUSH_REWARD_INFO, data.optString("reward"));

		} catch (JSONException e) {
			logger.e("Check Reward Error ", e);
		}
	}

	public void removeReward() {
		PPDataCacheManager.remove(KEY_PUSH_REWARD_INFO);
	}

	/**
	 * Returns early when no reward is cached, and parses a cached value only to log it; a value
	 * that is not a JSON object just prints a stack trace.
	 */
	public void sendReward() {
		String reward = PPDataCacheManager.getString(KEY_PUSH_REWARD_INFO, "");

		if (reward.isEmpty())
			return;

		try {
			JSONObject rewardObject = new JSONObject(reward);
			logger.i("reward info : " + rewardObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void clickPush(Context context, String message) {
		try {
			JSONObject info = new JSONObject(message);
			// optLong gives 0 when "id" is absent, so 0 means "no id" and is never stored.
			long pp_push_id = info.optLong("id");

			// Only remote pushes with a real id record a click id; local pushes still record the
			// click info below.
			if ("remote".equals(info.optString("from")) && pp_push_id != 0) {
				PPDataCacheManager.putLong(KEY_PUSH_CLICK_ID, pp_push_id);
			}
			PPDataCacheManager.putString(KEY_PUSH_CLICK_INFO, info.toString());

			// The listener fires before reward and ad handling, so the click info is already
			// cached when it runs.
			if (clickedListener != null) {
				clickedListener.onSuccess(null);
			}

			if (info.optString("type").equals("reward")) {
				setReward(message);
				sendReward();
			}

			// An ad with a URL opens it in the internal browser and returns, skipping the app
			// launch; an ad without a URL falls through to launching the app.
			if ("ad".equals(info.optString("type"))) {
				String url = info.optString("url");
				if (!TextUtils.isEmpty(url)) {
					UIHelper.openUrlWithInternalBrowser(context.getApplicationContext(), url);
					return;
				}
			}

			PackageManager manager = context.getPackageManager();
			Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());
			// NEW_TASK is needed because the activity is started from the application context;
			// CLEAR_TOP with SINGLE_TOP reuses an existing launch activity instead of stacking a
			// new one.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.getApplicationContext().startActivity(launchIntent);
		} catch (Throwable e) {
			logger.e("Click Push Error: ", e);
		}
	}

	/**
	 * From Lollipop on, the app counts as foreground only if a running process named after the
	 * package has IMPORTANCE_FOREGROUND, and a null process list counts as background; on older
	 * versions the package of the top task's top activity is compared instead.
	 */
	private static boolean isAppForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			if (processes == null)
				return false;
			for (ActivityManager.RunningAppProcessInfo info : processes) {

				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& packageName.equals(info.processName)) {
					return true;
				}
			}
			return false;
		} else {
			@SuppressWarnings("deprecation")
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

			ActivityManager.RunningTaskInfo topTask = tasks.get(0);
			String topPackage = topTask.topActivity.getPackageName();

			return packageName.equals(topPackage);
		}

	}

	/**
	 * Uses the same read-and-remove pattern as getPushClickInfo, with 0 meaning no click; a stored
	 * id is returned once and then removed.
	 */
	public long getAndRemovePushClickId() {
		long id = PPDataCacheManager.getLong(KEY_PUSH_CLICK_ID, 0);
		if (0 != id) {
			PPDataCacheManager.remove(KEY_PUSH_CLICK_ID);
		}
		return id;
	}

	private boolean checkBadge() {
		return !TextUtils.isEmpty(PPCore.getInstance().getAccessToken());
	}

	/**
	 * Every case needs an access token. Non-ad remote pushes are accepted, and non-ad local pushes
	 * follow the local allow flag. Ad pushes pass only when the night-term setting is on or the
	 * hour is 8 through 21, then follow the allow flag for their source. For example, 21:59 passes
	 * while 22:00 and 07:59 fail.
	 */
	private boolean checkReceive(String type, String from) {
		if (TextUtils.isEmpty(PPCore.getInstance().getAccessToken())) {
			return false;
		}

		if ("ad".equals(type)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			if (Utility.isAdvertiseNightTerm() || (hour >= 8 && hour <= 21)) {
				if ("remote".equals(from)) {
					return PPPushRemote.Factory.getInstance().isPushAllow();
				} else {
					return PPPushLocal.Factory.getInstance().isPushAllow();
				}
			}
		} else {
			if ("remote".equals(from) || PPPushLocal.Factory.getInstance().isPushAllow()) {
				return true;
			}
		}
		return false;
	}

	public void setOnClickedListener(PPCallbackAdapter<Void> listener) {
		this.clickedListener = listener;
	}
}
