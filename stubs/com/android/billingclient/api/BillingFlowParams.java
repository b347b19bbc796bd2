// Stand-in for Google Play Billing Library 3.x BillingFlowParams.
package com.android.billingclient.api;

public final class BillingFlowParams {
	final SkuDetails skuDetails;
	final String obfuscatedProfileId;

	private BillingFlowParams(SkuDetails skuDetails, String obfuscatedProfileId) {
		this.skuDetails = skuDetails;
		this.obfuscatedProfileId = obfuscatedProfileId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private SkuDetails skuDetails;
		private String obfuscatedProfileId;

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		/** An id of the app's own that the store keeps in the purchase ("obfuscatedProfileId" of its JSON). */
		public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
			this.obfuscatedProfileId = obfuscatedProfileId;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(skuDetails, obfuscatedProfileId);
		}
	}
}
