/*
 * Robolectric tests of the SDK's push handling. They cover local pushes scheduled through
 * AlarmManager and fired at PPReceiver, re-registering those pushes after boot, FCM token
 * registration and topic subscriptions on login, and push settings sent to the server. They also
 * cover FCM messages handed straight to PPPushService. Each test calls start first and observes
 * effects through the shadow alarm and notification managers. Pending local pushes are read back
 * from the "pp_local_push_msg" JSON in PPDataCacheManager, so stored tells whether a push id is
 * still waiting. Work that finishes off the test thread is waited for with await or idle.
 */
package com.brareno.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brareno.PPReceiver;
import com.brareno.SdkTestBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.brareno.ui.activity.PPInLinkWebViewActivity;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

public class PushTest extends SdkTestBase {

	private AlarmManager am() {
		return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The shadow lists only alarms that are set and not cancelled, so cancelling an alarm shortens
	 * this list.
	 */
	private List<ScheduledAlarm> alarms() {
		return shadowOf(am()).getScheduledAlarms();
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Pending pushes form one JSON object keyed by push id as a string. An absent cache entry
	 * falls back to an empty object, so a fresh cache reports false for every id.
	 */
	private static boolean stored(int id) throws Exception {
		return new JSONObject(PPDataCacheManager.getString("pp_local_push_msg", "{}")).has(String.valueOf(id));
	}

	private static String text(Notification n, String key) {
		// getCharSequence returns null when the extra is missing, so toString throws and fails the
		// test instead of comparing null.
		return n.extras.getCharSequence(key).toString();
	}

	/** FCM starts the service with one message, its data as string extras. */
	private void deliver(String... keyValues) {
		Intent in = new Intent("com.google.firebase.MESSAGING_EVENT");
		// Arguments come in key, value pairs. An odd count makes keyValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			in.putExtra(keyValues[i], keyValues[i + 1]);
		}
		// Creating and starting the service routes the intent through onStartCommand with flags 0
		// and start id 1, as the platform would when delivering it.
		Robolectric.buildService(PPPushService.class, in).create().startCommand(0, 1);
	}

	@Test
	public void localPushAlarmShowsNotificationOnlyWhenAllowed() throws Exception {
		start("");
		pp.registerAlarm(5, 60, "{\"title\":\"Hello\",\"content\":\"Come back\"}");
		// Push 6 is registered and then cancelled, so the checks below prove that cancel removes
		// both its alarm and its stored entry, leaving only push 5's alarm.
		pp.registerAlarm(6, 60, "{\"content\":\"never\"}");
		pp.cancelAlarm(6);
		assertEquals(1, alarms().size());
		assertFalse(stored(6));
		ScheduledAlarm alarm = alarms().get(0);
		// The delay is in seconds: 60 becomes a trigger about 60000 ms from now. The 2000 ms
		// tolerance absorbs the time spent since registerAlarm.
		assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 2000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.brareno.push.local", fired.getAction());
		assertEquals(PPReceiver.class.getName(), fired.getComponent().getClassName());

		pp.setLocalPushAllow(false);
		assertFalse(pp.isLocalPushAllow());
		// Sending the PendingIntent by hand stands in for the alarm going off. With local push off
		// nothing is shown, yet entry 5 stays stored, so the later send can still show it.
		alarm.operation.send();
		idle();
		// Two idles around a short sleep give any work the broadcast started a chance to finish,
		// so the zero count is not read too early.
		Thread.sleep(200);
		idle();
		assertEquals(0, notes().size());
		assertTrue(stored(5));

		pp.setLocalPushAllow(true);
		assertTrue(pp.isLocalPushAllow());
		// The same alarm, now allowed: the stored title and content become the notification's
		// extras, and the entry is removed once the notification is shown.
		alarm.operation.send();
		await(() -> notes().size() == 1);
		Notification n = notes().getAllNotifications().get(0);
		assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
		assertEquals("Come back", text(n, Notification.EXTRA_TEXT));
		assertFalse(stored(5));
	}

	@Test
	public void bootRegistersPendingLocalPushesAgainAndDropsExpiredOnes() throws Exception {
		start("");
		pp.registerAlarm(1, 3600, "{\"content\":\"later\"}");
		long due = alarms().get(0).getTriggerAtMs();
		// A delay of 0 is due at once. The 10 ms sleep makes sure that time has passed before the
		// boot broadcast.
		pp.registerAlarm(2, 0, "{\"content\":\"now\"}");
		Thread.sleep(10);
		for (ScheduledAlarm a : alarms()) {
			am().cancel(a.operation); // a reboot loses every alarm
		}
		// On boot, push 1, still in the future, is scheduled again at its saved time (within 100
		// ms of due). Expired push 2 is dropped from the store and gets no alarm.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(1, alarms().size());
		// The push id travels as the int extra push_id. The default of 0 would fail this check.
		assertEquals(1, shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra("push_id", 0));
		assertEquals(due, alarms().get(0).getTriggerAtMs(), 100);
		assertTrue(stored(1));
		assertFalse(stored(2));
	}

	@Test
	public void loginRegistersFcmTokenWithServerAndSubscribesItsTopics() throws Exception {
		start("");
		// Unsubscribing first means the later check can only pass if login subscribes the app
		// topic again.
		pp.unsubscribeFromTopicPush("AOS_APP_7");
		Utility.savePushAllow(false); // stale; the server's answer (a new member allows push) replaces it
		pp.loginByGuest_share("test", activity, delegate);
		delegate.await();
		// Topics are subscribed after FCM registration, which ends after the login callback, hence
		// the await.
		await(() -> FirebaseMessaging.getSubscribedTopics().contains("AOS_APP_7"));
		assertTrue(FirebaseMessaging.getSubscribedTopics().contains("AOS_ALL"));
		assertTrue(pp.isPushAllow());
		// The token saved under fcm_token must also be what the SDK reports as its registration
		// id. The contains check only needs the token to carry that marker.
		String token = Utility.getPref(activity, "fcm_token");
		assertTrue(token.contains(":APA91b"));
		assertEquals(token, pp.getGcmRegistrationId());
	}

	@Test
	public void pushSettingsChangeTopicsAndServer() throws Exception {
		start("");
		long id = guestLogin();
		// each change waits for the server, since two calls in flight may arrive in either order
		pp.setPushAllow(false);
		// setPushAllow changes the local flag and the AOS_AD topic at once. The server flag
		// follows asynchronously, so it is awaited.
		assertFalse(pp.isPushAllow());
		assertFalse(FirebaseMessaging.getSubscribedTopics().contains("AOS_AD"));
		await(() -> !server.isPushAllowed(id));
		pp.setPushAllow(true);
		assertTrue(FirebaseMessaging.getSubscribedTopics().contains("AOS_AD"));
		await(() -> server.isPushAllowed(id));
		pp.setPushAllow(false);
		await(() -> !server.isPushAllowed(id));
		pp.subscribeToTopicPush("EVENT_1");
		assertTrue(FirebaseMessaging.getSubscribedTopics().contains("EVENT_1"));
		pp.unsubscribeFromTopicPush("EVENT_1");
		assertFalse(FirebaseMessaging.getSubscribedTopics().contains("EVENT_1"));

		Recorder set = new Recorder();
		pp.setpushgroup(set, "gold", "p1");
		// A null error means setpushgroup succeeded.
		assertNull(set.await().error);
		Recorder get = new Recorder();
		pp.getpushgroup(get);
		// getpushgroup answers with JSON whose member_group is the group just set.
		assertEquals("gold", new JSONObject(get.await().success).getString("member_group"));

		// the next registration's answer carries what the server stored
		Utility.savePushAllow(true);
		// Local true against server false: after re-registration the local flag becomes false and
		// the stored group adds the AOS_MG_gold topic, so the registration answer wins.
		pp.startGCMService(activity);
		await(() -> FirebaseMessaging.getSubscribedTopics().contains("AOS_MG_gold") && !pp.isPushAllow());
	}

	@Test
	public void backgroundMessageIsNotifiedWithBadgeAndItsClickOpensTheApp() throws Exception {
		start("");
		guestLogin();
		// An empty process list means the app is not seen running in front, so the message becomes
		// a notification instead of a delegate event.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
		deliver("id", "77", "title", "News", "content", "Event today", "badge", "3", "user_payload", "p");
		await(() -> notes().size() == 1);
		// The notification is posted under the package name plus ":normal" as its tag, with the
		// message id 77 as its id.
		Notification n = notes().getNotification(activity.getPackageName() + ":normal", 77);
		assertEquals("News", text(n, Notification.EXTRA_TITLE));
		assertEquals("Event today", text(n, Notification.EXTRA_TEXT));
		assertNotNull(n.getLargeIcon());
		assertTrue(delegate.events.isEmpty());
		assertEquals(Notification.VISIBILITY_PUBLIC, ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(n.getChannelId()).getLockscreenVisibility());

		// the badge broadcast reaches PPReceiver, which shows the count on the launcher icon
		idle();
		Intent badge = null;
		// The last BADGE_COUNT_UPDATE wins. If none was sent, badge stays null and getIntExtra
		// below throws.
		for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i;
		}
		assertEquals(3, badge.getIntExtra("badge_count", 0));
		assertEquals(UnityPlayerActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

		// Sending the content intent is the click. It starts the game's UnityPlayerActivity.
		n.contentIntent.send();
		idle();
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Click info is JSON with from, id and title. Reading it clears it, so the second read
		// returns null.
		JSONObject info = new JSONObject(PPPush.Factory.getInstance().getPushClickInfo());
		assertEquals("remote", info.getString("from"));
		assertEquals(77, info.getLong("id"));
		assertEquals("News", info.getString("title"));
		assertNull(PPPush.Factory.getInstance().getPushClickInfo());
	}

	@Test
	public void foregroundMessageWithUserPayloadGoesToDelegate() throws Exception {
		start("");
		// Without the empty process list used in the background test, the user_payload text
		// reaches onReceiveNotification unchanged and nothing is posted.
		deliver("content", "Gift", "user_payload", "{\"gift\":5}");
		await(() -> !delegate.events.isEmpty());
		assertEquals(Collections.singletonList("onReceiveNotification:{\"gift\":5}"), delegate.events);
		assertEquals(0, notes().size());
	}

	@Test
	public void gatewayClickOnAdWithUrlOpensInAppBrowserInsteadOfApp() throws Exception {
		start("");
		Intent in = new Intent(activity, PPGCMGatewayActivity.class)
				.putExtra(UIHelper.PP_GCM_ACTION_TYPE, PPGCMGatewayActivity.MSGTYPE.AD)
				.putExtra(UIHelper.PP_GCM_ACTION_NOTIFI_ID, "9")
				.putExtra(UIHelper.PP_GCM_ACTION_TITLE, "Sale")
				.putExtra(UIHelper.PP_GCM_ACTION_URL, "https://example.com/sale");
		Robolectric.buildActivity(PPGCMGatewayActivity.class, in).create();
		idle();
		// Only the in-app browser starts, carrying the ad's url as the url extra. The null check
		// after it shows the app itself was not started too.
		Intent web = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(PPInLinkWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://example.com/sale", web.getStringExtra("url"));
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		// The click is still recorded, with type ad.
		assertEquals("ad", new JSONObject(PPPush.Factory.getInstance().getPushClickInfo()).getString("type"));
	}
}
