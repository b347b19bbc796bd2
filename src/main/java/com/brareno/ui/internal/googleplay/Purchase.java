/*
 * Holds one Play purchase as the screen sees it: item type, the store's raw JSON and signature,
 * plus the sku and purchase time read from that JSON once in the constructor.
 */
package com.brareno.ui.internal.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase as IabHelper hands it to its screen: item type plus the store's original JSON and
 * signature.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final long purchaseTime;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// Only JSON that does not parse throws; optString gives "" for a missing productId and
		// optLong gives 0 for a missing purchaseTime.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
