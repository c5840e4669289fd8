package com.alneza.blen.activities.main;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.activities.reg.ActivityRegistrationMain;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.FrameModelSecure.NACKType;
import com.alneza.blen.utils.secure.FrameModelSecure.PacketType;
import com.alneza.blen.utils.secure.SKData;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.SecurityModel;
import com.alneza.blen.utils.server.BridgeUtil;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.PreAuthentication;
import java.util.ArrayList;
import java.util.Date;

public class MainKeyListActivity extends BLENActivity {

	public static MainKeyListActivity self;
	private boolean drawerOpen;
	private Dialog alarmDialog;
	private LinearLayout rDrawerLayout;
	private String protocolData;
	public ArrayList<KeyModel> allKeys;
	private boolean alreadyGot11Event;
	private String backupModulePublicKey;
	private Dialog bluetoothOffDialog;
	public KeyModel connectedKeyModel;
	private Date enterRegionTime;
	private int gotCount;
	public BluetoothAdapter mBluetoothAdapter;
	private String mDeviceAddress;
	private DrawerLayout mDrawerLayout;
	private BluetoothLeScanner mLEScanner;
	private NotificationManager mNotifyMgr;
	private boolean newSecureMode;
	private SecurityModel securityModel;
	Handler packetHandler;
	Runnable packetRunner;

	public void onBackPressed() {
		ILog.e("Main Back Pressed " + rDrawerLayout.getVisibility());
		if (rDrawerLayout.getVisibility() == LinearLayout.VISIBLE) {
			mDrawerLayout.closeDrawer(rDrawerLayout);
		} else {

			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);

			backgroundProcess();
			if (app.connected) {
				ILog.e("Setting Long connection ");
				longConnectionProcess(656);
			}

			if (enterForegroundHandler != null && enterForegroundRunnable != null)
				enterForegroundHandler.removeCallbacks(enterForegroundRunnable);
		}
	}

	public void sendToBack(){
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);

		BLENActivity.isAppWentToBg = true;

		ILog.e("BLENActivity.isAppWentToBg = true;");
		BLENActivity.forGroundCount = 0;

	}

	private boolean hasNewFirmwareVersion(){

		if (allKeys != null && allKeys.size() > 0) {
			for (KeyModel one : allKeys) {
				if (isNeedUpdateToSecureMode(one.key_type)) {
					return true;
				} else{
					continue;
				}
			}
		}

		return false;
	}

	public void onClickedLeftButton(View v) {

		if(hasNewFirmwareVersion()){
			DialogManager.showOKDialog(MainKeyListActivity.this, R.drawable._009_update);
			return;
		}


		if(!checkLocationPermission())
		{
			DialogManager.showOKDialog(this,R.string.alert_title_alert,R.string.location_denied_alert).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface m) {
					requestLocationPermission();
				}
			});
			return;
		}

		if (allKeys.size() < 5) {
			if (mBluetoothAdapter != null
					&& mBluetoothAdapter.isEnabled()) {
				if (CommonUtils.isConnectToInternet(getApplicationContext())) {
					sm.setRegistrationMode(true);

					resetToEnable();
					removeAllReceiver();

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override public void run() {
							if (app.connected) {
								disconnectAndCloseBleService(0);
							}
							if (isScanning){
								scanLeDevice(false, ScanSettings.SCAN_MODE_BALANCED, 581);
							}

						}
					}, 500);

					startActivity(new Intent(getApplicationContext(),
							ActivityRegistrationMain.class));
				} else {
					DialogManager.showOKDialog(MainKeyListActivity.this, R.string.alert_title_alert,
							R.string.no_internet_alert);
				}
			} else {
				if(bluetoothOffDialog != null){
					bluetoothOffDialog.dismiss();
				}

				bluetoothOffDialog = DialogManager.showOKDialog(MainKeyListActivity.this, R.string.alert_title_alert,
						R.string.bluetooth_off_for_forground);
			}

		} else {
			DialogManager.showOKDialog(MainKeyListActivity.this, R.string.alert_title_alert,
					R.string.script_9_12);
		}
	}

	public void onClickedRightButton(View v) {
		mDrawerLayout.openDrawer(rDrawerLayout);
		drawerOpen = true;
	}

	private void showAlarmReport(AlarmEnums alarmType, String alarmInfo) {
		if (mNotifyMgr == null) {
			mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		String alarmName = alarmType.name();

		final int alarmInfoKey = 12;
		final int res = getResources().getIdentifier(alarmName, "string", getPackageName());

		if (res != 0) {
			if (!isApplicationBroughtToBackground()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									if (alarmDialog != null) {
										alarmDialog.dismiss();
									}
									alarmDialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.script_alert_72, res);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 1 * 1000);

					}
				});

			} else {
				CommonUtils.playSound(self);
				CommonUtils.vibrate(self, 500L);
				wakeupScreen();
				mNotifyMgr.cancel(alarmInfoKey);
				handleNotification(alarmInfoKey, getString(R.string.app_name), getString(res), null);
			}
		}
	}

	private int mScanMode;

	public void scanLeDevice(final boolean enable, final int ScanMode, final int reason) {

		try {
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if(!mBluetoothAdapter.isEnabled()){
				ILog.d("Returning without scanning because mBluetoothAdapter is not Enable ");
				return;
			}
			this.mScanMode = ScanMode;
			if (enable) {


				if(allKeys != null && allKeys.size() > 0 && ! app.connected && ! isScanning){

					ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanMode).build();
					ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

					ScanFilter.Builder filterBuilder = new ScanFilter.Builder();


					if(BridgeUtil.isUsingNewPack()){
						//0x004c
						filterBuilder.setManufacturerData(76, new byte[]{});
					} else {
						//0xE0FF
						filterBuilder.setManufacturerData(57344 + 255, new byte[]{});
					}
					filters.add(filterBuilder.build());

					if (mLEScanner != null) {
						ILog.e("Start Scanning " + reason);
						mLEScanner.startScan(filters, settings, mScanCallback);
						isScanning = true;
					} else {
						ILog.e("Start Scanning Fail because mLEScanner is NULL "+reason);
					}

				} else {
					if(allKeys != null) {
						ILog.e("Not Scanning key size : "+allKeys.size());
					}

					ILog.e("Not Scanning values app.connected "+ app.connected + ", isScanning : "+isScanning);
				}



			} else {
				if (ScanMode == ScanSettings.SCAN_MODE_BALANCED) {
					ILog.e("Stop Scanning");
					mLEScanner.stopScan(mScanCallback);
					mLEScanner.flushPendingScanResults(mScanCallback);
					isScanning = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ScanCallback mScanCallback;

	private boolean isValidTimeAfterRegionEvent() {
		boolean result = false;
		Date nowDate = new Date();
		long diff = nowDate.getTime() - enterRegionTime.getTime();

		long sec = diff / 1000;

		if (sec <= 20) {
			result = true;
		}
		return result;
	}


	private void initSecureMode(KeyModel model) {
		int key_type = Integer.parseInt(model.key_type);
		self.connectedKeyModel = model;
		if (key_type >= 24) {
			newSecureMode = true;
			ILog.e("New Secure Mode");
		} else {
			newSecureMode = false;
			ILog.e("Old Pack Mode");
		}
	}



	private ArrayList<FrameModelSecure> modelListToBeSent;
	private ArrayList<FrameModelSecure> receivedModelList;
	private ArrayList<FrameModelSecure> backupModelList;

	private void handleSecureData(String data, String mac) {
		ILog.d("handleSecureData : " + data);

		if (data.startsWith("0000")) {

			String dataType = data.substring(4, 6);
			int length = 18;

			if (dataType.equalsIgnoreCase("14")) {
				length = 30;
			}

			if (data.length() > length
					&& checkForceUpdateOption(data.substring(length))) {
				longConnectionProcess(1643);

				return;
			}

			PreAuthentication type = PreAuthentication.getPreAuthenticationType(handleZeroEvent(data));

			if (type == PreAuthentication._11_PREAUTH_NORMAL_MODE) {
				self.alreadyGot11Event = true;

				securityModel = SecurityModel.initSecurityModel(sm,
						mDeviceAddress, false);

				String publicKey = CommonUtils.toHexString(securityModel.keyPair
						.getPublic().getEncoded());

				ILog.e("Phone public key : " + publicKey);

				// 퍼블릭 키 보냄
				modelListToBeSent = FrameModelSecure
						.makeFrameModelSecureList(publicKey,
								PacketType._01_PT_PUBLIC_KEY);
				backupModelList = new ArrayList<>(modelListToBeSent);
				notifySecureEvent();

				self.connectedKeyModel = getKeyModelFromList(mDeviceAddress);
				app.keyModelforBridgeAES = self.connectedKeyModel;

			}
		} else {
			// 공통 데이터는 이쪽으로
			FrameModelSecure model = FrameModelSecure.parseMessageData(data,
					securityModel, false, false);

			ILog.d(model.printModel());

			if (receivedModelList == null) {
				receivedModelList = new ArrayList<FrameModelSecure>();
			}

			receivedModelList.add(model);

			gotCount++;
			if (model.totalPacketCount == model.currentPacketNumber) {
				ILog.d("Got Count : " + gotCount + "Secure total count : "
						+ model.totalPacketCount);
				if (gotCount == model.totalPacketCount) {
					NACKType nack = SecureProtocolUtils.checkForError(receivedModelList);
					if (nack == NACKType._FF_NO_ERROR) {

						handleSecureModelList();
						receivedModelList = null;
					} else {
						// NACK 메세지를 보내야 함
						FrameModelSecure message = receivedModelList.get(0);
						if (message.packetType != PacketType._02_PT_PUBLIC_KEY_ACK && message.packetType != PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE) {
							sendNACK(nack);
						}
						receivedModelList = null;
					}

				} else {
					sendNACK(NACKType._03_NACK_MISSING_FRAME);
					receivedModelList = null;
				}
				gotCount = 0;
				packetHandler.removeCallbacks(packetRunner);
			} else if(model.currentPacketNumber < model.totalPacketCount) {// 추가 패킷 받아야 할 때
				packetHandler.removeCallbacks(packetRunner);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						packetHandler.postDelayed(packetRunner,
								500L);
					}
				}, 20);
			}
		}
	}

	private boolean publicKeyAckReceived;
	private boolean publicKeySuccess;
	private boolean ecdhDone;

	public void sendNACK(NACKType nack) {
		ILog.e("Sending NACK : " + nack.name());
		modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(nack.type, PacketType._10_PT_NACK);
		notifySecureEvent();

	}

	public void handleSecureModelList() {

		ArrayList<FrameModelSecure> list = receivedModelList;
		for (FrameModelSecure model : list) {
			handleSecureModel(model);
		}
	}

	private String modulePublicKey;

	private String currentProtocolData;
	private void handleSecureModel(FrameModelSecure model) {
		switch (model.packetType) {
		case _01_PT_PUBLIC_KEY:

			if (publicKeyAckReceived == false) {
				ILog.e("Phone public key ACK not yet received");
			} else {
				if (ecdhDone == false) {
					String data = model.userData.validData;

					modulePublicKey += data;

					if (model.totalPacketCount == model.currentPacketNumber) {

						String pagerData = "01";

						ILog.e("Module Plubic Key : " + modulePublicKey);

						if ((modulePublicKey.length() / 2) == 32) {

							sm.getLastPublicKey(mDeviceAddress);

							securityModel.calculateSKc_EKc(modulePublicKey);
							backupModulePublicKey = modulePublicKey;
							publicKeySuccess = true;
						} else {
							pagerData = "02";
						}

						modelListToBeSent = FrameModelSecure
								.makeFrameModelSecureList(pagerData,
										PacketType._02_PT_PUBLIC_KEY_ACK);
						backupModelList = new ArrayList<>(modelListToBeSent);
						notifySecureEvent();

						ecdhDone = true;
						modulePublicKey = "";
					}
				} else {
					ILog.e("Already finished ECDH");
				}
			}

			break;
		case _02_PT_PUBLIC_KEY_ACK:
			String data = model.userData.validData;

			ILog.d("_02_PT_PUBLIC_KEY_ACK received : " + data);
			if (HexInt.initHexIntFromHexString(data).intVal == 1) {
				publicKeyAckReceived = true;
			}
			break;
		case _03_PT_AUTHENTICATION:
			data = model.userData.validData;

			if(data.length() == 2) {
				if (data.equalsIgnoreCase("01")) {
					//succ
				} else {
					handleAuthFail();
				}
			} else if(data.length() > 2) {
				if(data.substring(0,2).equalsIgnoreCase("01")) {//success
					if (data.substring(2, 4).equalsIgnoreCase("01")) {

						String alias = mDeviceAddress + "SKr";

						SKData skr = SecureProtocolUtils
								.storeSKToKeyStore(
										CommonUtils
												.toHexString(securityModel.skc),
										alias);

						sm.setLastPublicKey(mDeviceAddress,
								backupModulePublicKey);
						sm.storeSK(skr);

						sm.setDefaultSKUsing(false, mDeviceAddress);

					}

				} else {
					handleAuthFail();
				}
			}
			else {
				//Auth Disconnect
				handleAuthFail();
			}



			break;

		case _05_PT_APPLICATION_EVENT:
			currentProtocolData += model.userData.validData;

			if (model.currentPacketNumber == model.totalPacketCount) {

				ILog.e("GetCount : " + gotCount + ", PacketTotalCount : "
						+ model.totalPacketCount);
				String adminCMD = handleData(currentProtocolData, mDeviceAddress);

				protocolData = "";

				if (adminCMD != null && !adminCMD.isEmpty()) {
					modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(adminCMD, PacketType._05_PT_APPLICATION_EVENT);
					backupModelList = new ArrayList<>(modelListToBeSent);
					notifySecureEvent();
				}
				currentProtocolData = "";

				ILog.e("Reset All data and counter");
			}

			break;
		case _10_PT_NACK:
			data = model.userData.validData;
			NACKType nack = NACKType.getNACKType(data);
			ILog.e("_10_PT_NACK : " + data);
			switch (nack) {
			case _03_NACK_MISSING_FRAME:
				modelListToBeSent = new ArrayList<>(backupModelList);
				notifySecureEvent();
				break;
			default:
				break;
			}
			break;
		default:
			ILog.e("Unknown Event : " + model.toString());
			break;
		}
	}

	private void notifyAuthData() {

		String p = SecureProtocolUtils.CRC32(securityModel.skc);
		ILog.d("CRC32 : " + p);
		modelListToBeSent = FrameModelSecure
				.makeFrameModelSecureList(p,
						PacketType._03_PT_AUTHENTICATION);
		backupModelList = new ArrayList<>(modelListToBeSent);
		notifySecureEvent();
	}

}
