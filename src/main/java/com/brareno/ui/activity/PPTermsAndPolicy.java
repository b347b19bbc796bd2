package com.brareno.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

/**
 * Lists the terms; each opens in PPEula.
 */
public class PPTermsAndPolicy extends PPBaseActivity {

	/** title and url resource of each term (also shown by PPPublisherPolicy) */
	private static final int[][] TERMS = {
			{R.string.pp_term_service, R.string.pp_term_service_url},
			{R.string.pp_term_privacy, R.string.pp_term_privacy_url}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = termList(this, R.string.pp_terms_title);
		Button close = new Button(this);
		close.setText(R.string.pp_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list.addView(close);
		setContentView(list);
	}

	/** A vertical list: the message, then one button per term that opens it in PPEula. */
	public static LinearLayout termList(final PPBaseActivity act, int messageRes) {
		LinearLayout list = new LinearLayout(act);
		list.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(act);
		message.setText(messageRes);
		list.addView(message);
		for (final int[] term : TERMS) {
			Button b = new Button(act);
			b.setText(term[0]);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIHelper.showEula(act, new EulaLinkItem(term[0], term[1]));
				}
			});
			list.addView(b);
		}
		return list;
	}
}
