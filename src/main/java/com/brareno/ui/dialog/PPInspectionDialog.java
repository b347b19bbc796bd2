/*
 * Hosts the notice as an alert with a single confirm button; the activity exists only to carry
 * that alert and is closed again once the alert goes away.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;

/**
 * Maintenance notice (extras "title", "body"); closing it tells the delegate onInspection(true)
 * and finishes the screen.
 */
public class PPInspectionDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(getIntent().getStringExtra("title"))
				.setMessage(getIntent().getStringExtra("body"))
				.setPositiveButton(R.string.pp_confirm, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs for every dismissal: the confirm button's null listener only
						// dismisses, and back cancels, which also dismisses.
						JSONManager.invokOnInspection(true);
						finish();
					}
				})
				.show();
	}
}
