package com.brareno.core.model.purchase;

/**
 * The server's purchase ticket for the older Google Play screen (GoogleIAPRequest2 adds payId).
 */
public class GoogleIAPRequest {
	private String payload;
	private String useType;

	public String getDeveloperPayload() {
		return payload;
	}

	public String getUseType() {
		return useType;
	}
}
