/*
 * Fetches Google Play local prices for the in-app ids passed in the launching intent, reports them
 * or a failure through JSONManager, then closes itself. onCreate arms an optional timeout timer
 * and calls initExtraAndGoogleIAP, which filters the ids and connects a BillingClient. Once
 * connected, queryNextBatch and queryinventory alternate: each price response appends to
 * productList before the next batch of up to 19 ids is requested. The flags taskResult and
 * timeResult are shared between the timer thread and the billing callbacks, so that the side
 * finishing first usually suppresses the other's report.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that queries Google Play local prices for the given in-app ids
 * and reports them through JSONManager.
 */

public class PPPurchaseGoogleLocalPrice extends PPBaseActivity implements PurchasesUpdatedListener {
	private final String TAG = "pplus_gg_payment";

	/**
	 * Request codes that onActivityResult answers by closing the activity.
	 */
	private final int REQ_PURCHASE = 100;
	private final int REQ_INCOMPLETE = 101;

	private BillingClient billingClient;

	private String mProductType;
	/**
	 * Flat list filled in groups of three per priced id: the sku, its price in micros as a string,
	 * and the formatted price.
	 */
	private ArrayList productList;
	private String storeInAppId;

	private final String PRODUCT_SUBS = "SUBSCRIPTION";
	private final String PRODUCT_CUNS = "CONSUMABLE";
	private final String PRODUCT_NONCUNS = "NONCONSUMABLE";

	private ProgressBar mProgressBar;
	private String userPayload;

	/**
	 * Timeout in milliseconds read from the "measure" extra; zero means no timer is scheduled.
	 */
	private long measureTime;
	/**
	 * Set by the timer thread once it has reported a timeout; the billing callbacks check it
	 * before reporting.
	 */
	private boolean timeResult;
	/**
	 * Set once a result or failure has been reported; a timer that fires afterwards then does
	 * nothing.
	 */
	private boolean taskResult;
	private Handler messageHandler;

	/**
	 * Every requested in-app id with blank entries removed; batches are cut from it by position.
	 */
	private ArrayList<String> additionalSkuList;
	/**
	 * The ids of the batch currently being queried; cleared after each response because
	 * queryNextBatch only appends.
	 */
	private ArrayList<String> inputSkuList;
	/**
	 * Index of the next batch; batch n covers positions n*19 up to (n+1)*19.
	 */
	private int count;
	/**
	 * Holds the currency code of the last priced id, which is reported once for the whole list.
	 */
	private String currency_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PPLog.d(TAG, "onCreate");

		Util.FullScreencall(this);

		additionalSkuList = new ArrayList<>();
		inputSkuList = new ArrayList<>();

		timeResult = false;
		taskResult = false;

		messageHandler = new Handler();

		// Scheduled Task
		TimerTask timeoutTask = new TimerTask() {
			public void run() {
				// Reports timeout code 9, which createMarketException turns into API_ERR_TIMEOUT.
				// The callback is posted through messageHandler so it runs on the thread that
				// created the handler rather than the Timer thread.
				if (!taskResult) {
					timeResult = true;
					messageHandler.post(new Runnable() {
						public void run() {
							JSONManager.invokeOnLocalPriceFail("", createMarketException(9));
							PPLog.e("Timeout event occur");
							finish();
						}
					});
				}
				PPLog.e("Timeout event terminate");
			}
		};

		try {
			// Any exception here, such as missing extras, skips the timer, so the query then runs
			// without a timeout.
			measureTime = getIntent().getExtras().getLong("measure");  // Timeout Time

			if (measureTime != 0) {
				Timer timer = new Timer();
				timer.schedule(timeoutTask, measureTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initExtraAndGoogleIAP();
	}

	private void initExtraAndGoogleIAP() {
		Bundle extra = this.getIntent().getExtras();
		PPImpl pplus = (PPImpl) PPImpl.getInstanceIfValid();

		// With no extras or no valid PPImpl instance the activity closes without reporting
		// anything.
		if (extra == null || pplus == null) {
			if (!timeResult) {
				taskResult = true;
				finish();
			}
			return;
		}

		additionalSkuList = (ArrayList<String>) getIntent().getSerializableExtra("INAPP_ID");

		// Removal goes through the Iterator, because removing from the list inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<String> it = additionalSkuList.iterator();
		while (it.hasNext()) {
			String productstr = it.next();
			if (productstr.equals("")) {
				it.remove();
			}
		}

		if (additionalSkuList.isEmpty()) {
			// Code -1003 maps to API_ERR_EMPTY_PARAMETER.
			JSONManager.invokeOnLocalPriceFail("", createMarketException(-1003));
			taskResult = true;
			finish();
			return;
		}

		PPLog.d(TAG, "[initExtraAndGoogleIAP] storeInAppId:" + storeInAppId);

		billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				PPLog.d(TAG, "startSetup onIabSetupFinished : " + result);
				if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					PPLog.e(TAG, "startSetup error : " + result);
					if (!timeResult) {
						callDelegateAndFinish(createMarketException(result.getResponseCode()), false);
						taskResult = true;
						return;
					}
				}

				// Resets the batch state, so the first queryNextBatch call starts at position 0.
				count = 0;
				currency_code = "";
				productList = new ArrayList();
				queryNextBatch();
			}

			@Override
			public void onBillingServiceDisconnected() {
				PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to " +
						"Google Play by calling the startConnection() method.");
			}
		});
	}

	/**
	 * Queries one batch of at most 19 in-app ids. The response appends to productList and then
	 * calls queryNextBatch() for the next batch.
	 */
	private void queryinventory() {
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(inputSkuList).setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
						PPLog.e("Query SkuDetail is done");

						if (result == null) {
							callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), false);
							taskResult = true;
							return;
						}

						// A null detail list reports whatever prices have already been collected.
						if (skuDetailsList == null) {
							JSONManager.invokeOnLocalPrice(productList, currency_code);
							taskResult = true;
							finish();
						}

						if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							PPLog.e(TAG, "queryInventoryAsync error : " + result);
							if (!timeResult) {
								JSONManager.invokeOnLocalPriceFail(
										result.getDebugMessage(),
										createMarketException(result.getResponseCode()));
								taskResult = true;
								finish();
								return;
							}
						}

						// Details are read by position, assuming Play returns one entry per
						// requested id. If fewer come back, get(i) throws, the catch logs that id
						// as wrongly registered, and the loop goes on.
						for (int i = 0; i < inputSkuList.size(); i++) {
							try {
								String pPrice = skuDetailsList.get(i).getPrice();
								String pProductid = skuDetailsList.get(i).getSku();

								PPLog.e("인앱결제테스트 디테일 : ", skuDetailsList.get(i).toString());
								PPLog.e("인앱결제테스트 price : ", skuDetailsList.get(i).getPrice());
								PPLog.e("인앱결제테스트 productid : ", skuDetailsList.get(i).getSku());
								PPLog.e("인앱결제테스트 currency : ", skuDetailsList.get(i).getPriceCurrencyCode());
								PPLog.e("인앱결제테스트 micro_price : ", String.valueOf(skuDetailsList.get(i).getPriceAmountMicros()));

								currency_code = skuDetailsList.get(i).getPriceCurrencyCode();
								productList.add(skuDetailsList.get(i).getSku());
								// Micros are the price multiplied by 1,000,000; for example, 1.99
								// becomes 1990000.
								productList.add(String.valueOf(skuDetailsList.get(i).getPriceAmountMicros()));
								productList.add(skuDetailsList.get(i).getPrice());
							}
							catch(Exception e) {
								PPLog.e("Wrong registered inapp_id : ",inputSkuList.get(i).toString());
								e.printStackTrace();
							}
						}

						inputSkuList.clear();
						queryNextBatch();
					}
				});
	}

	/**
	 * Example with 40 ids: batches cover 0-18, 19-37 and 38-39 while count rises to 3. On the next
	 * call 3 is not below 40/19+1, which is 3, so the collected productList is reported unless a
	 * timeout was already reported.
	 */
	private void queryNextBatch() {
		int batchEnd = 0;

		if ((count + 1) * 19 < additionalSkuList.size()) {
			batchEnd = (count + 1) * 19;
		} else {
			batchEnd = additionalSkuList.size();
		}

		for (int i = (count) * 19; i < batchEnd; i++) {
			inputSkuList.add(additionalSkuList.get(i).toString());
		}

		if (count < ((additionalSkuList.size() / 19) + 1)) {
			count++;
			queryinventory();
		} else {
			if (timeResult) {
				return;
			} else {
				JSONManager.invokeOnLocalPrice(productList, currency_code);
				taskResult = true;
				finish();
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		PPLog.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_PURCHASE:
			finish();
			break;
		case REQ_INCOMPLETE:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * With the debugging flag set, a localized message is built for known codes and logged before
	 * reporting. Otherwise the failure is reported directly. Either way the activity finishes.
	 */
	private void callDelegateAndFinish(MarketFailException e,
			boolean isUseDebuggingVersion) {
		if (isUseDebuggingVersion) {
			if (e.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
				JSONManager.invokeOnLocalPriceFail(storeInAppId, e);
				finish();
			} else {
				String error;
				if (e.resultCode
						.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
					error = getString(R.string.pp_googleplay_iab_unsupported,
							e.resultCode);
				} else if (e.resultCode
						.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
					error = getString(R.string.pp_googleplay_iab_not_effectuate);
				} else if (e.resultCode
						.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
					error = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
				} else {
					error = getString(R.string.pp_googleplay_iab_errcode,
							e.resultCode);
				}
				JSONManager.invokeOnLocalPriceFail(storeInAppId, e);
				PPLog.e(error);
				finish();
			}
		} else {
			JSONManager.invokeOnLocalPriceFail(storeInAppId, e);
			finish();
		}
	}

	/**
	 * Maps Billing response codes and the local codes -1003, -1004, -1005 and 9 to ErrorCode
	 * values. USER_CANCELED shares the empty-parameter mapping with -1003, and any unlisted code
	 * becomes API_ERR_PAY_GOOGLE_UNKNOWN.
	 */
	private MarketFailException createMarketException(int errcode) {
		ErrorCode errorCode;
		switch (errcode) {
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED;
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED;
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED;
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE;
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER;
				break;
			case BillingClient.BillingResponseCode.ERROR:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLE_ERROR;
				break;
			case -1005:
				errorCode = ErrorCode.API_ERR_PAY_USER_CANCEL;
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
			case -1003:
				errorCode = ErrorCode.API_ERR_EMPTY_PARAMETER;
				break;
			case -1004:
				errorCode = ErrorCode.API_ERR_USING_NONCONSUMABLE;
				break;
			case 9:
				errorCode = ErrorCode.API_ERR_TIMEOUT;
				break;
			default:
				errorCode = ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN;
		}
		return new MarketFailException(errorCode);
	}


	/**
	 * Registered as the BillingClient listener in initExtraAndGoogleIAP; this activity only
	 * queries prices, and the body is empty.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

	}
}
