/*
 * Schedules local notifications with AlarmManager and keeps a persisted record of each pending
 * one. registerPush arms an RTC wakeup alarm whose broadcast to PPReceiver carries the message,
 * then saves the push id, absolute fire time and message in a JSON map in PPDataCacheManager.
 * cancelPush disarms the alarm and drops the record. reRegisterPush replays the map, re-arming
 * pushes still in the future and cancelling expired ones, while the allow flag is stored
 * separately as a string.
 */
package com.brareno.push.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.push.PPPushLocal;
import com.brareno.push.model.PushSaveData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로컬푸시 구현체
 * 
 */
public class PPPushLocalImpl implements PPPushLocal {

	public static final String ACTION_PUSH_LOCAL = "com.brareno.push.local";

	private static final String KEY_LOCAL_PUSH_ALLOW = "isLocalPushAllow";
	private static final String KEY_LOCAL_PUSH = "pp_local_push_msg";

	private static PPLogger logger = PPLoggerManager.getLogger(PPPushLocal.class);

	@Override
	public void setPushAllow(boolean isAllow) {
		logger.i("updatePushAllow, allow : %b", isAllow);
		PPDataCacheManager.putString(KEY_LOCAL_PUSH_ALLOW, Boolean.toString(isAllow));
	}

	@Override
	public boolean isPushAllow() {
		// An unset flag reads as "true", so local pushes are allowed until setPushAllow(false) is
		// called.
		return "true".equals(PPDataCacheManager.getString(KEY_LOCAL_PUSH_ALLOW, "true"));
	}

	public void removePushAllow() {
		PPDataCacheManager.remove(KEY_LOCAL_PUSH_ALLOW);
	}

	@Override
	public void registerPush(Context context, int pushId, long intervalTime, String jsonMessage) {
		logger.i("registerPush, pushId : %d, intervalTime : %d, jsonMessage : %s", pushId, intervalTime, jsonMessage);
		try {
			// The push id is written into the message as "id"; if the message is not valid JSON it
			// is scheduled unchanged.
			JSONObject json = new JSONObject(jsonMessage);
			json.put("id", pushId);
			jsonMessage = json.toString();
		} catch (JSONException e) {
			logger.e("invalid jsonMessage format: ", e);
		}

		Intent intent = new Intent(context, PPReceiver.class); // intent receive class
		intent.setAction(ACTION_PUSH_LOCAL);
		intent.putExtra("push_id", pushId);
		intent.putExtra("message", jsonMessage);
		// The push id is the request code and FLAG_UPDATE_CURRENT replaces an existing intent's
		// extras, so registering the same id again re-targets one alarm instead of adding a
		// second.
		PendingIntent pi = PendingIntent.getBroadcast(context, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// intervalTime is relative to now: 60000 ms registered at time T fires at T + 60000, and
		// that absolute time is what gets saved.
		long expireTime = System.currentTimeMillis() + intervalTime;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, expireTime, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, expireTime, pi);
		}


		logger.d("Local push registered , pushId : %d, intervalTime :%d, jsonMessage %s", pushId, intervalTime, jsonMessage);
		savePushMsg(pushId, expireTime, jsonMessage);
	}

	@Override
	public void cancelPush(Context context, int pushId) {
		logger.i("cancelPush, pushId : %d", pushId);

		Intent intent = new Intent(context, PPReceiver.class);
		intent.setAction(ACTION_PUSH_LOCAL);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Extras are not part of PendingIntent matching, so this intent without extras finds the
		// one registerPush built for the same id.
		PendingIntent pi = PendingIntent.getBroadcast(context, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (pi != null) {
			am.cancel(pi);
			pi.cancel();
		}

		logger.d("Local push cancel, pushId : %d", pushId);
		removePushMsg(pushId);
	}

	/**
	 * 저장된 LocalPush를 다시 등록한다.
	 */
	public void reRegisterPush(final Context context) {
		Map<Integer, PushSaveData> pushMsg = getPushMsg();
		Iterator<Integer> it = pushMsg.keySet().iterator();
		while (it.hasNext()) {
			Integer pushId = it.next();
			PushSaveData pushData = pushMsg.get(pushId);

			// A push saved to fire at now + 5000 ms is re-armed with interval 5000, while one
			// already past gives a negative value and is cancelled; zero remaining re-arms it to
			// fire at once.
			long remainingTime = pushData.getAliveTime() - System.currentTimeMillis();
			if (remainingTime < 0) { // 남은 시간이 0보다 작으면 알림이 불필요.
				cancelPush(context, pushId);
			} else { // 남은 시간이 0보다 크면 남은 시간만큼 다시 push 등록
				// Each registerPush or cancelPush rewrites the stored map, but this loop walks a
				// separate copy loaded before it began, so the iteration is not disturbed.
				registerPush(context, pushId, remainingTime, pushData.getJsonMessage());
			}
		}
	}

	public void cancelAllPush(final Context context) {
		Map<Integer, PushSaveData> pushMsg = getPushMsg();
		Iterator<Integer> it = pushMsg.keySet().iterator();
		while (it.hasNext()) {
			Integer id = it.next();
			cancelPush(context, id);
		}
	}

	/**
	 * Rewrites the whole stored map, so a repeated id keeps only its latest fire time and message.
	 */
	private void savePushMsg(int pushId, long aliveTime, String message) {
		Map<Integer, PushSaveData> pushMsg = getPushMsg();
		pushMsg.put(pushId, new PushSaveData(pushId, aliveTime, message));
		PPDataCacheManager.putString(KEY_LOCAL_PUSH, PPGsonManager.getInstance().toJson(pushMsg));
	}

	public void removePushMsg(int pushId) {
		Map<Integer, PushSaveData> pushMsg = getPushMsg();
		pushMsg.remove(pushId);
		PPDataCacheManager.putString(KEY_LOCAL_PUSH, PPGsonManager.getInstance().toJson(pushMsg));
	}

	/**
	 * 로컬 푸시로 등록 후 발생하지 않은 알림 데이터를 가져온다.
	 */
	private Map<Integer, PushSaveData> getPushMsg() {
		// With nothing stored an empty map is returned; otherwise Gson rebuilds the map with
		// Integer keys from the saved JSON.
		String savedJson = PPDataCacheManager.getString(KEY_LOCAL_PUSH, null);
		if (savedJson == null) {
			return new HashMap<Integer, PushSaveData>();
		}
		Type type = new TypeToken<Map<Integer, PushSaveData>>() {}.getType();
		return PPGsonManager.getInstance().fromJson(savedJson, type);
	}
}
