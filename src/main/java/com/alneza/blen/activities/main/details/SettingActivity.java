/*
 * Shows a door lock's settings and sends the user's changes to the lock as protocol commands.
 * onCreate decodes the settings frame passed in the launching intent into settingsModel, and
 * initSettingUI builds the normal or advanced layout from it. Taps, focus changes, keyboard "done"
 * actions, language buttons and the volume seek bar each send a command through notifyEvent.
 * Replies arrive as "onCharacteristicWriteRequest" broadcasts carrying a FrameModel, and the
 * receiver switches on the frame's event to fill pincode fields, show result dialogs and rebuild
 * the UI. The fields requetSlot, credentialType, cardRegClicked and selfShowing carry state
 * between the listeners and the receiver, and settingsModel must be set before any handler reads
 * it.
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
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.BLENEditText;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.ProtocolException;
import com.quavirex.nprotocol.SettingsModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps on views registered with `this` are routed to onClick; the language buttons and the
 * language row use langClick instead.
 */
public class SettingActivity extends BLENActivity implements View.OnClickListener{
	private LinearLayout langLayout, layoutNormal, layoutAdvance,layoutExtra;
	private CButton buttonKorean, buttonChinese, buttonEnglish, buttonSpanish, buttonPortuguese, buttonTaiwanese;
	private BLENTextView keySettingTitle, textLangSelec, textAutoLocking, textBluetoothCountNormal, textBluetoothCountAdvance, fingerprintCountNormal,
			fingerprintCountAdvance, cardKeyLabel, cardKeyLabelAdvance, cardKeyCountNormal, cardKeyCountAdvance, labelAdvOneTimePincode;
	private BLENEditText  textOneTimePincodeAdvance;
	private RelativeLayout bluetoothKeyNormal, fingerprintNormal, cardKeyNormal, bluetoothKeyAdvance, fingerprintAdvance,
			cardKeyAdvance,langMainLayout,autoLockingLayout,userPincodeAdvance;
	private Button  autoLocking, buttonLeft, buttonRight,bleSensitivityButton;
	private CButton cardKeyRegDel;
	private BLENTextView usercodeCountAdv;
	private EditText textUserPincodeNormal, textVisitorPincodeNormal, textOneTimePincodeNormal;
	private BLENTextView textVolume,textbleSensitivity;
	private SeekBar seekBarVolume;
	private ImageView langRighArraow;
	/**
	 * Holds the last user pincode decoded from a _15 reply for slot 1. The editor listener writes
	 * it back into the field when a too-short code is rejected, so it is null until one read has
	 * completed.
	 */
	protected String userCode;
	/**
	 * Holds the slot of the pincode field last focused or submitted: 1 for user, 2 for visitor,
	 * 240 (hex F0) for one-time. The _15 and _30 branches of the receiver read it, and
	 * startCredentialAct resets it to null, so replies that arrive after that fill no field.
	 */
	private HexInt requetSlot;
	/**
	 * Set in onCreate and used by the anonymous listeners as the Activity for dialogs and
	 * notifyEvent calls.
	 */
	private SettingActivity self;
	Dialog deleteDialog, alarmPopup;
	/**
	 * selfShowing is true from onResume until onStop. The _52 and _53 replies pop a result dialog
	 * only while it is true.
	 */
	private boolean selfShowing, doneFirst;
	/**
	 * Blocks a second card or iButton registration. It is set when a registration is requested or
	 * a _52 report arrives, and only cardRegDelRunnable clears it, 20 s later.
	 */
	private boolean cardRegClicked = false;
	/**
	 * initB2 is set in onCreate, and _B2 replies rebuild the settings only when it is true.
	 * isMeiji is set in onResume from lock_info and passed on to CredentialsActivity.
	 */
	private boolean initB2, isMeiji;
	private KeyModel keyModel;
	/**
	 * Decoded from a settings string in onCreate and in each _B2 reply. Almost every handler
	 * dereferences it, so it stays null when onCreate received data of two characters or fewer.
	 */
	protected SettingsModel settingsModel;
	/**
	 * Set by the click handlers before startCredentialAct or a register or delete request, and
	 * overwritten by _52 and _53 replies from the first data byte. The delete-confirm OK listener
	 * reads it when tapped, not when its dialog was built.
	 */
	private NProtocolEnums.CredentialsType credentialType;
	/**
	 * The frame most recently received, taken first from the launching intent and then from each
	 * broadcast.
	 */
	private FrameModel frameModel;
	// Comm Variables
	boolean gotB2 = false;

	// Receivers
	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {
		// A broadcast without a FrameModel closes the screen. Otherwise the frame's event selects
		// the branch, and events not listed are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");
			if (frameModel == null) {
				SettingActivity.this.finish();
				return;
			}
			switch (frameModel.event) {
				// In normal mode the requested slot picks one of three fields. In advanced mode
				// only the one-time slot 240 has a field. Only the user code is also kept in
				// userCode for later restoring.
				case _15_GET_1_USER_CODE:
					// Skip the leading byte and decode the pincode
					if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						if (requetSlot != null && requetSlot.intVal == 1) {
							userCode = frameModel.data.stringVal.substring(2);
							userCode = CommonUtils.hexStrToString(userCode);
							textUserPincodeNormal.setText(userCode);
						} else if (requetSlot != null && requetSlot.intVal == 2) {
							String visitorCode = CommonUtils.hexStrToString(frameModel.data.stringVal.substring(2));
							textVisitorPincodeNormal.setText(visitorCode);
						} else if (requetSlot != null && requetSlot.intVal == 240) {
							String oneTimeCode = CommonUtils.hexStrToString(frameModel.data.stringVal.substring(2));
							textOneTimePincodeNormal.setText(oneTimeCode);
						}
					} else if (requetSlot != null && requetSlot.intVal == 240) {
						String oneTimeCode = CommonUtils.hexStrToString(frameModel.data.stringVal.substring(2));
						textOneTimePincodeAdvance.setText(oneTimeCode);
					}
					// Each reply branch ends by clearing the progress indicator half a second
					// later, so the dialog shown above is not hidden behind it.
					removeServerProgressAfter(500);
					break;
				// Only a duplicate-data alarm gets a dialog. In advanced mode it appears only
				// while slot 240 is the pending request, and any other alarm only clears progress.
				case _30_ALARM_REPORT:
					AlarmEnums alarmType = AlarmEnums.getAlarmType(frameModel.data);
					if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						switch (alarmType) {
							case _71_DUPLICATE_DATA_ERROR:
								DialogManager.showOKDialog(self, R.string.script_alert_72, R.string._71_DUPLICATE_DATA_ERROR);
								break;
							default:
								break;
						}
					} else if (requetSlot != null && requetSlot.intVal == 240) {
						switch (alarmType) {
							case _71_DUPLICATE_DATA_ERROR:
								DialogManager.showOKDialog(self, R.string.script_alert_72, R.string._71_DUPLICATE_DATA_ERROR);
								break;
							default:
								break;
						}
					}
					removeServerProgressAfter(500);
					break;
				case _31_USER_ADDED:
					try {
						// Closes any earlier result dialog so that only one stays on screen.
						// Failures while dismissing are ignored.
						if (alarmPopup != null && alarmPopup.isShowing()) {
							alarmPopup.dismiss();
						}
					} catch (Exception e) {
					}

					// The slot defaults to 0 for empty data, and 0 shows no dialog. The first byte
					// gives the slot, unless it is 0, in which case the second byte is used. For
					// example, data "01.." gives slot 1 (user code added), and "0002" gives slot 2
					// (visitor).
					HexInt continuosRes = new HexInt(0);
					if (frameModel.data.toString().length() > 0) {
						continuosRes = new HexInt(frameModel.data.toString().substring(0, 2));
						if (continuosRes.intVal == 0 && frameModel.data.toString().length() >= 4)
							continuosRes = new HexInt(frameModel.data.toString().substring(2, 4));
					}
					if(continuosRes.intVal == 0 && frameModel.data.stringVal.length() >= 4){
						continuosRes = new HexInt(frameModel.data.toString().substring(2, 4));
					}
					if (continuosRes.intVal == 1 && settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.pincode_added_done);
					}else if (continuosRes.intVal == 2 && settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
						alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.visitor_pincode_registration_done);
					} else if (continuosRes.intVal == 240) {
						if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
							alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.one_time_pincode_registration_done);
						} else {
							alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.one_time_pincode_registration_done);
						}
					} else if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE && continuosRes.intVal != 0xFF &&continuosRes.intVal != 0) {
						String message = String.format(getString(R.string.pincode_x_added_done), continuosRes.intVal);
						alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, message);
					}

					// The acknowledgement goes back to the lock for every _31 report, whatever the
					// slot and whether or not a dialog appeared.
					notifyEvent(SettingActivity.this.self, Events._31_USER_ADDED, null, Define.EXTRA_TYPE_ACK, "", keyModel.moduleAddress,
							self.keyModel);
					removeServerProgressAfter(500);
					break;

				case _32_USER_DELETED:
					try {
						if (alarmPopup != null && alarmPopup.isShowing()) {
							alarmPopup.dismiss();
						}
					} catch (Exception e) {
					}
					// The slot is decoded from the first byte, falling back to the second byte
					// when the first is 0. Here the acknowledgement is sent before the dialog is
					// chosen.
					HexInt continuousRes32 = new HexInt(0);
					if (frameModel.data.toString().length() > 0) {
						continuousRes32 = new HexInt(frameModel.data.toString().substring(0, 2));
						if (continuousRes32.intVal == 0 && frameModel.data.toString().length() >= 4)
							continuousRes32 = new HexInt(frameModel.data.toString().substring(2, 4));
					}
					notifyEvent(SettingActivity.this.self, Events._32_USER_DELETED, null, Define.EXTRA_TYPE_ACK, "", keyModel.moduleAddress,
							self.keyModel);
					// Advanced mode: 240 is the one-time code, 0xFF shows nothing, and any other
					// non-zero slot is shown by number. Normal mode: 240, 2 for visitor and 255
					// for all users each get their own text, and everything else (including slot
					// 1) gets the generic deletion message.
					if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE) {
						if (continuousRes32.intVal == 240) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.one_time_pincode_deletion_done);
                        } else if (continuousRes32.intVal == 0xFF) {

						} else if (continuousRes32.intVal != 0) {
							String msg = String.format(getString(R.string.pincode_x_deletion_done), continuousRes32.intVal);
							alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, msg);
						} else {
							alarmPopup = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.pincode_deletion_done);
						}
					} else {
						if (continuousRes32.intVal == 240) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.one_time_pincode_deletion_done);
						} else if (continuousRes32.intVal == 2) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.visitor_pincode_deletion_done);
						} else if (continuousRes32.intVal == 255) {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.deleted_all_user);
						} else {
							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.pincode_deletion_done);
						}
                    }
					removeServerProgressAfter(500);
					break;

				// Acknowledges the report. When the data starts with "05", the same prefix
				// langClick uses for language commands, the rest is parsed as a language. Chinese
				// raises the required pincode length to 6 and any other language sets it to 4.
				// Parse errors, such as data shorter than two characters, are swallowed.
				case _33_CONFIGURATION_REPORT:
					try {
						if (alarmPopup != null && alarmPopup.isShowing()) {
							alarmPopup.dismiss();
						}
						notifyEvent(SettingActivity.this.self, Events._33_CONFIGURATION_REPORT, null, Define.EXTRA_TYPE_ACK, "", keyModel.moduleAddress,
								self.keyModel);
						if (frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("05")) {
							SettingsModel.LANGUAGES language = SettingsModel.LANGUAGES.getEnum(new HexInt(frameModel.data.stringVal.substring(2)).intVal);
							if (language.intVal == SettingsModel.LANGUAGES.CHINESE.intVal)
								settingsModel.minPincodeCount = new HexInt(6);
							else
								settingsModel.minPincodeCount = new HexInt(4);
						}
					} catch (Exception e) {
					}

					if(frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("02")){

					}
					break;

				// Replaces settingsModel and rebuilds the whole UI from the new settings string.
				// If parsing fails, the old model and UI stay. These requests come from onResume
				// after app.settingChanged and from the card and iButton branches below.
				case _B2_SUB_GET_SETTINGS:
					hideProgress(self);
					if (initB2) {
						gotB2 = true;
						try {
							settingsModel = SettingsModel.initSettingsFromStringData(frameModel.data.stringVal);
							ILog.d(settingsModel.toString());
							initSettingUI();
							removeServerProgressAfter(500);
						} catch (ProtocolException e) {
							e.printStackTrace();
						}
					}
					break;

					// Over Wi-Fi the progress indicators are cleared after a fixed 5 s whether or
					// not a reply comes. In other modes this event changes nothing here, and
					// progress waits for the _53 report.
					case _51_DELETE_1_USER_CREDENTIAL:
						if(self.app.connectionMode == Define.SourceMode.SourceModeWifi)
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									hideProgress(self);
									showServerProgress(false);
								}
							}, 5000);

						break;

					case _53_USER_CREDENTIAL_DELETED:
						try {
							if (alarmPopup != null && alarmPopup.isShowing()) {
								alarmPopup.dismiss();
							}
						} catch (Exception e) {
						}

						// The first data byte gives the credential type. In normal mode, a card or
						// iButton deletion triggers a fresh settings request, so the count and the
						// register/delete button are rebuilt by the _B2 branch.
						credentialType = NProtocolEnums.CredentialsType.getCredentialsType(frameModel.data.toString().substring(0, 2));

						if (credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD || credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON) {
							if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
								notifyEvent(SettingActivity.this.self, Events._B2_SUB_GET_SETTINGS, null, Define.EXTRA_TYPE_CMD, "",
										keyModel.moduleAddress, self.keyModel);
							}
						}
						if (selfShowing) {
							// "ffff" means every user was deleted. Otherwise a second byte of "ff"
							// means every credential of the decoded type. For example, "01ff" with
							// a card type gives the all-cards message. The messages fall back to
							// the card text when the type matches none of the checks.
							if (frameModel.data.toString().equalsIgnoreCase("ffff")) {
								alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.deleted_all_user);
							} else {
								if (frameModel.data.toString().substring(2).equalsIgnoreCase("ff")) {
									// When all cards are deleted
									int msg = R.string.card_deletion_done;
									if (credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD)
										msg = R.string.all_card_has_been_deleted;
									if (credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT)
										msg = R.string.all_finger_has_been_deleted;
									if (credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
										msg = R.string.all_ibutton_has_been_deleted;
									alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, msg);
								} else {
									int msg = R.string.card_deletion_done;
									if (credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD)
										msg = R.string.card_deletion_done;
									if (credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT)
										msg = R.string.finger_deletion_done;
									if (credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
										msg = R.string.ibutton_deletion_done;
									if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE)
										msg = R.string.script_11_22;
									alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, msg);
								}
							}
						}
						removeServerProgressAfter(500);
						break;

					case _52_USER_CREDENTIAL_ADDED:
						try {
							if (alarmPopup != null && alarmPopup.isShowing()) {
								alarmPopup.dismiss();
							}
						} catch (Exception e) {
						}

						// This stays set until the 20 s runnable clears it, so registration cannot
						// be restarted before then. The runnable is posted again here, since a report
						// may come without a pending one (registration from another screen).
						cardRegClicked = true;
						cardRegDelhandler.removeCallbacks(cardRegDelRunnable);
						cardRegDelhandler.postDelayed(cardRegDelRunnable, 20000L);
						// The credential type for the message and for the settings refresh comes
						// from the first byte of the report, not from the type the user last
						// picked.
						credentialType = NProtocolEnums.CredentialsType.getCredentialsType(frameModel.data.toString().substring(0, 2));

						if (credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD || credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON) {
							if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
								notifyEvent(SettingActivity.this.self, Events._B2_SUB_GET_SETTINGS, null, Define.EXTRA_TYPE_CMD, "",
										keyModel.moduleAddress, self.keyModel);
							}
						}
						if (selfShowing) {
							// The message defaults to card registration and is replaced for
							// fingerprint, iButton or BLE key types.
							int msg = R.string.card_registration_done;
							if (self.credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT)
								msg = R.string.finger_registration_done;
							if (self.credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
								msg = R.string.ibutton_registration_done;
							if (self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE)
								msg = R.string.script_9_14;

							alarmPopup = DialogManager.showOKDialog(self, R.string.alert_title_alert, msg);
						}
						removeServerProgressAfter(500);
						break;
			}
		}
	};

	// Handler and Runnable for Card & regDel
	private Handler cardRegDelhandler = new Handler();
	/**
	 * Runs 20 s after a registration request or the last _52 report. It hides progress and clears
	 * cardRegClicked, so that cardKeyRegDel can start a registration again.
	 */
	private Runnable cardRegDelRunnable = new Runnable() {
		@Override
		public void run() {
			hideProgress(self);
			self.cardRegClicked = false;
			ILog.d("Card registration fail");
		}
	};

	/**
	 * Used only for the BLE sensitivity check. A completed server request goes to
	 * handleHuraServerResponse, where a JSONException is printed and dropped. A failure only
	 * clears progress and logs the error code.
	 */
	ServerCallback callback = new ServerCallback() {
		@Override
		public void handleServerRequestCompleted(JsonObject serverResponse) {
			ILog.d("Server request done");
		}

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject huraResponseObject) {
			try {
				showServerProgress(false);
				handleHuraServerResponse(huraResponseObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleServerRequestFail(int errorCode) {
			showServerProgress(false);
			ILog.e("Server request Error " + errorCode);
		}
	};

	/**
	 * Views are looked up and listeners bound before the receiver is registered and before the
	 * settings are parsed, because initSettingUI and the receiver both touch these views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_settings_sroll);
		self = this;
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		doneFirst = false;
		keySettingTitle = (BLENTextView) findViewById(R.id.keySettingTitle);
		buttonLeft = (Button) findViewById(R.id.settingsButtonLeft);
		buttonLeft.setOnClickListener(this);
		buttonRight = (Button) findViewById(R.id.settingsButtonRight);
		buttonRight.setOnClickListener(this);

		// Normal Settings
		layoutNormal = (LinearLayout) findViewById(R.id.layoutNormal);
		textUserPincodeNormal = (EditText) findViewById(R.id.textUserPincode);
		textUserPincodeNormal.setOnFocusChangeListener(focusChangedListener);
		textUserPincodeNormal.setOnEditorActionListener(editorActionListener);
		textUserPincodeNormal.clearFocus();
		textVisitorPincodeNormal = (EditText) findViewById(R.id.textVisitorPincode);
		textVisitorPincodeNormal.setOnFocusChangeListener(focusChangedListener);
		textVisitorPincodeNormal.setOnEditorActionListener(editorActionListener);
		textVisitorPincodeNormal.clearFocus();
		textOneTimePincodeNormal = (EditText) findViewById(R.id.textOneTimePincode);
		textOneTimePincodeNormal.setOnFocusChangeListener(focusChangedListener);
		textOneTimePincodeNormal.setOnEditorActionListener(editorActionListener);
		textOneTimePincodeNormal.clearFocus();
		bluetoothKeyNormal = (RelativeLayout) findViewById(R.id.bluetoothKey);
		bluetoothKeyNormal.setOnClickListener(this);
		textBluetoothCountNormal = (BLENTextView) findViewById(R.id.textBluetoothCount);
		fingerprintNormal = (RelativeLayout) findViewById(R.id.fingerprint);
		fingerprintNormal.setOnClickListener(this);
		fingerprintCountNormal = (BLENTextView) findViewById(R.id.fingerprintCount);
		cardKeyNormal = (RelativeLayout) findViewById(R.id.cardKey);
		cardKeyLabel = (BLENTextView) findViewById(R.id.cardKeyLabel);
		cardKeyCountNormal = (BLENTextView) findViewById(R.id.cardKeyCount);
		cardKeyRegDel = (CButton) findViewById(R.id.cardKeyRegDel);
		cardKeyRegDel.setOnClickListener(this);

		// Advanced Settings
		layoutAdvance = (LinearLayout) findViewById(R.id.layoutAdvance);
		userPincodeAdvance = (RelativeLayout) findViewById(R.id.userPincodeAdv);
		userPincodeAdvance.setOnClickListener(this);
		usercodeCountAdv = (BLENTextView) findViewById(R.id.usercodeCountAdv);
		labelAdvOneTimePincode = (BLENTextView) findViewById(R.id.labelAdvOneTimePincode);
		textOneTimePincodeAdvance = (BLENEditText) findViewById(R.id.textOneTimePincodeAdv);
		textOneTimePincodeAdvance.setOnFocusChangeListener(focusChangedListener);
		textOneTimePincodeAdvance.setOnEditorActionListener(editorActionListener);
		textOneTimePincodeAdvance.clearFocus();
		bluetoothKeyAdvance = (RelativeLayout) findViewById(R.id.bluetoothKeyAdv);
		bluetoothKeyAdvance.setOnClickListener(this);
		textBluetoothCountAdvance = (BLENTextView) findViewById(R.id.textBluetoothCountAdv);
		fingerprintAdvance = (RelativeLayout) findViewById(R.id.fingerprintAdv);
		fingerprintAdvance.setOnClickListener(this);
		fingerprintCountAdvance = (BLENTextView) findViewById(R.id.fingerprintCountAdv);
		cardKeyAdvance = (RelativeLayout) findViewById(R.id.cardKeyAdv);
		cardKeyAdvance.setOnClickListener(this);
		cardKeyLabelAdvance = (BLENTextView) findViewById(R.id.cardKeyLabelAdv);
		cardKeyCountAdvance = (BLENTextView) findViewById(R.id.cardKeyCountAdv);

		// Extra Settings
		layoutExtra = (LinearLayout) findViewById(R.id.layoutExtra);
		textLangSelec = (BLENTextView) findViewById(R.id.langSelect);
		langLayout = (LinearLayout) findViewById(R.id.langLayout);
		langMainLayout = (RelativeLayout) findViewById(R.id.langMainLayout);
		langRighArraow = (ImageView) findViewById(R.id.langRighArraow);


		buttonKorean = (CButton) findViewById(R.id.langKorean);
		buttonChinese = (CButton) findViewById(R.id.langChinese);
		buttonEnglish = (CButton) findViewById(R.id.langEnglish);
		buttonSpanish = (CButton) findViewById(R.id.langSpanish);
		buttonPortuguese = (CButton) findViewById(R.id.langPortuguese);
		buttonTaiwanese = (CButton) findViewById(R.id.langTaiwanese);
		buttonKorean.setOnClickListener(langClick);
		buttonChinese.setOnClickListener(langClick);
		buttonEnglish.setOnClickListener(langClick);
		buttonSpanish.setOnClickListener(langClick);
		buttonPortuguese.setOnClickListener(langClick);
		buttonTaiwanese.setOnClickListener(langClick);

		seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
		textVolume = (BLENTextView) findViewById(R.id.textVolume);

		// AutoLocking
		autoLocking = (Button) findViewById(R.id.autoLockingButton);
		autoLocking.setOnClickListener(this);
		autoLockingLayout = (RelativeLayout) findViewById(R.id.autoLockingLayout);
		textAutoLocking = (BLENTextView) findViewById(R.id.textAutoLocking);

		textbleSensitivity = (BLENTextView) findViewById(R.id.textbleSensitivity);
		bleSensitivityButton = (Button) findViewById(R.id.bleSensitivityButton);
		bleSensitivityButton.setOnClickListener(this);

		// Register Receivers
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("onCharacteristicWriteRequest");
		// On API 33 and later the receiver is registered as not exported. Below that, senders must
		// hold Define.WRITE_REQUEST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mWriteRequestReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mWriteRequestReceiver, intentFilter, Define.WRITE_REQUEST_PERMISSION, null);
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Handle setting values
		frameModel = getIntent().getParcelableExtra("EXTRA_FRAMEMODEL");
		gotB2 = true;
		initB2 = true;
		hideProgress(self);
		String value = frameModel.data.stringVal;
		// Data of two characters or fewer is not parsed, which leaves settingsModel null and the
		// layout as inflated.
		if (value.length() > 2) {
			try {
				settingsModel = SettingsModel.initSettingsFromStringData(value);
				ILog.d(settingsModel.toString());
				initSettingUI();
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the lock as Meiji when the first four characters of lock_info match
	 * Define.MEIJI_PRODUCT_ID. When app.settingChanged is set, it clears the flag and requests
	 * fresh settings after 300 ms. The BLE sensitivity control is enabled only in Wi-Fi mode and
	 * dimmed otherwise.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hideProgress(self);
		if (keyModel != null && keyModel.lock_info != null && keyModel.lock_info.length() >= 4 && keyModel.lock_info.substring(0, 4).equalsIgnoreCase(Define.MEIJI_PRODUCT_ID)) {
			self.isMeiji = true;
		}
		sm.setSettingMode(true);
		selfShowing = true;
		if (app.settingChanged) {
			app.settingChanged = false;
			super.showProgress(SettingActivity.this);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgress(SettingActivity.this);
					notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress, self.keyModel);
				}
			}, 300);

		}
		if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
			bleSensitivityButton.setEnabled(false);
			bleSensitivityButton.setAlpha(0.3f);
			textbleSensitivity.setAlpha(0.5f);
		} else {
			bleSensitivityButton.setEnabled(true);
			bleSensitivityButton.setAlpha(1.0f);
			textbleSensitivity.setAlpha(1.0f);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * After this, the _52 and _53 replies stop showing dialogs.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		selfShowing = false;
		notifyStop(self);
	}

	/**
	 * Unregisters the receiver that onCreate registered, so replies stop reaching this instance.
	 */
	@Override
	protected void onDestroy() {
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		super.onDestroy();
	}

	/**
	 * Chooses the normal or advanced layout, then applies auto-lock, pincode length, volume,
	 * language and credential counts. The seek bar listener is attached last, so the setProgress
	 * calls send nothing on the first build. On later rebuilds the listener is already attached,
	 * and a changed progress fires it.
	 */
	private void initSettingUI() {
		if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
			layoutAdvance.setVisibility(View.GONE);
			layoutNormal.setVisibility(View.VISIBLE);
		} else {
			layoutAdvance.setVisibility(View.VISIBLE);
			layoutNormal.setVisibility(View.GONE);
		}
		if (settingsModel.autoCloseSupport ==  SettingsModel.AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_NO) {
			autoLockingLayout.setVisibility(View.GONE);
		}else{
			autoLockingLayout.setVisibility(View.VISIBLE);
			if(settingsModel.autoCloseMode == SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_ON){
				autoLocking.setBackgroundResource(R.drawable._26_automatic_lock);
			}else{
				autoLocking.setBackgroundResource(R.drawable._27_automatic_lock_gray);
			}
			// When the lock does not allow the app to change auto-lock, the button and its label
			// are disabled and dimmed but still show the current state.
			if(settingsModel.autoCloseSoftMode == SettingsModel.AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_YES){
				autoLocking.setEnabled(true);
				autoLocking.setActivated(true);
			}else {
				autoLocking.setEnabled(false);
				autoLocking.setActivated(false);
				autoLocking.setAlpha(0.5f);
				textAutoLocking.setEnabled(false);
				textAutoLocking.setAlpha(0.5f);
			}
		}
		// Caps typed pincodes at maxPincodeCount characters. For example, a value of 8 stops input
		// at 8. The minimum is checked only when "done" is pressed.
		InputFilter filter = new InputFilter.LengthFilter(settingsModel.maxPincodeCount.intVal);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = filter;
		textUserPincodeNormal.setFilters(FilterArray);
		textVisitorPincodeNormal.setFilters(FilterArray);
		textOneTimePincodeAdvance.setFilters(FilterArray);
		textOneTimePincodeNormal.setFilters(FilterArray);
		// Silent, low and high map to progress 0, 1 and 2. Plain levels lock the bar and dim its
		// label, while the _SOFT levels leave it adjustable.
		switch (settingsModel.volumeLevel) {
			case VOLUME_LEVEL_SILENT:
				seekBarVolume.setProgress(0);
				seekBarVolume.setEnabled(false);
				seekBarVolume.setActivated(false);
				textVolume.setEnabled(false);
				textVolume.setAlpha(0.5f);
				break;
			case VOLUME_LEVEL_LOW:
				seekBarVolume.setProgress(1);
				seekBarVolume.setEnabled(false);
				seekBarVolume.setActivated(false);
				textVolume.setEnabled(false);
				textVolume.setAlpha(0.5f);
				break;
			case VOLUME_LEVEL_HIGH:
				seekBarVolume.setProgress(2);
				seekBarVolume.setEnabled(false);
				seekBarVolume.setActivated(false);
				textVolume.setEnabled(false);
				textVolume.setAlpha(0.5f);
				break;
			case VOLUME_LEVEL_SILENT_SOFT:
				seekBarVolume.setProgress(0);
				seekBarVolume.setEnabled(true);
				break;
			case VOLUME_LEVEL_LOW_SOFT:
				seekBarVolume.setProgress(1);
				seekBarVolume.setEnabled(true);
				break;
			case VOLUME_LEVEL_HIGH_SOFT:
				seekBarVolume.setProgress(2);
				seekBarVolume.setEnabled(true);
				break;
			default:
				break;
		}
		// With no voice, the language row gets no click listener, so LanguageActivity cannot be
		// opened from here.
		if(settingsModel.currentLanguage == SettingsModel.LANGUAGES.NO_VOICE){
			textLangSelec.setText(R.string.no_voice);
			langRighArraow.setVisibility(View.INVISIBLE);
			textLangSelec.setAlpha(0.5f);
		}else {
			selectLanguageToValue();
			langMainLayout.setOnClickListener(langClick);
			langRighArraow.setVisibility(View.VISIBLE);
		}
		// Counts are looked up by the numeric value of each credential type. The Bluetooth rows
		// show regCount instead.
		int pinCodeCount = settingsModel.counts.get(NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE.value.intVal);
		usercodeCountAdv.setText(""+pinCodeCount);
		textBluetoothCountNormal.setText("" + regCount);
		textBluetoothCountAdvance.setText("" + regCount);
		if (!settingsModel.credentialSupportType.finger) {
			fingerprintNormal.setVisibility(View.GONE);
			fingerprintAdvance.setVisibility(View.GONE);
		} else {
			int fpCount = 0;
			try {
				fpCount = settingsModel.counts.get(NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT.value.intVal);
			} catch (Exception e) {
				ILog.e("Credential count error");
			}
			fingerprintCountNormal.setText("" + fpCount);
			fingerprintCountAdvance.setText("" + fpCount);
		}
		// Setting UI for ibutton and cards
		int otherCredCount = 0;
		// iButton takes precedence over card when both are supported. When neither is supported,
		// the rows are hidden and the count stays 0.
		if (settingsModel.credentialSupportType.iButton) {
			cardKeyLabel.setText(R.string.script_16_43);
			cardKeyLabelAdvance.setText(R.string.script_16_43);
			try {
				otherCredCount = settingsModel.counts.get(NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON.value.intVal);
			} catch (Exception e) {
				ILog.e("Credential count error");
			}
		} else if (settingsModel.credentialSupportType.card) {
			try {
				otherCredCount = settingsModel.counts.get(NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD.value.intVal);
			} catch (Exception e) {
				ILog.e("Credential count error");
			}
		} else {
			cardKeyNormal.setVisibility(View.GONE);
			cardKeyAdvance.setVisibility(View.GONE);
		}
		cardKeyCountNormal.setText("" + otherCredCount);
		cardKeyCountAdvance.setText("" + otherCredCount);
		// A non-zero count turns cardKeyRegDel into a delete button with the bin icon. Zero turns
		// it into a register button.
		if (otherCredCount > 0) {
			cardKeyRegDel.setNormalImg(R.drawable._30_bin_btn);
			cardKeyRegDel.setPressedImg(R.drawable._30_bin_btn_down);
			cardKeyRegDel.resetImage();
			cardKeyRegDel.setTag(1);	// To delete
		} else  {
			cardKeyRegDel.setNormalImg(R.drawable._30_r_btn);
			cardKeyRegDel.setPressedImg(R.drawable._30_r_btn_down);
			cardKeyRegDel.resetImage();
			cardKeyRegDel.setTag(2);
		}
		seekBarVolume.setOnSeekBarChangeListener(seekProgressed);
	}

	private void resetLanguage() {
		buttonChinese.setSelected(false);
		buttonEnglish.setSelected(false);
		buttonKorean.setSelected(false);
		buttonSpanish.setSelected(false);
		buttonPortuguese.setSelected(false);
		buttonTaiwanese.setSelected(false);
	}

	/**
	 * Makes each supported language button visible and selects the one that matches
	 * currentLanguage. Unsupported buttons keep their layout visibility.
	 */
	private void selectLanguageToValue() {
		if (settingsModel.languagesSupported.korean){
			buttonKorean.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == SettingsModel.LANGUAGES.KOREAN)
				buttonKorean.setSelected(true);
		}
		if (settingsModel.languagesSupported.chinese){
			buttonChinese.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == SettingsModel.LANGUAGES.CHINESE)
				buttonChinese.setSelected(true);
		}
		if (settingsModel.languagesSupported.english){
			buttonEnglish.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == SettingsModel.LANGUAGES.ENGLISH)
				buttonEnglish.setSelected(true);
		}
		if (settingsModel.languagesSupported.spanish){
			buttonSpanish.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == SettingsModel.LANGUAGES.SPANISH)
				buttonSpanish.setSelected(true);
		}
		if (settingsModel.languagesSupported.portuguese){
			buttonPortuguese.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == SettingsModel.LANGUAGES.PORTUGUESE)
				buttonPortuguese.setSelected(true);
		}
		if (settingsModel.languagesSupported.taiwanese){
			buttonTaiwanese.setVisibility(View.VISIBLE);
			if (settingsModel.currentLanguage == SettingsModel.LANGUAGES.TAIWANESE)
				buttonTaiwanese.setSelected(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.autoLockingButton: {
				String command = "";
				// The model and icon flip before the lock confirms, so the next tap sends the
				// opposite command: "02FF" to turn on, "0200" to turn off.
				if(settingsModel.autoCloseMode ==  SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_OFF) {
					command = "02FF";
					autoLocking.setBackgroundResource(R.drawable._26_automatic_lock);
					settingsModel.autoCloseMode =  SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_ON;
				}else{
					command = "0200";			// 0200 => OFF
					autoLocking.setBackgroundResource(R.drawable._27_automatic_lock_gray);
					settingsModel.autoCloseMode =  SettingsModel.AUTO_CLOSE_MODE.AUTO_CLOSE_OFF;
				}
				notifyEvent(SettingActivity.this.self, Events._18_SET_CONFIG_PARAMETERS, null, 0, command,
						keyModel.moduleAddress, self.keyModel);
				break;
			}
			case R.id.bleSensitivityButton:
				// The sensitivity check goes through the server and is only possible over Wi-Fi.
				// In other modes a popup explains this instead.
				if(self.app.connectionMode == Define.SourceMode.SourceModeWifi){
					showServerProgress(true);
					self.checkBleSensitivity(self.keyModel,callback);
				}else {
					DialogManager.showOKDialog(self,R.string.alert_title_alert,R.string.ble_sensitivity_popup);
				}
				break;
			case R.id.cardKeyAdv:
				// The advanced card row opens the credential list for iButton when supported,
				// otherwise for card.
				if (settingsModel.credentialSupportType.iButton) {
					credentialType = NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON;
				} else {
					credentialType = NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD;
				}
				startCredentialAct();
				break;
			case R.id.fingerprint:
			case R.id.fingerprintAdv:
				credentialType = NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT;
				startCredentialAct();
				break;
			case R.id.bluetoothKey:
			case R.id.bluetoothKeyAdv:
				credentialType = NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE;
				startCredentialAct();
				break;
			case R.id.userPincodeAdv:
				credentialType = NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE;
				startCredentialAct();
				break;
			case R.id.cardKeyRegDel:
				// Progress is shown first, then the registered count of card or iButton picks
				// between delete and register. A count above 0 asks for confirmation. OK sends
				// "01FF" or "03FF" for all of that type, and Cancel hides the progress.
				super.showProgress(self);
				// Check if card is registered
				credentialType = NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD;
				int delPopup = R.string.delete_all_cards;
				if (settingsModel.credentialSupportType.iButton) {
					delPopup = R.string.delete_all_ibutton;
					credentialType = NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON;
				}
				int credCount = settingsModel.counts.get(credentialType.value.intVal);
				if (credCount > 0) {	// If card is registered
					// Show delete confirmation dialog
					View.OnClickListener clickOK = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
							String command = "01FF";
							if (credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
								command = "03FF";
							notifyEvent(SettingActivity.this.self, Events._51_DELETE_1_USER_CREDENTIAL, null, Define.EXTRA_TYPE_CMD, command,
									keyModel.moduleAddress, self.keyModel);
						}
					};
					View.OnClickListener clickCancel = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
							hideProgress(self);
						}
					};
					deleteDialog = DialogManager.getOKCancelDialog(self, R.string.script_alert_71, delPopup, R.string.script_12_30, clickOK, R.string.script_12_31, clickCancel);
					deleteDialog.show();
				} else { // If card is not registered
					// A repeated tap during a pending registration returns without sending, and
					// the progress shown above stays until the 20 s runnable hides it.
					if (cardRegClicked == true) {		// If register clicked & waiting for server return
						return;
					}
					cardRegClicked = true;
					// Register card
					String command = "01FF00";
					if (credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
						command = "03FF00";
					// Puts the lock into registration mode with "01FF00" for card or "03FF00" for
					// iButton, and starts the 20 s timeout that re-enables this button.
					notifyEvent(SettingActivity.this.self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, Define.EXTRA_TYPE_CMD, command,
							keyModel.moduleAddress, self.keyModel);
					// Run and maintain waiting schedule for server return
					cardRegDelhandler.postDelayed(cardRegDelRunnable, 20000L);
				}
				break;
			case R.id.settingsButtonLeft:
				finish();
				break;
		}
	}

	/**
	 * Only a successful (HTTP 200, no exception) sensitivity response is handled, and other APIs
	 * are ignored. It reads devices[0].msg.e[0].sv and takes the text after "=" in its first two
	 * comma-separated fields. For example, "a=-55,b=3" gives rssi -55, which is compared with
	 * Define.RSSI_VALUE. A missing key throws a JSONException back to the callback.
	 */
	public void handleHuraServerResponse(HuraResponseObject response) throws JSONException {
		showServerProgress(false);
		switch (response.api){
			case API_19_GET_BLE_SENSITIVITY:
				if (response.exception == null && response.responseCode == 200) {
					JSONObject devices = response.jsonObject.getJSONArray("devices").getJSONObject(0);
					JSONArray ee = devices.getJSONObject("msg").getJSONArray("e");
					String sv = ee.getJSONObject(0).getString("sv");
					String parts[] = sv.split(",");
					String RSSI = parts[0];
					String Length = parts[1];
					RSSI = RSSI.substring(RSSI.indexOf("=") + 1);
					Integer rssi = Integer.parseInt(RSSI);
					Length = Length.substring(Length.indexOf("=") + 1);
					Integer len = Integer.parseInt(Length);
					if(rssi >=Define.RSSI_VALUE){
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_position_good);
					}else {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_position_not_good);
					}
				}
				break;
		default:
			break;
		}
	}

	/**
	 * credentialType must already be set, since its string value goes into the intent. Clearing
	 * requetSlot stops a later _15 reply from filling a field on this screen.
	 */
	private void startCredentialAct() {
		requetSlot = null;
		Intent credentialsIntent = new Intent(self, CredentialsActivity.class);
		credentialsIntent.putExtra("EXTRA_KEYMODEL", keyModel);
		credentialsIntent.putExtra("EXTRA_SETTINGMODEL", settingsModel);
		credentialsIntent.putExtra("EXTRA_CREDENTIALTYPE", credentialType.value.stringVal);
		credentialsIntent.putExtra("isMeiji", self.isMeiji);
		startActivity(credentialsIntent);
	}

	/**
	 * Only a code of exactly minPincodeCount characters is sent, as slot + "01" + the code in hex,
	 * so both shorter and longer codes get the error dialog. For example, with a minimum of 4,
	 * "123" and "12345" are rejected. An empty code deletes the slot, e.g. _13 with "02" for
	 * visitor.
	 */
	protected void handleDoneClicked(String pincode, String slot){
		int minLen = self.settingsModel.minPincodeCount.intVal;
		if (pincode.length() == minLen) {
			String command = String.format("%s01%s", slot, CommonUtils.hexStringFromNormalString(pincode.trim()));
			notifyEvent(self, Events._12_ADD_1_USER_CODE, null, 0, command, keyModel.moduleAddress, self.keyModel);
		} else if (pincode.length() > 0) {	// If pincode is not the requested length
			String message = String.format(getString(R.string.script_12_31_11), minLen);
			if (slot.equalsIgnoreCase("F0"))
				message = String.format(getString(R.string.script_12_31_12), minLen);
			DialogManager.showOKDialog(self, R.string.script_alert_71, message);
		} else {	// If deleting
			String command = String.format("%s", slot);
			notifyEvent(self, Events._13_DELETE_USER_CODE, null, 0, command, keyModel.moduleAddress, self.keyModel);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Listeners
	//////////////////////////////////////////////////////////////////////////

	View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {
		// Focusing a field records its slot. If the field still shows the mask "* * * * * *", it
		// is cleared and the stored code is requested with _15, and the receiver's reply fills it
		// in. A field already showing a code is not fetched again.
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				switch (v.getId()) {
					case R.id.textUserPincode:
						requetSlot = new HexInt(1);
						if (textUserPincodeNormal.getText().toString().equalsIgnoreCase("* * * * * *")) {
							textUserPincodeNormal.setText("");
							notifyEvent(SettingActivity.this.self, Events._15_GET_1_USER_CODE, null, Define.EXTRA_TYPE_CMD, requetSlot.hexVal,
									keyModel.moduleAddress, self.keyModel);
						}
						break;
					case R.id.textVisitorPincode:
						requetSlot = new HexInt(2);
						if (textVisitorPincodeNormal.getText().toString().equalsIgnoreCase("* * * * * *")) {
							textVisitorPincodeNormal.setText("");
							notifyEvent(SettingActivity.this.self, Events._15_GET_1_USER_CODE, null, Define.EXTRA_TYPE_CMD, requetSlot.hexVal,
									keyModel.moduleAddress, self.keyModel);
						}
						break;
					case R.id.textOneTimePincode:
						requetSlot = new HexInt("F0");
						if (textOneTimePincodeNormal.getText().toString().equalsIgnoreCase("* * * * * *")) {
							textOneTimePincodeNormal.setText("");
							notifyEvent(SettingActivity.this.self, Events._15_GET_1_USER_CODE, null, Define.EXTRA_TYPE_CMD, requetSlot.hexVal,
									keyModel.moduleAddress, self.keyModel);
						}
						break;
					case R.id.textOneTimePincodeAdv:
						requetSlot = new HexInt("F0");
						if (textOneTimePincodeAdvance.getText().toString().equalsIgnoreCase("* * * * * *")) {
							textOneTimePincodeAdvance.setText("");
							notifyEvent(SettingActivity.this.self, Events._15_GET_1_USER_CODE, null, Define.EXTRA_TYPE_CMD, requetSlot.hexVal,
									keyModel.moduleAddress, self.keyModel);
						}
						break;
				}
			}
		}
	};

	/**
	 * Sets the requesting slot for the edited pincode field when the user presses done,
	 * then saves or deletes the pincode.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// The user slot checks only the minimum length, so an empty entry is rejected too and
			// the previous userCode is restored. The other slots go through handleDoneClicked.
			// Returning false lets the framework apply its default handling of the done action.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				switch (v.getId()) {
					case R.id.textUserPincode:
						requetSlot = new HexInt("01");
						// Checks pincode length
						if (textUserPincodeNormal.getText().toString().trim().length() < settingsModel.minPincodeCount.intVal) {
							String message = String.format(getString(R.string.script_12_31_1), settingsModel.minPincodeCount.intVal);
							DialogManager.showOKDialog(self, R.string.script_alert_71, message);
							textUserPincodeNormal.setText(userCode);
							break;
						}
						String command = String.format("%s01%s", "01", CommonUtils.hexStringFromNormalString(textUserPincodeNormal.getText().toString().trim().trim()));
						notifyEvent(SettingActivity.this.self, Events._12_ADD_1_USER_CODE, null, 0, command,
								keyModel.moduleAddress, self.keyModel);
						break;

					case R.id.textVisitorPincode:
						requetSlot = new HexInt("02");
						handleDoneClicked(textVisitorPincodeNormal.getText().toString().trim(), "02");
						break;

					case R.id.textOneTimePincode:
						requetSlot = new HexInt("F0");
						handleDoneClicked(textOneTimePincodeNormal.getText().toString().trim(), "F0");
						break;

					case R.id.textOneTimePincodeAdv:
						requetSlot = new HexInt("F0");
						handleDoneClicked(textOneTimePincodeAdvance.getText().toString().trim(), "F0");
						break;
				}
			}
			return handled;
		}
	};

	/**
	 * Clears the pressed state on all language buttons and shows progress. Each button then sends
	 * _18 with "05" followed by a language code and stays pressed. The resulting _33 report with
	 * the "05" prefix updates the minimum pincode length. The main row instead opens
	 * LanguageActivity with the key and settings.
	 */
	View.OnClickListener langClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			buttonKorean.setPressed(false);
			buttonChinese.setPressed(false);
			buttonEnglish.setPressed(false);
			buttonSpanish.setPressed(false);
			buttonPortuguese.setPressed(false);
			buttonTaiwanese.setPressed(false);
			showProgress(SettingActivity.this);
			switch (view.getId()) {
				case R.id.langKorean:
					notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, "0501", keyModel.moduleAddress, self.keyModel);
					buttonKorean.setPressed(true);
					break;
				case R.id.langChinese:
					notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, "0503", keyModel.moduleAddress, self.keyModel);
					buttonChinese.setPressed(true);
					break;
				case R.id.langEnglish:
					notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, "0502", keyModel.moduleAddress, self.keyModel);
					buttonEnglish.setPressed(true);
					break;
				case R.id.langSpanish:
					notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, "0505", keyModel.moduleAddress, self.keyModel);
					buttonSpanish.setPressed(true);
					break;
				case R.id.langPortuguese:
					notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, "0504", keyModel.moduleAddress, self.keyModel);
					buttonPortuguese.setPressed(true);
					break;
				case R.id.langTaiwanese:
					notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, "0506", keyModel.moduleAddress, self.keyModel);
					buttonTaiwanese.setPressed(true);
					break;
				case R.id.langMainLayout:
					Intent intent  = new Intent(getApplicationContext(), LanguageActivity.class);
					intent.putExtra("EXTRA_KEYMODEL", keyModel);
					intent.putExtra("EXTRA_SETTINGMODEL", settingsModel);
					startActivity(intent);
					break;
			}
		}
	};

	/**
	 * Commands are ignored until gotB2 is set. Progress 0 to 2 becomes level 1 to 3, sent as "01"
	 * plus the level's hex value. The listener fires on every change, so dragging from 0 to 2
	 * sends two commands, and programmatic changes during a rebuild also send one.
	 */
	SeekBar.OnSeekBarChangeListener seekProgressed = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!gotB2) {
				return;
			}
			HexInt volumeLevel = new HexInt(progress + 1);
			String command = String.format("01%s", volumeLevel.hexVal);
			notifyEvent(SettingActivity.this.self, Events._18_SET_CONFIG_PARAMETERS, null, 0, command,
					keyModel.moduleAddress, self.keyModel);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};
}
