/*
 * Wraps the Play BillingClient behind the older helper-style API of the Google Play purchase
 * screen: setup, an owned-purchase inventory query, and a one-at-a-time purchase flow. startSetup
 * builds mClient, and every other call uses it, so setup must come first. A purchase runs
 * launchPurchaseFlow → querySkuDetailsAsync → launchBillingFlow → onPurchasesUpdated →
 * finishPurchase. The fields mPurchaseListener, mPurchasingSku, mPurchasingItemType and
 * mRequestCode carry the purchase in progress across those callbacks. Billing codes and the
 * helper's own negative codes both travel in IabResult, which counts only 0 as success.
 */
package com.brareno.ui.internal.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brareno.core.internal.util.PPLog;

import org.json.JSONException;

import java.util.Collections;
import java.util.List;

/**
 * In-app billing helper of the older Google Play screen (PPPurchaseGoogleplayInputActivity). It keeps
 * the helper-style calls and listeners of that screen and hands the work on to the BillingClient.
 */
public class IabHelper implements PurchasesUpdatedListener {
	/** The user cancelled the purchase; the screen maps this to API_ERR_PAY_USER_CANCEL. */
	private static final int IABHELPER_USER_CANCELLED = -1005;
	/** The store answered a purchase with data that cannot be read. */
	private static final int IABHELPER_BAD_RESPONSE = -1002;

	private static final String TAG = "pplus_iab";
	private static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;
	/**
	 * Passed as the SkuDetailsParams type and stored as the Purchase item type for subscription
	 * flows.
	 */
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Called from the billing client's setup callback with its response code and debug message.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Called once per purchase through finishPurchase; info is null on every failure path.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Uses the application context when there is one, and otherwise the context passed in.
	 */
	private final Context mContext;
	/**
	 * Inventory answers are posted through this handler, so they reach the listener on the main
	 * looper.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned only in startSetup; the query and launch methods dereference it without a check.
	 */
	private BillingClient mClient;
	private boolean mDebugLog;

	// The purchase in progress (one at a time).
	private int mRequestCode;
	/**
	 * Purchases whose sku differs from this one are skipped in onPurchasesUpdated.
	 */
	private String mPurchasingSku;
	private String mPurchasingItemType;
	/**
	 * Non-null exactly while a purchase is running; finishPurchase clears it, and
	 * onPurchasesUpdated and handleActivityResult test it.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) PPLog.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// setListener(this) routes every purchase result to onPurchasesUpdated; the library
		// requires pending purchases to be enabled before build.
		mClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
		mClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				logDebug("Billing setup finished: " + billingResult);
				// A null listener is allowed: setup then finishes silently.
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged; the setup listener is not called again and no purchase in progress
				// is finished here.
				PPLog.e(TAG, "Billing service disconnected.");
			}
		});
	}

	/**
	 * Reads the owned in-app purchases. Sku details are not kept in the Inventory: the screen only looks up
	 * purchases, and asks without them.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// Only in-app purchases are read; subscriptions are not part of the Inventory. The result
		// is returned directly, so this step runs on the caller's thread.
		com.android.billingclient.api.Purchase.PurchasesResult owned = mClient.queryPurchases(ITEM_TYPE_INAPP);
		IabResult result = new IabResult(owned.getResponseCode(), "Inventory refresh");
		final Inventory inv = new Inventory();
		if (owned.getPurchasesList() != null) {
			for (com.android.billingclient.api.Purchase p : owned.getPurchasesList()) {
				try {
					// A purchase whose JSON fails to parse is dropped and the result becomes
					// BAD_RESPONSE, but the loop goes on, so the other purchases still land in the
					// Inventory.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, p.getOriginalJson(), p.getSignature()));
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// Effectively-final copy so the posted Runnable can read the possibly reassigned result.
		final IabResult finalResult = result;
		logDebug("Inventory query finished: " + result);
		// The listener is always called later from the main looper, even when this method itself
		// runs there.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(finalResult, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Looks up the sku's details, then starts the billing flow; the result comes to onPurchasesUpdated.
	 * Billing 3.x takes no developer payload, so extraData goes in as the obfuscated profile id, which the
	 * purchase's JSON carries.
	 */
	private void launchPurchaseFlow(final Activity act, final String sku, final String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String payload) {
		logDebug("Launching purchase flow for " + sku + " (" + itemType + "), payload " + payload);
		// All four fields are written before the async query, because the callbacks that follow
		// read them instead of parameters; a new launch overwrites them.
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingItemType = itemType;
		mPurchaseListener = listener;

		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(itemType).build();
		mClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Any non-OK details answer ends the purchase with that same code.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					finishPurchase(new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage()), null);
					return;
				}
				SkuDetails details = null;
				if (skuDetailsList != null) {
					for (SkuDetails d : skuDetailsList) {
						// Keeps the entry whose sku matches; with several matches the last one
						// wins.
						if (sku.equals(d.getSku())) details = d;
					}
				}
				if (details == null) {
					// Reached when the list is null, empty, or holds no entry for this sku.
					finishPurchase(new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item is unavailable: " + sku), null);
					return;
				}
				BillingResult launch = mClient.launchBillingFlow(act,
						BillingFlowParams.newBuilder().setSkuDetails(details).setObfuscatedProfileId(payload).build());
				// Only a failed launch ends the purchase here; on OK the outcome arrives later in
				// onPurchasesUpdated.
				if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK)
					finishPurchase(new IabResult(launch.getResponseCode(), launch.getDebugMessage()), null);
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
		// Updates with no purchase in progress, such as a late one after finishPurchase, are
		// ignored.
		if (mPurchaseListener == null) {
			logDebug("Purchase update without a purchase in progress: " + billingResult);
			return;
		}
		int code = billingResult.getResponseCode();
		// USER_CANCELED is mapped to IABHELPER_USER_CANCELLED (-1005) rather than passed through.
		if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
			finishPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (code != BillingClient.BillingResponseCode.OK) {
			finishPurchase(new IabResult(code, billingResult.getDebugMessage()), null);
		} else {
			if (purchases != null) {
				for (com.android.billingclient.api.Purchase p : purchases) {
					// The first purchase matching the sku ends the flow through the return; later
					// entries are not looked at.
					if (!mPurchasingSku.equals(p.getSku())) continue;
					try {
						finishPurchase(new IabResult(code, "Success"), new Purchase(mPurchasingItemType, p.getOriginalJson(), p.getSignature()));
					} catch (JSONException e) {
						finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
					}
					return;
				}
			}
			// OK with a null list or no matching sku counts as a bad response.
			finishPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase for " + mPurchasingSku), null);
		}
	}

	private void finishPurchase(IabResult result, Purchase purchase) {
		// The listener is cleared before it is called, so it may start a new purchase at once and
		// any repeated update for this one is ignored.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		logDebug("Purchase finished: " + result + ", purchase: " + purchase);
		if (listener != null) listener.onIabPurchaseFinished(result, purchase);
	}

	/**
	 * The billing client reports purchases through its listener, not through activity results, so this
	 * only tells whether requestCode belongs to the purchase in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Example: with a purchase started under requestCode 10001, handleActivityResult(10001, …)
		// is true until finishPurchase runs, and false for any other code.
		return mPurchaseListener != null && requestCode == mRequestCode;
	}
}
