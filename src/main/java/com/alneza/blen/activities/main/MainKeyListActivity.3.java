package com.alneza.blen.activities.main;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvimex.geofence.GeofenceManagerSelector;
import com.elvimex.geofence.ParentGeofenceManager;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.details.ActionActivity;
import com.alneza.blen.activities.main.details.DeviceSetting;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BleUtil;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.ProtocolException;
import java.util.ArrayList;
import java.util.Locale;

public class MainKeyListActivity extends BLENActivity {

	private static boolean iAmShoing;
	public static MainKeyListActivity self;
	private static ParentGeofenceManager mGeofenceManager;
	public ArrayList<KeyModel> allKeys;
	public BluetoothManager bluetoothManager;
	private boolean isBLESupport;
	Dialog leNotSupportdialog;
	private ListView listView;
	protected Dialog longConnectionDialog;
	private Sensor mAccelerometer;
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	private NotificationManager mNotifyMgr;
	private SensorManager mSensorManager;
	private Dialog masterModeDialog;
	private Dialog othersOnRegistrationDialog;
	private Dialog rebootDialog;
	private KeyModel selectedKeyModel;
	private BroadcastReceiver mNotificationRequestReceiver;
	private final BroadcastReceiver mGattUpdateReceiver;
	private BroadcastReceiver exitReceiver;
	private BroadcastReceiver enterReceiver;
	private BroadcastReceiver editReceiver;
	private BroadcastReceiver deleteReceiver;
	private BroadcastReceiver powerReceiver;
	private BroadcastReceiver backForeReceiver;
	private BroadcastReceiver gpsReceiver;
	private BroadcastReceiver closedReceiver;
	private BroadcastReceiver reLoginReceiver;
	private BroadcastReceiver tokenReceiver;
	private DrawerLayout mDrawerLayout;
	private LinearLayout rDrawerLayout;

	private CButton buttonPlus;
    private boolean firstEvent = true;
    Handler timerHandler;
	Runnable timerRunner;
	private BTOnOffReveiver btRec;
	private Dialog bluetoothOffDialog;

	private void initRightMenu() {
		rDrawerLayout = (LinearLayout) findViewById(R.id.right_drawer);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.help_what_is_smart_living);
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ActivityIntro.class);
				i.putExtra("helpMode", true);
				startActivity(i);
			}
		});
		// getISO3Language gives three-letter codes such as "kor", "jpn" or "zho", so "ko" and "zh"
		// match as substrings, but Japanese needs "jpn" as well as "ja".
		String lang = Locale.getDefault().getISO3Language();
		// Elvimex hides the smart-living intro for every non-Korean locale; Yale hides it only for
		// Japanese and Chinese.
		if(Define.RELEASE_PRODUCT == Define.ReleaseProduct.ELVIMEX){
			if (!lang.contains("ko")) {
				relativeLayout.setVisibility(View.GONE);
			}
		}else if(Define.RELEASE_PRODUCT == Define.ReleaseProduct.YALE) {
			if (lang.contains("ja") || lang.contains("jpn") || lang.contains("zh")) {
				relativeLayout.setVisibility(View.GONE);
			}
		}
		RelativeLayout relativeLayoutHowTo = (RelativeLayout) findViewById(R.id.help_how_to_use);
		final LinearLayout howTo = (LinearLayout) findViewById(R.id.help_how_to);
		relativeLayoutHowTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(howTo.getVisibility() == View.GONE)
					howTo.setVisibility(View.VISIBLE);
				else
					howTo.setVisibility(View.GONE);

			}
		});
	}

	public void onClickedHelp(View v) {
		TextView tv = (TextView)v;
		// Every help view must carry a numeric String tag, or this throws.
		int tag = Integer.parseInt((String)v.getTag());
		String title = tv.getText().toString();
		Intent i = new Intent(getApplicationContext(), ActivityHelp.class);
		i.putExtra("tag", tag);
		i.putExtra("title", title);
		startActivityForResult(i, 102);
	}
	public void onClickedSetting(View v) {
		Intent i = new Intent(self, DeviceSetting.class);
		startActivityForResult(i, 102);
	}

	public void onClickedVersion(View v) {
		Intent i = new Intent(self, VersionActivity.class);
		startActivityForResult(i, 102);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Help, settings and version all return with code 102; the timer is removed before posting
		// so repeated returns leave one pending run, one second later.
		if(requestCode == 102){
			sm.setDisableMode(false);
			timerHandler.removeCallbacks(timerRunner);
			timerHandler.postDelayed(timerRunner, 1000);
		}
	}

	ServerCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_key_list);

		//GEOFENCE
		if (mGeofenceManager == null) {
			mGeofenceManager = new GeofenceManagerSelector().getGeofenceManager(getApplicationContext());
		}
		//GEOFENCE


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// self is set before any listener or menu that uses it is created.
		self = this;
		app.mainKeyListActivity = self;

		initRightMenu();


		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Accelerometer from the SensorManager
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listView = (ListView) findViewById(R.id.key_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				// The click position indexes allKeys, so the adapter must list keys in the same
				// order.
				selectedKeyModel = allKeys.get(i);

				// With the new pack, locks whose module version is below 34 are refused before any
				// connection or mode state is touched.
				if(BridgeUtil.isUsingNewPack()) {
					if(BridgeUtil.getModuleVersion(selectedKeyModel.key_type) < 34) {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.you_cant_use_this_lock);
						return;
					}
				}

				sm.setActionClick(true);
				resetToEnable();
				if (app.connected) {
					// An existing connection is kept only when it is to the chosen lock; any other
					// address is disconnected first.
					if (!selectedKeyModel.moduleAddress.equalsIgnoreCase(mDeviceAddress)) {
						disconnectAndCloseBleService(0);
					}
				}
				Intent intent = new Intent(getApplicationContext(), ActionActivity.class);
				intent.putExtra("EXTRA_KEYMODEL", selectedKeyModel);
				self.app.keyModelforBridgeAES = selectedKeyModel;
				startActivity(intent);
			}
		});
		registerReceiver(mNotificationRequestReceiver, new IntentFilter("NOTIFICATION_REQUEST"));
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		btRec = new BTOnOffReveiver();
		registerReceiver(btRec, filter);
		isBLESupport = BleUtil.isBLESupported(this);
		// Without BLE the rest of setup is skipped; onStartProcess checks isBLESupport and does
		// nothing, and dismissing the dialog finishes the activity.
		if (!isBLESupport) {
			View.OnClickListener retryOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					leNotSupportdialog.dismiss();
					finish();
				}
			};
			leNotSupportdialog = DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.script_alert_74, retryOnClickListener);
			return;
		}
		
		if(mNotifyMgr == null)
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the specific notification.
		mNotifyMgr.cancel(13);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		registerGattReceiver();
		restartServices();

		registerReceiver(exitReceiver, new IntentFilter("EXIT_REGION"));
		registerReceiver(enterReceiver, new IntentFilter("ENTER_REGION"));
		registerReceiver(editReceiver, new IntentFilter("FINISHED_EDITING"));
		registerReceiver(deleteReceiver, new IntentFilter("DELETE_REGION"));
		IntentFilter filter1 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter1.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(powerReceiver, filter1);
		registerReceiver(backForeReceiver, new IntentFilter("BACKGROUND_FOREGROUND"));
		registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
		registerReceiver(closedReceiver, new IntentFilter("CLOSED_BLUETOOTH"));
		resetToEnable();
		iAmShoing = true;

		buttonPlus = (CButton) findViewById(R.id.buttonPlus);
		buttonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedLeftButton(v);
			}
		});
		ILog.d("Phone Addr : " + SMManager.getInstance().getBDAddress());
		//BRIDGE
		self.initBridgeUI();
		registerReceiver(reLoginReceiver, new IntentFilter("com.fenteno.china.RELOGIN_RECEIVER"));

		registerReceiver(bridgeDeleteReceiver, new IntentFilter("BRIDGE_DELETED_FILTER"));
		registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));
		registerReceiver(longConnectionReceiver, new IntentFilter("LONG_CONNECTION_FILTER"));
        registerReceiver(firmwareUpdateReceiver, new IntentFilter("BRIDGE_UPDATE_INTENT"));
        registerReceiver(stopScanAlarmReceiver, new IntentFilter("StopScanAlarm"));
		registerReceiver(stopedForegroundServiceReceiver, new IntentFilter("ForcegroundServiceReceiver"));

		// Location permission
		if (!sm.isPermissionRequested()) {
			requestPermissions();
			sm.setPermissionRequested(true);
		}
		else
		{
			if (!checkLocationPermission()) {
				DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.location_denied_alert).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						requestLocationPermission();
					}
				});
			}
		}

		// A geofence start failure is only logged, so onCreate still completes.
		if(Define.RELEASE_PRODUCT != Define.ReleaseProduct.YALE_CHINA) {
			try {

				startGeofenceService();
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}

	}

	private BroadcastReceiver bridgeDeleteReceiver;

	BroadcastReceiver longConnectionReceiver;
	BroadcastReceiver firmwareUpdateReceiver;
	BroadcastReceiver stopScanAlarmReceiver;
	BroadcastReceiver stopedForegroundServiceReceiver;

	/**
	 * Only starts on API 26 and later; any failure is rethrown as a ProtocolException with an
	 * undefined event code.
	 */
	private void startGeofenceService() throws ProtocolException {
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				Intent startIntent = new Intent(this, GeofenceForegroundService.class);
				startIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
				startService(startIntent);
			}
		} catch (Exception e) {
			throw new ProtocolException("Cant start GeofenceService", Events._FF_EVENT_UNDEFINE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any selection from a previous visit is cleared when the list is shown again.
		iAmShoing = true;
		selectedKeyModel = null;

		mNotifyMgr.cancel(13);
		mNotifyMgr.cancel(12);
		mNotifyMgr.cancel(10);
        mNotifyMgr.cancel(11);
		mNotifyMgr.cancel(14);
		mNotifyMgr.cancel(15);
		mNotifyMgr.cancel(15);
		removeScanStopAlarm();
		// The DFU flag is cleared as it is read, so the reboot popup shows once per update.
		if(sm.isDFUStarted()){
			sm.setDFUStarted(false);
			ILog.e("Showing lock reset popup");
			rebootDialog = DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.lock_reboot_alert);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		sm.setLongConnectionEnable(false,"False");
		ILog.d("MainKeyListActivity onStart");
		selectedKeyModel = null;
		onStartProcess();
		// The flag is set once the list holds at least one key and is never cleared here.
		if(!sm.isFirstKeyRegistered()) {
			if (self.allKeys!=null && self.allKeys.size() >0){
				sm.setFirstKeyRegistered(true);
			}
		}

		if(mGeofenceManager != null) {
			mGeofenceManager.onStart();
		}
		String lastSavedLanguage = sm.getLastSavedLanguage();
		String currentLang = BridgeUtil.getLanguageCode();
		// On a language change, every key's push language is updated; a registered user is also
		// logged in again first.
		if(!lastSavedLanguage.equalsIgnoreCase(currentLang)){
			ILog.d("New Lang : " + currentLang);
			sm.setDefaultLanguage(currentLang);
			if(BridgeUtil.isUserRegistered()) {
				loginToHuraServer(callback);
				for (int i = 0; i < allKeys.size(); i++) {
					updateOfflinePushLanguage(allKeys.get(i));
				}
			} else for (int i = 0; i < allKeys.size(); i++) {
				updateOfflinePushLanguage(allKeys.get(i));
			}
		}

		// Returning to the key list always leaves master-config and lock-registration modes.
		app.masterConfigMode = false;
		app.lockRegistration = false;
	}

	/**
	 * True if any key is owner-registered on the bridge; false for an empty list.
	 */
	private boolean hasOwnerKey(){
		boolean ownerKeyExist = false;

		for(KeyModel model : allKeys){
			if(model.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value){
				ownerKeyExist = true;
			}
		}

		return ownerKeyExist;
	}

	/**
	 * True if any key is normally registered on the bridge; false for an empty list.
	 */
	private boolean hasUserKey(){
		boolean userKeyExist = false;

		for(KeyModel model : allKeys){
			if(model.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value){
				userKeyExist = true;
			}
		}

		return userKeyExist;
	}

	public void onStartProcess(){
		if(!isBLESupport)
			return;
		
		initKeyList();
		// Registration mode is consumed here: receivers are re-registered and scanning starts only
		// when keys exist and no scan is running.
		if (sm.isRegistrationMode()) {
			sm.setRegistrationMode(false);
			registerAllReceiver();

			firstEvent = true;
					if(allKeys != null && allKeys.size() > 0){
						if (mBluetoothLeService != null && !isScanning) {
							ILog.d("Calling Start Scanning 420");
							scanLeDevice(true, 2, 349);
						}
					}
		}
		refreshList();
		removeAllDialog();
		// Without a service, services are restarted; with one, a disconnected state left in
		// long-connection or disable mode is reset and scanning resumes if there are keys.
		if (mBluetoothLeService == null) {
			restartServices();
		} else {
			if (!app.connected && (sm.isLongConnectionEnable() || sm.isDisableMode())) {
				resetToEnable();
				if (mBluetoothLeService != null) {
					if(allKeys != null && allKeys.size() > 0){
						ILog.d("Calling Start Scanning 436");
						scanLeDevice(true, 2, 363);
					}
				}
			}
		}

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// Any earlier Bluetooth-off dialog is dismissed so only one is shown.
			if(bluetoothOffDialog != null){
				bluetoothOffDialog.dismiss();
			}
			bluetoothOffDialog = DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.bluetooth_off_for_forground);
		}
	}

	/**
	 * firstEvent is reset only while disconnected, so a live connection keeps its event state.
	 */
	private void resetToEnable() {
		sm.setLongConnectionEnable(false,"False");
		sm.setDisableMode(false);
		if (!app.connected) {
			firstEvent = true;
		}
	}

	/**
	 * Dismiss failures are ignored.
	 */
	private void removeAllDialog() {
		if (othersOnRegistrationDialog!=null && othersOnRegistrationDialog.isShowing()) {
			try {
				othersOnRegistrationDialog.dismiss();
			} catch (Exception ignored) {
			}
		}

		if (longConnectionDialog!=null && longConnectionDialog.isShowing()) {
			try {
				longConnectionDialog.dismiss();
			} catch (Exception ignored) {
			}
		}

		if (masterModeDialog!=null && masterModeDialog.isShowing()) {
			try {
				masterModeDialog.dismiss();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onStop() {
		// Cleared before super.onStop, and ONSTOP_REQUEST is broadcast after it.
		iAmShoing = false;
		super.onStop();
		sendBroadcast(new Intent("ONSTOP_REQUEST"));
	}

	@Override
	protected void onDestroy() {
		// Each receiver is unregistered in its own try, because unregistering one that was never
		// registered throws; when onCreate returned early without BLE support, most were never
		// registered, and the rest must still be attempted.
		try {
			unregisterReceiver(btRec);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(mNotificationRequestReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(mGattUpdateReceiver);
		}catch (Exception e){
		}
		showNoti("onDestroy Region not cleaning");
		try {
			unregisterReceiver(editReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(deleteReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(powerReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(backForeReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(gpsReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(closedReceiver);
		}catch (Exception e){
		}
		// Scanning is stopped before the activity goes away.
		if (isScanning) {
			scanLeDevice(false, 0, 531);
		}
		try {
			unregisterReceiver(bridgeDeleteReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(reLoginReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(tokenReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(longConnectionReceiver);
		}catch (Exception e){
		}
		try {
			unregisterReceiver(firmwareUpdateReceiver);
		}catch (Exception e){
		}

		try {
			unregisterReceiver(stopScanAlarmReceiver);
		}catch (Exception e){
		}

		try {
			unregisterReceiver(stopedForegroundServiceReceiver);
		}catch (Exception e){
		}

		// Stops the service under the same conditions that started it.
		if(Build.VERSION.SDK_INT >= 26 && Define.RELEASE_PRODUCT != Define.ReleaseProduct.YALE_CHINA) {
			Intent stopIntent = new Intent(this, GeofenceForegroundService.class);
			stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
			startService(stopIntent);
		}
		// Cleared so the update alert can show again on the next launch.
		sm.setUpdateAlertShown(false);
		super.onDestroy();
	}
}
