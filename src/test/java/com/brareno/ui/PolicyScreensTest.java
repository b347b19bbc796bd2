/*
 * Tests of screens the SDK opens on request: the publisher policy agreement, the terms list with
 * its EULA pages, and the customer center web page. Each call starts an activity. nextIntent takes
 * it from the application's queue and screen builds it through its full lifecycle. The test then
 * clicks views or reads the WebView's loaded url. One pending policy check blocks another until
 * the screen answers, and a stored agreement is answered at once. The customer center tests split
 * the loaded url into path and query values and expect closing to report onViewClose with
 * view_kind 3.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.brareno.SdkTestBase;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.PPEula;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.activity.login.PPPublisherPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The publisher policy, the terms and EULA pages, and the customer center. */
public class PolicyScreensTest extends SdkTestBase {

	private static Intent nextIntent() {
		// Consumes the intent and returns null when nothing else was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static <T extends Activity> T screen(Class<T> type, Intent started) {
		assertEquals(type.getName(), started.getComponent().getClassName());
		// setup runs the lifecycle to resumed, so the screen's views exist to click or read.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Clicks the index-th view (from the end when negative) of a screen built in code. */
	private static void click(Activity a, int index) {
		// The screen's first content child is taken as the list of views.
		ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// A negative index counts from the end: with five children, -1 becomes 5 + -1 = 4, the
		// last view.
		list.getChildAt(index < 0 ? list.getChildCount() + index : index).performClick();
	}

	@Test
	public void policyScreenStoresTheAgreementsAndAnswersThePendingCallback() throws Exception {
		start("");
		// Logs in through PPCore directly, bypassing pp's callback and delegate.
		PPCore.getInstance().loginByGuest_share(new ApiCallbackAdapter<Member>(), "1.8", false, false, false, false, "test");
		await(() -> PPCore.getInstance().isLoggedIn());
		long id = PPCore.getInstance().getMemerId();

		Recorder first = new Recorder(), second = new Recorder(), third = new Recorder();
		// The nation code reaches the screen as nation_cd.
		pp.checkPublisherPolicy(activity, first, "KR");
		Intent started = nextIntent();
		assertEquals("KR", started.getStringExtra("nation_cd"));
		pp.checkPublisherPolicy(activity, second); // one is pending: nothing happens
		assertNull(nextIntent());

		PPPublisherPolicy policy = screen(PPPublisherPolicy.class, started);
		// Clicking the last view agrees, which sends both agreements to the server and answers
		// first.
		click(policy, -1);
		first.await();
		assertTrue(policy.isFinishing());
		assertEquals("Y", server.getAgreements(id).get("agree_service"));
		assertEquals("Y", server.getAgreements(id).get("agree_privacy"));
		JSONObject answer = new JSONObject(first.success);
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, answer.getInt("response_code"));
		// value is the string "true", not a boolean.
		assertEquals("true", answer.get("value"));
		assertFalse(second.done());

		// Agreed locally: answered at once, in the same shape, with no screen.
		pp.checkPublisherPolicy(activity, third);
		assertEquals(first.success, third.success);
		assertNull(nextIntent());

		// Clearing the local agreement brings the screen back, even with a null callback.
		pp.setPublisherPolicy(false);
		pp.checkPublisherPolicy(activity, null);
		assertEquals(PPPublisherPolicy.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void termsListOpensEachTermInTheEulaPage() throws Exception {
		start("");
		pp.openTermsAndPolicy(activity);
		PPTermsAndPolicy terms = screen(PPTermsAndPolicy.class, nextIntent());
		// DEV: the api host is the develop-env host
		String[][] expected = {{"Terms of Service", "http://127.0.0.1/eula/terms?app_id=7"},
				{"Privacy Policy", "http://127.0.0.1/eula/privacy?app_id=7"}};
		for (int t = 0; t < expected.length; t++) {
			// Views 1 and 2 of the list open the two terms in order.
			click(terms, t + 1);
			PPEula eula = screen(PPEula.class, nextIntent());
			assertEquals(expected[t][0], ((TextView) eula.findViewById(R.id.pp_title_text)).getText().toString());
			assertEquals(expected[t][1], shadowOf((WebView) eula.findViewById(R.id.pp_eula_webview)).getLastLoadedUrl());
			// a mail link with no mail app on the device does nothing
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			WebView page = eula.findViewById(R.id.pp_eula_webview);
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com"));
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
			// The right button closes the EULA page.
			eula.findViewById(R.id.pp_right_button).performClick();
			assertTrue(eula.isFinishing());
		}
		// The last view of the list closes the terms screen.
		click(terms, -1);
		assertTrue(terms.isFinishing());
	}

	/** DEV's www header: the develop-env host and port. */
	private String wwwPage(String page) {
		return "127.0.0.1:" + server.getPort() + "/matrix/www/mobile/" + page;
	}

	/** Opens the customer center that the last call started; returns its url's path and query values. */
	private Map<String, String> customerCenter() {
		PPCustomerCenter cc = screen(PPCustomerCenter.class, nextIntent());
		String url = shadowOf((WebView) cc.findViewById(R.id.pp_customer_webview)).getLastLoadedUrl();
		Map<String, String> q = new HashMap<>();
		// Everything before '?' is the path. Each key=value pair after it goes into the map
		// without decoding.
		q.put("path", url.substring(0, url.indexOf('?')));
		for (String kv : url.substring(url.indexOf('?') + 1).split("&"))
			q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		cc.finish();
		idle();
		// Closing must be the newest delegate event.
		assertEquals("onViewClose:{\"response_code\":0,\"value\":{\"view_kind\":3}}", delegate.events.get(delegate.events.size() - 1));
		return q;
	}

	@Test
	public void customerCenterLoadsTheHelpPageAndReportsItsClose() throws Exception {
		// Target market 5 must show up as store_cd ONESTORE.
		start(",\"android_target_market\":5");
		assertTrue(pp.openCustomerCenter(activity));
		Map<String, String> q = customerCenter();
		assertEquals(wwwPage("help"), q.get("path"));
		assertEquals("7", q.get("app_id"));
		// Logged out, the member fields are empty, login_yn is N and nation_cd is absent.
		assertEquals("", q.get("member_id"));
		assertEquals("BRARENO", q.get("user_type"));
		assertEquals("", q.get("user_name"));
		assertEquals("ONESTORE", q.get("store_cd"));
		assertEquals(Locale.getDefault().toString(), q.get("locale"));
		assertEquals(Build.MODEL, q.get("device_name"));
		assertEquals("ppg_neon", q.get("sdk_cd"));
		assertEquals("N", q.get("login_yn"));
		assertNull(q.get("nation_cd"));
	}

	@Test
	public void customerCenterNeverLoadsAPageWhoseCertificateFails() throws Exception {
		start("");
		pp.openCustomerCenter(activity);
		PPCustomerCenter cc = screen(PPCustomerCenter.class, nextIntent());
		WebView page = cc.findViewById(R.id.pp_customer_webview);
		// The array lets the anonymous handler record which of its methods ran.
		final String[] answer = {null};
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { answer[0] = "proceed"; }
			public void cancel() { answer[0] = "cancel"; }
		};
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://127.0.0.1/");
		// The client asks through a dialog. Even its positive button ends in cancel, so the page
		// is never loaded past the certificate error.
		shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, error);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("cancel", answer[0]);
	}

	@Test
	public void loggedInCustomerCenterNamesTheMemberAndTheGivenLanguage() throws Exception {
		start("");
		long id = guestLogin();
		// Logged in, login_yn is absent, user_name is the id plus _guest, and the nation is the
		// given code.
		pp.openCustomerCenter(activity, "KR");
		Map<String, String> q = customerCenter();
		assertEquals(wwwPage("help"), q.get("path"));
		assertEquals(String.valueOf(id), q.get("member_id"));
		assertEquals(id + "_guest", q.get("user_name"));
		assertEquals("KR", q.get("nation_cd"));
		assertNull(q.get("login_yn"));

		// With a language and a type, the path switches to help/cs, adding type_cd and force_lang,
		// and nation_cd is no longer sent.
		pp.openCustomerCenter(activity, "ja", "Q1");
		q = customerCenter();
		assertEquals(wwwPage("help/cs"), q.get("path"));
		assertEquals("Q1", q.get("type_cd"));
		assertEquals("ja", q.get("force_lang"));
		assertEquals(String.valueOf(id), q.get("member_id"));
		assertNull(q.get("nation_cd"));
	}
}
