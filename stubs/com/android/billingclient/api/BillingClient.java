// Stand-in for Google Play Billing Library 3.x BillingClient: a local store that answers unpaid
// (every purchase flow ends USER_CANCELED, nothing owned) unless test code sets paidForTests.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {
	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	/** Only test code sets this: purchase flows then succeed and their purchases stay owned until consumed. */
	public static boolean paidForTests;

	/** Test code only: back to unpaid, with no owned purchases. */
	public static void resetForTests() {
		paidForTests = false;
		OWNED.clear();
	}

	/** The store's products (all in-app): sku -> {formatted price, currency, price in micros}. */
	static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
	static {
		CATALOGUE.put("gem_100", new String[]{"$0.99", "USD", "990000"});
		CATALOGUE.put("gem_550", new String[]{"$4.99", "USD", "4990000"});
		CATALOGUE.put("gem_1200", new String[]{"$9.99", "USD", "9990000"});
		CATALOGUE.put("starter_pack", new String[]{"$2.99", "USD", "2990000"});
	}

	/** Purchases the device's account owns and has not consumed (kept by the store, so shared by all clients). */
	static final List<Purchase> OWNED = new ArrayList<>();

	private static final Random RANDOM = new Random();

	private final Context context;
	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchases;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			pendingPurchases = true;
			return this;
		}

		public BillingClient build() {
			if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
			if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
			return new BillingClient(context, listener);
		}
	}

	/**
	 * Always reports OK on the next main-looper turn. The real client connects to Google Play and
	 * can report a failure code such as BILLING_UNAVAILABLE.
	 */
	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
		final List<SkuDetails> found = new ArrayList<>();
		if (SkuType.INAPP.equals(params.skuType) && params.skus != null) {
			for (String sku : params.skus) {
				String[] p = CATALOGUE.get(sku);
				if (p == null) continue; // unknown skus are simply absent from the answer
				try {
					found.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.INAPP)
							.put("price", p[0]).put("price_currency_code", p[1])
							.put("price_amount_micros", Long.parseLong(p[2])).toString()));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
	}

	/** Shows no store screen: the outcome goes to the PurchasesUpdatedListener. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (params.skuDetails == null)
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU details are missing.");
		final String sku = params.skuDetails.getSku();
		if (!paidForTests) {
			deliver(BillingResponseCode.USER_CANCELED, "User canceled.", null);
		} else if (findOwned(sku) != null) {
			deliver(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.", null);
		} else {
			try {
				String json = new JSONObject()
						.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", RANDOM.nextInt(10000),
								RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(100000)))
						.put("packageName", context.getPackageName()).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("purchaseToken", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""))
						.put("developerPayload", "").put("acknowledged", false)
						.putOpt("obfuscatedProfileId", params.obfuscatedProfileId).toString();
				Purchase purchase = new Purchase(json, Purchase.sign(json));
				OWNED.add(purchase);
				List<Purchase> list = new ArrayList<>();
				list.add(purchase);
				deliver(BillingResponseCode.OK, "", list);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return new BillingResult(BillingResponseCode.OK, "");
	}

	private void deliver(final int code, final String message, final List<Purchase> purchases) {
		main.post(() -> listener.onPurchasesUpdated(new BillingResult(code, message), purchases));
	}

	/**
	 * Answers from OWNED even when startConnection was never called. The real client returns
	 * SERVICE_DISCONNECTED until it is connected.
	 */
	public Purchase.PurchasesResult queryPurchases(String skuType) {
		List<Purchase> list = new ArrayList<>();
		if (SkuType.INAPP.equals(skuType)) list.addAll(OWNED);
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
	}

	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
		boolean removed = false;
		for (Iterator<Purchase> it = OWNED.iterator(); it.hasNext(); ) {
			if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
				it.remove();
				removed = true;
			}
		}
		final BillingResult result = removed ? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
		final String token = params.purchaseToken;
		main.post(() -> consumeListener.onConsumeResponse(result, token));
	}

	private static Purchase findOwned(String sku) {
		for (Purchase p : OWNED) {
			if (p.getSku().equals(sku)) return p;
		}
		return null;
	}
}
