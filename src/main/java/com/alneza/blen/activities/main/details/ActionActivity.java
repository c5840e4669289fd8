/*
 * Drives the screen for one lock key, which arrives as a KeyModel intent extra. The screen shows
 * the lock's state, toggles it on tap and starts the bridge (Wi-Fi) connection and firmware-update
 * flows. Protocol frames come in through the "onCharacteristicWriteRequest" broadcast, are
 * dispatched by event in mWriteRequestReceiver and drawn by refreshUI. Commands go out through
 * notifyEvent, and the replies come back through that same receiver. Server work goes through
 * refreshTokenToHuraServer and updateFirmware, and all replies land in handleHuraServerResponse
 * through the shared callback. Connection state lives in shared app fields (connected,
 * connectionMode, connectedModuleAddr), so the order in which these fields are set and cleared
 * decides what each handler does.
 */
package com.alneza.blen.activities.main.details;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.activities.main.bridge.LoginActivity;
import com.alneza.blen.activities.main.dfu.FirmwareUpdateActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.ConnectionDataModel;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.OccupiedSlots;
import com.quavirex.nprotocol.Sources;

import org.json.JSONException;

/**
 * The activity is its own click listener, and onClick dispatches on view id. Every field below is
 * touched from the main thread only, through Handlers created on it and broadcast receivers.
 */
public class ActionActivity extends BLENActivity implements View.OnClickListener {
	/**
	 * Broadcast action that bridgeDeleteReceiver is registered for in onCreate. It is public so
	 * other screens can announce a removed bridge.
	 */
	public static final String BRIDGE_DELETED = "BRIDGE_DELETED";
	/**
	 * The three request codes only need to differ from each other, because onActivityResult tells
	 * the flows apart by them.
	 */
	private static final int FIRMWARE_UPDATE_REQ_CODE = 0x67;
	private static final int MASTER_VERIFICATION_REQ_CODE = 0x66;
	private static final int SETTING_REQ_CODE = 0x65;
	/**
	 * Debounce flag for the lock tap. It is set on a tap and cleared by a delayed runnable 2000 ms
	 * later when disconnected, or 1500 ms later when connected. Taps in between are logged and
	 * ignored.
	 */
	private boolean actionClicked;
	private RelativeLayout actionLayout;
	private Dialog bridgeFimwareUpdateSuccessDialog;
	private Dialog bridgeFirmwareUpdateFailDialog;
	private Button buttonBridge;
	private Button buttonLeft;
	private Button buttonRight;
	private CButton buttonSetting;
	private CButton buttonTrace;
	private String connectedBDAddr;
	private RelativeLayout detailFirmwareLayout;
	private RelativeLayout detailNormalLayout;
	/**
	 * Set when the firmware layout is tapped and reset after every token-refresh response,
	 * whatever its outcome.
	 */
	private boolean firmwareUPdateClicked;
	private Dialog firmwareWillUpdateDialog;
	/**
	 * Last frame taken from mWriteRequestReceiver, including null after a disconnect.
	 * onActivityResult forwards it to SettingActivity, so that screen receives whichever frame
	 * arrived last.
	 */
	private FrameModel frameModel;
	/**
	 * Guards sendB1 so the credential list is requested once per bridge connection. The bridge
	 * button resets it to false before a new connection starts.
	 */
	private boolean gotB1;
	private ImageView imageFirmware;
	private ImageView imageHome;
	private ImageView imageRegCount;
	private ImageView imageWifiIcon;
	private KeyModel keyModel;
	private RelativeLayout layoutRegCount;
	/**
	 * Last known lock state. A tap or auto-lock tick sends a lock command when this is the
	 * unlocked or door-open state, and an unlock command for anything else, including null.
	 */
	protected NProtocolEnums.LockState lockState;
	private Dialog makeSureDialog;
	/**
	 * Parsed from key_type in onCreate, so a non-numeric key_type throws NumberFormatException
	 * there. The settings, trace and firmware-result branches compare against it.
	 */
	private int moduleVersion;
	/**
	 * Message built inside the delayed runnable of showModuleUpdateAlert and read by the
	 * runOnUiThread runnable that follows it.
	 */
	String msg;
	/**
	 * Records which action started a token refresh. Every refresh shares one callback, so
	 * handleHuraServerResponse uses this to decide whether a lock-status request should follow.
	 * Only BridgeConnect triggers one.
	 */
	private RefreshRequester requester;
	/**
	 * Assigned in onCreate before any receiver is registered. The anonymous classes below go
	 * through it and would fail if it were still null.
	 */
	private ActionActivity self;
	/**
	 * True between onResume and onStop. It keeps SettingActivity and the invalid-code dialog from
	 * being started while the screen is not visible.
	 */
	private boolean selfShowing;
	/**
	 * Keeps the module update prompt to one appearance per activity instance.
	 * showModuleUpdateAlert can be scheduled many times, from onResume and from every refreshUI.
	 */
	private boolean shownModuleUpdateConfirmAlert;
	private BLENTextView textDesc;
	private BLENTextView textRegCount;
	private BLENTextView textRegCountDesc;
	private BLENTextView textSubDesc;
	private BLENTextView textTitle;
	private Dialog updateConfirmDialog;
	private Dialog updateInformDialog;

	/**
	 * Requester values for the token refresh: Update comes from the firmware layout tap,
	 * BridgeConnect from the bridge button, and SecureModeRefresh from onCreate.
	 */
	private enum RefreshRequester {
		Update, BridgeConnect, SecureModeRefresh
	}

	/**
	 * One-shot lock-status request. changeToConnected removes any pending run before posting
	 * again, so repeated calls within 200 ms send a single request.
	 */
	Handler getStatusHandle = new Handler();
	Runnable getStatusRunnable = new Runnable() {

		@Override
		public void run() {
			notifyEvent(self, Events._11_GET_LOCK_STATUS, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress, self.keyModel);
		}
	};
	/**
	 * Module update confirmation dialog. The null-frame path dismisses it so that a prompt for a
	 * lost connection does not stay on screen.
	 */
	Dialog confirmDialog = null;
	Dialog storeDialog = null;
	/**
	 * Central dispatch for protocol frames. A null frame means communication was lost. Otherwise
	 * the frame's event picks the branch, and most branches end in refreshUI with a new lock
	 * state.
	 */
	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {
		// Kept in a field so that the dialog's own OK listener can dismiss it.
		private Dialog invalidDialog;

		public void onReceive(Context context, Intent intent) {
			frameModel = (FrameModel) intent.getParcelableExtra("EXTRA_FRAMEMODEL");
			self.hideProgress(self);
			// Disconnect path: refreshUI(null) draws the no-communication look and also sets
			// app.connected to false. The extras below then decide whether the screen closes.
			if (frameModel == null) {
				ILog.e("ActionActivity Refreshing UI to NULL");
				textRegCountDesc.setVisibility(View.INVISIBLE);
				refreshUI(null);
				hideProgress(self);
				// With the "off" extra, every connection flag is cleared and the screen closes.
				if (intent.getBooleanExtra("off", false)) {
					connecting = false;
					app.connected = false;
					app._70Connected = false;
					finish();
				}
				// The "deleted" extra carries a module address, and the screen closes only when it
				// matches this key's module, compared case-insensitively.
				if (intent.hasExtra("deleted")) {
					String regAdd = intent.getStringExtra("deleted");
					if (keyModel.module_bdaddr.equalsIgnoreCase(regAdd)) {
						finish();
					}
				}
				// In Wi-Fi mode the periodic bridge poll stops, because there is no connection
				// left to poll.
				if (app.connectionMode == Define.SourceMode.SourceModeWifi) {
					bridgeConnectionHandler.removeCallbacks(bridgeConnectionRunnable);
				}
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				return;
			} else if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
				if (!keyModel.module_bdaddr.equalsIgnoreCase(app.connectedModuleAddr)) {
					return;
				}
			}
			switch (frameModel.event) {
				case _11_GET_LOCK_STATUS:
					// Over the bridge, the first status reply is what marks the connection as
					// live. It sets the shared flags, shows the connected UI and restarts the
					// poll.
					if (app.connectionMode == Define.SourceMode.SourceModeWifi) {
						app.connected = true;
						app.keyModelforBridgeAES = self.keyModel;
						app.connectedModuleAddr = self.keyModel.module_bdaddr;
						BridgeUtil.setBridgeConnected(true);
						self.changeToConnected();
						self.bridgeConnectionHandler.removeCallbacks(self.bridgeConnectionRunnable);
						// Removing before posting keeps a single pending poll, even though each
						// status reply schedules one 10 s out.
						self.bridgeConnectionHandler.postDelayed(self.bridgeConnectionRunnable, 10000);
						// The credential list is requested only after the first status reply of a
						// bridge session, because gotB1 is reset only by the bridge button.
						if (!self.gotB1) {
							self.gotB1 = true;
							self.sendB1();
						}
					}
					// Upper-cased before lookup so that a difference in letter case in the reply
					// maps to the same state.
					String lockStateString = frameModel.data.stringVal.toUpperCase();
					self.lockState = NProtocolEnums.LockState.getLockStateType(lockStateString);
					refreshUI(lockState);
					break;
				case _10_LOCK_OPERATION:
					// Over the bridge, a lock-operation reply triggers a fresh status request, and
					// the _11 branch then redraws the UI. In other modes nothing happens here.
					if (app.connectionMode == Define.SourceMode.SourceModeWifi) {
						notifyEvent(self, Events._11_GET_LOCK_STATUS, null, Define.EXTRA_TYPE_CMD, "", self.keyModel.moduleAddress, self.keyModel);
					}
					break;
				case _70_SUB_CONNECTION_EVENT:
					hideProgress(self);
					// Empty data reports authentication failure. Data of length 1 or 2 falls to
					// the return below with no effect. Longer data is parsed as a connection
					// record.
					if (frameModel.data.stringVal.length() < 1) {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.Authentication_fail);
						break;
					} else if (frameModel.data.stringVal.length() > 2) {
						ConnectionDataModel connectionModel = new ConnectionDataModel(frameModel.data.stringVal);
						// The record is used only when it belongs to this key's module and its
						// connection mode value is not 255.
						if (connectionModel.bdAddress.equalsIgnoreCase(keyModel.module_bdaddr)
								&& connectionModel.connectionMode.intVal != 255) {
							handleConnectEvent(connectionModel);
							// Status is requested 100 ms after the connect handling, so the screen
							// first shows the default locked look and then the real state.
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									notifyEvent(self, Events._11_GET_LOCK_STATUS, null, Define.EXTRA_TYPE_CMD, "", self.keyModel.moduleAddress, self.keyModel);
								}
							}, 100);
							break;
						}
					}
					// Reached for data of length 1 or 2, and for records of another module or with
					// mode 255.
					return;
				case _B2_SUB_GET_SETTINGS:
					// A NACK from the module shows the alert. Any other source opens the settings
					// screen with this frame.
					if (frameModel.source == Sources._B2_SOURCE_MODULE_NACK) {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string._A103_TAMPER_ALARM_INTRUSION_ALARM);
						hideProgress(self);
						break;
					} else {
						handleSettingEvent(frameModel);
						break;
					}
				case _B3_SUB_VERIFY_MASTER_PINCODE:
					// A reply of "00" is treated as success. The key is marked verified, the
					// master code is copied from sm and settings are requested, which leads
					// through the _B2 branch to SettingActivity.
					if (frameModel.data.stringVal.equalsIgnoreCase("00")) {
						masterVarified = true;
						keyModel.master_verified = true;
						keyModel.master_code = sm.getMasterCode();
						notifyEvent(self, Events._B2_SUB_GET_SETTINGS, null, Define.EXTRA_TYPE_CMD, "", self.keyModel.moduleAddress, self.keyModel);
						break;
					} else {
						View.OnClickListener listener = new View.OnClickListener() {

							public void onClick(View view) {
								invalidDialog.dismiss();

							}
						};
						// The failure dialog is shown only while the screen is visible.
						if (selfShowing)
							invalidDialog = DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.script_12_25, listener);
						break;
					}
				case _30_ALARM_REPORT:
					// Alarm types are mapped to a lock state. Unlock-type alarms show unlocked,
					// lock-type alarms show locked, and every other alarm leaves the screen
					// unchanged.
					AlarmEnums alertType = AlarmEnums.getAlarmType(frameModel.data);
					switch (alertType) {
						case _1601_MANUAL_UNLOCK_CYLINDER_INTHUMBTURN_HANDLE:
						case _1602_MANUAL_UNLOCK_INSIDE_BUTTON:
						case _13_KEYPAD_UNLOCK:
						case _1901_RF_UNLOCK:
							lockState = NProtocolEnums.LockState._00_STATE_PERMANENT_UNLOCK;
							refreshUI(lockState);
							return;
						case _1B01_AUTO_LOCK_LOCKED:
						case _12_KEYPAD_LOCK:
						case _1501_MANUAL_LOCK_CYLINDER_INTHUMBTURN_HANDLE:
						case _1502_MANUAL_LOCK_TOUCH_FUNCTION:
						case _1503_MANUAL_LOCK_INSIDE_BUTTON:
						case _1801_RF_LOCK:
							lockState = NProtocolEnums.LockState._FF_STATE_PERMANENT_LOCK;
							refreshUI(lockState);
							return;
						default:
							return;
					}
				case _57_USER_CREDENTIAL_UNLOCK:
					lockState = NProtocolEnums.LockState._00_STATE_PERMANENT_UNLOCK;
					refreshUI(lockState);
					break;
				// The first two characters must equal the RF/BLE credential type code. Data
				// shorter than two characters throws StringIndexOutOfBoundsException at substring.
				case _B1_SUB_CREDENTIAL_LIST:
					String listOfCredentials = frameModel.data.stringVal;
					if (listOfCredentials.substring(0, 2).equalsIgnoreCase(NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.stringVal)) {
						OccupiedSlots slots = new OccupiedSlots();
						slots = OccupiedSlots.initWithData(slots, listOfCredentials);
						int regCount = 0;
						// Counts slots whose entry is "1". For example, slots "1","0","1" give
						// regCount 2.
						for (int i = 0; i < slots.slots.size(); i++) {
							if (slots.slots.get(i).equalsIgnoreCase("1")) {
								regCount += 1;
							}
						}
						// Stored in the class-level regCount so that changeToConnected and
						// handleConnectEvent later show the same number.
						ActionActivity.regCount = regCount;
						self.textRegCount.setText("" + regCount);
						return;
					}
					break;
				default:
					break;
			}
		}
	};
	private BroadcastReceiver reLoginReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			intent.getBooleanExtra("com.fenteno.china.EXTRA_RELOGIN_STATUS", false);
		}
	};
	/**
	 * Single callback passed to every server call here. Only Hura responses are acted on, and a
	 * JSONException from their parsing is printed.
	 */
	ServerCallback callback = new ServerCallback() {

		@Override
		public void handleServerRequestFail(int errorCode) {
			ILog.e("Server request Error " + errorCode);
		}

		@Override
		public void handleServerRequestCompleted(JsonObject responseObject) {
			ILog.d("Server request done");
		}

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject responseObject) {
			try {
				handleHuraServerResponse(responseObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	Handler bridgeConnectionHandler = new Handler();
	/**
	 * Polls the bridge connection status and schedules itself again 12 s later, but only while
	 * app.connected is true. Once that flag is false the poll chain ends on its own.
	 */
	Runnable bridgeConnectionRunnable = new Runnable() {

		@Override
		public void run() {
			self.getBridgeConnectionStatus(self.keyModel);
			if (self.app.connected) {
				bridgeConnectionHandler.postDelayed(bridgeConnectionRunnable, 12000);
			}
		}
	};
	/**
	 * The bridge button is hidden for any deleted bridge. The key's bridge data is cleared, saved
	 * and the screen closed only when the broadcast KeyModel has this key's key_id.
	 */
	private BroadcastReceiver bridgeDeleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KeyModel keyModel = (KeyModel) intent.getParcelableExtra("EXTRA_KEYMODEL");
			buttonBridge.setVisibility(View.GONE);
			if (self.keyModel.key_id.equals(keyModel.key_id)) {
				self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
				ILog.d("bridgeRegInfo set to : BridgeRegTypeNone");
				self.keyModel.bridge_bdaddr = "";
				self.updateKeyModel(self.keyModel);
				self.getKeyModel(self.keyModel.module_bdaddr);
				finish();
			}
		}
	};
	Handler autoLockHandler = new Handler();
	/**
	 * Each run sends the opposite of the current lock state and schedules itself again 2 s later.
	 * The chain stops as soon as app.connected is false, and onDestroy also removes it.
	 */
	Runnable autoLockRunnable = new Runnable() {

		@Override
		public void run() {
			if (!app.connected) {
				autoLockHandler.removeCallbacks(autoLockRunnable);
				return;
			}
			String operation;
			if (self.lockState == NProtocolEnums.LockState._00_STATE_PERMANENT_UNLOCK
					|| self.lockState == NProtocolEnums.LockState._21_MOTOR_LOCK_DOOR_OPEN) {
				operation = NProtocolEnums.LockOperation._FF_OPERATION_PERMANENT_LOCK.value.stringVal;
				notifyEvent(self, Events._10_LOCK_OPERATION, null, Define.EXTRA_TYPE_CMD, operation, keyModel.moduleAddress, self.keyModel);
			} else {
				operation = NProtocolEnums.LockOperation._00_OPERATION_PERMANENT_UNLOCK.value.stringVal;
				notifyEvent(self, Events._10_LOCK_OPERATION, null, Define.EXTRA_TYPE_CMD, operation, keyModel.moduleAddress, self.keyModel);
			}
			autoLockHandler.postDelayed(autoLockRunnable, 2000);
		}

	};
	/**
	 * Replaces the held KeyModel with the broadcast one only when both share a module address. A
	 * null extra is ignored.
	 */
	private BroadcastReceiver moduleFWUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final KeyModel keyModel = (KeyModel) intent.getParcelableExtra("EXTRA_KEYMODEL");
			if (keyModel != null) {
				if (self.keyModel.module_bdaddr.equalsIgnoreCase(keyModel.module_bdaddr)) {
					self.keyModel = keyModel;
				}
			}
		}
	};

	/**
	 * Order matters: views and listeners come first, then self, and only then the receivers, whose
	 * callbacks dereference self and the views.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_action);
		this.textTitle = (BLENTextView) findViewById(R.id.actionTitle);
		this.buttonLeft = (Button) findViewById(R.id.actionButtonLeft);
		this.buttonRight = (Button) findViewById(R.id.actionButtonRight);
		this.actionLayout = (RelativeLayout) findViewById(R.id.layout_action);
		detailNormalLayout = (RelativeLayout) findViewById(R.id.layout_detail_normal);
		detailFirmwareLayout = (RelativeLayout) findViewById(R.id.layout_detail_firmware);
		this.textDesc = (BLENTextView) findViewById(R.id.textViewDesc);
		this.textSubDesc = (BLENTextView) findViewById(R.id.textViewSubDesc);
		this.imageRegCount = (ImageView) findViewById(R.id.imageRegCount);
		this.textRegCount = (BLENTextView) findViewById(R.id.textRegCount);
		this.textRegCountDesc = (BLENTextView) findViewById(R.id.textRegCountDesc);
		textRegCountDesc.setVisibility(View.INVISIBLE);
		this.buttonSetting = (CButton) findViewById(R.id.actionSetting);
		this.buttonTrace = (CButton) findViewById(R.id.actionTrace);
		this.imageWifiIcon = (ImageView) findViewById(R.id.imageWifi);
		this.imageHome = (ImageView) findViewById(R.id.imageHome);
		this.imageFirmware = (ImageView) findViewById(R.id.imageFirmware);
		layoutRegCount = (RelativeLayout) findViewById(R.id.regCountLayout);
		this.actionLayout.setOnClickListener(this);
		buttonLeft.setOnClickListener(this);
		this.buttonRight.setOnClickListener(this);
		this.imageRegCount.setOnClickListener(this);
		this.buttonSetting.setOnClickListener(this);
		this.buttonTrace.setOnClickListener(this);
		this.textRegCount.setOnClickListener(this);
		this.self = this;
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("onCharacteristicWriteRequest");
		// The permission argument means only senders holding Define.WRITE_REQUEST_PERMISSION can
		// deliver frames to this receiver.
		registerReceiver(mWriteRequestReceiver, localIntentFilter, Define.WRITE_REQUEST_PERMISSION, null);
		keyModel = (KeyModel) getIntent().getParcelableExtra("EXTRA_KEYMODEL");
		moduleVersion = Integer.parseInt(self.keyModel.key_type);
		connectedBDAddr = getIntent().getStringExtra("EXTRA_CONNECTED_BDADDR");
		this.textTitle.setText(keyModel.lock_name);
		self.buttonBridge = (Button) findViewById(R.id.buttonBridge);
		// The bridge button shows only for keys whose bridge registration finished, as owner or
		// normal, and only when no secure-mode update is pending.
		if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value
				|| keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value) {
			self.buttonBridge.setVisibility(View.VISIBLE);
			if (isNeedUpdateToSecureMode(keyModel.key_type)) {
				self.buttonBridge.setVisibility(View.INVISIBLE);
			}
		} else {
			self.buttonBridge.setVisibility(View.INVISIBLE);
		}
		self.buttonBridge.setOnClickListener(this);
		// When nothing is scanning and nothing is connected, a scan is started through the main
		// list screen, if that screen exists.
		if (!isScanning && !app.connected) {
			if (app.mainKeyListActivity != null) {
				app.mainKeyListActivity.scanLeDevice(true, 2, 10111);
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fenteno.china.RELOGIN_RECEIVER");
		registerReceiver(reLoginReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(BRIDGE_DELETED);
		registerReceiver(bridgeDeleteReceiver, filter2);
		buttonRight.setVisibility(View.GONE);
		// A key pending a secure-mode update refreshes the server token once the user is
		// registered. The response handler does not send a lock status request for this requester.
		if (isNeedUpdateToSecureMode(keyModel.key_type) && BridgeUtil.isUserRegistered()) {
			requester = RefreshRequester.SecureModeRefresh;
			refreshTokenToHuraServer(callback);
		}
		IntentFilter moduleFwFilter = new IntentFilter("MODULE_FW_UPDATED_FILTER");
		registerReceiver(moduleFWUpdatedReceiver, moduleFwFilter);
	}

	/**
	 * A key pending a secure-mode update reloads its KeyModel from storage, so changes saved
	 * elsewhere are picked up. Otherwise, when a newer version exists and this module is connected
	 * outside Wi-Fi mode, the update prompt is scheduled.
	 */
	protected void onResume() {
		super.onResume();
		this.selfShowing = true;
		if (isNeedUpdateToSecureMode(keyModel.key_type)) {
			keyModel = getKeyModel(keyModel.module_bdaddr);
		} else if (isThereAnyNewVersion(keyModel.key_type) && app.connected
				&& this.keyModel.module_bdaddr.equalsIgnoreCase(this.app.connectedModuleAddr)) {
			if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
				showModuleUpdateAlert();
			}
		}
	}

	/**
	 * Shows the update prompt 2 s after the call, at most once per instance. Versions are
	 * formatted by splitting off the first character: key_type "27" becomes "2.7", and the fixed
	 * "28" becomes "2.8".
	 */
	private void showModuleUpdateAlert() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (shownModuleUpdateConfirmAlert == false) {
					shownModuleUpdateConfirmAlert = true;
					msg = getString(R.string.new_module_firmware_available_alert);
					String version = keyModel.key_type.substring(0, 1) + "." + keyModel.key_type.substring(1);
					String newVersion = "28".substring(0, 1) + "." + "28".substring(1);
					msg = msg + "\n\n" + String.format(getString(R.string.current_new_version), version, newVersion);
					try {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								moduleUpdateAfterConfirmation(msg);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 2000);
	}

	/**
	 * While Bluetooth is on, a progress indicator shows for up to 4 s. The rest of the method
	 * picks the connected or disconnected look and decides whether the main list screen restarts
	 * its process.
	 */
	protected void onStart() {
		super.onStart();
		if (this.sm.isBluetoothOn()) {
			super.showProgress(self);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					self.hideProgress(self);
				}
			}, 4000);
		}
		if (this.app.connected && this.keyModel.module_bdaddr.equalsIgnoreCase(this.app.connectedModuleAddr)) {
			self.changeToConnected();
			self.hideProgress(self);
		} else {
			refreshUI(null);
		}
		// In disable, long-connection or registration mode, the process restarts unless the screen
		// is returning from settings. Otherwise a pending action-click flag is consumed without
		// restarting. With neither, the process restarts.
		if (this.sm.isDisableMode() || this.sm.isLongConnectionEnable() || this.sm.isRegistrationMode()) {
			if ((this.sm.isDisableMode() || this.sm.isLongConnectionEnable() || this.sm.isRegistrationMode())
					&& !this.sm.wasSettingMode() && null != app && null != this.app.mainKeyListActivity) {
				this.app.mainKeyListActivity.onStartProcess();
			}
		} else if (this.sm.wasActionClick()) {
			this.sm.setActionClick(false);
		} else {
			if (null != this.app)
				if (null != this.app.mainKeyListActivity) {
					this.app.mainKeyListActivity.onStartProcess();
				}
		}
		// Cleared last, because the check above reads wasSettingMode first.
		this.sm.setSettingMode(false);
	}

	/**
	 * Draws the locked look as a placeholder until a real status arrives. The "%d" in the count
	 * text is replaced by regCount, so a count of 3 gives the text with "3" in place.
	 */
	private void changeToConnected() {
		refreshUI(NProtocolEnums.LockState._FF_STATE_PERMANENT_LOCK);
		this.textRegCount.setText("" + regCount);
		String desc = this.getString(R.string.script_15_39).replace("%d", regCount + "");
		this.textRegCountDesc.setText(desc);
		// The status request is skipped in Wi-Fi mode, where a status reply is what calls this
		// method, and for keys pending a secure-mode update.
		if (app.connectionMode != Define.SourceMode.SourceModeWifi && !isNeedUpdateToSecureMode(keyModel.key_type)) {
			getStatusHandle.removeCallbacks(getStatusRunnable);
			getStatusHandle.postDelayed(getStatusRunnable, 200);
		}
	}

	protected void onStop() {
		super.onStop();
		this.selfShowing = false;
		notifyStop(self);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionButtonLeft:
				finish();
				break;
			case R.id.layout_action:
				// A key marked as deleted, stored under its upper-cased module address, blocks the
				// action in both connection states.
				if (this.sm.getBooleanForKey(self.keyModel.module_bdaddr.toUpperCase())) {
					DialogManager.showOKDialog(this.self, R.string.alert_title_alert, R.string.already_deleted_key_alert);
					break;
				}
				// Disconnected: the checks run in order, for the main list present, Bluetooth
				// enabled, and bridge-registered keys being logged in. Only then, after the
				// debounce, does the main list drop any long connection and rescan.
				if (!app.connected) {
					if (app.mainKeyListActivity == null) {
						ILog.d("mainKeyListActivity is null so returning");
						finish();
						break;
					} else {
						if (app.mainKeyListActivity.mBluetoothAdapter != null && app.mainKeyListActivity.mBluetoothAdapter.isEnabled()) {
						} else {
							DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bluetooth_off_for_forground);
							break;
						}
					}
					if (!BridgeUtil.isUserRegistered() && (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value
							|| keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value)) {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.login_first);
						break;
					}
					if (this.actionClicked) {
						ILog.d("already clicked so returning 1");
						break;
					} else {
						this.actionClicked = true;
						super.showProgress(this);
						new Handler().postDelayed(new Runnable() {

							public void run() {
								actionClicked = false;
								hideProgress(self);
							}
						}, 2000);
					}
					MainKeyListActivity.self.removeLongConnectionAndStartScan();
				} else if (app.connected && this.app.connectedModuleAddr != null
						&& this.app.connectedModuleAddr.equalsIgnoreCase(this.keyModel.module_bdaddr)) {
					if (this.actionClicked) {
						ILog.d("already clicked so returning 2");
						break;
					} else {
						this.actionClicked = true;
						super.showProgress(this);
						new Handler().postDelayed(new Runnable() {

							public void run() {
								actionClicked = false;
								hideProgress(self);
							}
						}, 1500);
						// For a secure-mode update, an owner with a finished bridge registration
						// updates the bridge first. Keys without a bridge, or with owner
						// registration in progress, go straight to the module update. Any other
						// registration only gets an informational dialog.
						if (isNeedUpdateToSecureMode(keyModel.key_type)) {
							if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value) {
								updateBridgeFimwareToSecureMode();
							} else if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNone.value
									|| keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerOngoing.value) {
								moduleUpdateAfterConfirmation(getString(R.string.module_firmware_update_confirm_alert));
							} else {
								View.OnClickListener okListener = new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										makeSureDialog.dismiss();
									}
								};
								makeSureDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert,
										getString(R.string.lock_is_registered_with_bridge), okListener);
							}
						} else {
							String operation;
							if (this.lockState == NProtocolEnums.LockState._00_STATE_PERMANENT_UNLOCK
									|| this.lockState == NProtocolEnums.LockState._21_MOTOR_LOCK_DOOR_OPEN) {
								operation = NProtocolEnums.LockOperation._FF_OPERATION_PERMANENT_LOCK.value.stringVal;
								notifyEvent(self, Events._10_LOCK_OPERATION, null, Define.EXTRA_TYPE_CMD, operation, keyModel.moduleAddress, this.self.keyModel);
							} else {
								operation = NProtocolEnums.LockOperation._00_OPERATION_PERMANENT_UNLOCK.value.stringVal;
								notifyEvent(self, Events._10_LOCK_OPERATION, null, Define.EXTRA_TYPE_CMD, operation, keyModel.moduleAddress, this.self.keyModel);
							}
						}
					}
				} else {
					ILog.d("Noting is executing : app.connected:" + app.connected);
				}
				break;
			case R.id.actionSetting:
				// When moduleVersion is 30 or more the button does nothing, and the return also
				// skips unregisterSensor.
				if (moduleVersion >= 30) {
					return;
				} else {
					super.showProgress(self);
					// The bridge connection timeout is set to 60 before master verification
					// starts. The result returns under SETTING_REQ_CODE.
					self.setBridgeConnectionTimeout(self.keyModel, 60);
					Intent intent = new Intent(getApplicationContext(), MasterVerificationActivity.class);
					intent.putExtra("EXTRA_KEYMODEL", this.keyModel);
					intent.putExtra("Action", true);
					startActivityForResult(intent, SETTING_REQ_CODE);
					hideProgress(self);
				}
				if (app.mainKeyListActivity != null) {
					app.mainKeyListActivity.unregisterSensor();
				}
				break;
			case R.id.actionTrace:
				if (moduleVersion >= 30) {
					return;
				} else {
					super.showProgress(self);
					Intent intent1 = new Intent(getApplicationContext(), TraceRecordsActivity.class);
					intent1.putExtra("EXTRA_KEYMODEL", this.keyModel);
					startActivity(intent1);
				}
				if (app.mainKeyListActivity != null) {
					app.mainKeyListActivity.unregisterSensor();
				}
				break;
			case R.id.buttonBridge:
				// An active _70 connection, a deleted key, or no internet each end with a dialog.
				// With a server login, the mode switches to Wi-Fi and the token is refreshed, and
				// the status reply that follows marks the bridge as connected.
				if (this.app._70Connected) {
					DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.already_p2p_connected);
				} else if (this.sm.getBooleanForKey(self.keyModel.module_bdaddr.toUpperCase())) {
					DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.already_deleted_key_alert);
				} else if (CommonUtils.isConnectToInternet(self)) {
					if (BridgeUtil.isServerLogin()) {
						self.gotB1 = false;
						app.connectionMode = Define.SourceMode.SourceModeWifi;
						requester = RefreshRequester.BridgeConnect;
						self.refreshTokenToHuraServer(callback);
					} else {
						// Without a server login, closing the dialog opens the re-login popup when
						// a previous provider id is stored, and the login screen when none is
						// stored.
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.login_first)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										if (!BridgeUtil.getLastoginProviderID().isEmpty()) {
											self.reLoginPopup();
										} else {
											Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
											loginIntent.putExtra("EXTRA_KEYMODEL", self.keyModel);
											startActivity(loginIntent);
										}
									}

								});
					}
				} else {
					DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.no_internet_alert);
					// One second after the no-internet alert, a "finish_activity" broadcast is
					// sent.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent("finish_activity");
							self.sendBroadcast(intent);
						}
					}, 1000);
				}
				break;
			case R.id.imageRegCount:
			case R.id.textRegCount:
				// Tapping the count icon or text toggles the description between visible and
				// invisible.
				if (this.textRegCountDesc.getVisibility() == View.VISIBLE) {
					this.textRegCountDesc.setVisibility(View.INVISIBLE);
				} else {
					this.textRegCountDesc.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * The dialog is stored in confirmDialog so its listeners, and the disconnect path, can dismiss
	 * it. OK then starts the update chain, and cancel only closes the dialog.
	 */
	private void moduleUpdateAfterConfirmation(String msg) {
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDialog.dismiss();
				startModuleFimwareUpdate();
			}
		};
		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDialog.dismiss();
			}
		};
		confirmDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, msg, R.string.script_12_30,
				okListener, R.string.script_12_31, cancelListener);
		confirmDialog.show();
	}

	/**
	 * Marks DFU as started in sm before master verification. onActivityResult continues the chain
	 * under MASTER_VERIFICATION_REQ_CODE.
	 */
	private void startModuleFimwareUpdate() {
		sm.setDFUStarted(true);
		Intent masterVerificationIntent = new Intent(getApplicationContext(), MasterVerificationActivity.class);
		masterVerificationIntent.putExtra("EXTRA_KEYMODEL", keyModel);
		startActivityForResult(masterVerificationIntent, MASTER_VERIFICATION_REQ_CODE);
	}

	/**
	 * A null state draws the no-communication look and clears app.connected, so callers use null
	 * to mean disconnected. A non-null state draws either the firmware layout, when a secure-mode
	 * update is pending, or the normal locked or unlocked look.
	 */
	private void refreshUI(NProtocolEnums.LockState lockState) {
		ILog.e("refreshUI called");
		if (lockState == null) {
			ILog.e("NO Communication UI change");
			this.app.connected = false;
			this.textDesc.setText(R.string.script_13_34);
			this.textDesc.setVisibility(View.VISIBLE);
			this.textSubDesc.setText(R.string.script_13_35);
			this.textSubDesc.setVisibility(View.VISIBLE);
			this.textDesc.setTextColor(Color.parseColor("#171616"));
			this.textSubDesc.setTextColor(Color.parseColor("#939797"));
			this.actionLayout.setBackgroundColor(Color.parseColor("#dbe0e1"));
			this.imageWifiIcon.setBackgroundResource(R.drawable._24_dis_wifi_icon);
			this.imageWifiIcon.setVisibility(View.VISIBLE);
			this.imageHome.setBackgroundResource(R.drawable._03_home_icon);
			this.buttonSetting.setVisibility(View.GONE);
			this.buttonTrace.setVisibility(View.GONE);
			this.layoutRegCount.setVisibility(View.INVISIBLE);
			// The bridge icon switches between its off and on images only in Wi-Fi mode.
			if (this.app.connectionMode == Define.SourceMode.SourceModeWifi) {
				this.buttonBridge.setBackgroundResource(R.drawable._008_bridge_l_off);
			}
			this.detailNormalLayout.setVisibility(View.VISIBLE);
			this.detailFirmwareLayout.setVisibility(View.GONE);
		} else {
			if (isNeedUpdateToSecureMode(keyModel.key_type)) {
				ILog.e("Need Update");
				this.detailNormalLayout.setVisibility(View.GONE);
				this.detailFirmwareLayout.setVisibility(View.VISIBLE);
				layoutRegCount.setVisibility(View.VISIBLE);
				buttonBridge.setVisibility(View.GONE);
				buttonSetting.setVisibility(View.GONE);
				buttonTrace.setVisibility(View.GONE);
			} else {
				// Every non-null redraw of a connected module with a newer version schedules the
				// prompt, and shownModuleUpdateConfirmAlert keeps it to one showing.
				if (!isNeedUpdateToSecureMode(keyModel.key_type) && isThereAnyNewVersion(keyModel.key_type) && app.connected
						&& this.keyModel.module_bdaddr.equalsIgnoreCase(this.app.connectedModuleAddr)) {
					if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
						showModuleUpdateAlert();
					}
				}
				ILog.e("No Need Update");
				this.detailNormalLayout.setVisibility(View.VISIBLE);
				this.detailFirmwareLayout.setVisibility(View.GONE);
				// The door-open state shares the locked look, which matches the tap logic: both it
				// and the locked state lead to a lock command.
				if (lockState == NProtocolEnums.LockState._FF_STATE_PERMANENT_LOCK || lockState == NProtocolEnums.LockState._21_MOTOR_LOCK_DOOR_OPEN) {
					this.textDesc.setText(R.string.script_13_32);
					this.textSubDesc.setText(R.string.script_14_37);
					this.imageHome.setBackgroundResource(R.drawable._23_home1);
				} else {
					this.textDesc.setText(R.string.script_13_33);
					this.textSubDesc.setText(R.string.script_14_38);
					this.imageHome.setBackgroundResource(R.drawable._23_home5);
				}
				this.textDesc.setTextColor(getResources().getColor(R.color.reg_label_color));
				this.textSubDesc.setTextColor(getResources().getColor(R.color.reg_label_color));
				this.actionLayout.setBackgroundResource(R.color.elvimex);
				this.imageWifiIcon.setBackgroundResource(R.drawable._18_wifi_up_icon4);
				this.imageWifiIcon.setVisibility(View.VISIBLE);
				this.layoutRegCount.setVisibility(View.VISIBLE);
				if (this.app.connectionMode == Define.SourceMode.SourceModeWifi) {
					this.buttonBridge.setBackgroundResource(R.drawable._008_bridge_l);
				}
				// Settings and trace buttons appear only for a master-verified key. The _B3
				// success branch sets that flag.
				if (keyModel.master_verified) {
					this.buttonSetting.setVisibility(View.VISIBLE);
					this.buttonTrace.setVisibility(View.VISIBLE);
				} else {
					this.buttonSetting.setVisibility(View.GONE);
					this.buttonTrace.setVisibility(View.GONE);
				}
			}
		}
		if (is3_0UpdateReady()) {
			if (self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value
					|| self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value) {
				((ImageView) findViewById(R.id.updateImage)).setBackgroundResource(R.drawable.update_bridge_screen_1);
				this.detailNormalLayout.setVisibility(View.GONE);
				this.detailFirmwareLayout.setVisibility(View.VISIBLE);
				layoutRegCount.setVisibility(View.GONE);
				buttonBridge.setVisibility(View.GONE);
				buttonSetting.setVisibility(View.GONE);
				buttonTrace.setVisibility(View.GONE);
				detailFirmwareLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value) {
							self.firmwareUPdateClicked = true;
							self.requester = RefreshRequester.Update;
							self.refreshTokenToHuraServer(self.callback);
						} else {
							DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.only_master_possible_alert);
						}
					}
				});
			}
		}
	}

	/**
	 * Asks before updating the bridge. OK sends the update request with an empty version and 0 and
	 * then dismisses the dialog. Cancel has no listener of its own.
	 */
	private void updateFirmwareAfterCheckingSession() {
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						self.updateFirmware(keyModel, callback, "", 0);
						updateConfirmDialog.dismiss();
					}
				});

			}
		};
		updateConfirmDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert,
				R.string.bridge_update_confirm_alert, R.string.script_12_30, okListener, R.string.script_12_31, null);
		updateConfirmDialog.show();
	}

	/**
	 * Sends the secure-mode bridge update at once and shows a notice. That notice is dismissed
	 * when the API_21 response arrives in handleHuraServerResponse.
	 */
	private void updateBridgeFimwareToSecureMode() {
		self.updateFirmware(keyModel, callback, Define.SECURE_MODE_BRIDGE_VERSION, 0);
		if (updateConfirmDialog != null) {
			updateConfirmDialog.dismiss();
		}
		firmwareWillUpdateDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert,
				R.string.bridge_will_be_updated_alert);
	}

	/**
	 * Unregisters each of the four receivers that onCreate registered. In Wi-Fi mode it also sends
	 * a disconnect, stops the poll and returns the mode to central, so the next screen does not
	 * inherit bridge mode.
	 */
	protected void onDestroy() {
		hideProgress(self);
		unregisterReceiver(this.mWriteRequestReceiver);
		unregisterReceiver(this.reLoginReceiver);
		unregisterReceiver(this.bridgeDeleteReceiver);
		unregisterReceiver(this.moduleFWUpdatedReceiver);
		if (this.app.connectionMode == Define.SourceMode.SourceModeWifi) {
			notifyEvent(self, Events._B8_SUB_DISCONNECT, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress, self.keyModel);
			app.connected = false;
			this.bridgeConnectionHandler.removeCallbacks(bridgeConnectionRunnable);
			this.app.connectionMode = Define.SourceMode.SourceModeCentral;
		}
		autoLockHandler.removeCallbacks(autoLockRunnable);
		super.onDestroy();
	}

	/**
	 * Opens the settings screen with the frame that carried the settings, but only while this
	 * screen is visible.
	 */
	private void handleSettingEvent(FrameModel frameModel) {
		if (this.selfShowing) {
			Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
			intent.putExtra("EXTRA_FRAMEMODEL", frameModel);
			intent.putExtra("EXTRA_KEYMODEL", this.keyModel);
			startActivity(intent);
		}
	}

	/**
	 * Takes the count from the connection record only when regCount is 0. With regCount 0 and a
	 * record count of 4, the screen shows 4. If a credential list had already set 2, the 2 stays.
	 */
	private void handleConnectEvent(ConnectionDataModel connectionModel) {
		if (regCount == 0) {
			regCount = connectionModel.regCount.intVal;
		}
		this.textRegCount.setText("" + regCount);
		String desc = this.getString(R.string.script_15_39).replace("%d", regCount + "");
		this.textRegCountDesc.setText(desc);
		this.app.connected = true;
		refreshUI(NProtocolEnums.LockState._FF_STATE_PERMANENT_LOCK);
	}

	private void getModuleVersion() {
		notifyEvent(self, Events._BA_SUB_MODULE_VERSION, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress, self.keyModel);
	}

	/**
	 * Results are told apart by request code. Both verification flows require the "isValid" extra
	 * to be present and true.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETTING_REQ_CODE) {
			if (data != null && data.hasExtra("isValid")) {
				boolean isValid = data.getBooleanExtra("isValid", false);
				if (isValid) {
					Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
					intent.putExtra("EXTRA_FRAMEMODEL", this.frameModel);
					intent.putExtra("EXTRA_KEYMODEL", keyModel);
					startActivity(intent);
				}
			}
		} else if (requestCode == MASTER_VERIFICATION_REQ_CODE) {
			if (data != null && data.hasExtra("isValid")) {
				boolean isValid = data.getBooleanExtra("isValid", false);
				// The module update continues only if the connection is still up. It uses the
				// KeyModel returned by the verification screen to send the OTA event and to open
				// the firmware update screen.
				if (isValid && app.connected) {
					KeyModel keyModel = (KeyModel) data.getParcelableExtra("EXTRA_KEYMODEL");
					if (keyModel != null) {
						notifyEvent(self, Events._BE_SUB_MODULE_OTA_EVENT, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress, keyModel);
						Intent firmwareUpdateIntent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
						firmwareUpdateIntent.putExtra("EXTRA_KEYMODEL", keyModel);
						startActivityForResult(firmwareUpdateIntent, FIRMWARE_UPDATE_REQ_CODE);
					}
				}
			}
		} else if (requestCode == FIRMWARE_UPDATE_REQ_CODE) {
			// After a successful update of a module below 28, the previous key_type is saved in sm
			// and key_type "28" is written to the database. A bridge-registered key gets its
			// bridge button back.
			if (resultCode == RESULT_OK) {
				ILog.d("Firmware: RESULT_OK");
				if (moduleVersion < 28) {
					sm.setModuleVersionBeforeFOTA(self.keyModel.moduleAddress, self.keyModel.key_type);
					DatabaseHelper db = new DatabaseHelper(getApplicationContext());
					self.keyModel.key_type = "28";
					db.updateKey(self.keyModel);
					db.close();
					if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value
							|| keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value) {
						self.buttonBridge.setVisibility(View.VISIBLE);
					}
				}
			} else {
				ILog.d("Firmware: RESULT_FAILURE");
			}
		}
	}

	/**
	 * Requests the credential list for the RF/BLE type. The _B1 branch of the receiver counts the
	 * reply into regCount.
	 */
	private void sendB1() {
		notifyEvent(self, Events._B1_SUB_CREDENTIAL_LIST, null, 0, NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE.value.toString(),
				keyModel.moduleAddress, self.keyModel);
	}

	public void onClickedFOTATest(View view) {
	}

	/**
	 * Server progress is hidden first, for every response. Only the token refresh, firmware update
	 * and bridge delete APIs are handled.
	 */
	public void handleHuraServerResponse(HuraResponseObject responseObject) throws JSONException {
		this.showServerProgress(false);
		switch (responseObject.api) {
			case API_16_REFRESH_TOKEN:
				// A failed or non-200 refresh goes to handleForUnauthorized. A 200 stores the
				// access token, broadcasts the login and records the refresh time, and only
				// BridgeConnect then asks for lock status.
				if (responseObject.exception != null) {
					handleForUnauthorized(HuraServerAPI.API_16_REFRESH_TOKEN, self, responseObject, false);
				} else {
					if (responseObject.responseCode == 200) {
						BridgeUtil.setServerLogin(true);
						BridgeUtil.setServerSSOToken(responseObject.jsonObject.getString("access_token"));
						this.sendLoginBroadcast(true);
						updateRefreshTime();
						boolean isFirmwareReady = is3_0UpdateReady();
						if (requester == RefreshRequester.BridgeConnect && !isFirmwareReady) {
							notifyEvent(self, Events._11_GET_LOCK_STATUS, null, Define.EXTRA_TYPE_CMD, "", keyModel.moduleAddress,
									self.keyModel);
						}
					} else {
						this.handleForUnauthorized(HuraServerAPI.API_16_REFRESH_TOKEN, self, responseObject, false);
					}
				}
				this.firmwareUPdateClicked = false;
				break;
			case API_21_FIRMWARE_UPDATE:
				// The "will be updated" notice is closed for every outcome. For a key pending a
				// secure-mode update, a failure still offers the module update, and a success
				// starts it after OK if the module is connected.
				if (firmwareWillUpdateDialog != null) {
					firmwareWillUpdateDialog.dismiss();
				}
				if (responseObject.exception != null) {
					if (isNeedUpdateToSecureMode(keyModel.key_type)) {
						handleBridgeFirmwareUpdateFail();
					} else {
						this.showServerFailAlert(self);
					}
				} else if (responseObject.responseCode == 200) {
					if (isNeedUpdateToSecureMode(keyModel.key_type)) {
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								bridgeFimwareUpdateSuccessDialog.dismiss();
								if (app.connected) {
									startModuleFimwareUpdate();
								}
							}

						};
						bridgeFimwareUpdateSuccessDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert,
								getString(R.string.bridge_update_done_now_update_module), listener);
					}
				} else if (responseObject.responseCode == 401) {
					// A 401 tells the user the session timed out and refreshes the token. The
					// update itself is not resent here.
					DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.login_session_timeout_retry);
					self.refreshTokenToHuraServer(callback);
				} else {
					if (isNeedUpdateToSecureMode(keyModel.key_type)) {
						handleBridgeFirmwareUpdateFail();
					} else {
						this.showServerFailAlert(self);
					}
				}
				break;
			case API_10_DELETE_BRIDGE:
				if (responseObject.exception != null) {
				} else if (responseObject.responseCode == 200) {
				} else {
					this.showServerProgress(false);
					DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_delete_done);
					self.keyModel.bridge_bdaddr = "";
					self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
					ILog.d("bridgeRegInfo set to : BridgeRegTypeNone");
					self.updateKeyModel(self.keyModel);
				}
				break;
		}
	}

	/**
	 * Yes dismisses the dialog and starts the module update even though the bridge update failed.
	 * No only dismisses it.
	 */
	private void handleBridgeFirmwareUpdateFail() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bridgeFirmwareUpdateFailDialog.dismiss();
				startModuleFimwareUpdate();
			}
		};
		View.OnClickListener negativeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bridgeFirmwareUpdateFailDialog.dismiss();
			}
		};
		bridgeFirmwareUpdateFailDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert,
				R.string.bridge_update_fail_module_update_confirm_alert, R.string.yes, listener, R.string.no, negativeListener);
		bridgeFirmwareUpdateFailDialog.show();
	}

	private boolean is3_0UpdateReady() {
		return false;
	}
}
