/*
 * Runs one Google Play purchase for the product id passed in the launching intent, showing only a
 * centered progress spinner while it works. onCreate builds the view and starts a chain of
 * asynchronous callbacks: billing setup, an inventory query, a server request for the developer
 * payload and product type, the purchase or subscription flow, and then server verification of the
 * signed purchase. Each failure along the chain becomes a MarketFailException passed to
 * JSONManager.invokeOnPurchaseFail, after which the activity finishes. The flow's result comes
 * back through onActivityResult, which hands it to the IabHelper so the pending purchase listener
 * fires.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.GoogleIAPRequest;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.internal.googleplay.IabHelper;
import com.brareno.ui.internal.googleplay.IabResult;
import com.brareno.ui.internal.googleplay.Inventory;
import com.brareno.ui.internal.googleplay.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PPPurchaseGoogleplayInputActivity extends PPBaseActivity {
	private final String TAG = "pplus_gg_payment";
	/**
	 * REQ_PURCHASE is passed to both launch flows and is the only request code whose result
	 * onActivityResult forwards to the helper.
	 */
	private final int REQ_PURCHASE = 100;
	private final int REQ_INCOMPLETE = 101;
	private List additionalSkuList;
	private IabHelper mHelper;
	private ProgressBar mProgressBar;
	private String storeInAppId; 
	private String userPayload;
	private String userTid;
	private String mProductType;
	/**
	 * Compared against the server's use type after normalisation in the payload callback; only
	 * these strings pick a branch there.
	 */
	private final String PRODUCT_SUBS = "SUBSCRIPTION";
	private final String PRODUCT_CUNS = "CONSUMABLE";
	private final String PRODUCT_NONCUNS = "NONCONSUMABLE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPLog.d(TAG, "onCreate");
		
		// When this check fails, the activity closes before any field is set and without reporting
		// a purchase failure.
		if (!Utility.checkValidInstance_activity(this)) {
			finish();
			return;
		}
		
		additionalSkuList = new ArrayList();
		
		// The spinner is put up first so it stays visible for the whole asynchronous chain started
		// next.
		setWidget();
		initExtraAndGoogleIAP();
	}

	private void initExtraAndGoogleIAP() {
		Bundle bundle = getIntent().getExtras();
		PPImpl instance = (PPImpl) PPImpl.getInstanceIfValid();
		
		// Missing extras or no valid PPImpl instance fall to the else branch, which closes without
		// a failure callback.
		if (bundle != null && instance != null) {
			storeInAppId = bundle.getString("INAPP_ID");
			userPayload = bundle.getString("USER_PAYLOAD");
			// Generated once and captured by the nested callbacks, so the payload request and the
			// later verification use the same transaction id.
			final String tid = instance.generateTransactionID();
		
			if(storeInAppId == null || storeInAppId.length() == 0) {
				PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId is invalid");
				finish();
				return;
			} 
			
			PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId:" + storeInAppId);
			
			mHelper = new IabHelper(this);
			// Helper debug output follows the core log level, so it appears only when DEBUG
			// logging is enabled.
			mHelper.enableDebugLogging(PPCore.isLoggable(LogLevel.DEBUG));

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(final IabResult result) {
					PPLog.d(TAG, "startSetup onIabSetupFinished : " + result);
					
					if (!result.isSuccess()) {
						PPLog.e(TAG, "startSetup error : " + result);
						callDelegateAndFinish(createMarketException(result.getResponse()), false);
						return;
					}
					
					mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(IabResult inResult,
								Inventory inv) {
							if (!inResult.isSuccess()) {
								PPLog.e(TAG, "queryInventoryAsync error : " + inResult);
								callDelegateAndFinish(createMarketException(inResult.getResponse()), false);
								return;
							}
			
							// An existing purchase of the same product stops the new one: an owned
							// "inapp" item reports API_ERR_PAY_NEED_VERIFY, and any other item
							// type reports already owned.
							Purchase cPurchase = inv.getPurchase(storeInAppId);
							if (cPurchase != null) {
								PPLog.d(TAG, "google purchase info: storeInAppId:" + storeInAppId + ", purchase:" + cPurchase);
								if(cPurchase.getItemType().equals("inapp")) {
									callDelegateAndFinish(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY), false);
								} else {
									callDelegateAndFinish(new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED), false);
								}
							} else {
								// Asks the server for the developer payload and use type for this
								// product, tid and user payload before any purchase UI is shown.
								PPCore.getInstance().getGoogleIAPRequestInfoV3(storeInAppId, tid, userPayload, new ApiCallbackAdapter<GoogleIAPRequest>() {
									
									@Override
									public void onError(Throwable e) {
										super.onError(e);
										PPLog.e(TAG, "pp payload error : " + e.toString());
										// Purchase time is 0 here because no Google purchase
										// exists yet.
										JSONManager.invokeOnPurchaseFail(storeInAppId, 0, e);
										finish();
									}
									
									@Override
									public void onSuccess(GoogleIAPRequest data) {
										super.onSuccess(data);
										String payload = data.getDeveloperPayload();
										PPLog.d(TAG, "payload : " + payload);
										mProductType = data.getUseType();
										
										// Normalisation order matters: "SUBSCRIPTION_GLOBAL"
										// becomes SUBSCRIPTION, then null or empty becomes
										// CONSUMABLE, so the equals calls below never run on null;
										// for example an empty use type goes to
										// launchPurchaseFlow.
										if ("SUBSCRIPTION_GLOBAL".equals(mProductType)) {
											mProductType = PRODUCT_SUBS;
										}
										
										if (mProductType == null || TextUtils.isEmpty(mProductType)) {
											mProductType = PRODUCT_CUNS;
										}
										
										if (mProductType.equals(PRODUCT_NONCUNS)) {
											PPLog.e(TAG, "launchPurchaseFlow error : Do not using NONCONSUMABLE type in Android");
											// -1004 is passed so createMarketException yields
											// API_ERR_USING_NONCONSUMABLE.
											callDelegateAndFinish(createMarketException(-1004), false);
											return;
										} else if(mProductType.equals(PRODUCT_CUNS)) {
											// The server's developer payload is handed to the
											// flow; the listener runs once onActivityResult passes
											// the result to the helper.
											mHelper.launchPurchaseFlow(PPPurchaseGoogleplayInputActivity.this, storeInAppId, REQ_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
												
												@Override
												public void onIabPurchaseFinished(IabResult result, Purchase info) {
													if (!result.isSuccess()) {
														PPLog.e(TAG, "launchPurchaseFlow error : " + result);
														callDelegateAndFinish(createMarketException(result.getResponse()), false);
														return;
													}
													
													PPLog.d(TAG, "launchPurchaseFlow success.");
												
													verifyPurchaseToServer(info, tid);
												}
											}, payload);
										} else {
											// Every use type other than NONCONSUMABLE and
											// CONSUMABLE, including SUBSCRIPTION and unrecognised
											// strings, takes the subscription flow.
											mHelper.launchSubscriptionPurchaseFlow(PPPurchaseGoogleplayInputActivity.this, storeInAppId, REQ_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
												
												@Override
												public void onIabPurchaseFinished(IabResult result, Purchase info) {
													if (!result.isSuccess()) {
														PPLog.e(TAG, "launchSubscriptionPurchaseFlow error : " + result);
														callDelegateAndFinish(createMarketException(result.getResponse()), false);
														return;
													}
													
													PPLog.d(TAG, "launchSubscriptionPurchaseFlow success.");
												
													verifyPurchaseToServer(info, tid);
												}
											}, payload);
										}
									}})	;  
							}
						}
					});
				}
			});			
		} else {
			finish();
		}
	}
	
	/**
	 * Maps a billing response code to the SDK error reported to the caller. -1004 and USER_CANCELED
	 * both map to the non-consumable error, and any code not listed becomes the unknown Google error.
	 */
	private MarketFailException createMarketException(int response) {
		if (response == -1005) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
		} else if (response == -1004 || response == BillingClient.BillingResponseCode.USER_CANCELED) {
			return new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
		} else if (response == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
		} else if (response == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
		} else if (response == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
		} else if (response == BillingClient.BillingResponseCode.ERROR) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
		} else if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
		} else if (response == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
		} else if (response == 9) {
			return new MarketFailException(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS);
		} else {
			return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
		}
	}
	
	/**
	 * Every call in this class passes false, so only the final branch runs here; with true, errors
	 * other than user cancel and duplicated process are shown in a dialog before being reported.
	 */
	private void callDelegateAndFinish(final MarketFailException mfe, boolean isShowMsg) {
		if (isShowMsg == true) {
			// User cancel and duplicated-process errors are reported at once with no dialog.
			if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
				JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
				finish();
			} else if (mfe.resultCode.equals(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS.code)){
				JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
				finish();
			} else {
				String msg = null;
				if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
					msg = getString(R.string.pp_googleplay_iab_unsupported, mfe.resultCode);
				} else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
					msg = getString(R.string.pp_googleplay_iab_not_effectuate);
				} else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
					msg = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
				} else {
					msg = getString(R.string.pp_googleplay_iab_errcode, mfe.resultCode);
				}
	
				// If the dialog cannot be shown, the caller gets API_ERR_SHOW_DIAG_FAIL instead of
				// the original error.
				try {
	 				// Reporting and finishing wait for the confirm click; the dialog is not
	 				// cancelable, so that button is its only exit.
	 				showDiag(msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
							finish();
						}			
					});		
				} catch (Exception e) {
					e.printStackTrace();
					PPLog.e("showDiag ERROR!!!");
					JSONManager.invokeOnPurchaseFail(storeInAppId, 0, new MarketFailException(ErrorCode.API_ERR_SHOW_DIAG_FAIL));
					finish();
				}
					
			}
		} else {
			JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
			finish();
		}	
	}

	/**
	 * Turns the signed purchase into the order string the server verifies, then reports each
	 * verified entry to the caller.
	 */
	private void verifyPurchaseToServer(final Purchase info, String tid) {
		final String googleOrder = Utility.convertToGoogleOrder(
				info.getOriginalJson(),
				info.getSignature());
		// An empty result means conversion failed; the failure carries the purchase time since the
		// Google charge already happened.
		if (googleOrder.length() == 0) {
			PPLog.e(TAG, "convertToGoogleOrder error.");
			JSONManager.invokeOnPurchaseFail(storeInAppId, info.getPurchaseTime(), new MarketFailException(ErrorCode.API_ERR_UNKNOWN));
			finish();
			return;
		}
		
		// The millisecond timestamp is the key shared by the three executeElk events and the
		// register call, so the log lines of one verification can be matched.
		final String threadName = Long.toString(System.currentTimeMillis());
		// Logged before the request so a call with no later success or fail event can be spotted.
		PPCore.getInstance().executeElk(
				Long.toString(PPCore.getInstance().getConfig().appId),
				Long.toString(PPCore.getInstance().getMemerId()),
				"billing_sdk_call_verify",
				threadName,
				"GoogleMarket");
		PPCore.getInstance().registerProductOfGooglePlayMarketV3(threadName, googleOrder, new ApiCallbackAdapter<List<GoogleIAPResult>>() {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				
				PPCore.getInstance().executeElk(
						Long.toString(PPCore.getInstance().getConfig().appId),
						Long.toString(PPCore.getInstance().getMemerId()),
						"billing_sdk_callback_fail_verify",
						threadName,
						"GoogleMarket");
				PPLog.d(TAG, "pp registerMarketV3 error : " + e.toString());
				JSONManager.invokeOnPurchaseFail(storeInAppId, info.getPurchaseTime(), e);
				finish();
			}
			
			@Override
			public void onSuccess(List<GoogleIAPResult> data) {
				super.onSuccess(data);
				
				PPCore.getInstance().executeElk(
						Long.toString(PPCore.getInstance().getConfig().appId),
						Long.toString(PPCore.getInstance().getMemerId()),
						"billing_sdk_callback_success_verify",
						threadName,
						"GoogleMarket");
				
				// The server returns one entry per purchase it checked, so one call can yield
				// several callbacks and an empty list yields none. Already-effected entries are
				// only logged, successful ones are reported as purchases, and failed ones are
				// reported with API_ERR_PAY_VERIFY.
				for (GoogleIAPResult e : data) {
					if (e.getIsEffected()) {
						PPLog.d(TAG, "pp registerMarketV3 result: already item effectuate! product_id:" + e.getProductId());
					} else {
						if (e.getResult()) {
							// The Google purchase token is kept in the shared map keyed by pay id
							// before the success callback runs.
							GoogleplayUtil.purchaseTokenMap.put(e.getPayId(), e.getGooglePurchaseToken());
							JSONManager.invokeOnPurchase(e.getProductId(), e.getOrderId(), e.getProductType(), e.getPayId(), e.getDeveloperPayload(),
									e.getUserPayload(),	e.getPurchaseToken(), e.getTime(), false);
						} else {
							PPLog.d(TAG, "pp registerMarketV3 result error");
							JSONManager.invokeOnPurchaseFail(storeInAppId, info.getPurchaseTime(), new MarketFailException(ErrorCode.API_ERR_PAY_VERIFY));
						}
					}
				}
				
				// Finishes once after every entry is processed, not per entry.
				finish();
				
			}
			
		})	;
		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mHelper is set only after the extras pass validation; without it the purchase result
		// cannot be routed, so the activity just closes.
		if (mHelper == null) {
			PPLog.e(TAG, "onActivityResult : helper is null.");
			finish();
			return;
		}

		switch (requestCode) {
		case REQ_PURCHASE:
			// When the helper does not recognise the result it goes to the superclass; when it
			// does, the pending purchase listener has already run.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
			break;
			
		case REQ_INCOMPLETE:
			// This request code only closes the activity.
			finish();
			break;
		}
	}
	
	/**
	 * Built in code rather than from a layout resource: a full-screen FrameLayout holding a
	 * centered, wrap-content progress bar.
	 */
	private void setWidget() {
		FrameLayout frameLayout = new FrameLayout(this);

		mProgressBar = new ProgressBar(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		frameLayout.addView(mProgressBar, lp);
		
		setContentView(frameLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PPLog.d(TAG, "onDestroy");

	}

	/**
	 * Shows a non-cancelable alert with a single confirm button wired to the given listener.
	 */
	private void showDiag(String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(message).setTitle(R.string.pp_alert).setCancelable(false)
 				.setPositiveButton(R.string.pp_confirm, listener).show();
		
	}
	
	/**
	 * Empty on purpose so Back cannot leave mid-purchase; the activity closes only through the
	 * finish calls in the flow.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void finish() {
		super.finish();
	}
}
