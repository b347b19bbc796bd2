/*
 * Runs one Google Play in-app purchase for the product id passed in the launching intent, then
 * sends the receipt to the server for verification and reports the outcome through JSONManager
 * before finishing. onCreate shows a spinner and calls setGooglePlayBilling, which reads the
 * extras and connects a BillingClient. Once setup completes, the activity checks for an unconsumed
 * purchase of the same product, asks the server for a developer payload and pay id, queries SKU
 * details and launches the billing flow. Play delivers the result to onPurchasesUpdated, which
 * hands matching purchases to verifyPurchaseToServer. Failures are mapped by createMarketException
 * and reported by callDelegateAndFinish, and the steps share storeInAppId, tid, developerPayload
 * and payid through fields.
 */
package com.brareno.ui.internal.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.GoogleIAPRequest2;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Google Play Billing Library를 통해 인앱 상품 결제를 진행하고, 결제 결과를 서버에 검증 요청하는 Activity.
 */
public class PPBillingActivity extends PPBaseActivity implements PurchasesUpdatedListener {
    /**
     * Build the following string construct using your own values for each of
     * the strings addressed: "your_Google_billing_appLicensing_key_here"
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    /**
     * Log tag passed to the PPLog calls that take an explicit tag.
     */
    private final String TAG = "pplus_gg_payment";

    private Context mContext;

    /**
     * Filled from the server response inside the getGoogleIAPRequestInfoV3 callback, together with
     * payid; verifyPurchaseToServer reads both, and it is reached only after that callback
     * succeeded.
     */
    private String developerPayload;
    /**
     * Generated once per activity by PPImpl.generateTransactionID and sent with the payload
     * request.
     */
    private String tid;
    private String payid;

    /**
     * Caller payload from the USER_PAYLOAD extra, forwarded unchanged to the server payload
     * request.
     */
    private String userPayload;

    /**
     * The single product id handled by this activity; purchases with another SKU are ignored, and
     * every failure callback reports this id.
     */
    private String storeInAppId;

    /**
     * Raw list of SKU ids later passed to querySkuDetailsAsync; setGooglePlayBilling appends
     * storeInAppId to it.
     */
    private List itemList;

    /**
     * The Google BillingClient Instance
     */
    private BillingClient billingClient;

    private static final String TAG_FINISH = "pplus_gg_finish";
    private static final String TAG_RETRY = "pplus_gg_retry";

    private ProgressBar mProgressBar;

    /**
     * Set from the USER_TID extra and cleared on the first onBillingSetupFinished call, so any
     * later setup callback takes the duplicate branch and finishes without buying.
     */
    private String userTid;

    private Set<String> mTokensToBeConsumed;


    /**
     * Purchases handed over to server verification.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPLog.d(TAG, "onCreate");

        // An invalid SDK instance ends the activity before any view or billing connection is
        // created.
        if (!Utility.checkValidInstance_activity(this)) {
            finish();
            return;
        }

        if(itemList == null)
            itemList = new ArrayList();

        // The spinner is shown first so it stays visible while the asynchronous billing and server
        // calls run.
        setWidget();

        setGooglePlayBilling(this, itemList);
    }

    /**
     * Only reads extras and starts the connection; the rest of the purchase runs in callbacks. act
     * is the builder context and is later handed to getBillingSku, which uses it to launch the
     * billing flow.
     */
    public void setGooglePlayBilling(final Activity act, final List itemlist) {

        Bundle extras = getIntent().getExtras();
        PPImpl impl = ((PPImpl) PPImpl.getInstanceIfValid());

        if (extras == null || impl == null) {
            finish();
            return;
        }

        userTid = extras.getString("USER_TID");
        userPayload = extras.getString("USER_PAYLOAD");
        storeInAppId = extras.getString("INAPP_ID");
        // The id is appended before it is validated; when it is null or empty the method returns
        // below and the list is never queried.
        itemlist.add(storeInAppId);

        tid = impl.generateTransactionID();

        if (storeInAppId == null || storeInAppId.length() == 0) {
            PPLog.d(TAG, "[initExtraAndBilling] storeInAppId is invalid");
            finish();
            return;
        } else {
            PPLog.d(TAG, "[initExtraAndBilling] storeInAppId:" + storeInAppId);
        }

        // 보류 중인 결제(pending purchase)를 허용하는 BillingClient 생성
        billingClient = BillingClient.newBuilder(act)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Asynchronous: nothing below this call waits for setup, and all further steps start
        // inside onBillingSetupFinished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                //구글 결제 중복 방지.
                if (userTid != null) {
                    // Clearing userTid before checking the response makes the purchase path run at
                    // most once per activity, even if setup reports again after a reconnect.
                    removeUserTid(userTid); // userTid 삭제.

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                        PPLog.e(TAG, "startSetup error : " + billingResult.getResponseCode());
                        // showDiag is false, so the failure callback fires and the activity
                        // finishes without a dialog.
                        callDelegateAndFinish(createMarketException(billingResult.getResponseCode()), false);
                        return;
                    }
                    else {
                        // checkUnconsumed returns false only after it has already reported
                        // API_ERR_PAY_NEED_VERIFY.
                        if(!checkUnconsumed()){ // 구매하려는 상품이 미소비 상태로 남아 있으면 종료한다.
                            finish();
                        }
                        else {
                            // The SKU query starts only on success, so developerPayload and payid
                            // are set before any purchase can reach verifyPurchaseToServer.
                            PPCore.getInstance().getGoogleIAPRequestInfoV3(storeInAppId, tid, userPayload, new ApiCallbackAdapter<GoogleIAPRequest2>() {
                                @Override
                                public void onSuccess(GoogleIAPRequest2 result) { // Api 요청 성공 시
                                    super.onSuccess(result);
                                    developerPayload = result.getDeveloperPayload();
                                    payid = result.getPayId();
                                    getBillingSku(act, itemlist);
                                }

                                @Override
                                public void onError(Throwable e) { // Api 요청 오류 시
                                    super.onError(e);
                                    PPLog.e(TAG, "pp payload error : " + e.toString());
                                    // Purchase time is 0 because no purchase exists yet at this
                                    // point.
                                    JSONManager.invokeOnPurchaseFail(storeInAppId, 0, e);
                                    finish();
                                }
                            });
                            // Logged as soon as the request is issued, not when it completes.
                            PPLog.e("The BillingClient is ready.");
                        }
                    }
                }
                else {
                    PPLog.e("Already done transaction or userTid is null");
                    // Builds a diagnostic record (app id, member id, time, user tid, OS release,
                    // device model) and sends it via executeElk_CustomSend; any exception is only
                    // logged, and the finally block finishes the activity in both cases.
                    try{
                        JSONObject elkObj = new JSONObject();
                        elkObj.put("error_app", PPCore.getInstance().getConfig().appId); //APP ID
                        elkObj.put("member_id", PPCore.getInstance().getLoginMember().getMemberId()); // Member ID
                        elkObj.put("error_time", System.currentTimeMillis()); // 오류 발생 시간
                        elkObj.put("input_usertid", userTid); // input_usertid
                        elkObj.put("os_ver",Build.VERSION.RELEASE);
                        elkObj.put("device_model",Build.MODEL);
                        PPCore.getInstance().executeElk_CustomSend("Billing", String.valueOf(elkObj));
                    }
                    catch (Exception e){
                        PPLog.e("Billing ExecuteElkd(Duplicated show) is failed");
                    }
                    finally {
                        finish();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here and no failure is reported, so the activity stays
                // open after a disconnect.
                PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });
    }

    /**
     * Returns true for any non-null id, false only for null.
     */
    public Boolean checkUserTid(String userTid) {
        if (userTid != null)
            return true;
        else {
            PPLog.e("userTid is null");
            return false;
        }
    }
    /**
     * The argument is ignored; the field is always set to null.
     */
    public void removeUserTid(String userTid) {
        this.userTid = null;
    }

    /**
     * Queries owned INAPP purchases synchronously and returns true when none has the SKU being
     * bought. Example: owned SKUs [A, B] and storeInAppId B gives a log for A, then B matches,
     * NEED_VERIFY is reported and false is returned.
     */
    public Boolean checkUnconsumed()
    {
        // Consumable Item Query
        List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

        if (purchasesList.isEmpty()) { // Unconsumed product does not exist
            PPLog.e("Unconsumed item is none.");
            return true;
        } else { // Unconsumed products exist
            for (Purchase purchase : purchasesList) {
                if (purchase.getSku().equals(storeInAppId)) { // Is this the product I'm trying to buy right now?
                    PPLog.d("Equal google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());
                    // Passes the stuck purchase's original JSON and signature, with a null first
                    // argument; the return value is not used.
                    Utility.getAccArrayParamsOne(null, purchase.getOriginalJson(), purchase.getSignature());
                    // The product is still unconsumed, so report that it needs verification.
                    callDelegateAndFinish(new MarketFailException(ErrorCode.API_ERR_PAY_NEED_VERIFY), false);
                    return false;
                } else { // Different
                    PPLog.d("Diff google purchase order id:" + purchase.getOrderId() + ", purchase Token:" + purchase.getPurchaseToken());
                }
            }
            return true;
        }
    }

    /**
     * Queries details for skuList asynchronously and launches a billing flow for each details
     * entry returned; with the one id added by setGooglePlayBilling there is normally a single
     * launch.
     */
    public void getBillingSku(Activity activity, List skuList) {

        List<SkuDetails> skuDetailsList = new ArrayList<>();

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                PPLog.e("Query SkuDetail is done");

                if(billingResult == null)
                {
                    PPLog.e("BillingResult is null");
                    callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), false);
                }

                // Success needs both an OK code and a non-empty list; an OK response with no
                // details falls to the else branch and is reported as ITEM_UNAVAILABLE.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            skuDetailsList != null && skuDetailsList.size() != 0) { // SkuDetail 조회 성공

                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        String price = skuDetails.getPrice();

                        PPLog.e("skuName : " + sku.toString() + " price : " + price.toString());

                        BillingFlowParams flowParms = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();

                        // Only the immediate BillingResult of the launch is logged; the purchase
                        // outcome arrives later through onPurchasesUpdated.
                        PPLog.e("ResponseCode : " + billingClient.launchBillingFlow(activity, flowParms)); //결제

                    }

                }

                else {
                    PPLog.e("there is no SkuDetail about this item");
                    callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                            ), false);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            try {
                for (Purchase purchase : purchases) {
                    if(purchase.getSku().equals(storeInAppId)){
                        handlePurchase(purchase);
                    }
                    else{
                        PPLog.e("onPurchasesUpdated Different product_id, request_id: " + storeInAppId + " receipt_id: " + purchase.getSku());
                    }
                }
            }
            catch (Exception e){
                PPLog.e("onPurchasesUpdated try/catch exception");
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, e);
                finish();
            }
        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            PPLog.e("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            callDelegateAndFinish(createMarketException(-1005), false);
        }
        else {
            PPLog.e("onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
            callDelegateAndFinish(createMarketException(result.getResponseCode()), false);
        }
    }

    /**
     * Server verification is started before the purchase is added to mPurchases.
     */
    private void handlePurchase(Purchase purchase) {

        PPLog.e("Got a verified purchase: " + purchase);

        verifyPurchaseToServer(purchase, tid);
        mPurchases.add(purchase);
    }

    /**
     * Converts the receipt, signature and developerPayload into an order string; an empty result
     * fails with API_ERR_UNKNOWN. Otherwise it registers the order with the server and handles
     * each returned result: already applied is only logged, a true result stores the token and
     * fires the success callback, and anything else fires API_ERR_PAY_VERIFY.
     */
    private void verifyPurchaseToServer(final Purchase purchase, String tid) {

        String saveaInfo = Utility.convertToGoogleOrder(purchase.getOriginalJson(), purchase.getSignature(), developerPayload);

        if (saveaInfo.length() == 0) {
            PPLog.e(TAG, "convertToGoogleOrder error.");
            JSONManager.invokeOnPurchaseFail(storeInAppId, purchase.getPurchaseTime(), new MarketFailException(ErrorCode.API_ERR_UNKNOWN));
            finish();
            return;
        }

        //정상적으로 호출되었을 경우
        String threadID = Long.toString(System.currentTimeMillis()); //구글 결제 전 고유한 THREAD ID
        String tag = "GoogleMarket";
        // Records the start of verification before the server request is sent.
        PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId)
                , Long.toString(PPCore.getInstance().getMemerId())
                , "billing_sdk_call_verify", threadID, tag);

        PPCore.getInstance().registerProductOfGooglePlayMarketV4_NEW(threadID, saveaInfo, payid, new ApiCallbackAdapter<List<GoogleIAPResult>>() {
            @Override
            public void onSuccess(final List<GoogleIAPResult> ggResultList) {
                super.onSuccess(ggResultList);
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId)
                        , Long.toString(PPCore.getInstance().getMemerId())
                        , "billing_sdk_callback_success_verify", threadID, tag);

                // One server response can hold several results, so a single purchase may fire
                // several callbacks before the single finish below.
                for (GoogleIAPResult ggResult : ggResultList) {
                    //이미 지급된 상품인지 여부 판단
                    if (ggResult.getIsEffected()) {
                        PPLog.d(TAG, "pp registerMarketV3 result: already item effectuate! product_id:"
                                + ggResult.getProductId());
                    }
                    else if(ggResult.getResult()){
                        // The Google purchase token is stored in the shared
                        // PPBillingUtil.purchaseTokenMap under the result's pay id before success
                        // is reported.
                        PPBillingUtil.purchaseTokenMap.put(ggResult.getPayId(), ggResult.getGooglePurchaseToken());

                        //성공 콜백을 요청하고 있는 부분
                        JSONManager.invokeOnPurchase(ggResult.getProductId(), ggResult.getOrderId(), ggResult.getProductType()
                                , ggResult.getPayId()
                                , null
                                , ggResult.getUserPayload()
                                , ggResult.getPurchaseToken()
                                , ggResult.getTime()
                                , ggResult.getSubs_auto_renewing_yn()
                                , ggResult.getSubs_start_datetime()
                                , ggResult.getSubs_expire_datetime()
                                , false
                        );
                    }
                    else {
                        PPLog.d(TAG, "pp registerMarketV3 result error");
                        JSONManager.invokeOnPurchaseFail(storeInAppId, purchase.getPurchaseTime(),
                                new MarketFailException(ErrorCode.API_ERR_PAY_VERIFY));
                    }
                }
                // Runs after all results are handled, whatever each outcome was.
                finish();
            }

            @Override
            public void onError(Throwable e) {
                // 검증에 실패한 호출들
                super.onError(e);
                // Logs the failed verification under the same threadID as the call event.
                PPCore.getInstance().executeElk(Long.toString(PPCore.getInstance().getConfig().appId)
                        , Long.toString(PPCore.getInstance().getMemerId())
                        , "billing_sdk_callback_fail_verify", threadID, tag);
                PPLog.d(TAG, "pp registerMarketV3 error : " + e.toString());
                // Unlike the earlier failures, this one carries the purchase's real purchase time.
                JSONManager.invokeOnPurchaseFail(storeInAppId, purchase.getPurchaseTime(), e);
                finish();
            }
        });
    }


    /**
     * Builds the content view in code: a FrameLayout holding one wrap-content ProgressBar centered
     * by gravity.
     */
    private void setWidget() {
        FrameLayout layout = new FrameLayout(this);
        mProgressBar = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(mProgressBar, params);
        setContentView(layout);
    }

    /**
     * Maps a billing response code to the matching {@link MarketFailException}.
     * -1005 and -1004 are the user-cancel and send-intent-failed codes of the former IAB helper.
     */
    private MarketFailException createMarketException(int responseCode) {
        // Example: ITEM_ALREADY_OWNED becomes API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED, while a code
        // with no case, such as SERVICE_DISCONNECTED, falls to API_ERR_PAY_GOOGLE_UNKNOWN.
        switch (responseCode) {
            case -1005:
                return new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
            case -1004:
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
            case BillingClient.BillingResponseCode.ERROR:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
            case 9:
                return new MarketFailException(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS); //중복된 행동 방지(프로세스 중복)
            default:
                return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
        }
    }


    /**
     * With showDiag false it reports the failure and finishes at once. With true, user cancel and
     * duplicated-process codes do the same; any other code first shows a message, and the failure
     * is reported only when the user confirms.
     */
    private void callDelegateAndFinish(final MarketFailException mfe, boolean showDiag) {
        if (showDiag) {
            if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
                finish();
            } else if (mfe.resultCode.equals(ErrorCode.API_ERR_DUPLICATED_ASYNCPROCESS.code)) {
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0, mfe);
                finish();
            } else {
                String message = null;
                if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
                    // The result code is passed as a format argument to the message string.
                    message = getString(R.string.pp_googleplay_iab_unsupported, mfe.resultCode);
                } else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
                    message = getString(R.string.pp_googleplay_iab_not_effectuate);
                } else if (mfe.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
                    message = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
                } else {
                    message = getString(R.string.pp_googleplay_iab_errcode, mfe.resultCode);
                }

                // If the dialog cannot be shown, the original error is replaced by
                // API_ERR_SHOW_DIAG_FAIL, so the caller still gets exactly one failure callback.
                try {
                    showDiag(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
	 * The dialog is not cancelable, so the back key and outside taps do not dismiss it; the user
	 * leaves only through the confirm button and its listener.
	 */
	private void showDiag(String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(msg).setTitle(R.string.pp_alert).setCancelable(false)
				.setPositiveButton(R.string.pp_confirm, listener).show();
	}


}
