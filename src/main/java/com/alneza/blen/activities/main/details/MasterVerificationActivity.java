/*
 * Checks a master PIN against the device in two protocol steps and returns the outcome to the
 * caller. Confirming the keyboard sends an operation-mode event; its reply triggers, 200 ms later,
 * the PIN verification event with the PIN as hex text. Each send arms a 5000 ms timeout that shows
 * the failure dialog, and each reply cancels it. On a "00" reply the key model is marked verified
 * and saved. validationDone then returns result code 101 with isValid and the key model, either
 * after a 1000 ms wait when the Action extra is true or once the user closes the dialog.
 */
package com.alneza.blen.activities.main.details;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.views.BLENTextView;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;

public class MasterVerificationActivity extends BLENActivity {


	private MasterVerificationActivity self;
	/**
	 * From the Action extra: true hides the description and replaces the success dialog with the
	 * delayed validationDone.
	 */
	private boolean action;

	protected FrameModel frameModel;
	private KeyModel keyModel;

	private EditText editTextMasterpin;

	Dialog dialog;
	private BLENTextView textDesc;
	private Handler handler;
	/**
	 * handler and runnable hold only the latest timeout; each send replaces both, so a reply
	 * cancels just the one armed last.
	 */
	private Runnable runnable;
	/**
	 * Outcome passed back by validationDone; it stays false until a "00" reply arrives.
	 */
	protected boolean isValid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_validation);
		self = this;

		editTextMasterpin = (EditText) findViewById(R.id.editTextMasterpin);
		editTextMasterpin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Any of the four confirm actions submits; other actions return false so the
				// editor handles them normally.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND) {

					// Empty or all-space input shows an alert and returns false, so nothing is
					// sent.
					if (editTextMasterpin.getText().toString().trim().length() < 1) {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.script_12_24);
						return false;
					} 
					else{
						// Only the first step goes out here; the PIN itself is sent from the
						// receiver once the mode reply arrives.
						sendMasterMode();
						showServerProgress(true);
					}
					return true;
				}
				return false;
			}
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("onCharacteristicWriteRequest");
		registerWriteRequestReceiver(intentFilter);

		action = getIntent().getBooleanExtra("Action", false);
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		textDesc = (BLENTextView) findViewById(R.id.textDesc);
		if (action) {
			textDesc.setVisibility(View.GONE);
		}
	}

	private void registerWriteRequestReceiver(IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mWriteRequestReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mWriteRequestReceiver, intentFilter, Define.WRITE_REQUEST_PERMISSION, null);
		}
	}

	public void onClickedLeftButton(View v) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		notifyStop(self);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		// A pending 5000 ms timeout would show its dialog on the closed screen.
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
		super.onDestroy();
	}

	private void sendMasterCode() {
		// The trimmed PIN is converted to hex text for the frame, while sm keeps the plain trimmed
		// text, which is copied into keyModel.master_code on success.
		String frameMasterCode = CommonUtils.hexStringFromNormalString(editTextMasterpin.getText().toString().trim());
		notifyEvent(self, Events._B3_SUB_VERIFY_MASTER_PINCODE, null, Define.EXTRA_TYPE_CMD, frameMasterCode, keyModel.moduleAddress, self.keyModel);
		sm.setMasterCode(editTextMasterpin.getText().toString().trim());
		// Each send gets a fresh Handler; if no reply cancels it within 5000 ms the failure dialog
		// appears, and its OK button still calls validationDone with isValid false.
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {					
				DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.script_12_25, okListener);				
			}
		};
		handler.postDelayed(runnable, 5000);

	}
	private void sendMasterMode(){
		// Sends an empty payload; the PIN is stored in sm now so it is ready when sendMasterCode
		// runs.
		notifyEvent(self, Events._76_SUB_OPERATION_MODE_EVENT, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress, self.keyModel);
		sm.setMasterCode(editTextMasterpin.getText().toString().trim());
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {					
				DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.script_12_25, okListener);				
			}
		};
		handler.postDelayed(runnable, 5000);
	}

	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");

			if (frameModel == null) {
				finish();
				return;
			}

			switch (frameModel.event) {
			case _B3_SUB_VERIFY_MASTER_PINCODE:
				// Work moves to the UI thread because it cancels the timeout and shows or
				// dismisses dialogs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.removeCallbacks(runnable);
						if (dialog != null) {
							dialog.dismiss();
						}
						// Only "00", compared ignoring case, counts as valid; any other value
						// takes the failure branch.
						if(frameModel.data.stringVal.equalsIgnoreCase("00")){
							isValid = true;
							masterVarified = true;
							keyModel.master_verified =true;
							keyModel.master_code = sm.getMasterCode();
							ILog.d("Calling update KeyModel masterVerification 145 "+self.keyModel.toString());
							updateKeyModel(keyModel);
							if(action==false){
								dialog = 
									DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.script_12_26, okListener);
							
							}else{
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										validationDone();
									}
								}, 1000);
							}
						}else{
							isValid = false;
							dialog=DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.script_12_25, okListener);
						
						} 
						hideProgress(self);
						showServerProgress(false);					
					}
				});
				break;

			case _76_SUB_OPERATION_MODE_EVENT:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(handler!=null && runnable !=null){
							handler.removeCallbacks(runnable);
						}
						// sendMasterCode runs 200 ms after the mode reply and arms its own new
						// timeout.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								sendMasterCode();								
							}
						},200); 
					}
				});
			break;

			default:
			break;	
			}
		}
	};

	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (dialog!= null  && dialog.isShowing()) {
				dialog.dismiss();

			}
			validationDone();
		}
	};

	private void validationDone() {
		hideProgress(self);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("isValid", isValid);
		resultIntent.putExtra("EXTRA_KEYMODEL", keyModel);
		// The result code is always 101; the caller reads isValid and the possibly updated key
		// model from the extras.
		setResult(101, resultIntent);
		finish();
	}
}
