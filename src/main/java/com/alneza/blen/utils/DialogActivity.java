package com.alneza.blen.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;

/**
 * One-button message screen over the current one, used where a Dialog needs an Activity of its
 * own: BLENActivity.showOKDialogActivity* (message as a string resource in EXTRA_MESSAGE_ID) and
 * push messages (text in EXTRA_MESSAGE_STRING, optional EXTRA_TITLE_STRING). OK returns RESULT_OK
 * with the EXTRA_CALLER_NUMBER it was given, so a caller of request 803 can tell its dialogs apart.
 * With EXTRA_DISSMISS_TIME (milliseconds) it also closes itself after that delay.
 */
public class DialogActivity extends BLENActivity {

	private Handler handler = new Handler();
	private Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ok_dialog);

		Intent intent = getIntent();
		LinearLayout twoButtons = (LinearLayout) findViewById(R.id.twoButtons);
		twoButtons.setVisibility(View.GONE);

		BLENTextView alertTitle = (BLENTextView) findViewById(R.id.alert_title);
		if (intent.hasExtra("EXTRA_TITLE_STRING")) {
			alertTitle.setText(intent.getStringExtra("EXTRA_TITLE_STRING"));
		} else {
			alertTitle.setText(R.string.alert_title_alert);
		}

		BLENTextView alertDetails = (BLENTextView) findViewById(R.id.alert_details);
		int messageId = intent.getIntExtra("EXTRA_MESSAGE_ID", 0);
		if (messageId != 0) {
			alertDetails.setText(messageId);
		} else {
			alertDetails.setText(intent.getStringExtra("EXTRA_MESSAGE_STRING"));
		}

		final int callerNumber = intent.getIntExtra("EXTRA_CALLER_NUMBER", 0);
		CButton btnOK = (CButton) findViewById(R.id.alert_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("EXTRA_CALLER_NUMBER", callerNumber);
				setResult(RESULT_OK, result);
				finish();
			}
		});

		int dismissTime = intent.getIntExtra("EXTRA_DISSMISS_TIME", 0);
		if (dismissTime > 0) {
			handler.postDelayed(dismissRunnable, dismissTime);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(dismissRunnable);
		super.onDestroy();
	}
}
