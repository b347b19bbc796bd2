/*
 * Checks the Unity plugin helpers under Robolectric. Local notifications are scheduled as
 * AlarmManager alarms, posted on a channel when an alarm fires, and cancelled by id. Asset reads
 * and the Play Games support check are also covered. Each test starts from a fresh
 * UnityPlayerActivity, and the shadow alarm manager inspects and fires the scheduled alarms.
 */
package com.tortara.ts2mainlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
	private UnityPlayerActivity game;
	private ShadowAlarmManager alarms;

	@Before
	public void startGame() {
		// Building the activity also makes it UnityPlayer.currentActivity, as assetsAndPlayGames
		// confirms.
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void localNotifications() {
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		TS2LocalNotificationHelper.InitializeNotification(game);
		assertNotNull(nm.getNotificationChannel("tstop_01"));

		long now = System.currentTimeMillis();
		// Id 7 with a delay of 5, read as seconds: one alarm about 5000 ms ahead, within 1000 ms,
		// with interval 0 so it fires once.
		TS2LocalNotificationHelper.ReservePush(game, 7, 5, "hello");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(5000, alarm.getTriggerAtMs() - now, 1000);
		assertEquals(0, alarm.getIntervalMs());

		// Firing delivers the alarm's intent, and idling the main looper lets the receiver post
		// the notification.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Tapsonic 2 On Stage", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("tstop_01", posted.get(0).getChannelId());

		TS2LocalNotificationHelper.ReservePush(game, 7, 5, "hello");
		// The daily reservation at 9:00:00 repeats every INTERVAL_DAY, with its next trigger no
		// more than a day ahead.
		TS2LocalNotificationHelper.ReservePushEveryDay(game, 9, 0, 0, "daily");
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Cancelling id 7 removes only the one-shot alarm, leaving the daily one.
		TS2LocalNotificationHelper.CancelPush(game, 7);
		List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(AlarmManager.INTERVAL_DAY, left.get(0).getIntervalMs());
		assertTrue(left.get(0).getTriggerAtMs() > now && left.get(0).getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
	}

	@Test
	public void negativeDelaySchedulesNothing() {
		// A negative delay is rejected without scheduling any alarm.
		TS2LocalNotificationHelper.ReservePush(game, 3, -1, "never");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void assetsAndPlayGames() {
		assertSame(game, UnityPlayer.currentActivity);
		// Test assets are found and read as bytes. A missing file gives false and null instead of
		// an exception.
		assertTrue(AssetAccessor.CheckFileExistsJar("ts2_test_asset.txt"));
		assertEquals("TS2 asset test file\n", new String(AssetAccessor.ReadAssetFromJar("ts2_test_asset.txt")));
		assertFalse(AssetAccessor.CheckFileExistsJar("missing.txt"));
		assertNull(AssetAccessor.ReadAssetFromJar("missing.txt"));
		assertFalse(TSGSGPWrapper.IsSupported());
	}
}
