package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.googleplay.PPBillingActivity;

/**
 * Started by PPImpl.purchase: hands the purchase to the store screen of the configured payment gateway
 * (optionalConfig.pg) with all of its extras, then closes.
 */
public class PPPurchaseActivity extends Activity {
	private static final String TAG = "pplus_purchase";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String inAppId = extras == null ? null : extras.getString("INAPP_ID");
		PPConfig.PG pg = PPCore.getInstance().getConfig().optionalConfig.pg;
		PPLog.d(TAG, "[purchase] pg:" + pg + ", inAppId:" + inAppId);

		Class<?> storeScreen;
		switch (pg) {
			case GOOGLEPLAY:
				storeScreen = PPBillingActivity.class;
				break;
			case ONESTORE:
				storeScreen = PPPurchaseOnestoreInputV5Activity.class;
				break;
			default:
				PPLog.e(TAG, "no purchase screen for pg " + pg);
				JSONManager.invokeOnPurchaseFail(inAppId, 0, new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED));
				finish();
				return;
		}

		Intent intent = new Intent(this, storeScreen);
		if (extras != null) intent.putExtras(extras);
		// PPBillingActivity starts a purchase only while it holds a transaction id of this launch.
		PPImpl impl = (PPImpl) PPImpl.getInstanceIfValid();
		if (impl != null) intent.putExtra("USER_TID", impl.generateTransactionID());
		startActivity(intent);
		finish();
	}
}
