/*
 * Tests of advertising consent and of the maintenance-banner routine. Consent is written to FCM
 * topics, the server and the local cache. Topics AOS_AD and AOS_NG change at once, while the local
 * terms change only after the server accepts. A toast summarising the choice is compared against
 * today's date in the current locale. The banner tests set the server's routine, detail and
 * void-list answers and call getBannerRoutine. They then either drive the started
 * PPInspectionDialog or expect an onInspection event with value false. restoreLocale resets the
 * default locale that one test changes.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.brareno.SdkTestBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.ui.dialog.PPInspectionDialog;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/** Advertising consent and the maintenance banner. */
public class AdvertiseAndBannerTest extends SdkTestBase {

	/**
	 * Captured when the class loads, before any test changes the default locale.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(DEFAULT_LOCALE);
	}

	/**
	 * AOS_AD follows daytime consent and AOS_NG follows night consent.
	 */
	private static void assertTopics(boolean ad, boolean night) {
		Set<String> topics = FirebaseMessaging.getSubscribedTopics();
		assertEquals(ad, topics.contains("AOS_AD"));
		assertEquals(night, topics.contains("AOS_NG"));
	}

	private static String toastText() {
		// getLatestToast returns null when no toast was shown, so this throws rather than
		// returning text.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	private static String today(String pattern) {
		// SimpleDateFormat uses the default locale, so the expected date matches whatever locale
		// the test set.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Lets a server call that reports nothing finish. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of idle plus 25 ms give about half a second. This is used where nothing
		// observable marks the end, so a test can only assert that nothing happened.
		for (int i = 0; i < 20; i++) {
			idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void advertisePolicyGoesToTopicsServerAndLocalStoreThenToasts() throws Exception {
		start("");
		long id = guestLogin();
		long before = System.currentTimeMillis() / 1000L;
		// Topics change before the server answers, but isAdvertiseTerm turns true only after it
		// answers, hence the await.
		pp.setAdvertisePolicy(true, false);
		assertTopics(true, false);
		await(() -> pp.isAdvertiseTerm());
		assertFalse(pp.isAdvertiseNightTerm());
		// The consent time is stored in seconds, matching before, which divides currentTimeMillis
		// by 1000.
		assertTrue(PPDataCacheManager.getLong("advertiseTermTime", 0) >= before);
		assertEquals("Y", server.getAgreements(id).get("agree_ad"));
		assertEquals("N", server.getAgreements(id).get("agree_ad_night"));
		assertEquals("Advertising notification consent (" + today("yyyy-MM-dd") + ")\nDaytime notifications : Agreed\n"
				+ "Night notifications : Declined", toastText());

		// The nation code KR selects the Korean toast without changing the default locale.
		pp.setAdvertisePolicy(false, true, "KR");
		assertTopics(false, true);
		await(() -> pp.isAdvertiseNightTerm());
		assertFalse(pp.isAdvertiseTerm());
		assertEquals("Y", server.getAgreements(id).get("agree_ad_night"));
		assertEquals("광고성 알림 수신 동의 안내 (" + today("yyyy년 MM월 dd일") + ")\n주간 알림 : 거부\n야간 알림 : 동의", toastText());
	}

	@Test
	public void koreanLocaleToastsInKoreanAndJudgeFalseToastsNothing() throws Exception {
		Locale.setDefault(Locale.KOREA);
		start("");
		guestLogin();
		// With the Korean default locale and no nation code, the toast is still written in Korean.
		pp.setAdvertisePolicy(true, true, true);
		await(() -> pp.isAdvertiseNightTerm());
		assertEquals("광고성 알림 수신 동의 안내 (" + today("yyyy년 MM월 dd일") + ")\n주간 알림 : 동의\n야간 알림 : 동의", toastText());

		int toasts = ShadowToast.shownToastCount();
		// With the third argument false, the server call still completes, but the count of shown
		// toasts does not change.
		pp.setAdvertisePolicy(false, false, false);
		await(() -> !pp.isAdvertiseTerm());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void localConsentStaysLocalAndARefusedServerCallStoresNothing() throws Exception {
		start("");
		Set<String> topics = FirebaseMessaging.getSubscribedTopics();
		// Local consent writes only the cached terms, so the topic set is unchanged.
		pp.setAdvertisePolicyLocal(true, true);
		assertTrue(pp.isAdvertiseTerm());
		assertTrue(pp.isAdvertiseNightTerm());
		assertEquals(topics, FirebaseMessaging.getSubscribedTopics());

		int toasts = ShadowToast.shownToastCount();
		pp.setAdvertisePolicy(false, false); // not logged in: the server refuses
		// Topics still change at once, even though the server call is refused.
		assertTopics(false, false);
		settle();
		// The refused call leaves the earlier local terms true and shows no toast.
		assertTrue(pp.isAdvertiseTerm());
		assertTrue(pp.isAdvertiseNightTerm());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	// ---------------- maintenance banner

	private static Intent awaitScreen() throws InterruptedException {
		// Peeking first keeps the intent queued while waiting. The following line then takes it.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the inspection screen that was started and checks its dialog; closing it ends the screen and tells the delegate. */
	private void assertInspectionDialog(String title, String body) throws InterruptedException {
		Intent started = awaitScreen();
		assertEquals(PPInspectionDialog.class.getName(), started.getComponent().getClassName());
		// setup runs the lifecycle to resumed, so the screen shows its alert dialog.
		PPInspectionDialog screen = Robolectric.buildActivity(PPInspectionDialog.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(body, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		// remove(0) consumes the event, so later checks start from an empty list.
		assertEquals("onInspection:{\"response_code\":0,\"value\":true}", delegate.events.remove(0));
	}

	private void awaitNoInspection() throws InterruptedException {
		await(() -> !delegate.events.isEmpty());
		assertEquals("onInspection:{\"response_code\":0,\"value\":false}", delegate.events.remove(0));
	}

	@Test
	public void routineOffPassesAndAnAnswerMissingAKeyReportsNothing() throws Exception {
		start("");
		// With null in the third position the answer misses a key. The SDK neither reports nor
		// starts anything, which settle lets the test confirm.
		server.setBannerRoutine("Y", "all", null, "7");
		pp.getBannerRoutine(activity);
		settle();
		assertTrue(delegate.events.isEmpty());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A routine of N passes: the delegate hears onInspection false and no screen opens.
		server.setBannerRoutine("N", "all", "N", "7");
		pp.getBannerRoutine(activity);
		awaitNoInspection();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void typeAllOrNeonLiveOffShowsTheDetailBanner() throws Exception {
		start("");
		server.setBannerDetail("Maintenance", "Back at 10:00");
		// Type all shows the detail banner, and so does an empty type with N in the third
		// position.
		server.setBannerRoutine("Y", "all", "Y");
		pp.getBannerRoutine(activity);
		assertInspectionDialog("Maintenance", "Back at 10:00");

		server.setBannerRoutine("Y", "", "N");
		pp.getBannerRoutine(activity);
		assertInspectionDialog("Maintenance", "Back at 10:00");
		// Each dialog's close already removed its event, so the list is empty.
		assertTrue(delegate.events.isEmpty());
	}

	@Test
	public void listedAppAsksTheVoidList() throws Exception {
		start("");
		long id = guestLogin();
		// The trailing values list app ids. Because 7 is listed, the SDK consults the void list.
		server.setBannerRoutine("Y", "", "Y", "3", "7");
		// The void list holds the logged-in member's id, so this member passes with value false.
		server.setVoidList("Closed", "Only testers now", String.valueOf(id));
		pp.getBannerRoutine(activity);
		awaitNoInspection();

		// A list holding only 1 leaves this member out, so the Closed dialog shows.
		server.setVoidList("Closed", "Only testers now", "1");
		pp.getBannerRoutine(activity);
		assertInspectionDialog("Closed", "Only testers now");

		// With 70 in place of 7 the app is not listed, so the routine passes and no screen opens.
		server.setBannerRoutine("Y", "", "Y", "3", "70");
		pp.getBannerRoutine(activity);
		awaitNoInspection();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
