package com.brareno.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PP;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.activity.PPTermsAndPolicy;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

/**
 * Asks the player to agree to the EULAs (extra "nation_cd" optional). Agreeing stores the
 * agreements on the server and locally, and the pending CHECK_TERM_AND_POLICY callback gets the
 * answer PPImpl gives when all are already agreed (value true); leaving with back gives value false.
 */
public class PPPublisherPolicy extends PPBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = PPTermsAndPolicy.termList(this, R.string.pp_policy_message);
		final Button agree = new Button(this);
		agree.setText(R.string.pp_agree);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agree.setEnabled(false);
				agreeAll();
			}
		});
		list.addView(agree);
		setContentView(list);
	}

	private void agreeAll() {
		PPCore.getInstance().agreeEula(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				Utility.setAgreePolicyMobilePrivacy(true);
				done(true, JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, Boolean.toString(true)));
			}

			@Override
			public void onError(Throwable e) {
				done(false, JSONManager.composeDelegateMsg(e, null));
			}
		}, true, true, getIntent().getStringExtra("nation_cd"));
	}

	@Override
	public void onBackPressed() {
		done(true, JSONManager.composeDelegateMsgWithValue(PP.PP_RESPONSE_CODE_SUCCESS, Boolean.toString(false)));
	}

	private void done(boolean success, String json) {
		finish();
		CallbackManager.deliver(CallbackManager.CHECK_TERM_AND_POLICY, success, json);
	}
}
