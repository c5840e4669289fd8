/*
 * Registers the phone with a Bluetooth LE module. setupBluetooth binds BluetoothLeServiceReg and
 * registers a broadcast receiver; once the service connects, a scan and a timeout timer start, and
 * the scan callback connects to the first matching device that advertises a registration mode.
 * From then on, service broadcasts drive the flow: service discovery enables notifications, the
 * descriptor write sends the opening frame, and each notification goes to handleProtocolData
 * directly or, in secure mode, through frame reassembly, an ECDH key exchange and AES-wrapped
 * replies. The provision event ends it by saving the key, storing a session key, showing the
 * completion view and notifying the server.
 */
package com.alneza.blen.activities.reg;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvimex.helper.ServerUtilsHelper;
import com.google.gson.JsonObject;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.database.Location;
import com.alneza.blen.le.BluetoothLeServiceReg;
import com.alneza.blen.push.PushManager;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SDData;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.SKData;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.SecurityModel;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.AdvertisingData;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.ConnectionDataModel;
import com.quavirex.nprotocol.ConnectionEnums;
import com.quavirex.nprotocol.EncryptionUtil;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.PreAuthentication;
import com.quavirex.nprotocol.Sources;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * All registration state lives in fields shared by the scan callback, the broadcast receiver and
 * the timers, so each handler relies on values an earlier step left behind. regMain must be set
 * before any data arrives, because frame counters, lock name, picture and location are read from
 * it.
 */
public class FragementReg8 extends Fragment {

	/**
	 * Owning registration activity, assigned from outside. notifyEvent and notifyLevel2Event take
	 * the frame counter from it, and insertToDB reads the lock name, selected picture and location
	 * from it.
	 */
	public ActivityRegistrationMain regMain;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mLEScanner;
	private boolean mScanning;
	BluetoothDevice btClient;
	private String mDeviceAddress;
	/**
	 * Characteristic found during service discovery. writeRequest writes every outgoing frame to
	 * it, so a write attempted before discovery ends up in writeRequest's catch and returns false.
	 */
	BluetoothGattCharacteristic charFFE1;
	/**
	 * Set when a connect is issued so further scan results are ignored; scanLeDevice(true) clears
	 * it again when scanning restarts after a failure.
	 */
	private boolean connecting;
	private boolean mConnected;
	/**
	 * In the older protocol the first notification carries version info and is decoded without a
	 * key. A connection failure resets this so the next connection starts over.
	 */
	private boolean firstEvent = true;
	protected boolean registeredGattReceiver;
	private boolean regModeFinish;
	/**
	 * Key index as a HexInt, echoed back in the provision acknowledgement.
	 */
	HexInt _73AckData;
	private int count;
	/**
	 * Counter value taken from the authentication event. Later old-mode frames are decrypted with
	 * a key derived from it, and level-2 replies are encrypted with that key.
	 */
	private String counterData;
	/**
	 * Index given to the new key: one more than the highest stored index, or 1 when no keys are
	 * stored; computed in onCreateView.
	 */
	private int keyIndex;
	private String regSlotNumber;

	/**
	 * Counts secure frames received for the message in progress; reset to zero when a frame whose
	 * number equals the total arrives.
	 */
	private int gotCount;
	/**
	 * Fires after Define.REG_TIMEOUT to abort registration; cancelled at the provision event and
	 * in onDestroy.
	 */
	private Timer scanTimer;
	private SMManager sm;
	private FragementReg8 self;
	/**
	 * Key record built or loaded by insertToDB. The provision step reads its key_type, so
	 * insertToDB must already have run at the connection event.
	 */
	private KeyModel regKeyModel;

	private String moduleUniqueID = "";
	private String lockProductID = "";
	private String lockProtocolVersion = "";

	/**
	 * Parsed from the connection event; supplies the module address and registration count for
	 * database lookups and server requests. It stays null until that event, which the timeout task
	 * checks before deleting a stored key.
	 */
	private ConnectionDataModel connectionModel;
	/**
	 * Set at provisioning so that a later connection failure no longer restarts the scan.
	 */
	private boolean doneRegistration;
	private AdvertisingData avtData;
	/**
	 * Chosen from the advertising mode. When true, every payload travels inside FrameModelSecure
	 * packets and protocol replies are returned instead of written directly.
	 */
	private boolean newSecureMode = false;
	/**
	 * Hex chunks of the module's public key accumulate here across packets; it is cleared once the
	 * last packet has been handled, and the completed key stays in backupModulePublicKey for
	 * storage at provisioning.
	 */
	private String modulePublicKey = "";
	private String backupModulePublicKey = "";
	/**
	 * Collects application-event payload chunks until the last packet of the message arrives.
	 */
	private String currentProtocolData = "";
	private boolean alreadyRegisteredShowing;
	private boolean ecdhDone;

	/* Handling SM */
	public static final int PACKET_TIMEOUT = 500;
	/**
	 * Holds the phone's ECDH key pair and the keys derived from the module's public key. It is
	 * created when the module reports registration mode, and its ekc encrypts every secure frame
	 * except public keys, their acknowledgements and NACKs.
	 */
	private SecurityModel securityModel;
	/**
	 * Secure frames of the message being received, in arrival order; set to null after each
	 * complete message or error.
	 */
	private ArrayList<FrameModelSecure> receivedModelList;
	/**
	 * Outgoing queue. Only the head is written; each ACTION_WRITE_DATA broadcast removes it and
	 * sends the next one.
	 */
	private ArrayList<FrameModelSecure> modelListToBeSent;
	/**
	 * Copy of the last public-key, acknowledgement or application message, resent whole when the
	 * module reports a missing frame.
	 */
	private ArrayList<FrameModelSecure> backupModelList;

	/**
	 * Completion view shown after provisioning; tapping it closes the activity.
	 */
	private RelativeLayout imageComplete;

	Dialog alradyDialog;
	Dialog doneDialog;

	// Code to manage Service lifecycle.
	protected BluetoothLeServiceReg mBluetoothLeServiceReg;

	/**
	 * Bound by setupBluetooth. Scanning starts only here, because connect calls in the scan
	 * callback need mBluetoothLeServiceReg.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ILog.i("onServiceConnectedReg");

			mBluetoothLeServiceReg = ((BluetoothLeServiceReg.LocalBinder) service).getService();
			if (!mBluetoothLeServiceReg.initialize()) {
				ILog.e("Unable to initialize Bluetooth");
				getActivity().finish();
			}

			// Start scanning once the service is ready; give up after one minute.
			scanLeDevice(true);
			// If registration is still running after Define.REG_TIMEOUT, the task stops the scan,
			// deletes any key already stored for the module, and shows an alert whose dismissal
			// closes the activity. The provision event cancels this timer so a finished key is not
			// deleted.
			scanTimer = new Timer();
			scanTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					scanLeDevice(false);
					// connectionModel is null when no module answered, and then there is nothing
					// in the database to remove.
					if (connectionModel != null) {
						DatabaseHelper db = new DatabaseHelper(getContext());
						KeyModel deleteKey = db.getKey(connectionModel.bdAddress);
						if (deleteKey != null) {
							db.deleteKey(deleteKey);
						}
						db.close();
					}

					// The task runs on the timer's own thread, so the activity may already be
					// gone, and the dialog has to be created on the UI thread.
					final FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Dialog dialog = DialogManager.showOKDialog(getActivity(), R.string.script_alert_72, R.string.script_9_14_1);
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(DialogInterface dialog) {
										getActivity().finish();
									}
								});
							}
						});
					}
				}
			}, Define.REG_TIMEOUT);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so that later code sees there is no service; callers that dereference it
			// catch the resulting exception.
			mBluetoothLeServiceReg = null;
			ILog.i("onServiceDisconnected");
		}
	};

	//	 Device scan callback.
	private boolean handlingOne = false;
	/**
	 * Scan results arrive with no filter; this callback does all of the matching.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice btDevice = result.getDevice();

			// Only devices advertising this exact name, compared ignoring case, are considered.
			if (btDevice.getName() == null || !btDevice.getName().equalsIgnoreCase("iRe_PK")) {
				return;
			}

			// handlingOne stops overlapping callbacks from handling two results at once, and
			// connecting stops new results once a connect has been issued.
			if (handlingOne) {
				return;
			} else if (connecting) {
				return;
			}
			handlingOne = true;

			ILog.v(btDevice.getName() + " : " + btDevice.getAddress());

			ScanRecord sr = result.getScanRecord();
			List<ParcelUuid> puuids = sr.getServiceUuids();

			// The first advertised service UUID carries the advertising data, so results without
			// service UUIDs are skipped.
			if (puuids != null && puuids.size() > 0) {
				avtData = AdvertisingData.getAdvertisingData(puuids.get(0).getUuid().toString(), btDevice.getName());
				ILog.v("AVT Data : " + puuids.get(0).getUuid().toString() + " : " + avtData.toString());

				if (puuids.get(0).getUuid().toString().equalsIgnoreCase("ffe0E666-3933-1376-0000-000000000000")) {
					ILog.v("Advt : " + result.toString());
					result.getScanRecord().getManufacturerSpecificData();
				}
				// Only the two registration advertising modes lead to a connection; the newer one
				// also switches on secure framing.
				if (avtData.mode == AdvertisingData.PhoneAvtMode._12_PACK_REG_AVTMODE || avtData.mode == AdvertisingData.PhoneAvtMode._02_OLD_PACK_REG_AVTMODE) {
					ILog.i(avtData.toString());

					// The scan stops before connecting, so the rest of the flow deals with this
					// one device.
					scanLeDevice(false);

					if (avtData.mode == AdvertisingData.PhoneAvtMode._12_PACK_REG_AVTMODE) {
						newSecureMode = true;
					}

					// Once a module of version 0x22 or later has been registered, insertToDB sets
					// this flag, and from then on older modules are refused with a dialog that
					// closes the activity.
					if (BridgeUtil.isUsingNewPack()) {
						if (avtData.moduleVersion.intVal >= 0x22) {
							if (!connecting) {
								connecting = true;
								mDeviceAddress = btDevice.getAddress();
								mBluetoothLeServiceReg.connect(mDeviceAddress);
							}
						} else {
							Dialog dialog = DialogManager.showOKDialog(getActivity(), R.string.alert_title_alert, R.string.old_module_cant_be_register);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									getActivity().finish();
								}
							});
						}
					} else {
						if (!connecting) {
							connecting = true;
							mDeviceAddress = btDevice.getAddress();
							mBluetoothLeServiceReg.connect(mDeviceAddress);
						}
					}
				}
			}
			// Reset for every result, whether it matched or not, so the next result is examined.
			handlingOne = false;
		}

	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	//This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// These action strings must match the ones registered in setupBluetooth, or the
			// broadcast is never delivered here.
			final String action = intent.getAction();
			// After a failed connection the GATT client is torn down and, unless provisioning is
			// done, scanning restarts after one second; this scan clears connecting so a device
			// can be picked again.
			if ("com.fenteno.china.reg.ACTION_GATT_CONNECTION_FAIL".equals(action)) {
				ILog.e("ACTION_GATT_CONNECTION_FAIL: " + intent.getStringExtra("addr"));
				if (mBluetoothLeServiceReg != null) {
					mBluetoothLeServiceReg.disconnect();
					mBluetoothLeServiceReg.close();
					if (!doneRegistration) {

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								scanLeDevice(true);
							}
						}, 1000);
					}
				}
				firstEvent = true;
			}
			if ("com.fenteno.china.reg.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				ILog.i("ACTION_GATT_CONNECTED");
			} else if ("com.fenteno.china.reg.ACTION_GATT_DISCONNECTED".equals(action)) {
				mConnected = false;
				ILog.e("ACTION_GATT_DISCONNECTED");
				// Unless regModeFinish is set, a dropped link is closed and the same address is
				// reconnected after 500 ms; exceptions, such as a service that is already gone,
				// are ignored.
				if (!regModeFinish) {
					try {
						mBluetoothLeServiceReg.close();
					} catch (Exception e) {
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								mBluetoothLeServiceReg.connect(mDeviceAddress);
							} catch (Exception e) {
							}
						}
					}, 500);
				}
			} else if ("com.fenteno.china.reg.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				ILog.i("ACTION_GATT_SERVICES_DISCOVERED");
				// Only the one service and characteristic with these UUIDs are used; the loop
				// stops after the matching service.
				List<BluetoothGattService> gattServices = mBluetoothLeServiceReg.getSupportedGattServices();
				for (BluetoothGattService gservice : gattServices) {
					ILog.i("Gatt UUID : " + gservice.getUuid().toString());
					if (gservice.getUuid().toString().equalsIgnoreCase("687affe0-ec41-482e-87d9-d05230c28f42")) {
						List<BluetoothGattCharacteristic> gcharas = gservice.getCharacteristics();
						for (BluetoothGattCharacteristic gchara : gcharas) {
							if (gchara.getUuid().toString().equalsIgnoreCase("687AFFE1-EC41-482E-87D9-D05230C28F42")) {
								ILog.i("Char UUID : " + gchara.getUuid().toString());
								charFFE1 = gchara;

								// Notifications are enabled locally and by writing the client
								// configuration descriptor. That write's completion arrives as
								// ACTION_WRITE_DESCRIPTOR, which starts the exchange.
								mBluetoothLeServiceReg.mBluetoothGatt.setCharacteristicNotification(charFFE1, true);
								BluetoothGattDescriptor descriptor = gchara.getDescriptor(UUID.fromString(BluetoothLeServiceReg.CLIENT_CHARACTERISTIC_CONFIG));
								if (descriptor != null) {
									ILog.i("ENABLE_NOTIFICATION");
									descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
									mBluetoothLeServiceReg.mBluetoothGatt.writeDescriptor(descriptor);
								}
								ILog.d("Permissions " + charFFE1.getPermissions() + " Properties : " + charFFE1.getProperties());
							}
						}
						break;
					}
				}
			} else if ("com.fenteno.china.reg.ACTION_DATA_AVAILABLE".equals(action)) {
				String hexData = intent.getStringExtra("com.fenteno.china.reg.EXTRA_DATA");

				ILog.d("ACTION_DATA_AVAILABLE : " + hexData);
				// The mode fixed at scan time decides how each notification is decoded. In old
				// mode the reply is already written inside handleProtocolData, so its return value
				// is not needed here.
				if (newSecureMode) {
					handleSecureData(hexData);
				} else {
					handleProtocolData(hexData);
				}
			} else if ("com.fenteno.china.reg.ACTION_READ_RSSI".equals(action)) {
				ILog.i("ACTION_READ_RSSI");
			} else if ("com.fenteno.china.reg.ACTION_WRITE_DATA".equals(action)) {
				ILog.i("ACTION_WRITE_DATA : " + intent.getStringExtra("com.fenteno.china.reg.EXTRA_DATA"));

				// A confirmed write means the head of the queue was sent, so it is dropped and the
				// next packet goes out. Multi-packet messages therefore leave one write at a time.
				if (modelListToBeSent != null && modelListToBeSent.size() > 0) {
					/* Remove the 0-th element */
					modelListToBeSent.remove(0);

					/* Send remaining list now */
					if (modelListToBeSent.size() > 0) {
						notifySecureEvent();
					}
				}
			} else if ("com.fenteno.china.reg.ACTION_WRITE_DESCRIPTOR".equals(action)) {
				ILog.i("ACTION_WRITE_DESCRIPTOR : " + intent.getStringExtra("com.fenteno.china.reg.EXTRA_DATA"));
				// Opening frame: a pre-authentication prefix followed by the phone's address. The
				// prefix differs between old and secure mode, matching the advertising mode seen
				// at scan time.
				String writeHexString = "000002" + sm.getBDAddress();
				if (newSecureMode) {
					writeHexString = "000012" + sm.getBDAddress();
				}
				writeRequest(writeHexString);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// keyIndex is fixed once when the view is created; for example, stored keys with a highest
		// index of 3 give 4.
		View v = inflater.inflate(R.layout.fragement_reg8, container, false);

		sm = SMManager.getInstance(getActivity().getApplicationContext());
		DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

		ArrayList<KeyModel> savedKeys = databaseHelper.getAllKeys();
		if (savedKeys != null && savedKeys.size() > 0) {
			KeyModel maxKey = databaseHelper.getMaxKeyIndexKey();
			// When keys exist but no maximum is found, the index falls back to 0, giving a
			// keyIndex of 1.
			int maxIndex = maxKey == null ? 0 : maxKey.key_index;
			keyIndex = maxIndex + 1;
		} else {
			keyIndex = 1;
		}
		databaseHelper.close();

		self = this;

		imageComplete = (RelativeLayout) v.findViewById(R.id.imageComplete);
		imageComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		return v;
	}

	// INV : Call BluetoothManager
	public void setupBluetooth() {
		// Registration needs an enabled adapter and an internet connection; when either is
		// missing, a dialog closes the activity and nothing is bound or registered.
		bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled())) {
			Dialog dialog = DialogManager.showOKDialog(getActivity(), R.string.alert_title_alert, R.string.bluetooth_off_for_forground);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					getActivity().finish();
				}
			});
			return;
		} else {
			if (!CommonUtils.isConnectToInternet(getContext())) {
				Dialog dialog = DialogManager.showOKDialog(getActivity(), R.string.alert_title_alert, R.string.no_internet_alert);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						getActivity().finish();
					}
				});
				return;
			}
			Intent gattServiceIntent = new Intent(getActivity().getApplicationContext(), BluetoothLeServiceReg.class);

			getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fenteno.china.reg.ACTION_GATT_CONNECTED");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_GATT_CONNECTION_FAIL");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_DATA_AVAILABLE");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_GATT_SERVICES_DISCOVERED");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_READ_RSSI");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_WRITE_DATA");
			intentFilter.addAction("com.fenteno.china.reg.ACTION_WRITE_DESCRIPTOR");

			getActivity().registerReceiver(mGattUpdateReceiver, intentFilter);
			// The flag lets onDestroy unregister only a receiver that was registered.
			registeredGattReceiver = true;
		}
	}

	/* STEP01 : Start Scan for Register */
	private void scanLeDevice(final boolean enable) {
		// With no adapter, set only by setupBluetooth, the call does nothing. The scanner is
		// fetched once and reused for later start and stop calls.
		if (mBluetoothAdapter == null) {
			return;
		}
		if(mLEScanner == null)
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (enable) {
			connecting = false;
			ILog.e("Start Scan");
			ScanSettings scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			// Starting a scan clears connecting, so a retried scan can connect to a device again.
			mLEScanner.startScan(null, scanSettings, mScanCallback);
		} else {
			try {
				// Stopping can throw when Bluetooth is off or the scan was never started; the
				// error is only logged.
				mLEScanner.stopScan(mScanCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStop() {
		// Removes the pending auto-close of the completion view and stops any scan while the
		// fragment is not visible.
		super.onStop();

		completeHandler.removeCallbacks(completeRunnable);
		scanLeDevice(false);
	}


	@Override
	public void onDestroy() {
		// Cancelling the timer prevents the timeout task from deleting a key or showing a dialog
		// after the fragment is gone.
		super.onDestroy();
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		// Unregister Broadcast

		if (registeredGattReceiver) {
			try {
				getActivity().unregisterReceiver(mGattUpdateReceiver);
			} catch (Exception e) {
				ILog.e("unregisterReceiver" + e.getMessage());
			}
		}

		//Unbind Service
		if (mServiceConnection != null) {
			try {
				// unbindService throws when the connection was never bound, for example after
				// setupBluetooth returned early; the exception is ignored.
				getActivity().unbindService(mServiceConnection);
			} catch (Exception e) {

			}
		}
	}


	/**
	 * Frames starting with two zero bytes are pre-authentication frames, whose type sits in hex
	 * characters 4 to 6. Every other frame is a numbered secure packet, parsed with securityModel
	 * and collected until the message is complete.
	 */
	private void handleSecureData(String hexData) {
		ILog.d("handleSecureData : " + hexData);

		if (hexData.startsWith("0000")) {
			/* Pre-Authentication frame */
			PreAuthentication preAuthenticationType = PreAuthentication.getPreAuthenticationType(hexData.substring(4, 6));
			if (hexData.length() > 6) {
				hexData.substring(6).toUpperCase();
			}

			// Registration mode starts the key exchange: a fresh ECDH pair is made, and its
			// encoded public key is split into type-06 packets and sent unencrypted, with a copy
			// kept for resending.
			if (preAuthenticationType == PreAuthentication._12_PREAUTH_REGISTRATION_MODE) {
				/* Generate ECDH for new lock */
				securityModel = SecurityModel.initSecurityModel(null, null, false);

				//DataToBeSend : own public key, hex encoded
				String dataToBeNotified = CommonUtils.toHexString(securityModel.keyPair.getPublic().getEncoded());
				ILog.d("DataToBeSend : " + dataToBeNotified);

				modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(dataToBeNotified, FrameModelSecure.PacketType._06_PT_PUBLIC_KEY_REGMODE);
				backupModelList = new ArrayList<FrameModelSecure>(modelListToBeSent);

				for (int index = 0; index < modelListToBeSent.size(); index++) {
					ILog.d(modelListToBeSent.get(index).printModel());
				}

				// INV : Send Notification for Client Pub Key
				notifySecureEvent();
			}
		} else {
			FrameModelSecure frameModelSecure = FrameModelSecure.parseMessageData(hexData, securityModel, false, false);
			ILog.d(frameModelSecure.printModel());

			if (receivedModelList == null) {
				receivedModelList = new ArrayList<FrameModelSecure>();
			}

			receivedModelList.add(frameModelSecure);
			gotCount++;

			// At the last packet the count decides the outcome. For example, with three packets
			// where packet 2 is lost, gotCount is 2 when packet 3 arrives, so a missing-frame NACK
			// is sent and the partial message is dropped.
			if (frameModelSecure.totalPacketCount == frameModelSecure.currentPacketNumber) {
				if (gotCount == frameModelSecure.totalPacketCount) {
					/* Got All frames */
					/* Check for error */
					FrameModelSecure.NACKType nackType = SecureProtocolUtils.checkForError(receivedModelList);
					if (nackType != FrameModelSecure.NACKType._FF_NO_ERROR) {
						FrameModelSecure temp = receivedModelList.get(0);

						// Errors in public-key acknowledgements are not answered with a NACK; the
						// message is simply discarded.
						if (!(temp.packetType == FrameModelSecure.PacketType._02_PT_PUBLIC_KEY_ACK || temp.packetType == FrameModelSecure.PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE)) {
							sendNACK(nackType);
						}
						receivedModelList = null;
					} else {
						/* No Error. Handle SM */
						handleSecureModelList();
						receivedModelList = null;
					}
				} else {
					/* Missing frame. Need to send NACK */
					FrameModelSecure.NACKType nackType = FrameModelSecure.NACKType._03_NACK_MISSING_FRAME;
					sendNACK(nackType);
					receivedModelList = null;
				}
				gotCount = 0;
				ILog.e("Removed PacketTimer, fot all");
				packetHandler.removeCallbacks(packetRunner);
			} else if (frameModelSecure.currentPacketNumber < frameModelSecure.totalPacketCount) {
				ILog.e("Removed PacketTimer, restart again");
				packetHandler.removeCallbacks(packetRunner);
				ILog.e("Restart PacketTimer");
				packetHandler.postDelayed(packetRunner, PACKET_TIMEOUT);
			}
		}
	}

	/**
	 * Replaces the outgoing queue with NACK packets carrying the NACK type, sent unencrypted.
	 * backupModelList is left untouched, so a later resend still repeats the last real message.
	 */
	public void sendNACK(FrameModelSecure.NACKType nackType) {
		String hexData = nackType.type;
		ILog.e("Sending NACK : " + nackType.name());
		modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(hexData, FrameModelSecure.PacketType._10_PT_NACK);
		notifySecureEvent();
	}

	/**
	 * Handles each packet of a complete, error-free message in order; packet handlers that collect
	 * chunks act only on the final packet.
	 */
	public void handleSecureModelList() {
		for (FrameModelSecure model : receivedModelList) {
			handleSecureModel(model);
		}
	}

	private void handleSecureModel(FrameModelSecure model) {
		switch (model.packetType) {
			case _06_PT_PUBLIC_KEY_REGMODE:
				/* Received Lock Public Key. */
				modulePublicKey += model.userData.validData;
				if (model.totalPacketCount == model.currentPacketNumber) {
					/* After completing Moduke Public Key, send ACK */
					//Check for model pk
					String hexEKc = "01";
					// A 32-byte key (64 hex characters) derives the session keys and is answered
					// with "01"; any other length is answered with "02" and derives nothing.
					if ((modulePublicKey.length() / 2) == 32) {
						securityModel.calculateSKc_EKc(modulePublicKey, "0000000000000000");
						backupModulePublicKey = modulePublicKey;
					} else {
						hexEKc = "02";
					}
					modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(hexEKc, FrameModelSecure.PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE);
					backupModelList = new ArrayList<FrameModelSecure>(modelListToBeSent);
					notifySecureEvent();
					ecdhDone = true;
					modulePublicKey = "";
				}
				break;
			case _07_PT_PUBLIC_KEY_ACK_REGMODE:
				ILog.d("_07_PT_PUBLIC_KEY_ACK_REGMODE received : " + model.userData.validData);
				//Nothing to do
				break;
			// Application events carry a protocol frame split over packets. The reassembled frame
			// goes to handleProtocolData, whose returned reply is wrapped in type-05 packets, sent
			// encrypted with ekc, and kept for resending.
			case _05_PT_APPLICATION_EVENT:
				/* Got data from lock */
				currentProtocolData += model.userData.validData;
				if (model.currentPacketNumber == model.totalPacketCount) {
					String response = handleProtocolData(currentProtocolData);
					modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(response, FrameModelSecure.PacketType._05_PT_APPLICATION_EVENT);
					backupModelList = new ArrayList<FrameModelSecure>(modelListToBeSent);
					notifySecureEvent();
					currentProtocolData = "";
				}
				break;
			// Only a missing-frame NACK triggers a resend of the whole last message; other NACK
			// types are just logged.
			case _10_PT_NACK: {
				/* Got NACK from module */
				String data = model.userData.validData;
				FrameModelSecure.NACKType nackType = FrameModelSecure.NACKType.getNACKType(data);
				ILog.e("_10_PT_NACK : " + data);
				switch (nackType) {
					case _03_NACK_MISSING_FRAME:
						modelListToBeSent = new ArrayList<FrameModelSecure>(backupModelList);
						ILog.e("_03_NACK_MISSING_FRAME need to send again : " + modelListToBeSent);
						notifySecureEvent();
						break;
					default:
						break;
				}
			}
			break;
			default:
				ILog.e("Unknown Event : " + model.toString());
				break;
		}
	}


	/**
	 * Decodes one protocol frame and answers it. In secure mode the frame needs no key and the
	 * reply string is returned for secure wrapping. In old mode the first frame is keyless, later
	 * frames use the key derived from counterData, and the reply is written inside notifyEvent or
	 * notifyLevel2Event. Events not handled here return an empty string.
	 */
	private String handleProtocolData(String receivedDataValue) {
		ILog.d("Data Avail Value : " + receivedDataValue);

		FrameModel model = null;

		if (newSecureMode) {
			model = new FrameModel(receivedDataValue);
		} else {
			if (firstEvent) {
				// First Event, Version Info
				firstEvent = false;
				model = new FrameModel(receivedDataValue, null);
			} else {
				HexInt key = EncryptionUtil.generateKeyHexFromCounter(counterData);
				model = new FrameModel(receivedDataValue, key);
			}
		}

		ILog.d("handleProtocolData Event : " + model.toString());

		String writeHexString = "";
		switch (model.event) {
			case _70_SUB_CONNECTION_EVENT: {
				// The connection event must carry more than one byte of data. It records the
				// module address and registration count, answers with the phone address marked as
				// the phone source, and creates or updates the key record with empty counter keys.
				if (model.data.stringVal.length() > 2) {
					connectionModel = new ConnectionDataModel(model.data.stringVal);

					String phoneAddress = sm.getBDAddress();
					phoneAddress = String.format("%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), phoneAddress);
				/* Send Phone Address */
					writeHexString = notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, phoneAddress);
					insertToDB(null);

					// A registration count of zero triggers a server request with mode 3006 for
					// this module address; a failure only shows a dialog, and registration
					// continues.
					if (connectionModel.regCount.intVal == 0) {
						ILog.d("Uploading to server");
						final ArrayList<NameValuePair> nameValue = new ArrayList<NameValuePair>();
						nameValue.add(new BasicNameValuePair("mode", "3006"));
						nameValue.add(new BasicNameValuePair("blenModuleAddr", connectionModel.bdAddress + ""));
						ServerUtils.requestServer(nameValue, new ServerCallback() {

							@Override
							public void handleServerRequestFail(int responseCode) {
								DialogManager.showOKDialog(getActivity(), R.string.script_alert_72, R.string.server_time_out);
							}

							@Override
							public void handleServerRequestCompleted(JsonObject resultObject) {
								ILog.d("Uploaded FCM successfully");
							}

							@Override
							public void handleHuraRequestCompleted(HuraResponseObject responseObject) {

							}
						});
					}
				} else {
					ILog.d("NO data");
				}
			}
			break;
			case _77_SUB_MODULE_UNIQUE_KEY_EVENT: {
				ILog.d("Got ModuleUniqueID : " + model.data.stringVal.toUpperCase());
				// Stored in upper case and saved with the key record by insertToDB at
				// provisioning; the acknowledgement carries no data.
				self.moduleUniqueID = model.data.stringVal.toUpperCase();
				writeHexString = self.notifyLevel2Event(Events._77_SUB_MODULE_UNIQUE_KEY_EVENT, "");
			}
			break;
			case _78_SUB_LOCK_PRODUCT_ID_EVENT: {
				self.lockProductID = model.data.stringVal.toUpperCase();
				writeHexString = self.notifyLevel2Event(Events._78_SUB_LOCK_PRODUCT_ID_EVENT, "");
			}
			break;
			case _79_SUB_LOCK_PROTOCOL_VERSION: {
				// The first four characters are parsed as a decimal number, so "0102" becomes
				// "102". The reply carries the app version with its dots removed and one zero
				// added when it is shorter than four characters, so "1.2.3" becomes "0123",
				// followed by 24 zeros.
				if (model.data.stringVal.length() >= 4) {
					String temp = model.data.stringVal.substring(0, 4);
					self.lockProtocolVersion = (Integer.parseInt(temp)) + "";

					String appVersion = null;
					try {
						PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

						appVersion = packageInfo.versionName.replace(".", "");
						if (appVersion.length() < 4) {
							appVersion = "0" + appVersion;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (appVersion == null) {
						writeHexString = self.notifyLevel2Event(Events._79_SUB_LOCK_PROTOCOL_VERSION, "0000000000000000000000000000");
					} else {
						writeHexString = self.notifyLevel2Event(Events._79_SUB_LOCK_PROTOCOL_VERSION, appVersion + "000000000000000000000000");
					}
				}
			}
			break;
			case _34_GET_TIME: /* Request Get Time */ {
				// Local time as ten digits, from two-digit year down to minute, followed by the
				// hex form of 2.
				String timeString = new SimpleDateFormat("yyMMddHHmm").format(new Date());
				HexInt hexInt = HexInt.initHexIntFromInt(Integer.parseInt("2"));
				String dataString = String.format("%s%s", timeString, hexInt.hexVal);
				writeHexString = notifyLevel2Event(Events._34_GET_TIME, dataString);
			}
			break;
			case _38_GET_TIME: /* Request Get UTC Time */ {
				/* Checking for GMT */
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				long utcTime = calendar.getTimeInMillis() / 1000;

				HexInt utcHexInt = HexInt.initHexIntFromLong(utcTime);
				String dataString = String.format("%s%s%s%s", utcHexInt.hexVal, "09", "00", "00");

				/* Not changing security keys */
				writeHexString = notifyLevel2Event(Events._38_GET_TIME, dataString);
			}
			break;
			case _72_SUB_AUTHENTICATION_EVENT: {
				// The counter is kept because later old-mode frames and level-2 replies derive
				// their key from it. The counter data is encoded with the frame's key and sent
				// through notifyEvent, the single-layer path.
				counterData = model.data.stringVal;
				ILog.d("Data to e encoded : " + model.data.stringVal + " : " + model.frameKey.hexVal);
				String data = null;
				try {
					data = EncryptionUtil.encodeCounterDataForRegistration(model.data.stringVal, model.frameKey.hexVal);
					SDData secureData = new SDData(Events._72_SUB_AUTHENTICATION_EVENT, data, 500);
					writeHexString = notifyEvent(secureData.getEvent(), secureData.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			case _73_SUB_PROVISION_EVENT: {
				// Cancelling the timeout here keeps the timer from deleting the key that is about
				// to be saved. The acknowledgement carries the key index followed by a fixed byte.
				scanTimer.cancel();
				_73AckData = HexInt.initHexIntFromInt(keyIndex);
				sm.setBooleanForKey(connectionModel.bdAddress.toUpperCase(), false);
				writeHexString = notifyLevel2Event(Events._73_SUB_PROVISION_EVENT, String.format("%s10", _73AckData.hexVal));
				doneRegistration = true;

				// The last six hex characters (three bytes) mark a duplicate registration, and the
				// rest is the key data. Any value other than "000000" shows the already-registered
				// dialog, which closes the activity when dismissed, while the key is still saved
				// below.
				String keyEncodedData = model.data.stringVal.substring(0, model.data.stringVal.length() - 6);

				String duplicateBytes = model.data.stringVal.substring(model.data.stringVal.length() - 6, model.data.stringVal.length());
				ILog.d("Duplicate bytes : " + duplicateBytes);
				if (!duplicateBytes.equalsIgnoreCase("000000")) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alreadyRegisteredShowing = true;
							alradyDialog = DialogManager.showOKDialog(getActivity(), R.string.script_alert_72, R.string.already_registered_phone);
							alradyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									alradyDialog.dismiss();
									getActivity().finish();
								}
							});
						}
					});
				}

				int moduleVersion = Integer.parseInt(regKeyModel.key_type, 16);
				// The connection event already inserted the record, so this normally takes
				// insertToDB's update path and stores the key data.
				insertToDB(keyEncodedData);

				// Secure mode stores the ECDH-derived skc under the module address plus "SKr" and
				// records the module's public key. The old protocol stores a default key generated
				// from the key record and marks the default as in use.
				if (newSecureMode) {
					sm.clearAllSKForModule(mDeviceAddress);

					String keyAlias = mDeviceAddress + "SKr";
					SKData skData = SecureProtocolUtils.storeSKToKeyStore(CommonUtils.toHexString(securityModel.skc), keyAlias);

					sm.setLastPublicKey(mDeviceAddress, backupModulePublicKey);
					sm.storeSK(skData);
					sm.setDefaultSKUsing(false, mDeviceAddress);
				} else {
					String keyAlias = mDeviceAddress + "SKr";
					try {
						SKData skData = SecureProtocolUtils.storeSKToKeyStore(SecureProtocolUtils.generateDefaultSK(regKeyModel, sm), keyAlias);
						sm.storeSK(skData);
						sm.setDefaultSKUsing(true, mDeviceAddress);
					} catch (InvalidKeySpecException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}

				/* Registration Complete Message */
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						/* Show Complted Message */
						imageComplete.setVisibility(View.VISIBLE);
						completeHandler.postDelayed(completeRunnable, 10000);
					}
				});

				// Registers the phone with the server under mode 3001, sending the push id, both
				// addresses and the registration count. A failure is reported on the app's current
				// activity, since this fragment may already be closing.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final ArrayList<NameValuePair> nameValue = new ArrayList<NameValuePair>();
						nameValue.add(new BasicNameValuePair("mode", "3001"));
						nameValue.add(new BasicNameValuePair("blenPushId", "" + PushManager.getInstance().getPushId()));
						nameValue.add(new BasicNameValuePair("blenPhoneAddr", "" + sm.getBDAddress()));
						nameValue.add(new BasicNameValuePair("blenModuleAddr", "" + connectionModel.bdAddress.toUpperCase()));
						nameValue.add(new BasicNameValuePair("blenPhoneType", "A"));
						nameValue.add(new BasicNameValuePair("blenRegCount", "" + connectionModel.regCount.intVal));
						nameValue.add(new BasicNameValuePair("blenLang", "" + BridgeUtil.getLanguageCodeForServerPush()));
						nameValue.add(new BasicNameValuePair("blenAcceptPush", "Y"));
						nameValue.add(new BasicNameValuePair("blenFcmMode", ServerUtilsHelper.getPushMode()));

						ServerUtils.requestServer(nameValue, new ServerCallback() {

							@Override
							public void handleServerRequestFail(int responseCode) {
								DialogManager.showOKDialog(regMain.app.getCurrentActivity(), R.string.alert_title_alert, R.string.push_registration_fail);
								ILog.e("Send BLEN_ADD_USER fail :" + responseCode);
							}

							@Override
							public void handleServerRequestCompleted(JsonObject resultObject) {
								ILog.e("Send BLEN_ADD_USER successfully");
							}

							@Override
							public void handleHuraRequestCompleted(HuraResponseObject responseObject) {

							}
						});

					}
				});
			}
			break;
			default:
				break;
		}

		return writeHexString;
	}

	/**
	 * Looks the module up by its address. A new record gets a timestamp id, default push settings
	 * and an empty protocol version; an existing one keeps its id but receives the stored protocol
	 * version. Both paths set the counter keys ("" when null is passed), a registration count of
	 * at least 1, the key index, the location and the module version.
	 */
	protected void insertToDB(String keyEncodedData) {

		DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());

		KeyModel key = databaseHelper.getKey(connectionModel.bdAddress);
		if (key == null) {
			regKeyModel = new KeyModel();
			regKeyModel.key_id = getKeyID();
			regKeyModel.bridge_bdaddr = "";
			regKeyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
			ILog.d("bridgeRegInfo set to : BridgeRegTypeNone");
			regKeyModel.pushSending = 0;
			regKeyModel.pushReceiving = 1;
			regKeyModel.moduleUniqueKey = self.moduleUniqueID;
			regKeyModel.pushNickName = "";
			regKeyModel.lockProtocolVersion = "";
			regKeyModel.key_img = getImageBytes();
			regKeyModel.lock_info = self.lockProductID;
			regKeyModel.lock_name = regMain.lockName;
			regKeyModel.lock_name_desc = "";
			regKeyModel.master_code = "";
			regKeyModel.counter_keys = keyEncodedData == null ? "" : keyEncodedData;
			regKeyModel.master_verified = false;
			regKeyModel.module_bdaddr = connectionModel.bdAddress;
			regKeyModel.reg_count = connectionModel.regCount.intVal == 0 ? 1 : connectionModel.regCount.intVal;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss");
			Date now = new Date();
			regKeyModel.reg_time = sdf.format(now);
			regKeyModel.key_index = keyIndex;

			// An invalid or missing location is replaced by fixed default coordinates and
			// Define.RADIUS.
			if (regMain.location != null && isValidLocation(regMain.location)) {
				regKeyModel.latitude = regMain.location.latitude;
				regKeyModel.longitude = regMain.location.longitude;
				regKeyModel.radius = regMain.location.radius;
			} else {
				regKeyModel.latitude = "37.4805";
				regKeyModel.longitude = "126.8830";
				regKeyModel.radius = Define.RADIUS;
			}
			regKeyModel.moduleAddress = mDeviceAddress;

			regKeyModel.key_type = self.avtData.moduleVersion.hexVal;
			ILog.e("Module Version on Avt Data : " + self.avtData.moduleVersion.hexVal);
			// A module of version 0x22 or later switches the app to the new pack, and from then on
			// the scan callback refuses older modules.
			if (self.avtData.moduleVersion.intVal >= 0x22) {
				BridgeUtil.setUsingNewPack(true);
			}

			databaseHelper.addKey(regKeyModel);
			databaseHelper.close();
			ILog.d("Inserted to DB");
		} else {
			regKeyModel = key;
			regKeyModel.counter_keys = keyEncodedData == null ? "" : keyEncodedData;
			regKeyModel.lock_name = regMain.lockName;
			regKeyModel.lock_name_desc = "";
			regKeyModel.key_img = getImageBytes();
			regKeyModel.moduleUniqueKey = self.moduleUniqueID;
			if (self.lockProtocolVersion != null) {
				regKeyModel.lockProtocolVersion = self.lockProtocolVersion;
			}
			regKeyModel.lock_info = self.lockProductID;
			regKeyModel.reg_count = connectionModel.regCount.intVal == 0 ? 1 : connectionModel.regCount.intVal;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss");
			Date now = new Date();
			regKeyModel.reg_time = sdf.format(now);
			regKeyModel.master_code = "";
			regKeyModel.master_verified = false;
			regKeyModel.key_index = keyIndex;

			if (regMain.location != null && isValidLocation(regMain.location)) {
				regKeyModel.latitude = regMain.location.latitude;
				regKeyModel.longitude = regMain.location.longitude;
				regKeyModel.radius = regMain.location.radius;
			} else {
				regKeyModel.latitude = "37.4805";
				regKeyModel.longitude = "126.8830";
				regKeyModel.radius = Define.RADIUS;
			}
			regKeyModel.moduleAddress = mDeviceAddress;

			regKeyModel.key_type = self.avtData.moduleVersion.hexVal;
			if (self.avtData.moduleVersion.intVal >= 0x22) {
				BridgeUtil.setUsingNewPack(true);
			}
			regKeyModel.pushSending = 0;
			regKeyModel.pushReceiving = 1;

			databaseHelper.updateKey(regKeyModel);
			databaseHelper.close();
			ILog.d("Updated to DB : " + regKeyModel.toString());
		}
	}

	/**
	 * Valid means latitude within ±90 and longitude within ±180; for example, a latitude of "91.0"
	 * fails. A value that is not numeric makes Float.parseFloat throw NumberFormatException.
	 */
	private boolean isValidLocation(Location location) {
		if (Float.parseFloat(location.latitude) > 90.0 || Float.parseFloat(location.latitude) < -90.0) {
			return false;
		}

		if (Float.parseFloat(location.longitude) > 180.0 || Float.parseFloat(location.longitude) < -180.0) {
			return false;
		}

		return true;
	}

	/**
	 * Key id is the current local time as twelve digits, from two-digit year to second.
	 */
	private String getKeyID() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		Date now = new Date();
		return sdf.format(now);
	}

	/**
	 * The chosen picture is stored as PNG bytes; an empty array is stored when no picture was
	 * selected.
	 */
	private byte[] getImageBytes() {
		if (regMain.selectedBitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			regMain.selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			return byteArray;
		} else {
			return new byte[0];
		}
	}

	/**
	 * Sends only the head of the queue; the rest follows as writes are confirmed. Public keys,
	 * their acknowledgements and NACKs go unencrypted, and every other type is encrypted with the
	 * session key.
	 */
	private void notifySecureEvent() {
		if (modelListToBeSent != null && modelListToBeSent.size() > 0) {
			FrameModelSecure model = modelListToBeSent.get(0);
			if (model != null) {
				if (model.packetType == FrameModelSecure.PacketType._06_PT_PUBLIC_KEY_REGMODE ||
						model.packetType == FrameModelSecure.PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE ||
						model.packetType == FrameModelSecure.PacketType._10_PT_NACK) {
					writeUnEncryptedRequest(model);
				} else {
					writeEncryptedRequest(model);
				}
			}
		}
	}

	/**
	 * The checksum covers the header and plain data, and is appended at the end.
	 */
	private void writeUnEncryptedRequest(FrameModelSecure sendModel) {
		String finalString = sendModel.getFrameDataWithoutChecksum();
		finalString += FrameModelSecure.calculateChecksum(finalString);
		writeRequest(finalString);
	}

	/**
	 * Only the user data is encrypted; the header stays plain, and the checksum is computed over
	 * the header plus the ciphertext.
	 */
	private void writeEncryptedRequest(FrameModelSecure sendModel) {

		FrameModelSecure.UserData userData = sendModel.userData;

		String userDataEncString = null;

		ILog.d(sendModel.printModel());
		ILog.d("Notify before enc : " + sendModel.toString());

		userDataEncString = SecureProtocolUtils.encryptAES128(userData.toString(), securityModel.ekc);

		String finalString = sendModel.getFrameDataOnly();
		finalString += userDataEncString;
		finalString += FrameModelSecure.calculateChecksum(finalString);

		ILog.d("Notify after enc : " + finalString);
		writeRequest(finalString);
	}

	/**
	 * In old mode the frame is encrypted once and written at once. In secure mode the frame key is
	 * set to a checksum of the frame, and the frame is returned unsent so the caller can wrap it
	 * in secure packets.
	 */
	private String notifyEvent(Events event, String data) {
		FrameModel model_p_06 = FrameModel.makeSmartPhoneEventFrameWithEvent(event, Sources._A1_SOURCE_SMARTPHONE_ACK, regMain.getFrameCounter(), data);
		String finalString = model_p_06.toString();

		if (!newSecureMode) {
			finalString = EncryptionUtil.encryptNotificationString(model_p_06.toString(), null);
			writeRequest(finalString);
		} else {
			model_p_06.frameKey = HexInt.initHexIntFromHexString(SecureProtocolUtils.checkSum(CommonUtils.hexStringToByteArray(model_p_06.getString())));
			finalString = model_p_06.toString();
		}

		return finalString;
	}

	/**
	 * Like notifyEvent, but in old mode a second encryption layer is applied with the key derived
	 * from counterData, the value saved at the last authentication event.
	 */
	private String notifyLevel2Event(Events event, String data) {
		FrameModel model_p_06_lvl2 = FrameModel.makeSmartPhoneEventFrameWithEvent(event, Sources._A1_SOURCE_SMARTPHONE_ACK, regMain.getFrameCounter(), data);

		ILog.d("Noti after enc : " + model_p_06_lvl2.toString());

		String finalString = model_p_06_lvl2.toString();

		/* Sending N_06 */
		if (!newSecureMode) {
			String dataToBeSend = EncryptionUtil.encryptNotificationString(model_p_06_lvl2.toString(), null);
			finalString = EncryptionUtil.encryptAllNotificationString(dataToBeSend, EncryptionUtil.generateKeyHexFromCounter(counterData));

			ILog.d("Notifying : " + finalString);
			writeRequest(finalString);
		} else {
			model_p_06_lvl2.frameKey = HexInt.initHexIntFromHexString(SecureProtocolUtils.checkSum(CommonUtils.hexStringToByteArray(model_p_06_lvl2.getString())));
			finalString = model_p_06_lvl2.toString();
		}

		return finalString;
	}

	/**
	 * Converts the hex string to bytes and queues a characteristic write. It returns false instead
	 * of throwing when the characteristic or service is not yet available.
	 */
	private boolean writeRequest(String finalString) {
		boolean statusWrite;

		try {
			charFFE1.setValue(CommonUtils.hexStringToByteArray(finalString));
			statusWrite = mBluetoothLeServiceReg.mBluetoothGatt.writeCharacteristic(charFFE1);
			return statusWrite;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * Created when the fragment is created, so the completion runnable runs on the UI thread;
	 * onStop removes it.
	 */
	Handler completeHandler = new Handler();
	Runnable completeRunnable = new Runnable() {
		@Override
		public void run() {
			getActivity().finish();
		}
	};


	/**
	 * Runs packetRunner when a secure message stalls between packets, sending a timeout NACK;
	 * handleSecureData restarts or removes it for each packet.
	 */
	Handler packetHandler = new Handler();
	Runnable packetRunner = new Runnable() {
		public void run() {
			FrameModelSecure.NACKType nackType = FrameModelSecure.NACKType._02_NACK_TIMEOUT;
			sendNACK(nackType);
		}
	};
}
