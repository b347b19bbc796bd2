/*
 * Runs one ONE store in-app purchase for the product ID and user payload given in the launching
 * intent, then closes itself. The flow is a chain of callbacks. onCreate builds a PurchaseClient
 * and connects it. The connection listener checks billing support. The billing listener calls
 * buyProduct, which fetches a payload from PPCore and launches the purchase flow. A successful
 * purchase is sent for server verification, and each verified result goes to JSONManager. Most
 * failure callbacks store a MarketFailException in the shared error field, report it through
 * JSONManager.invokeOnPurchaseFail with the requested product ID and the current time, and finish;
 * onDestroy terminates the client.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.purchase.IAPRequest;
import com.brareno.core.model.purchase.IAPResult;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PPPurchaseOnestoreInputV5Activity extends Activity {

	private static final int LOGIN_REQUEST_CODE = 1001;
	/**
	 * Passed to launchPurchaseFlowAsync and checked again in onActivityResult, so both places must
	 * use this same value.
	 */
	private static final int PURCHASE_REQUEST_CODE = 2001;
	private String product_id;
	private String user_payload;
    /**
     * The same version is passed to isBillingSupportedAsync and launchPurchaseFlowAsync, so both
     * calls target one API level.
     */
    private static final int IAP_API_VERSION = 5;
    
    /**
     * Created in initHelper and terminated in onDestroy; the null checks elsewhere cover the case
     * where it was never built.
     */
    private PurchaseClient mPurchaseClient;

    /**
     * Reused by the listeners below to hold the failure just built before it is reported.
     */
    MarketFailException error;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
        // getExtras() is null when the intent carries no extras, so callers must always supply
        // INAPP_ID and USER_PAYLOAD or the next line throws.
        Bundle extras = getIntent().getExtras();
        product_id = extras.getString("INAPP_ID");
        user_payload = extras.getString("USER_PAYLOAD");
        // Starts the async chain; nothing after this in onCreate depends on the purchase outcome.
        initHelper();
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PPLog.e("onDestroy()");

        // Guards the case where the activity is destroyed before initHelper created a client.
        if (mPurchaseClient == null) {
        	PPLog.e("PurchaseClient is not initialized");
            return;
        }

        // Releases the client's connection; the listeners should not be relied on after this.
        mPurchaseClient.terminate();
        
    }
    private void initHelper() {
        // Depends on the PPImpl instance being valid and its init map holding the license key
        // under android_onestore_license_key.
        Map<String, Object> purchaseInitMap = ((PPImpl)PPImpl.getInstanceIfValid()).getPurchaseInitMap();
        mPurchaseClient = new PurchaseClient(this, (String) purchaseInitMap.get("android_onestore_license_key"));
        // connect returns before the service is bound; the result arrives on
        // mServiceConnectionListener, whose onConnected continues with the billing check.
        mPurchaseClient.connect(mServiceConnectionListener);
        
    }
    
    private void checkBillingSupportedAndLoadPurchases() {
    	
    	
        // Reports a client-null failure and closes instead of calling into a missing client.
        if (mPurchaseClient == null)
        {
            // 예외 상황 대응작업
            error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_CLIENT_NULL_FAIL_V5);		
    		JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
    		finish();	
    		return;
        }
        
        // The outcome comes back on mBillingSupportedListener; onSuccess there is the only path
        // into buyProduct.
        mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
    } 
   
    /**
     * Fetches a server-issued payload for productId, then starts the purchase flow with it. Every
     * later step runs inside callbacks, so this method returns immediately.
     */
    private void buyProduct(final String productId) {
    	PPLog.e("buyProduct() - productId:" + productId + " productType: " + IapEnum.ProductType.IN_APP.getType());

    	if (mPurchaseClient == null) {
        	PPLog.e("PurchaseClient is not initialized");
        	
        	error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_CLIENT_NULL_FAIL_V5);		
    		JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
    		finish();	
    		return;
            
        }

		// A fresh transaction ID is generated for each purchase attempt and sent with the payload
		// request.
		String tran_id = ((PPImpl)PPImpl.getInstanceIfValid()).generateTransactionID();
		PPLog.e("[onestore_inputActivity_NeonPayload] start");

		// The request carries the product ID, the caller's user payload and the transaction ID.
		// Only onSuccess leads on to the store purchase screen.
		PPCore.getInstance().requestOnestoreIapPayload(productId, user_payload, tran_id , new ApiCallbackAdapter<IAPRequest>() {

			@Override
			public void onSuccess(IAPRequest request) {
		
				PPLog.e("[onestore_inputActivity_NeonPayload] success " + request.toString());
				
				Activity activity = PPPurchaseOnestoreInputV5Activity.this;

				// request.getPayload() is passed as the developer payload, and
				// PURCHASE_REQUEST_CODE ties the resulting activity result back to
				// onActivityResult.
				if (!mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, activity, PURCHASE_REQUEST_CODE,
						productId, "", IapEnum.ProductType.IN_APP.getType(), request.getPayload(), "",false,new PurchaseClient.PurchaseFlowListener() {
							// listener 생성

							@Override
							public void onSuccess(PurchaseData purchaseData) {

								PPLog.e("[onestore_inputActivity_PurchaseAsync] success " + purchaseData.toString());
			
								// Verification request body. Both onestore_app_id and storeInAppId
								// are read from the same android_onestore_application_id entry of
								// the init map.
								JSONObject requestJson = new JSONObject();
								   try {
									   
									   Map<String, Object> purchaseInitMap = ((PPImpl)PPImpl.getInstanceIfValid()).getPurchaseInitMap();
										requestJson.put("appId", PPCore.getInstance().getConfig().appId);
										requestJson.put("onestore_app_id", (String) purchaseInitMap.get("android_onestore_application_id") );
										requestJson.put("storeId", purchaseData.getProductId());
										requestJson.put("orderId", purchaseData.getOrderId());
										requestJson.put("purchaseId", purchaseData.getPurchaseId());
										requestJson.put("packageName", purchaseData.getPackageName());
										requestJson.put("storeInAppId",(String) purchaseInitMap.get("android_onestore_application_id") );
									
									}catch (Exception e) {
										e.printStackTrace();
										PPLog.e("[onestore_inputActivity_PurchaseAsync] json put fail "+e.toString());
										
										error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL_V5);		
									    JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
									    finish();  
									}
								   
									PPLog.e("[onestore_inputActivity_NeonVerify] start");
									// The verify call receives the JSON as a string; its callback
									// gets one IAPResult per verified purchase.
									PPCore.getInstance().requestOnestoreVerifyAfterPaymentV5(requestJson.toString(),
										
										new ApiCallbackAdapter<List<IAPResult>>()
										{

											@Override
											public void onSuccess(List<IAPResult> list) {
		
												PPLog.e("[onestore_inputActivity_NeonVerify] success : "+ list.toString());
	
								
												// Each result is reported on its own: a true
												// getResult() becomes a purchase callback with the
												// result's order and purchase IDs, and a false one
												// becomes a VERIFY_ERROR failure using that result's
												// own product ID and time. An empty list reports
												// nothing.
												for (IAPResult result : list) {
													PPLog.e("[onestore_inputActivity_NeonVerify] IAPResult : "+ list.toString());
									
													if (result.getResult()) {
														JSONManager.invokeOnPurchase_onestore(result.getProductId(), "", result.getProductType(), result.getPayId(),
																result.getDeveloperPayload(), result.getUserPayload(), result.getPurchaseToken(),
																result.getTime(), false, result.getOrderId(), result.getPurchaseId());
									
													} else {
														PPLog.e("pp registerOnestoreMarketV5 result false");
														JSONManager.invokeOnPurchaseFail(result.getProductId(), result.getTime(),
															new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_VERIFY_ERROR));
									
													}
								
												}
											
												// Runs once after every result has been reported,
												// not once per result.
												finish();
											}
	
											@Override
											public void onError(Throwable t)
											{
												PPLog.e("[onestore_inputActivity_NeonVerify] fail "+t.toString());
												// The throwable's text is copied into the error's
												// description map under the key description.
												error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL_V5, Util.newMap("description", ("purchase verifyStore onError: " + t.toString())));		
		    		    								JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
		    		    								finish();	
	
											}
							
										});
								
				
							}
	
							@Override
							public void onError(IapResult iapResult) {
								PPLog.e("[onestore_inputActivity_PurchaseAsync] fail "+ iapResult.toString());
								PPLog.e(iapResult.getDescription());
						    	// The store's numeric code is translated by createMarketException;
						    	// for example, code 1 produces API_ERR_PAY_ONESTORE_USERCANCEL_V5.
						    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), createMarketException(iapResult.getCode()));				
			                    finish();	
			                    
							}

							@Override
							public void onErrorRemoteException() {
								PPLog.e("[onestore_inputActivity_PurchaseAsync] 원스토어 서비스와 연결을 할 수 없습니다");
						
								error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5);		
						    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
						        finish();	
						          	
							}

			                @Override
			                public void onErrorSecurityException()
			                {
			                    // 예외 상황 대응작업
									PPLog.e("[onestore_inputActivity_PurchaseAsync]  비정상 앱에서 결제가 요청되었습니다");
									error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SECURITY_ERR_V5);		
							    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);	
							        finish();	
			                  
			                }

			                @Override
			                public void onErrorNeedUpdateException()
			                {
	            
			                    PPLog.e("[onestore_inputActivity_PurchaseAsync]  원스토어 서비스앱의 업데이트가 필요합니다");
								// 예외 상황 대응작업
								error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);		
							    JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);	
							        finish();	
			                	        	
			                }
		}
		)) {
						// 예외 상황 대응작업
					PPLog.e("Listener is null");
					finish();	
					
				}else{
					PPLog.e("listener is existed");
				}

		}

			@Override
			public void onError(Throwable t) {
				// 예외 상황 대응작업
				PPLog.e("[onestore_inputActivity_NeonPayload] fail");
				finish();	
				
			}
		
		});

	
		   
	};
	
				    /**
				     * Field initializer, so it exists before onCreate passes it to connect.
				     * onConnected is the step that moves the flow on to the billing check.
				     */
				    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
		        @Override
		        public void onConnected() {
		        	PPLog.e("[onestore_inputActivity_connect] Service connected");
		            checkBillingSupportedAndLoadPurchases();
		        }

		        @Override
		        public void onDisconnected() {
		        	PPLog.e("[onestore_inputActivity_connect] Service disconnected");
		        	// A disconnect at any stage is reported as a binding failure and ends the
		        	// activity.
		        	error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_BINDING_FAIL_V5);		
			    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
			        finish();	
		        }

		        @Override
		        public void onErrorNeedUpdateException() {
		        	PPLog.e("[onestore_inputActivity_connect] onError, 원스토어 서비스앱의 업데이트가 필요합니다.");
		        	// 예외 상황 대응작업
		        	
		        	error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);		
			    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
			        finish();	
		        	
		        }
		    };
		    
		    /**
		     * Gate between connecting and buying: only onSuccess continues to buyProduct, and
		     * every other callback reports and finishes.
		     */
		    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
		        @Override
		        public void onSuccess() {
		        	PPLog.e("[onestore_inputActivity_support] success");
		            buyProduct(product_id);
		        }

		        @Override
		        public void onError(IapResult iapResult) {
		            // The switch has only a default branch, so every code is mapped through
		            // createMarketException.
		            switch(iapResult.getCode()) {
		                default:
		                	PPLog.e("[onestore_inputActivity_support] onError, " + iapResult.toString());
		                	PPLog.e(iapResult.getDescription());
		                	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), createMarketException(iapResult.getCode()));				
		                    finish();	
		            }
		        }

		        @Override
		        public void onErrorRemoteException() {
		        	PPLog.e("[onestore_inputActivity_support] 원스토어 서비스와 연결을 할 수 없습니다");
		        	error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5);		
			    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
			        finish();	
		                            
		        }

		        @Override
		        public void onErrorSecurityException() {
		        	PPLog.e("[onestore_inputActivity_support] 비정상 앱에서 결제가 요청되었습니다");
		        	error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SECURITY_ERR_V5);		
			    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
			        finish();	
		        	
		        }
		        
		        @Override
		        public void onErrorNeedUpdateException() {
		        	PPLog.e("[onestore_inputActivity_support] 원스토어 앱 업데이트가 필요합니다.");
		        	error = new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);		
			    	JSONManager.invokeOnPurchaseFail(product_id, System.currentTimeMillis(), error);				
			        finish();	
		                            
		        }
		        
		    };
		    
		

    
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        PPLog.e("onActivityResult resultCode " + resultCode);

	        // The store's result intent must be handed to handlePurchaseData so the client can
	        // deliver it to the PurchaseFlowListener set up in buyProduct. Results for any other
	        // request code are ignored.
	        if (requestCode == PURCHASE_REQUEST_CODE) {
	            if (resultCode == RESULT_OK) {
	                if (!mPurchaseClient.handlePurchaseData(data)) {
	                    PPLog.e("onActivityResult handlePurchaseData false ");                    // 예외 상황 대응작업
	                    
	                }
	            } else {
	                PPLog.e("onActivityResult user canceled");
	            
	            }
	        }
	    }

	
    /**
     * Saves the user payload to the activity preferences.
     */
    @SuppressWarnings("unused")
	private void savePayloadString(String payload) {
        // getPreferences(MODE_PRIVATE) uses a preference file private to this activity, so only
        // this activity's isValidPayload reads the value back.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        editor.putString("ONESTORE_USER_PAYLOAD", payload);

        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    /**
     * Check whether the payload matches the value stored in preferences
     */
    @SuppressWarnings("unused")
	private boolean isValidPayload(String toBeCompared) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // A default is supplied, so saved is never null and the equals call below cannot throw; a
        // null toBeCompared simply gives false.
        String saved = preferences.getString("ONESTORE_USER_PAYLOAD", "");
        PPLog.e("isValidPayload saved payload ::"+saved);
        PPLog.e("isValidPayload server payload ::"+toBeCompared);
        

        return saved.equals(toBeCompared);
    }
    
	// Maps OneStore IAP response codes to market failure errors
	private MarketFailException createMarketException(int responseCode) {
		// Codes not listed fall to the default and become API_ERR_PAY_ONESTORE_UNKNOWN_V5. For
		// example, 1002 gives SIGNATURE_VERIFICATION_V5, while 0 matches no case and gives
		// UNKNOWN_V5.
		switch (responseCode) {
		case 7: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ALREADY_OWNED_V5);
		}
		case 6: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ERR_V5);
		
		}
		case 8: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NOT_OWNED_V5);
			
		}
		case 9: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_FAIL_V5);
			
		}
		
		case 10: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_LOGIN_V5);
	
		}
		case 11: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_NEED_UPDATE_V5);
			
		}
		case 12: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SECURITY_ERR_V5);
		
		}
		case 5: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_DEVLOPER_ERR_V5);
		
		}
		case 4: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ITEM_UNAVAILABLE_V5);
			
		}
		case 3: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_BILLING_UNAVAILABLE_V5);
			
		}
		case 2: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SERVICE_UNAVAILABLEL_V5);
			
		}
		case 1: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_USERCANCEL_V5);
			
		}
		case 1004: {
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_UNDEFINED_CODE_V5);
		
		}
        case 1003: {
        	return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_ILLEGAL_ARGUMENT_V5);
        
        }
        case 1002: {
        	return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_SIGNATURE_VERIFICATION_V5);
        	
        }
        case 1001: {
        	return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_DATA_PARSING_V5);        	        	
        
        }
		default:
			
			return new MarketFailException(ErrorCode.API_ERR_PAY_ONESTORE_UNKNOWN_V5);
			
		}
	}
	
	
}
