/*
 * Drives PPImpl's purchase, finishPurchase, retryUnfinishedPurchase and getPriceLocalization under
 * Robolectric, against the billing stubs and the local PlatformServer. A purchase goes from the
 * game activity to PPPurchaseActivity and then to the market's store screen. next() builds each
 * screen from the intent Android would have started, and event() waits for the delegate's answer
 * and consumes it. The paid flags and owned purchases in BillingClient and PurchaseClient are
 * static and shared by every client, so unpaid() clears them around each test.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.brareno.SdkTestBase;
import com.brareno.core.PPConfig;
import com.brareno.ui.activity.PPPurchaseActivity;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice;
import com.brareno.ui.activity.PPPurchaseGoogleLocalPrice_port;
import com.brareno.ui.activity.PPPurchaseGoogleplayInputActivity;
import com.brareno.ui.activity.PPPurchaseOnestoreInputV5Activity;
import com.brareno.ui.internal.googleplay.PPBillingActivity;
import com.onestore.iap.api.PurchaseClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** purchase, finishPurchase, retryUnfinishedPurchase and local prices, from PPImpl. */
public class PurchaseTest extends SdkTestBase {
	/**
	 * Property fragment, with its leading comma, that start() receives to pick market 0; purchases
	 * then end on PPBillingActivity.
	 */
	private static final String GOOGLE = ",\"android_target_market\":0";
	/**
	 * Last store screen reached by buy(), kept so a test can read its intent or hand it a store
	 * update directly.
	 */
	private Activity store;

	/**
	 * Runs on both sides of each test because the stub state is static: no test begins paid, and
	 * none leaves owned purchases for the next.
	 */
	@Before
	@After
	public void unpaid() {
		BillingClient.resetForTests();
		PurchaseClient.resetForTests();
	}

	/** The screen that from started last, of class c, created as Android would. */
	private Activity next(Activity from, Class<? extends Activity> c) {
		// getNextStartedActivity takes the recorded intent off the queue, so each call sees a
		// newer start; setup() then creates, starts and resumes the screen with that same intent,
		// so its start-up code runs.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The delegate's next answer of kind ("onPurchase", ...), as JSON. */
	private JSONObject event(String kind) throws Exception {
		// Waits for an event prefixed "kind:" and removes the first match, so repeated calls read
		// successive answers of the same kind; for "onPurchase:{...}" the JSON starts at index 10
		// + 1 = 11.
		await(() -> delegate.events.stream().anyMatch(e -> e.startsWith(kind + ":")));
		String e = delegate.events.stream().filter(s -> s.startsWith(kind + ":")).findFirst().get();
		delegate.events.remove(e);
		return new JSONObject(e.substring(kind.length() + 1));
	}

	/** PPImpl.purchase of sku through PPPurchaseActivity to storeScreen; the delegate's answer. */
	private JSONObject buy(String sku, Class<? extends Activity> storeScreen) throws Exception {
		// Payload is "u-" plus the sku, e.g. "u-gem_100", which the Google Play test reads back
		// from the store screen's USER_PAYLOAD extra.
		assertTrue(pp.purchase(activity, sku, "u-" + sku));
		// Two hops: the game activity starts PPPurchaseActivity, which then starts the market's
		// store screen.
		store = next(next(activity, PPPurchaseActivity.class), storeScreen);
		JSONObject answer = event("onPurchase");
		// Checked only after the answer arrives: the store screen must close itself once it has
		// reported.
		assertTrue(store.isFinishing());
		return answer;
	}

	/**
	 * A fresh client sees the SDK's purchases because the stub keeps OWNED static; no
	 * startConnection is needed for this query.
	 */
	private static List<Purchase> owned(Activity a) {
		return BillingClient.newBuilder(a).setListener((r, l) -> { }).enablePendingPurchases().build()
				.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
	}

	@Test
	public void purchaseNeedsLogin() throws Exception {
		// No guestLogin here, so every overload refuses and no screen is started.
		start(GOOGLE);
		assertFalse(pp.purchase(activity, "gem_100"));
		assertFalse(pp.purchase(activity, "gem_100", "p"));
		assertFalse(pp.purchase(activity, "gem_100", false, "p", "ci", "20240101"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void googlePlayPurchaseVerifyAndFinish() throws Exception {
		start(GOOGLE);
		guestLogin();
		// First buy runs while unpaid: the stub cancels, and onPurchase carries user cancel, error
		// 20000 and the product id.
		JSONObject cancel = buy("gem_100", PPBillingActivity.class);
		Intent extras = store.getIntent();
		assertEquals("u-gem_100", extras.getStringExtra("USER_PAYLOAD"));
		assertNotNull(extras.getStringExtra("USER_TID"));
		assertEquals(PP.PP_RESPONSE_CODE_USER_CANCEL, cancel.getInt("response_code"));
		assertEquals("20000", cancel.getString("error_code"));
		assertEquals("gem_100", cancel.getJSONObject("value").getString("product_id"));

		// From here on the stub records each launched flow as an owned purchase.
		BillingClient.paidForTests = true;
		JSONObject bought = buy("gem_550", PPBillingActivity.class).getJSONObject("value");
		String orderId = bought.getString("order_id"), payId = bought.getString("pay_id");
		assertEquals("gem_550", bought.getString("product_id"));
		// The order id is the store's own, and the server has marked the payment paid after
		// verifying it.
		assertEquals(owned(activity).get(0).getOrderId(), orderId);
		assertEquals("paid", server.payState(payId));

		// the store hands the same receipt over again: the server refuses it
		((PPBillingActivity) store).onPurchasesUpdated(BillingResult.newBuilder().build(), owned(activity));
		// A receipt that was already verified is refused with 261, and the answer still goes to
		// onPurchase.
		assertEquals("261", event("onPurchase").getString("error_code"));

		// With both ids the server marks the payment finished and the store purchase is consumed,
		// so the test waits for both.
		pp.finishPurchase(orderId, payId);
		await(() -> "finished".equals(server.payState(payId)) && owned(activity).isEmpty());
		try {
			// An empty order id is refused at once with IllegalArgumentException rather than
			// through an event.
			pp.finishPurchase("", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void oneStorePurchaseVerifyAndFinish() throws Exception {
		// Market 5, with its license key and application id, routes purchases to
		// PPPurchaseOnestoreInputV5Activity.
		start(",\"android_target_market\":5,\"android_onestore_license_key\":\"LK\",\"android_onestore_application_id\":\"OA1\"");
		guestLogin();
		JSONObject cancel = buy("gem_100", PPPurchaseOnestoreInputV5Activity.class);
		// This store's cancel reports 20051, not 20000.
		assertEquals("20051", cancel.getString("error_code"));

		PurchaseClient.paidForTests = true;
		JSONObject bought = buy("gem_100", PPPurchaseOnestoreInputV5Activity.class).getJSONObject("value");
		assertEquals("gem_100", bought.getString("product_id"));
		String payId = bought.getString("pay_id");
		assertEquals("paid", server.payState(payId));

		// Here the store's order id is read from store_order_id, not order_id.
		pp.finishPurchase(bought.getString("store_order_id"), payId);
		await(() -> "finished".equals(server.payState(payId)));
		// consumed at the store, so it can be bought again
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, buy("gem_100", PPPurchaseOnestoreInputV5Activity.class).getInt("response_code"));
	}

	@Test
	public void retryReportsVerifiedButUnfinishedPurchases() throws Exception {
		start(GOOGLE);
		guestLogin();
		Recorder none = new Recorder();
		pp.retryUnfinishedPurchase(none);
		// With nothing bought, the callback still succeeds with an empty value array.
		assertEquals("{\"response_code\":0,\"value\":[]}", none.await().success);

		// bought and verified, but the game never finished it (e.g. the app died before finishPurchase)
		BillingClient.paidForTests = true;
		JSONObject bought = buy("gem_1200", PPBillingActivity.class).getJSONObject("value");
		Recorder r = new Recorder();
		// The purchase was verified but not finished, so it is listed with the same pay_id and
		// order_id.
		pp.retryUnfinishedPurchase(r);
		JSONObject item = new JSONObject(r.await().success).getJSONArray("value").getJSONObject(0);
		assertEquals(bought.getString("pay_id"), item.getString("pay_id"));
		assertEquals(bought.getString("order_id"), item.getString("order_id"));

		// With a null callback, each item goes to onRetryPurchase and the end of the run to
		// onRetryUnfinishedPurchaseEnd.
		pp.retryUnfinishedPurchase(null);
		assertEquals("gem_1200", event("onRetryPurchase").getJSONObject("value").getString("product_id"));
		assertEquals(PP.PP_RESPONSE_CODE_SUCCESS, event("onRetryUnfinishedPurchaseEnd").getInt("response_code"));

		// the older form consumes without telling the server; nothing is left to retry
		pp.finishPurchase(bought.getString("order_id"));
		await(() -> owned(activity).isEmpty());
		Recorder after = new Recorder();
		pp.retryUnfinishedPurchase(after);
		// Only the store purchase was consumed, yet nothing is listed any more.
		assertEquals(0, new JSONObject(after.await().success).getJSONArray("value").length());
	}

	@Test
	public void localPricesFromTheStoreCatalogue() throws Exception {
		start(GOOGLE);
		// The stub catalogue has the first and third ids, so two products come back in request
		// order: index 0 is gem_100 at 990000 micros and index 1 is gem_550 at "$4.99".
		pp.getPriceLocalization(activity, new String[] {"gem_100", "no_such_item", "gem_550"});
		next(activity, PPPurchaseGoogleLocalPrice.class);
		JSONObject value = event("onLocalPrice").getJSONObject("value");
		assertEquals("USD", value.getString("currency_code"));
		JSONArray products = value.getJSONArray("products");
		assertEquals(2, products.length()); // the unknown id is left out
		assertEquals("gem_550", products.getJSONObject(1).getString("product_id"));
		assertEquals("$4.99", products.getJSONObject(1).getString("price"));
		assertEquals(990000, products.getJSONObject(0).getLong("price_micros"));

		pp.changeOrientation(PPConfig.ScreenOrientation.PORTRAIT);
		// In portrait the _port screen answers instead; 60000 ms is an explicit timeout, long
		// enough here.
		pp.getPriceLocalization(activity, new String[] {"gem_100"}, 60000L);
		next(activity, PPPurchaseGoogleLocalPrice_port.class);
		assertEquals(1, event("onLocalPrice").getJSONObject("value").getJSONArray("products").length());
	}

	@Test
	public void localPricesTimeOutWhenTheStoreAnswersLate() throws Exception {
		start(GOOGLE);
		// A 50 ms timeout, shorter than the 300 ms sleep below, so the timer fires before the
		// store's queued answer runs.
		pp.getPriceLocalization(activity, new String[] {"gem_100"}, 50L);
		Intent i = shadowOf(activity).getNextStartedActivity();
		// created without running the main looper: the store's answer waits behind the timer
		Robolectric.buildActivity(PPPurchaseGoogleLocalPrice.class, i).create();
		Thread.sleep(300);
		assertEquals("20017", event("onLocalPrice").getString("error_code"));
		// Running the main looper now releases the late store answer, and no second onLocalPrice
		// may follow the timeout.
		idle();
		assertFalse(delegate.events.stream().anyMatch(e -> e.startsWith("onLocalPrice:")));
	}

	@Test
	public void olderGooglePlayScreenStillBuys() throws Exception {
		start(GOOGLE);
		guestLogin();
		BillingClient.paidForTests = true;
		// The older screen is started directly with INAPP_ID and USER_PAYLOAD, bypassing
		// PPPurchaseActivity, and must still reach a paid, verified purchase.
		Intent i = new Intent(activity, PPPurchaseGoogleplayInputActivity.class).putExtra("INAPP_ID", "starter_pack")
				.putExtra("USER_PAYLOAD", "old");
		Robolectric.buildActivity(PPPurchaseGoogleplayInputActivity.class, i).setup();
		JSONObject value = event("onPurchase").getJSONObject("value");
		assertEquals("starter_pack", value.getString("product_id"));
		assertEquals("old", value.getString("user_payload"));
		assertEquals("paid", server.payState(value.getString("pay_id")));
	}
}
