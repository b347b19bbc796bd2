// Stand-in for ONE store IAP SDK v5 IapResult: the store's result codes that the stand-in answers with.
package com.onestore.iap.api;

public enum IapResult {
	RESULT_USER_CANCELED(1, "User canceled"),
	RESULT_ITEM_ALREADY_OWNED(7, "Item is already owned"),
	RESULT_ITEM_NOT_OWNED(8, "Item is not owned");

	private final int code;
	private final String description;

	IapResult(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "IapResult{code=" + code + ", description=" + description + "}";
	}
}
