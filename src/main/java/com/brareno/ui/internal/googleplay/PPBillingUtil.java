/*
 * Connects Google Play Billing with the PPCore server. finishPurchase tells the server a payment
 * is done when a pay id is given, and asks Google Play to consume the owned in-app purchase whose
 * order id matches. The two retryUnfinishedTransaction overloads read all owned in-app purchases,
 * send them to the server in one request, and report a result per purchase. Each method builds its
 * own BillingClient and does its Google work inside the asynchronous onBillingSetupFinished
 * callback. Server-accepted results store their pay id and Google purchase token in the shared
 * static purchaseTokenMap.
 */
package com.brareno.ui.internal.googleplay;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.PayErrorCode;
import com.brareno.core.model.purchase.GoogleIAPResult;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every call shares the one purchaseTokenMap and each method creates
 * its own billing connection.
 */
public class PPBillingUtil {

    /**
     * Written by both retry overloads from inside server callbacks, keyed by server pay id; a
     * second result with the same pay id replaces the earlier token. Nothing in this class reads
     * it back.
     */
    public static final Map<String, String> purchaseTokenMap = new HashMap<>();
    /**
     * purchaseID is compared with Google order ids, while payId identifies the payment on the
     * PPCore server. The server notification and the Google consume are started independently and
     * neither waits for the other. Their outcomes are only logged, so the caller gets no result
     * back.
     */
    public static void finishPurchase(String purchaseID, final String payId){

        PPLog.d(TAG_FINISH, "[finishPurchase] purchaseID:" +purchaseID + ",payId:" + payId);

        // With no PPCore instance there is no context for the billing client either, so neither
        // the server notification nor the consume is attempted.
        final PPCore ppCore = PPCore.getInstance();

        if( ppCore == null) {
            PPLog.e(TAG_FINISH, "ppCore is null");
            return;
        }

        // A null payId skips only the server notification; the Google consume below still runs.
        if( payId != null) {
            // Both callbacks call the adapter's default handling first and then only log, so a
            // failed finish is not retried here.
            PPCore.getInstance().finishPurchase(payId, new ApiCallbackAdapter<Boolean>() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    PPLog.d(TAG_FINISH, "finishPurchase error! pay_id:" +payId);

                }

                @Override
                public void onSuccess(Boolean aBoolean) {
                    super.onSuccess(aBoolean);
                    PPLog.d(TAG_FINISH, "finishPurchase success! pay_id:" +payId);

                }
            });
        }

        //구글에 자동 소비 처리 요청
        final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
                .setListener(new PurchasesUpdatedListener() {
                    // The builder requires a purchases listener; this client is used only to query
                    // and consume, so updates arriving here are just logged.
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        PPLog.e("onPurchasedUpdated");
                    }
                }).enablePendingPurchases().build();
        // startConnection returns at once, so finishPurchase returns before the query and consume
        // have run.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Any setup code other than OK stops the consume; the code is logged and nothing
                // else is called.
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK ) {
                    // 에러 발생
                    PPLog.e("startSetup error : " + billingResult.getResponseCode());
                } else {
                    PPLog.e("The BillingClient is ready.");
                    // queryPurchases answers synchronously from the connected client; only its
                    // purchase list is read here, not its response code.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    List<Purchase> purchaseList = result.getPurchasesList();
                    // A null or empty list means there is nothing to consume, so the method ends
                    // after logging.
                    if(purchaseList == null || purchaseList.isEmpty()){
                        PPLog.e("Unconsumed item is none.");
                    } else {
                        for(Purchase googlePurchase:purchaseList){

                            // Only purchases whose order id equals purchaseID are consumed. For
                            // example, with purchaseID "A" and owned orders "A" and "B", only "A"
                            // is consumed and "B" stays owned.
                            if( googlePurchase.getOrderId().equals(purchaseID)) {
                                // The consume request is keyed by the purchase token, not the
                                // order id, so the token of the matched purchase is taken here.
                                final String purchaseToken = googlePurchase.getPurchaseToken();
                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchaseToken)
                                        .build();
                                // consumeAsync reports later on its own callback; the loop goes on
                                // to the next purchase without waiting.
                                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                        // The returned token is not used; success and failure are
                                        // both only logged.
                                        if(billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                                            // 처리 실패
                                            PPLog.e(TAG_FINISH, "consumeAsync error : " + billingResult);
                                        } else {
                                            PPLog.e(TAG_FINISH, "consumeAsync success. purchase process termination.");
                                        }
                                    }
                                });
                            }

                            // Runs for every purchase, matched or not.
                            PPLog.d("Diff google purchase order id:"+googlePurchase.getOrderId());
                        }
                    }
                }
            }
            // A lost connection is only logged; this method makes no new startConnection call.
            @Override
            public void onBillingServiceDisconnected() {
                // 다시 결제 기능을 사용할 수 없습니다.
                // 발생한 경우 startConnection() 메서드를 호출해서 Google Play에 다음 요청을 수행할 때 연결을 다시 시작합니다.
                PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });
    }



    /**
     * Also used for the entry and null-core logs of both retry overloads.
     */
    private static final String TAG_FINISH = "pplus_gg_finish";

    /**
     * Tags logs from the query and server steps of the retry overloads.
     */
    private static final String TAG_RETRY = "pplus_gg_retry";


    /**
     * Reports through delegates instead of a callback: one JSONManager.invokeOnRetryPurchase call
     * per new server result, then Utility.callDelegateOnRetryUnfinishedPurchaseEnd. The end call
     * is also made when the core is missing, setup or query fails, nothing is owned, the JSON
     * cannot be built, or the server call fails.
     */
    public static void retryUnfinishedTransaction(){
        PPLog.d(TAG_FINISH, "[retryUnfinishedPurchaseTransaction()]");

        final PPCore ppCore = PPCore.getInstance();

        // Signals the end right away, with no per-purchase calls before it.
        if( ppCore == null ) {
            PPLog.e(TAG_FINISH, "ppCore is null");
            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
            return;
        }


        // A new client per call, so running the retry again opens a new connection rather than
        // reusing one.
        final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        PPLog.e("onPurchasedUpdated");
                    }
                }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup failure ends the retry with the end signal and no per-purchase results.
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK ) {
                    // 에러 발생
                    PPLog.e("startSetup error : " + billingResult.getResponseCode());
                    Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                } else {
                    PPLog.e("The BillingClient is ready.");
                    // Only in-app products are queried; subscriptions are not part of this retry.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // A failed query is logged with the whole result and ends the retry before the
                    // list is read.
                    if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // 구입내역 조회 실패
                        PPLog.e(TAG_RETRY, "queryInventoryAsync error : " + purchasesResult.toString());
                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                        return;
                    }

                    // The list is read only after the response code is OK.
                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                    PPLog.d(TAG_RETRY, "Purchase count : " + purchaseList.size());
                    // An empty list means no unfinished purchases; the end signal is sent without
                    // contacting the server.
                    if(purchaseList.isEmpty()){
                        PPLog.e("Unconsumed item is none.");
                        Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                        return;
                    } else {
                        // Starts as null; the array returned for each purchase is passed back into
                        // the next call, so every purchase's original JSON and signature go into
                        // one value.
                        JSONArray accArrayParams = null;
                        for(Purchase googlePurchase:purchaseList){
                            PPLog.d("Diff google purchase order id:"+googlePurchase.getOrderId());
                            accArrayParams = Utility.getAccArrayParamsOne(accArrayParams, googlePurchase.getOriginalJson(), googlePurchase.getSignature());
                        }

                        // The server payload is an object whose "orders" key holds that array,
                        // sent as JSON text.
                        JSONObject json = new JSONObject();
                        try {
                            // A JSONException here ends the retry the same way as the other
                            // failures, without a server request.
                            json.put("orders", accArrayParams);
                        } catch (JSONException e) {
                            PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
                            Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            return;
                        }

                        // 서버 요청
                        String accParams = json.toString();
                        // One request carries every owned purchase; "notelk" and the empty string
                        // are passed as they are. The result list is handled item by item in
                        // onSuccess.
                        PPCore.getInstance().registerProductOfGooglePlayMarketV4_NEW("notelk", accParams, "", new ApiCallbackAdapter<List<GoogleIAPResult>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);

                                // Both branches are empty, so a timeout, a request failure and any
                                // other error are handled alike.
                                if( e instanceof TimeoutException) {
                                    // Error : 네트워크 상태가 좋지 않습니다.
                                } else if( e instanceof RequestFailException) {
                                    // 네트워크에 연결할 수 없습니다.
                                }

                                // Any server error ends the retry with no per-purchase results.
                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                                return;
                            }

                            @Override
                            public void onSuccess(List<GoogleIAPResult> list) {
                                super.onSuccess(list);

                                // The server's list is walked in order and each entry is handled
                                // on its own.
                                for (GoogleIAPResult googleIAPResult : list) {

                                    PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + googleIAPResult.toString() );

                                    // Purchases the server had already registered are skipped
                                    // entirely: no token is stored and no delegate is called for
                                    // them.
                                    if( googleIAPResult.getIsEffected() == true) {
                                        //이미 등록된 아이템이므로 무시
                                        continue;
                                    }

                                    // An accepted purchase is reported with an empty error code
                                    // and an empty detail string.
                                    if( googleIAPResult.getResult() == true ) {

                                        // Stores the token from getGooglePurchaseToken, while the
                                        // delegate below is given getPurchaseToken.
                                        purchaseTokenMap.put(googleIAPResult.getPayId(), googleIAPResult.getGooglePurchaseToken());

                                        // The fifth argument is always null here and the ninth
                                        // always false.
                                        JSONManager.invokeOnRetryPurchase( googleIAPResult.getProductId(),
                                                googleIAPResult.getOrderId(),
                                                googleIAPResult.getProductType(),
                                                googleIAPResult.getPayId(),
                                                null,
                                                googleIAPResult.getUserPayload(),
                                                googleIAPResult.getPurchaseToken(),
                                                googleIAPResult.getTime(),
                                                false,
                                                "",
                                                "");

                                    } else {
                                        PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + googleIAPResult.getProductId() );

                                        // A nonzero wrong-member value reports
                                        // API_ERR_PAY_WRONG_MEMBER with that value as text; for
                                        // example 3 becomes "3". Zero falls through to the verify
                                        // error.
                                        if(googleIAPResult.getWrongMember() != 0){
                                            JSONManager.invokeOnRetryPurchase( googleIAPResult.getProductId(),
                                                    googleIAPResult.getOrderId(),
                                                    googleIAPResult.getProductType(),
                                                    googleIAPResult.getPayId(),
                                                    null,
                                                    googleIAPResult.getUserPayload(),
                                                    googleIAPResult.getPurchaseToken(),
                                                    googleIAPResult.getTime(),
                                                    false,
                                                    PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code,
                                                    String.valueOf( googleIAPResult.getWrongMember() ));
                                        } else {
                                            // A rejected purchase with no wrong-member value
                                            // reports API_ERR_PAY_VERIFY with an empty detail.
                                            JSONManager.invokeOnRetryPurchase( googleIAPResult.getProductId(),
                                                    googleIAPResult.getOrderId(),
                                                    googleIAPResult.getProductType(),
                                                    googleIAPResult.getPayId(),
                                                    null,
                                                    googleIAPResult.getUserPayload(),
                                                    googleIAPResult.getPurchaseToken(),
                                                    googleIAPResult.getTime(),
                                                    false,
                                                    PayErrorCode.API_ERR_PAY_VERIFY.code,
                                                    "");
                                        }
                                    }
                                }

                                // Sent after the loop, so it also follows a result list where
                                // every entry was skipped as already registered.
                                Utility.callDelegateOnRetryUnfinishedPurchaseEnd();
                            }
                        });
                    }
                }
            }
            // Only logs; neither the end signal nor any other delegate is called from here.
            @Override
            public void onBillingServiceDisconnected() {
                // 다시 결제 기능을 사용할 수 없습니다.
                // 발생한 경우 startConnection() 메서드를 호출해서 Google Play에 다음 요청을 수행할 때 연결을 다시 시작합니다.
                PPLog.e("The BillingClient is fail. " +
                        "Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });

    }


    /**
     * Follows the same query and server steps as the no-argument overload, but gathers the results
     * into one list and hands it to the callback in a single invokeOnRetryPurchase call. Failures
     * and the no-purchases case pass null instead of a list.
     */
    public static void retryUnfinishedTransaction(final PPCallback callback){
        PPLog.d(TAG_FINISH, "[retryUnfinishedPurchaseTransaction()]");

        final PPCore ppCore = PPCore.getInstance();

        if( ppCore == null ) {
            PPLog.e(TAG_FINISH, "ppCore is null");
            // A missing core gives the callback null straight away.
            JSONManager.invokeOnRetryPurchase(null, callback);
            return;
        }


        final BillingClient billingClient = BillingClient.newBuilder(ppCore.getCtx())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        PPLog.e("onPurchasedUpdated");
                    }
                }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A setup failure gives the callback null.
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK ) {
                    // 에러 발생
                    PPLog.e("startSetup error : " + billingResult.getResponseCode());
                    JSONManager.invokeOnRetryPurchase(null, callback);
                } else {
                    PPLog.e("The BillingClient is ready.");
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // A failed query gives the callback null before the list is read.
                    if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // 구입내역 조회 실패
                        PPLog.e(TAG_RETRY, "queryInventoryAsync error : " + purchasesResult.toString());
                        JSONManager.invokeOnRetryPurchase(null, callback);
                        return;
                    }

                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                    PPLog.d(TAG_RETRY, "Purchase count : " + purchaseList.size());
                    // With nothing owned the callback gets null, not an empty list, so null stands
                    // for both "nothing to retry" and a failure.
                    if(purchaseList.isEmpty()){
                        PPLog.e("Unconsumed item is none.");
                        JSONManager.invokeOnRetryPurchase(null, callback);
                        return;
                    } else {
                        // Accumulated the same way as in the no-argument overload: each call's
                        // result feeds the next.
                        JSONArray accArrayParams = null;
                        for(Purchase googlePurchase:purchaseList){
                            PPLog.d("Diff google purchase order id:"+googlePurchase.getOrderId());
                            accArrayParams = Utility.getAccArrayParamsOne(accArrayParams, googlePurchase.getOriginalJson(), googlePurchase.getSignature());
                        }

                        JSONObject json = new JSONObject();
                        try {
                            json.put("orders", accArrayParams);
                        } catch (JSONException e) {
                            PPLog.e(TAG_RETRY, "JSONException error : " + e.toString());
                            // A JSON error gives the callback null and sends no server request.
                            JSONManager.invokeOnRetryPurchase(null, callback);
                            return;
                        }

                        // 서버 요청
                        String accParams = json.toString();
                        // One request carries every owned purchase; the callback is answered only
                        // from inside this request's callbacks.
                        PPCore.getInstance().registerProductOfGooglePlayMarketV4_NEW("notelk", accParams, "", new ApiCallbackAdapter<List<GoogleIAPResult>>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);

                                // Both branches are empty, so every kind of server error ends the
                                // same way.
                                if( e instanceof TimeoutException) {
                                    // Error : 네트워크 상태가 좋지 않습니다.
                                } else if( e instanceof RequestFailException) {
                                    // 네트워크에 연결할 수 없습니다.
                                }

                                // Any server error gives the callback null.
                                JSONManager.invokeOnRetryPurchase(null, callback);
                                return;
                            }

                            @Override
                            public void onSuccess(List<GoogleIAPResult> list) {
                                super.onSuccess(list);

                                // Collects one item per result that was not already registered, in
                                // the order the server returned them.
                                List<Map<String, Object>> purchaseItemList = new ArrayList<Map<String, Object>>();
                                for (GoogleIAPResult googleIAPResult : list) {
                                    PPLog.d(TAG_RETRY, "pp registerMarketV3 result:" + googleIAPResult.toString() );

                                    // Already-registered purchases add no item and no token entry.
                                    if( googleIAPResult.getIsEffected() == true) {
                                        //이미 등록된 아이템이므로 무시
                                        continue;
                                    }

                                    // Rejected results are handled first; accepted ones fall to
                                    // the else branch below.
                                    if ( !googleIAPResult.getResult() ) {
                                        PPLog.d(TAG_RETRY, "pp registerMarketV3 result error! productId:" + googleIAPResult.getProductId() );
                                        // Logs the wrong-member value at error level for every
                                        // rejected result, zero included.
                                        PPLog.e(String.valueOf( googleIAPResult.getWrongMember() ));
                                        // Nonzero marks a wrong-member error with the value as
                                        // text; zero is reported as a verify error with an empty
                                        // detail.
                                        if(googleIAPResult.getWrongMember() != 0){
                                            purchaseItemList.add(JSONManager.makePurchaseItem(googleIAPResult.getProductId(),
                                                    googleIAPResult.getOrderId(),
                                                    googleIAPResult.getProductType(),
                                                    googleIAPResult.getPayId(),
                                                    null,
                                                    googleIAPResult.getUserPayload(),
                                                    googleIAPResult.getPurchaseToken(),
                                                    googleIAPResult.getTime(),
                                                    false,
                                                    PayErrorCode.API_ERR_PAY_WRONG_MEMBER.code,
                                                    String.valueOf( googleIAPResult.getWrongMember() )  ));
                                        } else {
                                            purchaseItemList.add(JSONManager.makePurchaseItem(googleIAPResult.getProductId(),
                                                    googleIAPResult.getOrderId(),
                                                    googleIAPResult.getProductType(),
                                                    googleIAPResult.getPayId(),
                                                    null,
                                                    googleIAPResult.getUserPayload(),
                                                    googleIAPResult.getPurchaseToken(),
                                                    googleIAPResult.getTime(),
                                                    false,
                                                    PayErrorCode.API_ERR_PAY_VERIFY.code,
                                                    "" ));
                                        }
                                    } else {

                                        // Only accepted results store a token; rejected ones leave
                                        // the map unchanged.
                                        purchaseTokenMap.put(googleIAPResult.getPayId(), googleIAPResult.getGooglePurchaseToken());

                                        // Accepted items carry empty error code and detail
                                        // strings; the fifth argument is null and the ninth false,
                                        // as in every item here.
                                        purchaseItemList.add(JSONManager.makePurchaseItem(googleIAPResult.getProductId(),
                                                googleIAPResult.getOrderId(),
                                                googleIAPResult.getProductType(),
                                                googleIAPResult.getPayId(),
                                                null,
                                                googleIAPResult.getUserPayload(),
                                                googleIAPResult.getPurchaseToken(),
                                                googleIAPResult.getTime(),
                                                false,
                                                "",
                                                "" ));
                                    }

                                }

                                // The list can be empty rather than null: if the server returns
                                // two entries that were both already registered, the callback
                                // receives an empty list.
                                JSONManager.invokeOnRetryPurchase(purchaseItemList, callback);

                            }
                        });
                    }
                }
            }
            // Only logs; the callback is not called from here.
            @Override
            public void onBillingServiceDisconnected() {
                // 다시 결제 기능을 사용할 수 없습니다.
                // 발생한 경우 startConnection() 메서드를 호출해서 Google Play에 다음 요청을 수행할 때 연결을 다시 시작합니다.
                PPLog.e("The BillingClient is fail. " +
                        "Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });

    }

}
