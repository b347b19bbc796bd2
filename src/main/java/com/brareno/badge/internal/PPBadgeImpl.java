package com.brareno.badge.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brareno.PPReceiver;
import com.brareno.badge.PPBadge;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;

/**
 * Badge 구현체. The count is stored and reaches the launcher through PPReceiver's badge action
 * (com.brareno.badge with badge_count), which calls notifyBadgeCount.
 */
public class PPBadgeImpl implements PPBadge {

	public static final String ACTION_BADGE = "com.brareno.badge";
	// launcher convention (Samsung, LG, ...): the badge shown on the app's launcher icon
	private static final String ACTION_LAUNCHER_BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String KEY_BADGE_COUNT = "pp_badge_count";

	private static PPLogger logger = PPLoggerManager.getLogger(PPBadge.class);

	@Override
	public int getBadgeCount() {
		return (int) PPDataCacheManager.getLong(KEY_BADGE_COUNT, 0);
	}

	@Override
	public void setBadgeCount(Context context, int count, int delaySec) {
		logger.i("setBadgeCount, count : %d, delaySec : %d", count, delaySec);
		PPDataCacheManager.putLong(KEY_BADGE_COUNT, count);

		Intent intent = new Intent(context, PPReceiver.class);
		intent.setAction(ACTION_BADGE);
		intent.putExtra("badge_count", count);
		if (delaySec <= 0) {
			context.sendBroadcast(intent);
			return;
		}
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + delaySec * 1000L, pi);
	}

	/**
	 * Stores the count and shows it on the launcher icon (0 clears it).
	 */
	public void notifyBadgeCount(Context context, int count) {
		logger.d("notifyBadgeCount, count : %d", count);
		PPDataCacheManager.putLong(KEY_BADGE_COUNT, Math.max(0, count));

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName launcher = launch == null ? null : launch.getComponent();
		if (launcher == null) {
			logger.w("notifyBadgeCount, no launcher activity");
			return;
		}
		Intent badge = new Intent(ACTION_LAUNCHER_BADGE);
		badge.putExtra("badge_count", Math.max(0, count));
		badge.putExtra("badge_count_package_name", launcher.getPackageName());
		badge.putExtra("badge_count_class_name", launcher.getClassName());
		context.sendBroadcast(badge);
	}

	/**
	 * After boot: the launcher may have lost the badge, so the stored count is shown again.
	 */
	public void reRegisterBadge(Context context) {
		notifyBadgeCount(context, getBadgeCount());
	}
}
