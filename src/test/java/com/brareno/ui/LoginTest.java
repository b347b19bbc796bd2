/*
 * Tests of the login, logout and account-check calls on pp, as the game invokes them, against the
 * platform server. A login answers the caller's callback with JSON holding response_code and
 * value.member, or with an error JSON. With no callback, the delegate receives onLogin or onLogout
 * instead. Google Play logins start a GamePlayLogin screen that launch builds. Logs posted to the
 * server are searched through logged, which can also require a thread_name. clean runs before each
 * test so a callback, player or topic left by one test cannot change the next.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brareno.SdkTestBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.activity.login.GamePlayLogin_DMQ;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.Utility;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import platformserver.PlatformServer;

/** Logins, logout and account checks, from PPImpl as the game calls them. */
public class LoginTest extends SdkTestBase {

	@Before
	public void clean() {
		// A callback left under LOGIN would make new Google Play logins count as pending, and they
		// would start nothing.
		CallbackManager.remove(CallbackManager.LOGIN);
		CallbackManager.remove(CallbackManager.LOGOUT);
		GoogleSignIn.setSignedInPlayer(null, null);
		// QA is subscribed so the first test can show login drops it. AOS_APP_7 is removed so its
		// later presence proves login subscribed it.
		FirebaseMessaging.getInstance().subscribeToTopic("QA");
		FirebaseMessaging.getInstance().unsubscribeFromTopic("AOS_APP_7");
	}

	private static JSONObject json(String s) throws Exception {
		return new JSONObject(s);
	}

	/** The next screen the game's activity started, of class c, created as Android would. */
	private Intent launch(Class<? extends Activity> c) {
		// Taking the intent off the queue means the next call sees only later starts.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// setup runs the screen through create, start and resume, as Android would on launch.
		Robolectric.buildActivity(c, i).setup();
		return i;
	}

	/** The JSON of the delegate's first onLogin, once it came. */
	private JSONObject delegateLogin() throws Exception {
		await(() -> delegate.events.stream().anyMatch(e -> e.startsWith("onLogin:")));
		// Strips the onLogin: prefix from the first such event and parses the rest as JSON.
		return json(delegate.events.stream().filter(e -> e.startsWith("onLogin:")).findFirst().get().substring("onLogin:".length()));
	}

	private boolean logged(String event, String thread) {
		// Matches the event name anywhere in the body. A null thread accepts any thread_name.
		for (PlatformServer.LogPost p : server.getLogPosts())
			if (p.body.contains(event) && (thread == null || thread.equals(p.fields.get("thread_name"))))
				return true;
		return false;
	}

	@Test
	public void guestLoginsAnswerLoginJsonThenSetTopicsAndRegisterPush() throws Exception {
		start("");
		// Local consent of ad yes, night no, which the login turns into topics below.
		pp.setAdvertisePolicyLocal(true, false);
		Recorder r = new Recorder();
		pp.loginByGlobalGuest(activity, r);
		JSONObject ok = json(r.await().success);
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, ok.getInt("response_code"));
		long id = ok.getJSONObject("value").getJSONObject("member").getLong("memberId");
		assertEquals(id, PPCore.getInstance().getMemerId());
		assertTrue(PPCore.getInstance().isLoggedIn());
		await(() -> logged("membership_sdk_callback_success_share", null));
		// ad agreed, night not; QA only on QA servers; the server's topics once FCM registration is done
		await(() -> FirebaseMessaging.getSubscribedTopics().contains("AOS_APP_7"));
		assertTrue(FirebaseMessaging.getSubscribedTopics().contains("AOS_AD"));
		assertFalse(FirebaseMessaging.getSubscribedTopics().contains("AOS_NG"));
		assertFalse(FirebaseMessaging.getSubscribedTopics().contains("QA"));

		// Changing local consent before each later login shows that every login applies topics
		// again: night on adds AOS_NG, ad off removes both.
		pp.setAdvertisePolicyLocal(true, true);
		Recorder share = new Recorder();
		pp.loginByGuest_share("t-share", activity, share);
		// The shared guest login returns the same member id as the first login.
		assertEquals(id, json(share.await().success).getJSONObject("value").getJSONObject("member").getLong("memberId"));
		assertTrue(FirebaseMessaging.getSubscribedTopics().contains("AOS_NG"));

		pp.setAdvertisePolicyLocal(false, true);
		Recorder tq = new Recorder();
		pp.loginByGuest_share_tq("t-tq", activity, tq);
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, json(tq.await().success).getInt("response_code"));
		assertFalse(FirebaseMessaging.getSubscribedTopics().contains("AOS_AD"));
		assertFalse(FirebaseMessaging.getSubscribedTopics().contains("AOS_NG"));

		pp.callDelegateLoginSuccess(); // no LOGIN callback held: the delegate hears the login
		// The delegate gets exactly the success JSON of the last login.
		assertTrue(delegate.events.contains("onLogin:" + tq.success));
	}

	@Test
	public void guestLoginRefusedOrServerUnreachableGivesErrorJson() throws Exception {
		// An empty app_secret makes the server refuse the login with error_code 100.
		start(",\"app_secret\":\"\"");
		Recorder r = new Recorder();
		// The thread name holds &, = and a space, and the fail log must carry it unchanged as
		// thread_name.
		pp.loginByGuest_share("t1&x=y z", activity, r);
		JSONObject e = json(r.await().error);
		assertEquals("100", e.getString("error_code"));
		await(() -> logged("membership_sdk_callback_fail_share", "t1&x=y z"));

		// With the server stopped, the call fails at the HTTP level and no session remains.
		server.stop();
		Recorder down = new Recorder();
		pp.loginByGlobalGuest(activity, down);
		e = json(down.await().error);
		assertEquals(PP.PP_RESPONSE_CODE_HTTP_STATUS_FAIL, e.getInt("response_code"));
		assertFalse(PPCore.getInstance().isLoggedIn());
	}

	@Test
	public void gamePlayLoginWithPlayerLogsThatPlayerInAndSendsLatency() throws Exception {
		start("");
		GoogleSignIn.setSignedInPlayer("g-player-1", "Player One");
		Recorder r = new Recorder(), second = new Recorder();
		pp.loginByGamePlayIdGuest(activity, r);
		// Peeking keeps the intent queued for launch while its extras are read below.
		Intent screen = shadowOf(activity).peekNextStartedActivity();
		pp.loginByGamePlayIdGuest(activity, second); // pending: starts nothing
		launch(GamePlayLogin.class);
		// Only one screen was started for the two calls.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("login", screen.getStringExtra("loginout"));
		JSONObject value = json(r.await().success).getJSONObject("value");
		assertEquals("Player One", value.getJSONObject("member").getString("nickname"));
		// The login also posts a time_diff_rtt log, sent after the callback, so it is awaited.
		await(() -> logged("time_diff_rtt", null));
		// The second call stays unanswered, and LOGIN is free again once the first one finished.
		assertFalse(second.done());
		assertFalse(CallbackManager.inUse(CallbackManager.LOGIN));
		assertFalse(delegate.events.stream().anyMatch(e -> e.startsWith("onLogin:"))); // the callback alone answered

		pp.loginByGamePlayId("p1", activity, null); // no callback: the delegate hears the login
		launch(GamePlayLogin.class);
		assertEquals("Player One", delegateLogin().getJSONObject("value").getJSONObject("member").getString("nickname"));
	}

	@Test
	public void gamePlayLoginWithoutPlayerFallsBackToGuestUnderSameThreadName() throws Exception {
		start("");
		Recorder r = new Recorder();
		pp.loginByGamePlayIdGuest(activity, r);
		// Without a player, the failed Google Play attempt and the guest fallback are both logged
		// under the screen's thread_name.
		String thread = launch(GamePlayLogin.class).getStringExtra("thread_name");
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, json(r.await().success).getInt("response_code"));
		await(() -> logged("membership_sdk_callback_success_share", thread));
		assertTrue(logged("membership_sdk_callback_fail_share", thread));

		Recorder dmq = new Recorder();
		pp.loginByGamePlayIdGuest_DMQ(activity, dmq);
		// The DMQ variant opens its own screen and logs the call under that screen's thread_name.
		String dmqThread = launch(GamePlayLogin_DMQ.class).getStringExtra("thread_name");
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, json(dmq.await().success).getInt("response_code"));
		await(() -> logged("membership_sdk_call_share", dmqThread));

		pp.loginByGamePlayId("p2", activity, null); // no callback: the delegate hears the failure
		launch(GamePlayLogin.class);
		assertEquals("Google Play games sign-in failed", delegateLogin().getString("error_message"));
	}

	@Test
	public void providerLoginOnlyWithoutSharedUdid() throws Exception {
		// share_udid false allows provider login.
		start(",\"share_udid\":false");
		Recorder r = new Recorder();
		pp.loginByProviderSns(activity, r, "token", "", "acct-1", "Nick");
		assertEquals("Nick", json(r.await().success).getJSONObject("value").getJSONObject("member").getString("nickname"));

		// With share_udid turned on, the provider login gets no answer, only a toast.
		pp.setProperties("{\"share_udid\":true}");
		Recorder shared = new Recorder();
		pp.loginByProviderSns(activity, shared, "token", "", "acct-2", "Nick2");
		idle();
		assertFalse(shared.done());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("개별멤버십"));
	}

	@Test
	public void cachedLoginReturnsWhatThePreviousLoginCached() throws Exception {
		start("");
		// Without a cached login, the cache call returns null and starts the login screen.
		PPDataCacheManager.remove("KEY_SHARED_LOGIN_INFO");
		Recorder r = new Recorder();
		assertNull(pp.loginByGamePlayIdGuestCache(activity, r));
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		launch(GamePlayLogin.class);
		String login = r.await().success;
		// After that login, the cache call returns the same JSON at once.
		assertEquals(login, pp.loginByGamePlayIdGuestCache(activity, new Recorder()));
	}

	@Test
	public void logoutEndsSessionThenOpensLoginScreenInLogoutMode() throws Exception {
		start("");
		guestLogin();
		GoogleSignIn.setSignedInPlayer("g-player-1", "Player One");
		Utility.savePushAllow(false);
		Recorder r = new Recorder();
		pp.logoutWithGooglePlay(activity, r);
		// Logout resets the push flag to allowed before its answer arrives.
		assertTrue(Utility.isPushAllow());
		assertEquals(true, json(r.await().success).getBoolean("value"));
		assertFalse(PPCore.getInstance().isLoggedIn());
		assertEquals("logout", launch(GamePlayLogin.class).getStringExtra("loginout"));
		// Logout also signs the Google account out.
		assertNull(GoogleSignIn.getLastSignedInAccount(activity));

		// not logged in: the server refuses; with no callback the delegate hears it
		pp.logoutWithGooglePlay(activity, null);
		await(() -> !delegate.events.isEmpty());
		// The server's refusal arrives at the delegate as onLogout with error_code 120.
		assertEquals("120", json(delegate.events.get(0).substring("onLogout:".length())).getString("error_code"));
		// The login screen still opens after a refused logout.
		launch(GamePlayLogin.class);

		PPDataCacheManager.putString("KEY_SHARED_LOGIN_INFO", "{}");
		// logoutByProviderSns clears the cached shared login.
		pp.logoutByProviderSns();
		assertNull(PPDataCacheManager.getString("KEY_SHARED_LOGIN_INFO", null));
	}

	@Test
	public void accountChecksPassTheServersAnswer() throws Exception {
		start(",\"share_udid\":false");
		Recorder sns = new Recorder();
		// The provider account acct-1 is made first, so the checks below find it from the guest
		// session.
		pp.loginByProviderSns(activity, sns, "token", "", "acct-1", "Nick");
		long snsId = json(sns.await().success).getJSONObject("value").getJSONObject("member").getLong("memberId");
		guestLogin();

		Recorder old = new Recorder();
		pp.checkOldMember("7", "acct-1", old);
		JSONObject o = json(old.await().success);
		assertEquals("Y", o.getString("old_member"));
		// checkOldMember reports the provider member's id as member_id.
		assertEquals(snsId, o.getLong("member_id"));

		Recorder conflict = new Recorder();
		pp.conflictwithcheck("KR", "acct-1", conflict);
		JSONObject c = json(conflict.await().success);
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, c.getInt("response_code"));
		assertEquals("Y", c.getJSONObject("value").getString("conflict"));

		Recorder bad = new Recorder();
		// An empty account id gives error_code 121.
		pp.checkOldMember("7", "", bad);
		assertEquals("121", json(bad.await().error).getString("error_code"));
	}
}
