package com.brareno.core.model.purchase;

/**
 * The server's payload for a ONE store purchase.
 */
public class IAPRequest {
	private String payload;

	public String getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return "IAPRequest [payload=" + payload + "]";
	}
}
