/*
 * Shows and edits the push settings of one key, passed in as a KeyModel extra, along with a
 * shake-strength slider. Each toggle saves the changed flag through updateKeyModel at once and
 * redraws its switch image. The receive toggle also reports the change, either to the bridge
 * server through sendAlarmPushEnable or to the push server through updateOfflinePush, depending on
 * the key's bridge registration. Bridge replies come through the shared callback into
 * handleHuraServerResponse. It rolls back a failed receive change and syncs pushReceiving with
 * pushEnabled from the device list requested in onCreate.
 */
package com.alneza.blen.activities.main.details;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeDevice;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceSetting extends BLENActivity {

	private DeviceSetting self;
	private ImageButton receiveSwitch;
	private ImageButton sendSwitch;
	private SeekBar seekBar;
	private BLENTextView textNickName;
	private BLENTextView textSendPush;
	private EditText name;
	/**
	 * The key being edited. It is read from the intent and sometimes replaced by a fresh copy from
	 * getKeyModel, so code must read the field instead of keeping its own reference.
	 */
	private KeyModel keyModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);

		self = this;

		receiveSwitch = (ImageButton) findViewById(R.id.imageReceive);
		sendSwitch = (ImageButton) findViewById(R.id.imageSend);
		self.textSendPush = (BLENTextView) findViewById(R.id.textSendPush);

		// The screen requires EXTRA_KEYMODEL; without it, the next line throws
		// NullPointerException on keyModel.
		self.keyModel =  (KeyModel)getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		textNickName = (BLENTextView) findViewById(R.id.textNickName);
		textNickName.setText(self.keyModel.pushNickName);
		
		// A flag value of 1 means on. Any other value draws the gray off image.
		if (self.keyModel.pushSending == 1) {
			sendSwitch.setBackgroundResource(R.drawable._26_automatic_lock);
		} else {
			sendSwitch.setBackgroundResource(R.drawable._27_automatic_lock_gray);
		}
		if (self.keyModel.pushReceiving == 1) {
			receiveSwitch
					.setBackgroundResource(R.drawable._26_automatic_lock);
		} else {
			receiveSwitch
					.setBackgroundResource(R.drawable._27_automatic_lock_gray);
		}

		seekBar = (SeekBar) findViewById(R.id.seekBarShake);
		// Progress is zero-based while the stored shake power starts at 1, so a stored power of 3
		// shows as progress 2.
		seekBar.setProgress(sm.getShakePower() - 1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only changes made by the user are saved. For example, dragging to progress 4
				// stores power 5.
				if (fromUser) {
					sm.setShakePower(progress + 1);
					ILog.d("Set Progress to " + sm.getShakePower());
				}
			}
		});

		// Check Push status.
		self.getDeviceList(callback, self.keyModel);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Only Hura responses are acted on; plain completions and failures are ignored here.
	 */
	ServerCallback callback = new ServerCallback() {

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject res) {
			handleHuraServerResponse(res);
		}

		@Override
		public void handleServerRequestCompleted(JsonObject res) {
		}

		@Override
		public void handleServerRequestFail(int error) {
		}

	};

	public void onClickedSendPush(View view) {
		// Turning sending off clears the shown nickname but keeps pushNickName in the stored key.
		if (self.keyModel.pushSending == 1) {
			self.keyModel.pushSending = 0;
			self.updateKeyModel(self.keyModel);
			sendSwitch.setBackgroundResource(R.drawable._27_automatic_lock_gray);
			textNickName.setText("");
		} else {
			// For a key registered with a bridge, an offline-only push notice appears first, and
			// the nickname dialog opens when the notice is dismissed.
			if(isBridgeRegistered(keyModel) == true)
			{
				DialogManager.showOKDialog(self,
						R.string.alert_title_alert,
						R.string.offline_only_push)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {				
					@Override
					public void onDismiss(DialogInterface dialog) {
						showInputDialog();
					}
				});
			}
			else
			{
				showInputDialog();
			}
		}
	}

	/**
	 * Sending is turned on only if the trimmed nickname is not empty. Pressing OK on a blank entry
	 * just closes the dialog and leaves the switch off.
	 */
	private void showInputDialog() {
		final Dialog dialog = new Dialog(self,
				android.R.style.Theme_Translucent_NoTitleBar);

		// custom dialog
		dialog.setContentView(R.layout.ok_input_dialog);
		CButton btnOK = (CButton) dialog.findViewById(R.id.alert_ok);

		name = (EditText) dialog.findViewById(R.id.textNickName);

		// if button is clicked, close the custom dialog
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

				if (name.getText().toString().trim().length() > 0) {
					sendSwitch
							.setBackgroundResource(R.drawable._26_automatic_lock);
					textNickName.setText(name.getText().toString().trim());
					// add Nickname to DB
					self.keyModel.pushNickName = name.getText().toString().trim();
					self.keyModel.pushSending = 1;
					self.updateKeyModel(self.keyModel);
					
					// Reads all keys only to log them, and closes the database straight away.
					DatabaseHelper db = new DatabaseHelper(getApplicationContext());
					ArrayList<KeyModel> keyList = db.getAllKeys();
					db.close();
					ILog.d(keyList.toString());
				}
			}
		});

		dialog.show();
	}

	public void onClickedReceivePush(View view) {
		boolean enablePush = false;
		// The image and the stored flag change before any server reply, so the screen shows the
		// new state at once.
		if (keyModel.pushReceiving == 1) {
			receiveSwitch
					.setBackgroundResource(R.drawable._27_automatic_lock_gray);
			keyModel.pushReceiving = 0;
			updateKeyModel(keyModel);
			enablePush = false;
		} else {
			receiveSwitch.setBackgroundResource(R.drawable._26_automatic_lock);
			keyModel.pushReceiving = 1;
			updateKeyModel(keyModel);
			enablePush = true;
		}

		ILog.d(keyModel.toString());

		// Reloads the key from storage, so the registration check below uses the saved record.
		keyModel = self.getKeyModel(keyModel.module_bdaddr);
		ILog.d(keyModel.toString());
		
		if( keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value ||
				keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value ) 
		{
			// Registered bridge device: push goes through the bridge, offline push is turned off.
			// The bridge server's answer comes back to this screen's callback.
			self.sendAlarmPushEnable(self.keyModel, enablePush, callback);
			updateOfflinePush(false);
			
		}
		else{
			updateOfflinePush(enablePush);
		}
	}

	/**
	 * Posts mode 3002 with the value of sm.getBDAddress(), "Y" or "N" for acceptance, and the
	 * server push language code. Only a failure shows a dialog, and the local flag is not rolled
	 * back.
	 */
	private void updateOfflinePush(boolean enablePush) {
		String language = BridgeUtil.getLanguageCodeForServerPush();
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		BasicNameValuePair bnvp_mode = new BasicNameValuePair("mode", "3002");
		BasicNameValuePair bnvp_addr = new BasicNameValuePair(
				"blenPhoneAddr", "" + sm.getBDAddress());
		
		String enableText;
		if(enablePush)
			enableText = "Y";
		else
			enableText = "N";
		
		BasicNameValuePair bnvp_push = new BasicNameValuePair(
				"blenAcceptPush", "" + (enableText));
		BasicNameValuePair bnvp_lang = new BasicNameValuePair(
				"blenLang", "" + language);
		nvps.add(bnvp_mode);
		nvps.add(bnvp_addr);
		nvps.add(bnvp_push);
		nvps.add(bnvp_lang);
		ServerUtils.requestServer(nvps, new ServerCallback() {

			@Override
			public void handleHuraRequestCompleted(HuraResponseObject res) {
			}

			@Override
			public void handleServerRequestFail(int error) {
				DialogManager
						.showOKDialog(self, R.string.script_alert_72,
								R.string.server_time_out);
			}

			@Override
			public void handleServerRequestCompleted(JsonObject res) {
				ILog.d("Send BLEN_UPDATE_USE_PUSH successfully");
			}
		});
	}

	public void onClickedLeftButton(View view) {
		onBackPressed();
	}

	/**
	 * @param res
	 */
	public void handleHuraServerResponse(HuraResponseObject res) {
		showServerProgress(false);
		switch (res.api) {
		case API_15_ALARM_RECEIVING:
			if (res.exception != null) {
				self.showServerFailAlert(self);
				// On failure the key's receiving flag is set back from the value that was sent,
				// and the switch redrawn from it.
				self.keyModel.pushReceiving = res.keyModel.pushReceiving == 1 ? 0 : 1;
				self.updateKeyModel(self.keyModel);
				// The image is redrawn from the reverted value. For example, a sent 1 becomes 0
				// and shows the gray image.
				if (self.keyModel.pushReceiving == 1) {
					receiveSwitch
							.setBackgroundResource(R.drawable._26_automatic_lock);
				} else {
					receiveSwitch
							.setBackgroundResource(R.drawable._27_automatic_lock_gray);
				}
				break;
			}
			if (res.responseCode == 200) {
				// On success receiving is stored as the value that was sent.
				self.keyModel.pushReceiving = res.keyModel.pushReceiving;
				self.updateKeyModel(self.keyModel);
			} else {
				// Any status other than 200 gets the same alert and rollback as an exception.
				self.showServerFailAlert(self);
				self.keyModel.pushReceiving = res.keyModel.pushReceiving == 1 ? 0 : 1;
				self.updateKeyModel(self.keyModel);
				if (self.keyModel.pushReceiving == 1) {
					receiveSwitch
							.setBackgroundResource(R.drawable._26_automatic_lock);
				} else {
					receiveSwitch
							.setBackgroundResource(R.drawable._27_automatic_lock_gray);
				}
			}
			break;
		case API_18_GET_DEVICE_LIST:
			// An exception skips both the sync and the delayed progress removal below.
			if(res.exception != null) {
				// error occurred
				break;
			}
			
			if (res.responseCode == 200) {
				ArrayList<BridgeDevice> deviceList = BridgeDevice
						.makeBridgeDevices(res.jsonObject);
				if (deviceList != null) {
					// Every device in the list sets the switch in turn, so with several devices
					// the last one decides what is shown. The stored flag is written only when it
					// differs.
					for (BridgeDevice device : deviceList) {
						if (device.pushEnabled == true) {
							receiveSwitch
									.setBackgroundResource(R.drawable._26_automatic_lock);
							if (self.keyModel.pushReceiving != 1) {
								self.keyModel.pushReceiving = 1;
								self.updateKeyModel(self.keyModel);
								// Reloads the key after each write, so the next comparison uses
								// the stored record.
								self.keyModel = self.getKeyModel(self.keyModel.module_bdaddr);
							}
						} else {
							receiveSwitch
									.setBackgroundResource(R.drawable._27_automatic_lock_gray);
							if (self.keyModel.pushReceiving != 0) {
								self.keyModel.pushReceiving = 0;
								self.updateKeyModel(self.keyModel);
								self.keyModel = self.getKeyModel(self.keyModel.module_bdaddr);
							}
						}
					}
				}
			}
			// Runs for any reply without an exception, including non-200 codes.
			removeServerProgressAfter(500);
			break;
		default:
			break;
		}
	}

}
