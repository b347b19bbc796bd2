package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brareno.ui.R;
import com.brareno.ui.internal.CallbackManager;

/**
 * Error notice started by UIHelper.showAlertDialog*: the message is "errorMsg", else the one for
 * "diagId" (911 network, 921 expired session, other: generic). Confirming returns RESULT_OK; with
 * "BUNDLE_LOGIN_ERROR_JSONSTRING" the pending login callback then gets that JSON as its error.
 */
public class PPAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("errorMsg");
		if (message == null) {
			int diagId = getIntent().getIntExtra("diagId", 912);
			message = getString(diagId == 911 ? R.string.pp_err_network : diagId == 921 ? R.string.pp_err_token_expired : R.string.pp_err_unknown);
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.pp_alert)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.pp_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
						String loginError = getIntent().getStringExtra("BUNDLE_LOGIN_ERROR_JSONSTRING");
						if (loginError != null)
							CallbackManager.deliver(CallbackManager.LOGIN, false, loginError);
					}
				})
				.show();
	}
}
