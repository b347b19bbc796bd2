/*
 * Checks PPImpl.request, exportContacts, sendDownloadLog, logTrackingEvent and the install
 * referrer against what the local PlatformServer records. logs() and analytics() filter the
 * server's log posts and analytics records by type or key, and usedFlag() reads the shared
 * preference that marks the referrer as sent. Tests wait for the first matching record, then sleep
 * briefly so any stray extra post would also arrive before they count.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brareno.SdkTestBase;
import com.brareno.core.internal.PPCore;
import com.android.installreferrer.api.InstallReferrerClient;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import platformserver.PlatformServer;

/** request, exportContacts, the download log, tracking events and the install referrer. */
public class RequestLogReferrerTest extends SdkTestBase {

	@After
	public void resetPlayStore() {
		// The install referrer settings are static, so the default referrer and availability are
		// put back after each test.
		InstallReferrerClient.setReferrer("", 0, 0);
		InstallReferrerClient.setAvailable(true);
	}

	/**
	 * Log posts of one type, each body parsed as JSON, in the server's order.
	 */
	private List<JSONObject> logs(String type) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (PlatformServer.LogPost p : server.getLogPosts()) {
			if (p.type.equals(type)) {
				found.add(new JSONObject(p.body));
			}
		}
		return found;
	}

	/**
	 * Analytics records that contain the given key, such as "category" or "referrer".
	 */
	private List<JsonObject> analytics(String key) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject r : server.getAnalytics()) {
			if (r.has(key)) {
				found.add(r);
			}
		}
		return found;
	}

	private String usedFlag() {
		// "app_is_not_used" is the default, returned while the flag has never been written.
		return PPCore.getInstance().getCtx().getSharedPreferences(PPImpl.REFPREFKEY, Context.MODE_PRIVATE).getString(PPImpl.ISUSEDKEY, "app_is_not_used");
	}

	@Test
	public void requestGivesServerDataWithKeyOrError() throws Exception {
		start("");
		Recorder ok = new Recorder();
		// The key passed in is echoed in the answer, so a caller can match answers to requests.
		pp.request("/banner/routine", "{\"x\":1}", "GET", false, "k1", ok);
		JSONObject answer = new JSONObject(ok.await().success);
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, answer.getInt("response_code"));
		assertEquals("k1", answer.getString("key"));
		assertEquals("N", answer.getJSONObject("value").getString("routine"));

		Recorder bad = new Recorder();
		// An unknown path fails through the error callback, which carries the key and the server's
		// message; success stays null.
		pp.request("/no/such/api", "{}", "POST", false, "k2", bad);
		JSONObject error = new JSONObject(bad.await().error);
		assertEquals("k2", error.getString("key"));
		assertEquals("no such path /no/such/api", error.getString("error_message"));
		assertNull(bad.success);
	}

	@Test
	public void exportContactsSendsDeviceContactsAndCallbackGetsCount() throws Exception {
		start("");
		guestLogin();
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		contacts.setResults(new Object[][] {{"Kim", "010-1111-2222"}, {"Lee", "010-3333-4444"}});
		// The shadow resolver returns these two rows for Phone.CONTENT_URI. exportContacts returns
		// the count at once, and the callback reports the same count.
		shadowOf(PPCore.getInstance().getCtx().getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);

		Recorder cb = new Recorder();
		assertEquals(2, pp.exportContacts(cb));
		assertEquals(2, new JSONObject(cb.await().success).getInt("value"));
	}

	@Test
	public void downloadLogCarriesMemberAndSpeed() throws Exception {
		start("");
		long member = guestLogin();
		// speed is size over the JSON "time": 5000000 / 25 = 200000. cdn is copied from the JSON
		// and file_count from the third argument.
		pp.sendDownloadLog("1.2", 1, 3, 5000000, "{\"time\":25,\"cdn\":\"a\"}");
		await(() -> server.getLogPosts().stream().anyMatch(p -> p.type.equals("downloadtime")));
		JSONObject log = logs("downloadtime").get(0);
		assertEquals("200000", log.getString("speed"));
		assertEquals(String.valueOf(member), log.getString("member_id"));
		assertEquals("a", log.getString("cdn"));
		assertEquals("3", log.getString("file_count"));
	}

	@Test
	public void downloadLogWithoutJsonSendsNothingAndStatusZeroHasEmptySpeed() throws Exception {
		start("");
		// Unparseable extra JSON sends nothing. Status 0 is still sent, but with an empty speed,
		// and member_id is empty because nobody logged in.
		pp.sendDownloadLog("1.2", 1, 3, 5000, "not json");
		pp.sendDownloadLog("1.2", 0, 3, 5000, "{\"time\":25}");
		await(() -> server.getLogPosts().stream().anyMatch(p -> p.type.equals("downloadtime")));
		Thread.sleep(300);
		List<JSONObject> sent = logs("downloadtime");
		assertEquals(1, sent.size());
		assertEquals("", sent.get(0).getString("speed"));
		assertEquals("", sent.get(0).getString("member_id"));
	}

	@Test
	public void trackingEventPostsAdvertisingIdUnlessCategoryEmpty() throws Exception {
		start("");
		// An empty category is dropped, so only the "install" event reaches the server.
		pp.logTrackingEvent("", "open");
		pp.logTrackingEvent("install", "open");
		await(() -> !analytics("category").isEmpty());
		Thread.sleep(300);
		List<JsonObject> events = analytics("category");
		assertEquals(1, events.size());
		assertEquals("open", events.get(0).get("action").getAsString());

		// The advertising id has 36 characters and is sent as tracking_id.
		assertEquals(36, pp.getAdvertisingID().length());
		assertEquals(pp.getAdvertisingID(), events.get(0).get("tracking_id").getAsString());
	}

	@Test
	public void referrerIsSentOnceOnFirstRun() throws Exception {
		// Set before start so the first run finds a referrer. The flag turns "app_is_used" once it
		// has been sent.
		InstallReferrerClient.setReferrer("utm_source=ad", 100, 200);
		start("");
		await(() -> "app_is_used".equals(usedFlag()));
		List<JsonObject> sent = analytics("referrer");
		assertEquals(1, sent.size());
		assertEquals("utm_source=ad", sent.get(0).get("referrer").getAsString());
		assertEquals("100", sent.get(0).get("referrer_click_time").getAsString());
		assertEquals(36, sent.get(0).get("tracking_id").getAsString().length());

		// The flag is already set, so a later call sends no second referrer.
		pp.sendReferrer();
		Thread.sleep(300);
		idle();
		assertEquals(1, analytics("referrer").size());
	}

	@Test
	public void unavailableReferrerServiceKeepsFlagAndNextCallRetries() throws Exception {
		InstallReferrerClient.setAvailable(false);
		start("");
		// About 500 ms of idling gives the failed connection time to finish without sending
		// anything.
		for (int i = 0; i < 20; i++) {
			idle();
			Thread.sleep(25);
		}
		assertEquals("app_is_not_used", usedFlag());
		assertEquals(0, analytics("referrer").size());

		InstallReferrerClient.setAvailable(true);
		InstallReferrerClient.setReferrer("utm_source=later", 1, 2);
		// The flag stayed unset, so this call connects again and sends the new referrer.
		pp.sendReferrer();
		await(() -> "app_is_used".equals(usedFlag()));
		assertEquals("utm_source=later", analytics("referrer").get(0).get("referrer").getAsString());
	}
}
