// Stand-in for ONE store IAP SDK v5 PurchaseClient: a local store that answers unpaid (every purchase flow
// ends RESULT_USER_CANCELED, nothing owned) unless test code sets paidForTests. No store app or screen:
// listeners are called on the main looper.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PurchaseClient {
	public interface ServiceConnectionListener {
		void onConnected();

		void onDisconnected();

		void onErrorNeedUpdateException();
	}

	public interface BillingSupportedListener {
		void onSuccess();

		void onError(IapResult result);

		void onErrorRemoteException();

		void onErrorSecurityException();

		void onErrorNeedUpdateException();
	}

	public interface PurchaseFlowListener {
		void onSuccess(PurchaseData purchaseData);

		void onError(IapResult result);

		void onErrorRemoteException();

		void onErrorSecurityException();

		void onErrorNeedUpdateException();
	}

	public interface QueryPurchaseListener {
		void onSuccess(List<PurchaseData> purchaseDataList, String productType);

		void onError(IapResult result);

		void onErrorRemoteException();

		void onErrorSecurityException();

		void onErrorNeedUpdateException();
	}

	public interface ConsumeListener {
		void onSuccess(PurchaseData purchaseData);

		void onError(IapResult result);

		void onErrorRemoteException();

		void onErrorSecurityException();

		void onErrorNeedUpdateException();
	}

	/** Only test code sets this: purchase flows then succeed and their purchases stay owned until consumed. */
	public static boolean paidForTests;

	/** Test code only: back to unpaid, with no owned purchases. */
	public static void resetForTests() {
		paidForTests = false;
		OWNED.clear();
	}

	/** In-app purchases the device's account owns and has not consumed (kept by the store). */
	static final List<PurchaseData> OWNED = new ArrayList<>();

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean connected;

	/** base64PublicKey (the app's license key) would check the store's signatures; this store signs nothing. */
	public PurchaseClient(Context context, String base64PublicKey) {
		this.context = context;
	}

	public void connect(final ServiceConnectionListener listener) {
		connected = true;
		main.post(listener::onConnected);
	}

	public void terminate() {
		connected = false;
	}

	public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
		main.post(listener::onSuccess);
	}

	/** Returns false when not connected or without a listener; otherwise the outcome goes to the listener. */
	public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
			String productName, String productType, String devPayload, String gameUserId, boolean promotionApplicable,
			final PurchaseFlowListener listener) {
		if (!connected || listener == null) return false;
		if (!paidForTests) {
			main.post(() -> listener.onError(IapResult.RESULT_USER_CANCELED));
		} else if (findOwned(productId) != null) {
			main.post(() -> listener.onError(IapResult.RESULT_ITEM_ALREADY_OWNED));
		} else {
			long time = System.currentTimeMillis();
			final PurchaseData data = new PurchaseData("ONESTORE7_" + time + (int) (Math.random() * 1000),
					context.getPackageName(), productId, time, UUID.randomUUID().toString().replace("-", ""), devPayload);
			OWNED.add(data);
			main.post(() -> listener.onSuccess(data));
		}
		return true;
	}

	/** This store shows no purchase screen, so no activity result is ever its own to take. */
	public boolean handlePurchaseData(Intent data) {
		return false;
	}

	public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
		final List<PurchaseData> list = new ArrayList<>();
		if (IapEnum.ProductType.IN_APP.getType().equals(productType)) list.addAll(OWNED);
		main.post(() -> listener.onSuccess(list, productType));
	}

	public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
		final boolean removed = OWNED.remove(purchaseData);
		main.post(() -> {
			if (removed) listener.onSuccess(purchaseData);
			else listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
		});
	}

	private static PurchaseData findOwned(String productId) {
		for (PurchaseData d : OWNED) {
			if (d.getProductId().equals(productId)) return d;
		}
		return null;
	}

}
