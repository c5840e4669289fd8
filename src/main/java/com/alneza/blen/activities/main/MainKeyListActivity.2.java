package com.alneza.blen.activities.main;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.NotificationCompat;
import android.widget.Button;
import android.widget.RemoteViews;
import com.elvimex.geofence.ParentGeofenceManager;
import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.BLENTextView;
import com.quavirex.nprotocol.AdvertisingData;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.ProtocolException;
import com.quavirex.nprotocol.Sources;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainKeyListActivity extends BLENActivity {
	

	public static MainKeyListActivity self;
	Handler disHandler = new Handler();
	public ArrayList<KeyModel> allKeys;
	int repeatCount = 0;
	int delay = 2000;
	private Date varifiedDate;
	public KeyModel connectedKeyModel;
	public BluetoothLeService mBluetoothLeService;
	private KeyModel firmwareUpdateKeyModel;
	private BLENTextView loginText;
	private NotificationManager mNotifyMgr;
	protected Dialog openDialog;
	private Notification bleServiceNoti;
	private Button buttonLogin;
	private RemoteViews contentView;
	private Date enterRegionTime;
	NotificationCompat.Builder mBuilder;
	private KeyModel selectedKeyModel;
	private Dialog stayConnectDialog;
	private int longConnectionExtendCount = 0;

	/**
	 * Location Update interval
	 */
	private final int UPDATE_INTERVAL = 1 * 1000;
	/**
	 * 900 ms, just under the 1000 ms update interval.
	 */
	private final int FASTEST_INTERVAL = (int) (0.9 * 1000);
	
	/**
	 * Motion service initialization
	 */
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private float firstX, firstY, firstZ;
	private boolean firstAccel;
	private boolean shaked;
	private boolean firstEvent = true;
	private static ParentGeofenceManager mGeofenceManager;

	private static long mScanTimestamp = 0;

	private BroadcastReceiver mNotificationRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The type defaults to 2 when the extra is missing, so only an explicit 1 uses
			// notifyCommand.
			int mType = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", 2);
			Events event = Events.getEventType(intent.getStringExtra("EXTRA_EVENT"));
			String macAddress = intent.getStringExtra("addr");
			String errorCode = null;

			errorCode = intent.getStringExtra("EXTRA_DATA");

			KeyModel model = intent.getParcelableExtra("EXTRA_KEYMODEL");
			Sources source = null;
			if (intent.hasExtra("EXTRA_SOURCE")) {
				String value = intent.getStringExtra("EXTRA_SOURCE");
				source = Sources.getSourceType(value);
			}

			if (mType == 1) {
				String command = notifyCommand(event, errorCode, macAddress, model);
				
				// In Wi-Fi mode the command is built but not sent.
				if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
					sendAsNewSecureData(command);
				}										

			} else {
				String command = notifyLevel2Event(event, source, errorCode, macAddress, model);
				if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
					sendAsNewSecureData(command);
				}
			}
			
			// Progress is hidden for both types.
			hideProgress(MainKeyListActivity.this);
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A protocol error in one broadcast is logged and does not stop later broadcasts.
			try {
				handleBroadcast(intent);
			} catch (ProtocolException e) {
				e.printStackTrace();
			}

		}
	};

	private ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			
			// Order matters: bridge registration stops the scan, while the disable,
			// long-connection and connecting checks only drop the result and leave the scan
			// running.
			if(app.bridgeRegMode){
				scanLeDevice(false, 1, 1088);
				ILog.v("Main : onScanResult : App in Bridge Registration mode so returning");
				return;
			}
			
			if(sm.isDisableMode()){
				ILog.v("Main : onScanResult : App in Disable Mode");
				return;
			}

			if(sm.isLongConnectionEnable()){
				long currentScanTimstamp = System.currentTimeMillis();
				// While results are dropped, the timestamp moves at most once per second.
				if ((currentScanTimstamp - mScanTimestamp) > 1000){
					mScanTimestamp = currentScanTimstamp;
				}
				ILog.v("Main : onScanResult : in Long Connection");
				return;
			}
			
			// 앱 연결 중이면 return 한다.
			if (self.connecting || app.connected) {
				long currentScanTimstamp = System.currentTimeMillis();
				if ((currentScanTimstamp - mScanTimestamp) > 1000){
					mScanTimestamp = currentScanTimstamp;
				}
				ILog.v("Main : onScanResult : App is connecting OR already connected so returning");
				return;
			}

			if (result == null) {
				ILog.v("Result is null so return");
				return;
			}

			final BluetoothDevice device = result.getDevice();

			if (device == null) {
				return;
			}
			if (device.getName() == null) {
				return;
			}

			// Only devices with this exact name (case ignored) are parsed, and only the first
			// service UUID is used for the advertised fields.
			if (!device.getName().equalsIgnoreCase("iRe_PK")) {
				return;
			}
			List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

			if (uuids == null || uuids.size() <= 0) {
				return;
			}
			String uuid = uuids.get(0).getUuid().toString();

			AdvertisingData advertisingData = AdvertisingData.getAdvertisingData(uuid, device.getName());

			ILog.v(device.getName() + " : " + device.getAddress() + " Version : " + advertisingData.moduleVersion.hexVal);

			/*등록된 액세서리만 스캔잡게끔 하는 필터*/

			if (isIncludeAddress(advertisingData.bdAddress)) {
				ILog.v(advertisingData.toString());

				// A connection is tried only for the two normal modes when nothing is connecting.
				// Any other mode, or a connection in progress, goes to registration/master
				// handling, which ignores all other modes.
				if (!((advertisingData.mode == AdvertisingData.PhoneAvtMode._10_NORMAL_AVTMODE) ||
						(advertisingData.mode == AdvertisingData.PhoneAvtMode._00_OLD_NORMAL_AVTMODE)) ||
						self.connecting) {

					if ((advertisingData.mode == AdvertisingData.PhoneAvtMode._12_PACK_REG_AVTMODE) ||
							(advertisingData.mode == AdvertisingData.PhoneAvtMode._02_OLD_PACK_REG_AVTMODE)) {

						// The flag is set before the scan stops, so later results for the same
						// advert take the busy path instead of starting a second registration.
						if (!app.lockRegistration) {
							app.lockRegistration = true;

							scanLeDevice(false, 0, 966);

							registerModeProcess();
							actionEnable = false;
							
						} else {
							// Busy..
						}

					} else if (advertisingData.mode == AdvertisingData.PhoneAvtMode._15_PACK_MASTER_AVTMODE || advertisingData.mode == AdvertisingData.PhoneAvtMode._05_OLD_PACK_MASTER_AVTMODE) {
						// Same guard as registration: only the first master-mode advert starts
						// configuration.
						if (app.masterConfigMode) {
							// Busy..
						} else {
							app.masterConfigMode = true;
							scanLeDevice(false, 0, 970);

							String notiString = getString(R.string.master_on_configuration);
							for (KeyModel key : allKeys) {
								// The text gets the lock name as a prefix when the address matches
								// a stored key; otherwise it is used as is.
								if (advertisingData.bdAddress.equalsIgnoreCase(key.module_bdaddr)) {
									notiString = "[" + key.lock_name + "] " + notiString;
									break;
								}
							}
							
							if(sm.isBackgroundMode()){
								// Notification 14 is cancelled first so the new text replaces any
								// earlier one.
								mNotifyMgr.cancel(14);
								handleNotification(14, getString(R.string.app_name), notiString, null);
							}
							
							masterModeProcess(advertisingData.bdAddress);
							actionEnable = false;
						}
					}

				} else {
					ILog.i(advertisingData.toString());
					ILog.eWriteLog("Connecting without stopping scan");
					scanLeDevice(false, 0, 1498);
					mDeviceAddress = device.getAddress();
					// connecting is set before the connect call so results that arrive in the
					// meantime return early.
					self.connecting = true;

					// When a version check is needed, the connect waits 200 ms on the main thread.
					if (app.needVersionCheck()) {
						self.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										connectToDevice();
									}
								}, 200);
							}
						});
					} else {
						connectToDevice();
					}
				}
			}
		}

		private void connectToDevice() {
			ILog.e("Connecting to Addr : " + mDeviceAddress);
			// The stored GATT-error flag is passed to connect once and cleared right after.
			mBluetoothLeService.connect(mDeviceAddress, app.gattErrorOccured);
			app.gattErrorOccured = false;
			showProgress(self);
			// Progress is hidden after 4 s whether or not the connection has finished.
			self.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							hideProgress(self);							
						}
					}, 4000);					
				}
			});
			KeyModel mModel = getKeyModelFromList(mDeviceAddress);
			
			initSecureMode(mModel);
		}

		private boolean isIncludeAddress(String advAddr) {
			
			//어드밴타이징 시 영구 무시 목록에 들어 있으면 스캔 콜백에서 스킵
			if(sm.getBooleanForKey(advAddr.toUpperCase())){
				return false;
			}
			
			// With a key selected, only that key's address matches; otherwise any stored key does.
			if (selectedKeyModel == null) {
				for (KeyModel key : allKeys) {
					if (advAddr.equalsIgnoreCase(key.module_bdaddr)) {
						return true;
					}
				}
			} else {
				if (advAddr.equalsIgnoreCase(selectedKeyModel.module_bdaddr)) {
					return true;
				}
			}

			return false;
		}

		private String getKeyName(String address) {
			for (KeyModel key : allKeys) {
				if (address.equalsIgnoreCase(key.module_bdaddr)) {
					return key.lock_name;
				}
			}
			// Falls back to the address when no stored key matches.
			return address;
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			ILog.e("Scan Fail with Errorcode : " + errorCode);
		}
	};

	Handler timerHandler = new Handler();
	Runnable timerRunner = new Runnable() {
		@Override
		public void run() {
			firstEvent = true;
			// A scan starts only when none is running and registration mode is off.
			if (!isScanning && !sm.isRegistrationMode()) {
				ILog.d("Calling Start Scanning 1082");
				scanLeDevice(true, 2, 941);
			}
		}
	};
	public boolean scanForNridgeUpdatingToSL3 = false;
	/**
	 * Secure
	 */

	Handler packetHandler = new Handler();
	Runnable packetRunner = new Runnable() {
		@Override
		public void run() {
			sendNACK(FrameModelSecure.NACKType._02_NACK_TIMEOUT);
		}
	};
	private String modulePublicKey = "";
	private String currentProtocolData = "";
	private String protocolData = "";
	private boolean actionEnable = false;

	SensorEventListener sensorListener = new SensorEventListener() {

		private boolean setStart;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				handleShaked(x, y, z);

				if (!firstAccel) {
					firstAccel = true;

					firstX = x;
					firstY = y;
					firstZ = z;
				}
			}		
		}
		
		private void handleShaked(float x, float y, float z){
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt((x * x + y * y + z * z));
			// With no previous magnitude, the change is forced to 0 so the first reading does not
			// count the whole of gravity (about 9.8) as a shake.
			if (mAccelLast == 0) {
				mAccelLast = mAccelCurrent;
			}
			float delta = mAccelCurrent - mAccelLast;
			int shakePower = 2;
			if (Build.BRAND.equalsIgnoreCase("google")){
				shakePower = 3;
			}
			// Decaying sum: each sample keeps 90% of the previous value and adds the change in
			// magnitude, so a steady rise of 1 per sample settles near 10 (1 / (1 - 0.9)).
			mAccel = mAccel * 0.9f + delta;
			ILog.v("mAccel : "+ Math.abs(mAccel));
			// The threshold grows with the user setting; with a setting of 2 it is 10 + 2 * 2 =
			// 14, or 10 + 3 * 2 = 16 on google-branded devices.
			int standardValue = 10 +  shakePower * sm.getShakePower();
			if (Math.abs(mAccel) > standardValue) {
				// The listener is removed before unlocking, and shaked allows only one unlock
				// until it is reset.
				unregisterSensor();
				if (!shaked) {
					shaked = true;

					ILog.i("Shake");
					// connectedKeyModel must be non-null whenever a shake crosses the threshold.
					unlock(self.connectedKeyModel.moduleAddress);
					Intent intent = new Intent("FINISHED_OPERATION");
					sendBroadcast(intent);
				}
			}
		}
	};

	Runnable disRunner = new Runnable() {
		public void run() {

			// In the background, a disconnect notice is sent once per stored key while connected.
			// In the foreground the check repeats every delay ms, at most 5 more times (10 s at
			// 2000 ms), then stops and resets the count.
			if (isApplicationBroughtToBackground()) {
				for (KeyModel model : allKeys) {
					if(app.connected){
						String command = notifyCommand(Events._B8_SUB_DISCONNECT, "", model.moduleAddress, self.connectedKeyModel);
						if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
							sendAsNewSecureData(command);
						}
					}

				}
				repeatCount = 0;
			} else {
				if (repeatCount < 5) {
					ILog.d("App in foreground repeating");
					disHandler.postDelayed(disRunner, delay);
					repeatCount++;
				} else {
					repeatCount = 0;
				}
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			ILog.i("onServiceConnected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.app = self.app;
			mBuilder = new NotificationCompat.Builder(self);
			contentView = new RemoteViews(getPackageName(), R.layout.notification);
			contentView.setTextViewText(R.id.title, getString(R.string.app_name));
			contentView.setTextViewText(R.id.text, getString(R.string.running_on_background_desc));
			mBuilder.setContent(contentView);
			mBuilder.setSmallIcon(R.drawable.ic_launcher);

			bleServiceNoti = mBuilder.build();

			// finish() only asks to close; the rest of this method still runs.
			if (!mBluetoothLeService.initialize()) {
				ILog.e("Unable to initialize Bluetooth");
				finish();
			}
			reloadAllKeys();

			// A scan starts only when keys exist and no scan is running.
			if (allKeys.size() > 0) {
				if (!isScanning) { // 앱 스캔상태가 아닐때만 시작
					ILog.d("Calling Start Scanning 2550");
					scanLeDevice(true, 2, 2205);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			ILog.i("onServiceDisconnected");
		}
	};
	Handler connectedFalseHandler = new Handler();
	Runnable connectedFalseRunnable = new Runnable() {

		@Override
		public void run() {
			sm.setConnected(false);
			app.connected = false;
			connecting = false;
		}
	};
	private boolean exited;
	private String mDeviceAddress;
	private int mScanMode;

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		private Date exitDate;
		private long minutes;

		@Override
		public void onReceive(Context context, Intent intent) {

			showEnterExitNoti("Exit Region ");

			if (!app.connected) {

				if (isAppWentToBg || isApplicationBroughtToBackground()) {
					enterRegionTime = new Date();
				}

				exited = true;

				// Region ids arrive as ID_1 .. ID_<COUNT>; a missing COUNT gives 0 and skips the
				// loop.
				int exittingCount = intent.getIntExtra("COUNT", 0);

				for (int i = 0; i < exittingCount; i++) {
					String id = intent.getStringExtra("ID_" + (i + 1));

					if (id != null && !id.endsWith("_1km")) {
					}
					ILog.d("Exit : " + id);

					isContainsID(id);
					continue;
				}
				boolean lessThan10Mins = false;
				if (varifiedDate != null) {
					exitDate = new Date();
					// The difference is in seconds despite the field name, so 600 means 10 minutes
					// since varifiedDate.
					minutes = (exitDate.getTime() - varifiedDate.getTime()) / 1000;
					if (minutes < 600) {
						lessThan10Mins = true;
					}
				}

				if (lessThan10Mins) {

					showNoti("Enter but less 10mins");
				} else {
					removeAllDialog();
					resetToEnable();
					processOnExitScan();
				}
			}
		}
	};

	private BroadcastReceiver enterReceiver = new BroadcastReceiver() {
		private Date enterDate;
		private long minutes;

		@Override
		public void onReceive(Context context, Intent intent) {

			showEnterExitNoti("Enter Region");

			if (isAppWentToBg || isApplicationBroughtToBackground()) {
				enterRegionTime = new Date();
			}

			if (!app.connected) {

				int enteringCount = intent.getIntExtra("COUNT", 0);

				for (int i = 0; i < enteringCount; i++) {
					String id = intent.getStringExtra("ID_" + (i + 1));
					ILog.d("Enter : " + id);

					isContainsID(id);
					continue;
				}

				boolean lessThan10Mins = false;
				if (varifiedDate != null) {
					enterDate = new Date();
					minutes = (enterDate.getTime() - varifiedDate.getTime()) / 1000;
					if (minutes < 600) {
						lessThan10Mins = true;
					}
				}

				if (lessThan10Mins) {

					showNoti("Enter but less 10mins");
				} else {
					removeAllDialog();
					resetToEnable();

					// Only a scan in a mode other than 2 is stopped. In both paths the pending
					// restart is removed first, so at most one mode-2 restart runs 5 s later.
					if (isScanning) {
						if (mScanMode != 2) {
							scanLeDevice(false, 0, 3025);
							scanHandler.removeCallbacks(scanRunnable);
							scanHandler.postDelayed(scanRunnable, 5000);
						}
					} else {
						scanHandler.removeCallbacks(scanRunnable);
						scanHandler.postDelayed(scanRunnable, 5000);
					}
				}
			}
		}
	};

	Handler scanHandler = new Handler();
	Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			ILog.d("Calling Start Scanning 3441");
			scanLeDevice(true, 2, 3013);
		}
	};
	private BroadcastReceiver editReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Edit Receiver");
			refreshList();
		}
	};
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Delete Receiver");

			if (mGeofenceManager != null) {
				// Geofences come in pairs, addr_name and addr_name_1km; both are removed.
				String id = intent.getStringExtra("Addr") + "_" + intent.getStringExtra("name");
				mGeofenceManager.removeGeofence(id);
				mGeofenceManager.removeGeofence(id + "_1km");
			}
		}
	};
	private int globalNotiID = 1200;
	private BroadcastReceiver powerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				ILog.d("ACTION_SCREEN_OFF");
				app.lifeCycle = 0;

				backgroundProcess();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				ILog.d("ACTION_SCREEN_ON");
			}
		}

	};
	private BroadcastReceiver backForeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BACKGROUND_FOREGROUND")) {
				boolean needScan = true;
				boolean isBackground = intent.getBooleanExtra("EXTRA_BACKGROUND", true);
				if (isBackground) { // 백그라운드 일 때.
					// In the background, a connected lock goes to long-connection handling and the
					// periodic scan timer is cancelled, so no scan starts.
					if (app.connected) {
						longConnectionProcess(3636);
					}
					timerHandler.removeCallbacks(timerRunner);
					needScan = false;
				} else { // 포어그라운드 일 때
					// In the foreground, an existing connection is left alone and no scan starts.
					if (app.connected) {
						return;
					}
					resetToEnable();
					ILog.e("Foreground Start scanning");
				}
				if (needScan == true) {
					// A zero delay still moves the scan start to a later main-loop turn, after
					// this receiver returns.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							ILog.d("Calling Start Scanning 3537");
							removeScanStopAlarm();
							scanLeDevice(true, 2, 3092);							
						}
					}, 0);
					
				}
			}

		}
	};
	Handler longHandler = new Handler();
	Runnable longRunnable = new Runnable() {

		@Override
		public void run() {
			longConnectionProcess(3672);

		}
	};
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
				try {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (enabled) {
						ILog.d("GPS ON");
						sm.setGPSOn(false);

					} else {

						// With GPS off, the registration state is reset, listeners get the "off"
						// extra, this screen closes and notification 15 is posted.
						firstEvent = true;
						regCount = 0;
						masterVarified = false;
						ILog.d("GPS Off");
						sm.setGPSOn(false);
						Intent intent2 = new Intent("onCharacteristicWriteRequest");
						intent2.putExtra("off", true);
						sendBroadcast(intent2);

						finish();
						mNotifyMgr.cancel(15);
						handleNotification(15, getString(R.string.app_name), getString(R.string.gps_disable_alert), null);
					}

				} catch (Exception e) {
				}
			}
		}
	};
	private int updateCount = 0;
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Alarm Receiver");
			// Nothing happens with no keys or in registration mode; the update counter is reset
			// only when updates start.
			if (sm.isRegistrationMode() || allKeys == null || allKeys.size() < 1) {
				return;
			}
			updateCount = 0;

			startLocationUpdate();
		}
	};
	LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (allKeys == null || allKeys.size() < 1 || sm.isRegistrationMode()) {
				return;
			}
			Date referenceDate = varifiedDate;
			Date currentDate = new Date();
			String currentTime = currentDate.getHours() + ":" + currentDate.getMinutes();
			showNoti(("Update Loc." + currentTime));

			boolean lessThan10Mins = false;
			if (referenceDate != null) {
				Date enterDate = new Date();
				long minutes = (enterDate.getTime() - referenceDate.getTime()) / 1000;
				if (minutes < 600) {
					lessThan10Mins = true;
				}
			}

			// Location fixes within 10 minutes of varifiedDate are ignored.
			if (lessThan10Mins) {
				ILog.d("OnLockChanged but less 10mins");
			} else {
				String distance = processLocation(location);

				String locMsg = "lc ac:" + location.getAccuracy();

				showNoti(locMsg + " dist " + distance);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			ILog.d("onProviderEnabled :" + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			ILog.d("onProviderDisabled :" + provider);
		}
	};
	private BroadcastReceiver closedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (app._70Connected) {
				app._70Connected = false;
			}

			firstEvent = true;
			regCount = 0;
			masterVarified = false;
			// The flags clear 2 s later, so scan results in that window are still dropped by the
			// connecting/connected check.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					app.connected = false;
					connecting = false;
				}
			}, 2000);

			if (stayConnectDialog != null) {
				stayConnectDialog.dismiss();
			}
			ILog.d("Disconnected");

			Intent intent2 = new Intent("onCharacteristicWriteRequest");
			sendBroadcast(intent2);

			if (mNotifyMgr != null)
				mNotifyMgr.cancel(10);
			
			if(openDialog != null){
			 	openDialog.dismiss();
		 	}

			Intent intent1 = new Intent("FINISHED_OPERATION");
			sendBroadcast(intent1);

		}
	};
	private BroadcastReceiver reLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean isReLogin = intent.getBooleanExtra("com.fenteno.china.EXTRA_RELOGIN_STATUS", false);

			if (isReLogin) {
				self.loginText.setText(R.string.welcome);
				self.buttonLogin.setBackgroundResource(R.drawable._001_logout);
			}

		}
	};

	ServerCallback callback = new ServerCallback() {

		@Override
		public void handleServerRequestFail(int requestCode) {

		}

		@Override
		public void handleServerRequestCompleted(JsonObject response) {

		}

		@Override
		public void handleHuraRequestCompleted(final HuraResponseObject response) {
			MainKeyListActivity.this.handleHuraServerResponse(response);
		}
	};
	private BroadcastReceiver bridgeDeleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			KeyModel model = intent.getParcelableExtra("EXTRA_KEYMODEL");
			if (model != null) {
				self.refreshList();
			}
		}
	};
	private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Login runs only when the broadcast carries a token and the user is registered.
			if (intent.hasExtra("token") && BridgeUtil.isUserRegistered()) { // 등록되어 있어야만.
				loginToHuraServer(callback);
			}

		}
	};

	BroadcastReceiver longConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			longConnectionProcess(3985);
		}
	};
	BroadcastReceiver firmwareUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			firmwareUpdateKeyModel = (KeyModel) intent.getParcelableExtra("key");
			final String version = intent.getStringExtra("version");
			final int delay = intent.getIntExtra("delay", 0);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {					
					// firmwareUpdateKeyModel is read when this runs, so a second broadcast within
					// the 2 s replaces the model for both pending runs.
					self.updateFirmware(firmwareUpdateKeyModel, callback, version, delay);
					
				}
			}, 2000);
			

		}
	};
	private int remainTime = 5;


    BroadcastReceiver stopScanAlarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ILog.d("Alarm receiver trigger");
			scanLeDevice(false, 1, 4108);			
        }
    };

	BroadcastReceiver stopedForegroundServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			ILog.d("stopedForegroundServiceReceiver");
			// Connections are dropped before they are closed.
			disconnectAll();
			closeAll();
        }
    };
}
