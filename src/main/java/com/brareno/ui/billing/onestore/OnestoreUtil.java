/*
 * Finishes a ONE store purchase in two independent steps: reporting the pay id to the PP server
 * and consuming the owned purchase whose order id matches. The consume side is a Consumer object
 * that acts as the connection, query and consume listener at once, so each callback starts the
 * next step: connect, then query owned in-app purchases, then consume the match. Every ending path
 * calls terminate on the client, except onDisconnected, which only logs.
 */
package com.brareno.ui.billing.onestore;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.PPImpl;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;
import java.util.Map;

public class OnestoreUtil {
	private static final String TAG_FINISH = "pplus_os_finish";
	private static final int IAP_API_VERSION = 5;

	/**
	 * Same two independent steps as PPBillingUtil.finishPurchase, for ONE store: tells the PP server that
	 * payId is finished (skipped when payId is null), and consumes the owned ONE store purchase whose order
	 * id is transactionId. Outcomes are only logged.
	 */
	public static void finishPuchase(final String transactionId, final String payId) {
		PPLog.d(TAG_FINISH, "[finishPuchase] transactionId:" + transactionId + ",payId:" + payId);

		PPCore core = PPCore.getInstance();
		// Without a core, neither the server report nor the consume happens.
		if (core == null) {
			PPLog.e(TAG_FINISH, "ppCore is null");
			return;
		}

		if (payId != null) {
			// The consume below starts right away, without waiting for this reply, so a server
			// failure here does not stop it.
			core.finishPurchase(payId, new ApiCallbackAdapter<Boolean>() {
				@Override
				public void onError(Throwable e) {
					super.onError(e);
					PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" + payId);
				}

				@Override
				public void onSuccess(Boolean result) {
					super.onSuccess(result);
					PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" + payId);
				}
			});
		}

		PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
		Map<String, Object> initMap = impl == null ? null : impl.getPurchaseInitMap();
		// licenseKey is null when PPImpl is not valid or its init map has no such key.
		String licenseKey = initMap == null ? null : (String) initMap.get("android_onestore_license_key");
		new Consumer(new PurchaseClient(core.getCtx(), licenseKey), transactionId).start();
	}

	/** Connects, finds the owned purchase with the order id, consumes it, and closes the connection. */
	private static class Consumer implements PurchaseClient.ServiceConnectionListener,
			PurchaseClient.QueryPurchaseListener, PurchaseClient.ConsumeListener {
		private final PurchaseClient client;
		private final String orderId;

		Consumer(PurchaseClient client, String orderId) {
			this.client = client;
			this.orderId = orderId;
		}

		void start() {
			client.connect(this);
		}

		@Override
		public void onConnected() {
			// Only in-app products are queried, with IAP API version 5.
			client.queryPurchasesAsync(IAP_API_VERSION, IapEnum.ProductType.IN_APP.getType(), this);
		}

		@Override
		public void onDisconnected() {
			PPLog.e(TAG_FINISH, "ONE store service disconnected");
		}

		@Override
		public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
			// Query result (the consume result arrives in the other onSuccess overload). Only the
			// first matching purchase is consumed, and the client stays connected until its
			// consume callback.
			for (PurchaseData data : purchaseDataList) {
				if (data.getOrderId().equals(orderId)) {
					client.consumeAsync(IAP_API_VERSION, data, this);
					return;
				}
				PPLog.d("Diff onestore purchase order id:" + data.getOrderId());
			}
			PPLog.e(TAG_FINISH, "no owned ONE store purchase with order id " + orderId);
			client.terminate();
		}

		@Override
		public void onSuccess(PurchaseData purchaseData) {
			PPLog.e(TAG_FINISH, "consumeAsync success. purchase process termination. " + purchaseData.getOrderId());
			client.terminate();
		}

		@Override
		public void onError(IapResult result) {
			PPLog.e(TAG_FINISH, "ONE store error : " + result);
			client.terminate();
		}

		@Override
		public void onErrorRemoteException() {
			PPLog.e(TAG_FINISH, "ONE store service unavailable");
			client.terminate();
		}

		@Override
		public void onErrorSecurityException() {
			PPLog.e(TAG_FINISH, "ONE store security error");
			client.terminate();
		}

		@Override
		public void onErrorNeedUpdateException() {
			PPLog.e(TAG_FINISH, "ONE store service needs an update");
			client.terminate();
		}
	}
}
