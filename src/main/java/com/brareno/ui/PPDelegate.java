package com.brareno.ui;

/**
 * Implemented by the game and set with PP.setMainDelegate. Every call arrives on the main thread
 * with the JSON that JSONManager builds: {"response_code":<PP.PP_RESPONSE_CODE_*>, "value":...},
 * failures also carry "error_code" and "error_message". onReceiveNotification gets the push's
 * user_payload as sent.
 */
public interface PPDelegate {

	/** Login result when no callback is waiting for it; value is the login JSON. */
	void onLogin(String json);

	/** Logout result when no callback is waiting for it; value is true. */
	void onLogout(String json);

	/** Purchase result; value holds product_id, order_id, pay_id, purchase_token, time, ... */
	void onPurchase(String json);

	/** One unfinished purchase registered again by retryUnfinishedPurchase(null). */
	void onRetryPurchase(String json);

	/** The retry of unfinished purchases is over. */
	void onRetryUnfinishedPurchaseEnd(String json);

	/** value: {"currency_code":..., "products":[{"product_id","price_micros","price"}]} */
	void onLocalPrice(String json);

	/** value: true while the game is under inspection (maintenance), false otherwise. */
	void onInspection(String json);

	/** value: {"view_kind":<PP.PP_VIEW_KIND_*>} */
	void onViewClose(String json);

	/** value: {"changed":true, ...} */
	void onProfileChange(String json);

	void onReceiveNotification(String userPayload);
}
