package com.alneza.blen.activities.main;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.ConnectionDataModel;
import com.quavirex.nprotocol.ConnectionEnums;
import com.quavirex.nprotocol.EncryptionUtil;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.Sources;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainKeyListActivity extends BLENActivity {
	private ArrayList<String> bcPhoneBDArray = new ArrayList<String>();
	private ConnectionDataModel connectionModel;
	public ArrayList<KeyModel> allKeys;
	protected Dialog openDialog;
	private Dialog rebootDialog;
	private boolean shownOpenPopup;
	private Dialog stayConnectDialog;
	private NotificationManager mNotifyMgr;
	private Dialog authFailDialog;
	private String protocolData;
	private static String counterData;
	private static boolean iAmShoing;
	private int longConnectionExtendCount;
	public static MainKeyListActivity self;
	public KeyModel connectedKeyModel;
	private KeyModel selectedKeyModel;
	private Handler handler;
	private Runnable runnable;
	private Dialog firmwareUpdateAlert;
	private boolean newSecureMode;
	private Date varifiedDate;
	private Date enterRegionTime;
	private HexInt lockOutMode;
	private boolean firstEvent = true;
	private Location lastAccessKeyLocation;
	private boolean firstAccel;
	private boolean shaked;
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	private Sensor mAccelerometer;
	private SensorManager mSensorManager;
	SensorEventListener sensorListener;

	// Decodes a received frame and dispatches on its event; returns the reply frame to send, if any.
	private String handleData(String data, final  String moduleAddr) {
		if (app.bridgeRegMode) {
			return null;
		}
		if (!isApplicationBroughtToBackground() && enterRegionTime != null && isValidTimeAfterRegionEvent()) {
			if (isScanning) {
				scanLeDevice(false, 0, 0);
			}
			ILog.d("Connecting within 20seconds");
			longConnectionProcess(1199);
			return null;
		}
		ILog.d("HandleData : " + data);
		if (data.startsWith("0000")) {
			handleZeroEvent(data);
			return null;

		} else {
			FrameModel frameModel = null;
			protocolData = null;
			if (app.connectionMode == Define.SourceMode.SourceModeWifi) {
				frameModel = new FrameModel(data);
			} else if (newSecureMode) {
				frameModel = new FrameModel(data);
			} else {
				if (this.firstEvent) {
					this.firstEvent = false;
					frameModel = new FrameModel(data, null);
					ILog.e("First Event");
				} else {
					if (!(counterData == null || counterData.trim().length() == 0)) {
						HexInt counterHex = EncryptionUtil.generateKeyHexFromCounter(counterData);
						frameModel = new FrameModel(data, counterHex);
					}
				}
			}

			ILog.d("handleData From Main : " + frameModel + ", " + (frameModel != null ? frameModel.event : null));
			if (frameModel == null || frameModel.event == Events._FF_EVENT_UNDEFINE) {
				return null;
			}
			final FrameModel fm = frameModel;
			Intent i = new Intent("onCharacteristicWriteRequest");
			i.putExtra("EXTRA_FRAMEMODEL", fm);
			sendBroadcast(i);
			notifySettingChanged(fm.event);
			switch (fm.event) {

			case _70_SUB_CONNECTION_EVENT: {
				masterVarified = false;
				hideProgress(self);
				if (fm.data.stringVal.length() > 2) {
					connectionModel = new ConnectionDataModel(fm.data.stringVal);
					if (connectionModel.connectionMode.intVal == 0xFF) {
						String bdaddrModel = SMManager.getInstance().getBDAddress();
						String data2 = String.format("%s%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), bdaddrModel, "01");
						protocolData = notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, Sources._A1_SOURCE_SMARTPHONE_ACK,
								data2, moduleAddr, self.connectedKeyModel);
						break;

					} else {
						this.regCount = connectionModel.regCount.intVal;
						app.connectedModuleAddr = connectionModel.bdAddress;
						for (KeyModel keyModel : allKeys) {
							if (connectionModel.bdAddress.equalsIgnoreCase(keyModel.module_bdaddr)) {
								lastAccessKeyLocation = new Location("network");
								lastAccessKeyLocation.setLatitude(Double.parseDouble(keyModel.latitude));
								lastAccessKeyLocation.setLongitude(Double.parseDouble(keyModel.longitude));
							}
						}
						if (connectionModel.bdAddrSource == ConnectionEnums.BDAddrSource._01_BRIDGE_BDADDRESS) {
							app.connectedModuleAddr = self.connectedKeyModel.module_bdaddr;
							if (self.connectedKeyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNone.value) {
								self.connectedKeyModel.bridge_bdaddr = connectionModel.bdAddress;
								self.connectedKeyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNormalGet.value;
								ILog.d("Calling update KeyModel MainKeyList 1959 " + self.connectedKeyModel.toString());
								self.updateKeyModel(self.connectedKeyModel);
							} else if (self.connectedKeyModel.bridge_bdaddr.isEmpty()) {
								self.connectedKeyModel.bridge_bdaddr = connectionModel.bdAddress;
								ILog.d("Calling update KeyModel MainKeyList 1964 " + self.connectedKeyModel.toString());
								self.updateKeyModel(self.connectedKeyModel);
							}

						}
						String bdaddrModel = SMManager.getInstance().getBDAddress();
						String data2 = String.format("%s%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), bdaddrModel, "01");
						protocolData = notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, null, data2, moduleAddr,
								self.connectedKeyModel);
						if (app.connected) {
							return null;
						} else {
							app.connectionMode = Define.SourceMode.SourceModeCentral;
							app.connected = true;
							app._70Connected = true;
							CommonUtils.playSound(self);
							CommonUtils.vibrate(self, 1000L);
							if (Define.RELEASE_PRODUCT == Define.ReleaseProduct.YALE_CHINA && !isNeedUpdateToSecureMode(self.connectedKeyModel.key_type)) {
								mAccelCurrent = 0;
								mAccelLast = 0;
								firstAccel = false;
								shaked = false;
								mAccel = 0;
								mSensorManager.registerListener(sensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
							}
							varifiedDate = new Date();
							runOnUiThread(new Runnable() {
								// [self.connectedKeyModel.lock_name]
								// will you like to open?
								// [Open] [Cancel]
								public void run() {
									boolean isBackground = isApplicationBroughtToBackground();
									ILog.d("App in Background : " + isBackground + " iAmShoing : " + iAmShoing + " app.lifeCycle : " + app.lifeCycle);
									if (isBackground) {
										app.lifeCycle = 0;
									}
									handler = new Handler();
									runnable = new Runnable() {
										@Override
										public void run() {
											if (openDialog != null) {
												try {
													openDialog.dismiss();
													if (mNotifyMgr != null) {
														mNotifyMgr.cancel(10);
													}
												} catch (Exception e) {
												}
											}
											if (app.connected) {
												protocolData = notifyLevel2Event(Events._B8_SUB_DISCONNECT, null, "", moduleAddr,
														self.connectedKeyModel);
											}
										}
									};
									if (rebootDialog != null && rebootDialog.isShowing()) {
										rebootDialog.dismiss();
									}
									ILog.e("BLENActivity.isAppWentToBg :" + isAppWentToBg + ", isBackground : " + isBackground);
									ILog.e("Current Module version " + Integer.parseInt(self.connectedKeyModel.key_type));
									if (isNeedUpdateToSecureMode(self.connectedKeyModel.key_type)) {
										if (self.connectedKeyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value
												|| self.connectedKeyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNone.value) {
											if (isAppWentToBg || isBackground) {
												handleNotification(111,
														getString(R.string.app_name), getString(R.string.sm_bridge_owner_alert), null);
											} else {
												View.OnClickListener onOK = new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														firmwareUpdateAlert.dismiss();
														goToActionView(self.connectedKeyModel);
													}
												};
												ILog.d("Showing update dialog");
												firmwareUpdateAlert = DialogManager.showOKDialog(app.getCurrentActivity(),
														R.string.alert_title_alert, getString(R.string.sm_bridge_owner_alert),
														onOK);
											}
										} else {
											if (isAppWentToBg || isBackground) {
												handleNotification(111,
														getString(R.string.app_name),
														getString(R.string.sm_bridge_not_owner_alert), null);
											} else {
												View.OnClickListener onOK = new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														firmwareUpdateAlert.dismiss();
													}
												};
												ILog.d("Showing update dialog");
												firmwareUpdateAlert = DialogManager.showOKDialog(self, R.string.alert_title_alert,
														getString(R.string.sm_bridge_not_owner_alert), onOK);

											}
										}

									} else {
										if (firmwareUpdateAlert != null && firmwareUpdateAlert.isShowing()) {
											firmwareUpdateAlert.dismiss();
										}
										if (isAppWentToBg || isBackground) {
											shownOpenPopup = true;
											ILog.e("Starting OPenActivity");
											wakeupScreen();
											String alertMsg = "[" + self.connectedKeyModel.lock_name + "] " + getString(R.string.will_you_like_to_open);
											Intent intentOpen = new Intent(getApplicationContext(), OpenActivity.class);
											intentOpen.putExtra("addr", moduleAddr);
											intentOpen.putExtra("msg", alertMsg);
											startActivity(intentOpen);
											Intent intent = new Intent(self, OpenNoti.class);
											intent.putExtra("addr", moduleAddr);
											PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
													PendingIntent.FLAG_ONE_SHOT);
											handleNotification(10, getString(R.string.app_name),
													getString(R.string.will_you_like_to_open), pIntent);
										} else if (iAmShoing && selectedKeyModel == null) {
											if (openDialog != null && openDialog.isShowing()) {
												openDialog.dismiss();
											}
											ILog.e("Showing Open Dialog");
											View.OnClickListener onOK = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													unregisterSensor();
													openDialog.dismiss();
													yesOpen(moduleAddr);
												}
											};
											View.OnClickListener onCancel = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													unregisterSensor();
													openDialog.dismiss();
													noOpen();
												}
											};
											String alertMsg = "[" + self.connectedKeyModel.lock_name + "] " + getString(R.string.will_you_like_to_open);
											openDialog = DialogManager.getOKCancelDialog(app.getCurrentActivity(),
													R.string.alert_title_alert, alertMsg, R.string.script_12_30, onOK,
													R.string.script_12_31, onCancel);
											try {
												openDialog.show();
												shownOpenPopup = true;
											} catch (Exception e) {
											}
										}
									}
								}

								private String getLockName(String address) {
									for (KeyModel keyModel : allKeys) {
										if (address.equalsIgnoreCase(keyModel.module_bdaddr)) {
											return keyModel.lock_name;
										}
									}
									return "";
								}
							});
							int modelVersion = Integer.parseInt(self.connectedKeyModel.key_type);
							if (modelVersion >= 24) {
								if (modelVersion >= 22 && (self.connectedKeyModel.moduleUniqueKey == null || self.connectedKeyModel.moduleUniqueKey
										.length() < 28)) {
									getModuleUniqueID(500);
								}
							} else {
								this.getModuleVersion(300);
							}
						}
						break;
					}
				}

				if (fm.data.stringVal.length() < 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (iAmShoing) {
								if (authFailDialog != null && authFailDialog.isShowing()) {
									authFailDialog.dismiss();
								}
								authFailDialog = DialogManager
										.showOKDialog(self, R.string.alert_title_alert, R.string.Authentication_fail);
							} else {
								if (mNotifyMgr == null) {
									mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								}
								mNotifyMgr.cancel(11);
								handleNotification(11, getString(R.string.app_name),
										getString(R.string.Authentication_fail), null);
							}
						}
					});
				}

				ILog.d("NO data");
				break;
			}

			case _72_SUB_AUTHENTICATION_EVENT: {
				if (fm.data.stringVal.length() < 4) {
					notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, Sources._A2_SOURCE_SMARTPHONE_NACK, "", moduleAddr);
					break;
				}
				int endIdx = fm.data.stringVal.length() - 4;
				String challenge = fm.data.stringVal.substring(0, endIdx);
				HexInt keyIdx = HexInt.initHexIntFromHexString(fm.data.stringVal.substring(endIdx, endIdx + 2));
				lockOutMode = HexInt.initHexIntFromHexString(fm.data.stringVal.substring(endIdx, endIdx + 2));
				if (keyIdx.intVal > 0) {
					DatabaseHelper dh = new DatabaseHelper(this.getApplicationContext());
					self.connectedKeyModel = dh.getKeyWithIndex(keyIdx.intVal);
					app.keyModelforBridgeAES = self.connectedKeyModel;
					dh.close();
					if (self.connectedKeyModel == null) {
						try {
							String resKey = EncryptionUtil.encodeCounterData(challenge, "0000000000000000");
							counterData = fm.data.stringVal;
							notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, null, resKey, moduleAddr);
						} catch (Exception ex) {
						}
					} else {
						try {
							String resKey = EncryptionUtil.encodeCounterData(challenge, self.connectedKeyModel.counter_keys);
							counterData = fm.data.stringVal;
							notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, null, resKey, moduleAddr);
						} catch (Exception ex) {
						}
					}
				} else {
					notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, Sources._A2_SOURCE_SMARTPHONE_NACK, "", moduleAddr);
				}
				break;
			}

			case _C1_HOLD_UI_SUB_EVENT: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View.OnClickListener onLeft = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stayConnectDialog.dismiss();
								notifyEvent(self, Events._C1_HOLD_UI_SUB_EVENT, null, 2, "00", moduleAddr, self.connectedKeyModel);
							}
						};
						View.OnClickListener onRight = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stayConnectDialog.dismiss();
								notifyEvent(self, Events._C1_HOLD_UI_SUB_EVENT, null, 2, "FF", moduleAddr, self.connectedKeyModel);
							}
						};
						if (stayConnectDialog != null) {
							stayConnectDialog.dismiss();
						}
						stayConnectDialog = DialogManager.getOKCancelDialog(app.getCurrentActivity(), R.string.alert_title_alert,
								R.string.disconnect_alert, R.string.script_12_30, onLeft, R.string.script_12_31, onRight);
						stayConnectDialog.show();
					}
				});
				break;
			}
			case _C2_ENTERING_REG_MODE_SUB_EVENT: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								final Dialog dialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert,
										R.string.enter_registration);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										dialog.dismiss();
									}
								}, 3000);
							}
						}, 2000);
					}
				});
				break;
			}

			case _C3_LONG_CONNECTION_SUB_EVENT: {
				if (!shownOpenPopup) {
					processLongConnectionAfterC3Event();
				} else {
					self.longConnectionExtendCount++;
					if (self.longConnectionExtendCount <= 2) {
						this.protocolData = notifyCommand(Events._11_GET_LOCK_STATUS, "", moduleAddr, self.connectedKeyModel);
					} else {
						processLongConnectionAfterC3Event();
					}

				}
				break;
			}

			case _30_ALARM_REPORT: {
				String alarmCode = fm.data.stringVal;
				if (alarmCode.length() > 4) {
					alarmCode = alarmCode.substring(0, 4);
				}
				boolean needToShowAlert = false;
				AlarmEnums alarmEnum = AlarmEnums.getAlarmType(alarmCode);
				this.protocolData = notifyLevel2Event(Events._30_ALARM_REPORT, null, "", moduleAddr, self.connectedKeyModel);

				if (alarmEnum == AlarmEnums._1901_RF_UNLOCK) {
					if (self.connectedKeyModel != null && self.connectedKeyModel.pushSending == 1) {
						bcPhoneBDArray = new ArrayList<String>();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Handler handlerAlarm = new Handler();
								handlerAlarm.postDelayed(new Runnable() {
									public void run() {

										for (String addr : bcPhoneBDArray) {
											ILog.d("Checking addr " + addr);
											ServerCallback scb = new ServerCallback() {
												@Override
												public void handleServerRequestFail(int code) {
													ILog.e("handleServerRequestFail");
												}

												@Override
												public void handleServerRequestCompleted(JsonObject response) {
													ILog.d("handleServerRequestCompleted : " + response.toString());
												}

												@Override
												public void handleHuraRequestCompleted(HuraResponseObject hro) {
												}
											};
											if (!addr.equalsIgnoreCase(sm.getBDAddress()))	{
												ILog.d("Sending push to " + addr);
												ServerUtils.sendNotification(scb, connectionModel.bdAddress, addr, self.connectedKeyModel.pushNickName);
											}
										}
									}
								}, 2000);
							}
						});

					}
				}
				switch (alarmEnum) {
				case _7000_MASTER_CODE_CHANGE:
					masterVarified = false;
					// falls through: a master code change is reported as well
				case _0900_ALARM_DEADBOLD_JAM_LOCKING:
				case _0901_ALARM_DEADBOLD_JAM_UNLOCKING:
				case _9A00_PERMANENT_UNLOCK:
				case _9B00_INNER_FORCE_LOCK_ENABLED:
				case _9C01_LOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
				case _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT:
				case _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN:
				case _A103_TAMPER_ALARM_INTRUSION_ALARM:
				case _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM:
				case _3000_LOCK_RESET_TO_FACTORY_DEFAULT:
				case _A701_ALARM_LOW_BATTERY:
				case _9C02_UNLOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
					needToShowAlert = true;
					break;

				default:
					break;
				}

				if (needToShowAlert) {
					showAlarmReport(alarmEnum, fm.data.stringVal);
				}
				break;
			}

			case _53_USER_CREDENTIAL_DELETED: {

				if (fm.data.stringVal.equalsIgnoreCase("ffff")) {
					KeyModel keyModel = null;
					String moduleAddress = connectionModel.bdAddress;
					for (KeyModel kModel : allKeys) {
						if (kModel.module_bdaddr.equalsIgnoreCase(moduleAddress)) {
							keyModel = kModel;
							break;
						}
					}
					if (keyModel != null && keyModel.key_id != null) {
						DatabaseHelper dbHelper = new DatabaseHelper(self);
						for (Credential cred : dbHelper.getAllCredentialsExceptBLE(keyModel.key_id)) {
							if (cred != null) {
								dbHelper.deleteCredential(cred);
							}
						}
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert,
									R.string.all_credential_deleted);
						}
					});
				}
				break;
			}
			case _B3_SUB_VERIFY_MASTER_PINCODE: {
				if (fm.data.stringVal.equalsIgnoreCase("00")) {
					masterVarified = true;
				} else {
					masterVarified = false;
				}
				break;
			}

			case _AF_SUB_BRIDGE_OPERATION_FAIL: {
				NProtocolEnums.BridgeFailEnum failReason = NProtocolEnums.BridgeFailEnum.getBridgeFailEnum(fm.data);
				int msg = 0;
				switch (failReason) {
				case _AF01_MODULE_NOT_FOUND:
					msg = R.string.bridge_fail_module_not_found;
					break;
				case _AF02_FAIL_TO_CONNECT:
				case _AF04_UNKNOWN_RESPONSE:
					msg = R.string.bridge_fail_connection;
					break;

				case _AF03_NOT_RESPONDING:
					msg = R.string.bridge_fail_no_response;
					break;

				case _AF05_BUSY:
					msg = R.string.bridge_fail_busy;
					break;
				case _AF06_DELETED_FROM_MODULE:
					msg = R.string.bridge_fail_deleted_from_module;
					break;
				case _AF07_MASTER_CONFIGURATION_MODE:
					msg = R.string.master_on_configuration;
				default:
					break;

				}
				if (msg != 0) {
					self.showOKDialogActivity(self, msg, 1);
				}

				break;
			}

			case _BA_SUB_MODULE_VERSION: {
				String version = fm.data.stringVal;
				if (version.length() > 4) {
					version = version.substring(0, 4);
				}
				int newVersion = Integer.parseInt(version);
				if (newVersion >= 24) {
					HexInt oldVersion = HexInt.initHexIntFromHexString(self.connectedKeyModel.key_type);
					if (oldVersion.intVal < newVersion) {
						sm.setModuleVersionBeforeFOTA(self.connectedKeyModel.moduleAddress, self.connectedKeyModel.key_type);
						self.connectedKeyModel.key_type = ""+newVersion;
						ILog.d("Calling update KeyModel MainKeyList 2447 " + self.connectedKeyModel.toString());
						this.updateKeyModel(self.connectedKeyModel);
						BridgeUtil.setUsingNewPack(true);
						// Stop the current scan, then scan again one second later
						scanLeDevice(false, 1, 10305);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scanLeDevice(true, 2, 1570);
							}
						}, 1000);
						if (self.connectedKeyModel.moduleUniqueKey == null || self.connectedKeyModel.moduleUniqueKey.length() < 28) {
							getModuleUniqueID(500);
						}

					}
				}

				break;
			}

			case _34_GET_TIME: {
				String sdf = new SimpleDateFormat("yyMMddHHmm").format(new Date());
				sdf = sdf + HexInt.initHexIntFromInt(2).hexVal;
				protocolData = notifyLevel2Event(Events._34_GET_TIME, null, sdf, moduleAddr, self.connectedKeyModel);
				break;
			}
			case _38_GET_TIME: {
				long timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;
				HexInt hexTime = HexInt.initHexIntFromLong(timestamp);
				String data2 = String.format("%s%s%s%s", hexTime.hexVal, "09", "00", "00");
				protocolData = notifyLevel2Event(Events._38_GET_TIME, null, data2, moduleAddr, self.connectedKeyModel);
				break;
			}

			case _10_LOCK_OPERATION: {
				unregisterSensor();
				break;
			}

			case _BC_SUB_MODULE_SAVED_BDADDRESSES: {
				if (fm.source == Sources._B1_SOURCE_MODULE_ACK) {
					return null;
				}
				int lenght = fm.data.stringVal.length();
				if (lenght >= 6) {
					String bdPhoneAddr = fm.data.stringVal.substring(6);
					self.bcPhoneBDArray.add(bdPhoneAddr);
					ILog.d("Phone Addr : " + bdPhoneAddr);
					if (bdPhoneAddr.equalsIgnoreCase(sm.getBDAddress())) {
						super.showProgress(self);
						updateSlotToDB(fm.data.stringVal.substring(4, 6));
						refreshList();
						hideProgress(self);
					}
				}
				break;
			}
			case _BE_SUB_MODULE_OTA_EVENT: {
				disconnectAll();
				break;
			}
			
			case _77_SUB_MODULE_UNIQUE_KEY_EVENT: {
				self.connectedKeyModel.moduleUniqueKey = fm.data.stringVal;
				ILog.d("Calling update KeyModel MainKeyList 2469 " + self.connectedKeyModel.toString());
				updateKeyModel(self.connectedKeyModel);
				protocolData = notifyCommand(Events._1B_GET_PRODUCT_DATA, "", self.connectedKeyModel.moduleAddress, self.connectedKeyModel);
				break;
			}
			
			case _1B_GET_PRODUCT_DATA: {
				self.connectedKeyModel.lock_info = fm.data.stringVal;
				ILog.d("Calling update KeyModel MainKeyList 2475 " + self.connectedKeyModel.toString());
				updateKeyModel(self.connectedKeyModel);
				break;
			}

			}
		}
		return protocolData;
	}


}
