// Stand-in for Google Play Billing Library 3.x SkuDetails: a product's details read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String originalJson;
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		originalJson = jsonSkuDetails;
		json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public String getPriceCurrencyCode() {
		return json.optString("price_currency_code");
	}

	public long getPriceAmountMicros() {
		return json.optLong("price_amount_micros");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
