// Stand-in for ONE store IAP SDK v5 PurchaseData: one purchase as the store reports it.
package com.onestore.iap.api;

/**
 * Unlike the SDK's PurchaseData, this one has no getters for purchaseTime or developerPayload, and
 * no signature or original JSON.
 */
public class PurchaseData {
	private final String orderId;
	private final String packageName;
	private final String productId;
	private final long purchaseTime;
	private final String purchaseId;
	private final String developerPayload;

	PurchaseData(String orderId, String packageName, String productId, long purchaseTime, String purchaseId,
			String developerPayload) {
		this.orderId = orderId;
		this.packageName = packageName;
		this.productId = productId;
		this.purchaseTime = purchaseTime;
		this.purchaseId = purchaseId;
		this.developerPayload = developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getProductId() {
		return productId;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	@Override
	public String toString() {
		return "PurchaseData{orderId=" + orderId + ", packageName=" + packageName + ", productId=" + productId
				+ ", purchaseTime=" + purchaseTime + ", purchaseId=" + purchaseId + ", developerPayload=" + developerPayload + "}";
	}
}
