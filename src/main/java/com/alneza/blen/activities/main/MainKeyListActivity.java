/*
 * Runs the main key-list screen and the whole phone side of a Bluetooth LE session with a lock
 * module. A filtered scan finds an advertising module whose address matches a stored key. The
 * bound BluetoothLeService then connects, and its GATT broadcasts arrive in handleBroadcast, where
 * assignChars enables notifications and the descriptor-write event starts a pre-authentication
 * write. Incoming data goes to handleSecureData (key exchange, authentication, multi-packet
 * messages) in secure mode, or straight to handleData (event frames) otherwise. Replies are built
 * by notifyEvent, notifyLevel2Event and notifyCommand, then written through writeRequest or sent
 * to the server in Wi-Fi mode. Many receivers, handlers and shared flags in app and sm (connected,
 * connecting, scanning, disable, long-connection and registration modes) decide when scanning
 * stops and restarts.
 */
package com.alneza.blen.activities.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import com.elvimex.geofence.GeofenceManagerSelector;
import com.elvimex.geofence.ParentGeofenceManager;
import com.elvimex.helper.DefineHelper;
import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.bridge.LoginActivity;
import com.alneza.blen.activities.main.details.ActionActivity;
import com.alneza.blen.activities.main.details.DeviceSetting;
import com.alneza.blen.activities.main.details.KeyDetailsActivity;
import com.alneza.blen.activities.main.receiver.AlarmReceiver;
import com.alneza.blen.activities.reg.ActivityRegistrationMain;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BleUtil;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.FrameModelSecure.NACKType;
import com.alneza.blen.utils.secure.FrameModelSecure.PacketType;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.SKData;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.SecurityModel;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.AdvertisingData;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.ConnectionDataModel;
import com.quavirex.nprotocol.ConnectionEnums;
import com.quavirex.nprotocol.EncryptionUtil;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.PreAuthentication;
import com.quavirex.nprotocol.ProtocolException;
import com.quavirex.nprotocol.Sources;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainKeyListActivity extends BLENActivity {
	/**
	 * Shared ServerCallback handed to every server request this activity makes, such as login,
	 * logout, operations and firmware update. Plain failures and plain JSON completions are
	 * dropped here. Only the API-specific completion is routed, to handleHuraServerResponse, which
	 * switches on the API that answered.
	 */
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

    public KeyModel connectedKeyModel;

	/**
	 * Handler for timerRunner. Every poster removes a pending timerRunner before posting, so at
	 * most one restart waits at a time. The lockout, master-mode and registration dialogs post it
	 * 5 s after OK is tapped, and onActivityResult posts it after 1 s.
	 */
	Handler timerHandler = new Handler();

	Runnable timerRunner = new Runnable() {
		@Override
		public void run() {
			// Makes the next old-mode frame in handleData be parsed as a first event, without a
			// counter-derived key, because the restarted scan leads to a new connection.
			firstEvent = true;
			// No scan is started while one runs or while the registration screen owns the radio;
			// scanLeDevice also refuses on its own when there are no keys or a connection is up.
			if (!isScanning && !sm.isRegistrationMode()) {
				ILog.d("Calling Start Scanning 1082");
				scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 941);
			}
		}
	};

	/**
	 * Set to 5 and decremented once per second by the CountDownTimer in masterModeProcess and
	 * registerModeProcess; it is only read by the registration dialog's log line.
	 */
	private int remainTime = 5;

    private NotificationManager mNotifyMgr;

    private boolean exited;

    private DrawerLayout mDrawerLayout;
    /**
     * True from onCreate and onResume until onStop. The _70 handler shows its open dialog only
     * while this is true, the empty-data authentication failure picks dialog or notification with
     * it, and masterModeProcess sends a write-request broadcast when it is false. Being static, it
     * reflects whichever instance changed it last.
     */
    private static boolean iAmShoing;
    private boolean drawerOpen;
    /**
     * Request code of the PendingIntent built by initAlarmIntent for the scan-stop alarm;
     * cancelling needs the same PendingIntent, which is why it is kept in alarmPendingIntent.
     */
    private static final int ALARM_REQUEST_CODE = 133;
    private static final int ENTER_NOTI = 1000;
    private static final int EXIT_NOTI = 1001;
    /**
     * Notification ids. Each place that posts one cancels the same id first, so a new post
     * replaces the earlier one instead of stacking, and onResume cancels them all when the user
     * comes back to this screen.
     */
    private static final int NOTI_OPEN = 10;
    private static final int NOTI_AUTHFAIL = 11;
    private static final int NOTI_ALARM = 12;
    private static final int NOTI_DEL = 13;
    private static final int NOTI_MASTER = 14;
    private static final int NOTI_GPS = 15;
    private static final int NOTI_BLUETOOTH_OFF = 15;
    private static final int REQ_PERMISSION = 1234;    // 사실 아무 숫자나 해도 됨.

    /**
     * The builder, the finished background notification and its RemoteViews are all created in
     * onServiceConnected; until the service binds they are null.
     */
    NotificationCompat.Builder mBuilder;
    private Notification bleServiceNoti;
    private RemoteViews contentView;
	/**
	 * Base for getGlobalNotiID, which only ever increments it, so ids handed out by that method
	 * never repeat within one instance.
	 */
	private int globalNotiID = 1200;

    /**
     * In old (non-secure) mode handleData parses the first frame of a connection with no key and
     * every later frame with a key derived from counterData. Every disconnect, failure and reset
     * path sets this back to true so the next connection starts from the keyless parse again.
     */
    private boolean firstEvent = true;

    /**
     * Static pointer to the live instance, set in onCreate before any receiver is registered.
     * Inner callbacks and other screens reach this activity's state through it, so nothing may
     * read it before onCreate has run.
     */
    public static MainKeyListActivity self;
    private boolean isBLESupport;

    private Dialog alarmDialog;

    protected Dialog openDialog;

    /**
     * Key the user tapped. While it is non-null the scan callback matches only this key's address
     * and the _70 handler shows no open dialog; onStart and onResume clear it so every stored key
     * is matched again.
     */
    private KeyModel selectedKeyModel;
    /**
     * Key named by the last bridge firmware update request; firmwareUpdateReceiver sets it and
     * handleHuraServerResponse reads it when the update request answers.
     */
    private KeyModel firmwareUpdateKeyModel;

	/**
	 * Location Update interval
	 */
	private final int UPDATE_INTERVAL = 1 * 1000;
	private final int FASTEST_INTERVAL = (int) (0.9 * 1000);
    /**
     * Set once the module's public key has been fully received and answered in handleSecureModel,
     * so later key packets on the same connection are ignored. Descriptor write, connection
     * failure and disconnect clear it, forcing a fresh key exchange per connection.
     */
    private boolean ecdhDone;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
	/**
	 * Motion service initialization
	 */
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration inludiong gravity
    private float mAccelLast; // last acceleration including gravity
    private float firstX, firstY, firstZ;
    private boolean firstAccel;
    /**
     * Guards the shake unlock so it fires once per connection. The _70 handler clears it together
     * with firstAccel and the acceleration fields just before registering the sensor listener.
     */
    private boolean shaked;
    /**
     * Time of the last reset resetConnectedState let through. It starts null, which that method
     * turns into the epoch, so the first call always passes the 2000 ms check.
     */
    private Date lastSetTime;
    /**
     * Time the last first _70 connection event was accepted. The region receivers and the location
     * listener skip their reset-and-scan work for 600 s after it, so a freshly verified session is
     * not disturbed by geofence or location events.
     */
    private Date varifiedDate;
    /**
     * Set when a region or location event arrives while the app is in the background. handleData
     * compares it with Define.TIMING_AFTER_ENTER_REGION: a frame arriving in the foreground inside
     * that window is not handled and the session drops into long-connection mode.
     */
    private Date enterRegionTime;
    /**
     * Set when a normal-mode pre-authentication frame starts the key exchange and cleared on GATT
     * disconnect.
     */
    private boolean alreadyGot11Event = false;

    /**
     * Chosen per connection by initSecureMode from the key's module version, and raised by a "1E"
     * pre-authentication frame. It decides whether incoming data goes to handleSecureData or
     * handleData and whether the notify methods add a checksum frame key or encrypt with the
     * counter key.
     */
    private boolean newSecureMode = false;

    /** LocationManager */
    private LocationManager locationManager;

	/**
	 * Location updates requested by startLocationUpdate. Each fix may re-enable scanning through
	 * processLocation; the status and provider callbacks only log.
	 */
	LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Nothing to do without stored keys, and during registration the registration screen
			// owns the radio.
			if (allKeys == null || allKeys.size() < 1 || sm.isRegistrationMode()) {
				return;
			}
			Date referenceDate = varifiedDate;
			Date currentDate = new Date();
			// getHours and getMinutes are not zero-padded, so 9:05 prints as "9:5"; the string
			// only feeds the debug notification.
			String currentTime = currentDate.getHours() + ":" + currentDate.getMinutes();
			showNoti(("Update Loc." + currentTime));

			// Same 600 s guard as the region receivers. With varifiedDate 480 s ago, seconds is
			// 480, lessThan10Mins becomes true and the fix is only logged.
			boolean lessThan10Mins = false;
			if (referenceDate != null) {
				Date enterDate = new Date();
				long seconds = (enterDate.getTime() - referenceDate.getTime()) / 1000;
				if (seconds < 600) {
					lessThan10Mins = true;
				}
			}

			if (lessThan10Mins) {
				ILog.d("OnLockChanged but less 10mins");
			} else {
				// processLocation does the actual re-enabling and returns a short status text that
				// is only shown in the debug notification.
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

    /**
     * Location of the stored key the last _70 event matched, built from the key's latitude and
     * longitude strings; a non-numeric string there makes Double.parseDouble throw.
     */
    private Location lastAccessKeyLocation;

    /** Dialog */
    private Dialog rebootDialog;
    private Dialog bluetoothOffDialog;
    private Dialog firmwareUpdateAlert;
    private Dialog keyDeleteAlert;
    private Dialog authFailDialog;
    private Dialog _3minlockoutDialog;
    private Dialog masterModeDialog;
    private Dialog othersOnRegistrationDialog; // 다른 사람이 등록 통신 중 일때

    private Dialog updateDialog;
    private Dialog updateYesNoDialog;
    private Dialog bridgeFirmwareUpdateConfirmDialog; // 브릿지 펌웨어 업데이트 팝업
    private Dialog logoutConfirmDialog;
    private Dialog stayConnectDialog;
    protected Dialog longConnectionDialog;

    /**
     * Written by handleAuthFail before it posts the delayed dialog, and read by that dialog when
     * it runs, so the message chosen at call time is the one shown.
     */
    String authFailMessage;

    /**
     * The scan-stop alarm. startScanStopAlarm arms it when long connection starts; onResume and
     * the foreground path of backForeReceiver cancel it through removeScanStopAlarm.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    /**
     * Characteristic found by assignChars, with notifications enabled. Every write to the module
     * goes through it. It stays null until services are discovered, and writeRequest and
     * notifyPreAuthEvent write nothing while it is null.
     */
    BluetoothGattCharacteristic charFFE1;

    private int keyIndex;

    /**
     * Protocol Data Value
     * */
	private String protocolData = "";
	/**
	 * Collects userData.validData across the packets of a secure application event;
	 * handleSecureModel passes the whole string to handleData on the last packet and then empties
	 * it. protocolData above holds the reply handleData builds and returns.
	 */
	private String currentProtocolData = "";

    /**
     * Milliseconds to wait for the next packet of a multi-packet secure message before
     * packetRunner sends a timeout NACK. handleSecureData arms it 20 ms after each non-final
     * packet, so the real wait is about 520 ms.
     */
    public static final int PACKET_TIMEOUT = 500;

	/**
	 * Updated by the scan callback while results are being dropped, at most once per 1000 ms;
	 * static, so all instances share it.
	 */
	private static long mScanTimestamp = 0;

    /**
     * Stored keys, loaded from the database by reloadAllKeys and also replaced by isIncludeInList.
     * Many handlers iterate it without a null check and rely on the service connection or onStart
     * having loaded it.
     */
    public ArrayList<KeyModel> allKeys;
    private KeyStorageListAdapter mAdapter;
    private ListView listView;

    public BluetoothManager bluetoothManager;

    // Geofence
    /**
     * Geofence manager that receives the stored keys
     */
    private static ParentGeofenceManager mGeofenceManager;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeService mBluetoothLeService;
    private BluetoothLeScanner mLEScanner;

    private Button buttonLogin;
    private BLENTextView loginText;
    private CButton buttonPlus;
    private LinearLayout rDrawerLayout;

	private boolean actionEnable = false;

    /**
     * Parsed from the data of the latest _70 event. The alarm push, credential deletion and slot
     * update read its bdAddress, so those events assume a _70 event arrived earlier on the same
     * connection.
     */
    private ConnectionDataModel connectionModel;

    /**
     * Security Model
     */

    private ArrayList<FrameModelSecure> receivedModelList;
    /**
     * Copy of the last outgoing secure message, kept because modelListToBeSent is consumed packet
     * by packet. A missing-frame NACK from the module resends this copy in full.
     */
    private ArrayList<FrameModelSecure> backupModelList = null;


    /**
     * Outgoing secure packets. notifySecureEvent writes only the head; each ACTION_WRITE_DATA
     * confirmation removes the head and writes the next, so a three-packet message needs three
     * write confirmations.
     */
    private ArrayList<FrameModelSecure> modelListToBeSent;
    /**
     * Set when the module's public key had the expected length and the session keys were derived.
     * When the write of the phone's positive public-key ACK is confirmed, authentication data is
     * sent only if this is true.
     */
    private boolean publicKeySuccess;
    /**
     * Set when the module acknowledges the phone's public key with value 1. Module public-key
     * packets are ignored until then; connection failure and disconnect clear it.
     */
    private boolean publicKeyAckReceived;

    /**
     * Toggles between the two writes deleteProcess makes when another phone deleted the key: false
     * writes the pre-authentication frame again, true writes the reset frame.
     */
    private boolean sentAgain;
    /**
     * True while an open prompt (dialog or OpenActivity) is pending. While it is set,
     * longConnectionProcess counts retries instead of acting at once, and _C3 events extend the
     * connection by asking for the lock status.
     */
    private boolean shownOpenPopup = false;

    /**
     * Created in the _70 prompt setup. The runnable dismisses the open dialog and builds a
     * disconnect command; yesOpen and unlock remove it from the handler.
     */
    private Runnable runnable;
    private Handler handler;

    /**
     * Address of the module being connected, taken from the scan result before connecting. The
     * security model, every frame write, key lookups and the key-store alias all use it.
     */
    private String mDeviceAddress;

    /**
     * GATT disconnects with status GATT_FAILURE or 133 since the last successful connect; it also
     * serves as the key of the retry histogram in app.testModel.
     */
    private int gattErrorCount = 0;

    /**
     * Packets received so far for the current secure message; compared with totalPacketCount when
     * the last packet arrives, then reset to 0.
     */
    private int gotCount;

    /**
     * Mode of the last scanLeDevice call, stored even for stop calls and for calls that start
     * nothing. The enter-region receiver reads it to decide whether a running scan must be
     * restarted.
     */
    private int mScanMode;
    Dialog leNotSupportdialog;

    /**
     * Lockout mode taken from the last two hex characters of a _72 authentication event.
     */
    private HexInt lockOutMode;

    private BluetoothGattDescriptor descriptor;
    /**
     * Calls to longConnectionProcess swallowed while an open prompt is pending; reset to 0 when
     * the process finally runs.
     */
    public int retryCount;

    /**
     * Set after bindService was called without an exception.
     */
    private boolean registeredService = false;

    private Toast toast = null;

	/**
	 * Posted by resetConnectedState; the runnable clears the connected and connecting flags so the
	 * scan callback accepts results again.
	 */
	Handler connectedFalseHandler = new Handler();

	Runnable connectedFalseRunnable = new Runnable() {

		@Override
		public void run() {
			sm.setConnected(false);
			app.connected = false;
			connecting = false;
		}
	};

    //for BT status
    private BTOnOffReveiver btRec;

	/**
	 * Hex of the module's public key, appended packet by packet. 32 bytes arrive as 64 hex
	 * characters. It is cleared after the ACK is sent.
	 */
	private String modulePublicKey = "";
    /**
     * Created when a normal-mode pre-authentication frame arrives. It holds the phone's key pair
     * and the derived ekr, ekc and skc used by the write and authentication methods, so those
     * methods assume that frame came first.
     */
    private SecurityModel securityModel;
    /**
     * Module public key of the current handshake, kept after modulePublicKey is cleared so a
     * successful authentication can store it with sm.setLastPublicKey.
     */
    private String backupModulePublicKey;
    /**
     * Whole data of the last _72 authentication event. In old mode, later frames are decoded, and
     * replies double-encrypted, with a key derived from it; notifyCommand writes nothing while it
     * is null. Static, so it outlives the instance.
     */
    private static String counterData = null;

    //for NRIDGE
	public boolean scanForNridgeUpdatingToSL3 = false;

	/**
	 * Shake-to-unlock listener. The _70 handler registers it for one release product when the
	 * module needs no update; unregisterSensor removes it on either open answer, on a lock
	 * operation and on disconnect.
	 */
	SensorEventListener sensorListener = new SensorEventListener() {

		private boolean setStart;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only accelerometer events count; values 0 to 2 are the x, y and z axes.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				handleShaked(x, y, z);

				// Baseline of the first reading after registration; it is stored but not compared
				// here.
				if (!firstAccel) {
					firstAccel = true;

					firstX = x;
					firstY = y;
					firstZ = z;
				}
			}		
		}
		
		private void handleShaked(float x, float y, float z){
			// Magnitude of the acceleration vector including gravity, about 9.8 with the phone at
			// rest.
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt((x * x + y * y + z * z));
			// The first reading has no predecessor, so the last value is set equal and delta is 0
			// instead of a jump from 0 to about 9.8.
			if (mAccelLast == 0) {
				mAccelLast = mAccelCurrent;
			}
			float delta = mAccelCurrent - mAccelLast;
			// The threshold is 10 plus shakePower times the user's setting. With setting 3 it is
			// 10 + 2 × 3 = 16, or 10 + 3 × 3 = 19 for the one brand matched below.
			int shakePower = 2;
			if (Build.BRAND.equalsIgnoreCase("google")){
				shakePower = 3;
			}
			// Decaying sum: each reading keeps 90% of the old value and adds the change. From
			// mAccel 5 and delta 12 it becomes 16.5, which passes a threshold of 16.
			mAccel = mAccel * 0.9f + delta;
			ILog.v("mAccel : "+ Math.abs(mAccel));
			int standardValue = 10 +  shakePower * sm.getShakePower();
			if (Math.abs(mAccel) > standardValue) {
				// The listener is removed before unlocking so no later events arrive; shaked also
				// guarantees a single unlock if a queued event still gets through.
				unregisterSensor();
				if (!shaked) {
					shaked = true;

					ILog.i("Shake");
					// Unlocks the connected key's module and tells other screens the operation
					// finished.
					unlock(self.connectedKeyModel.moduleAddress);
					Intent intent = new Intent("FINISHED_OPERATION");
					sendBroadcast(intent);
				}
			}
		}
	};

    /**
     * Phone addresses collected from _BC events. An RF unlock alarm resets it, and 2 s later a
     * push is sent for each collected address except this phone's own.
     */
    private ArrayList<String> bcPhoneBDArray = new ArrayList<>();
	/**
	 * Number of _C3 events answered with a lock-status query while the open prompt was pending.
	 * Once it passes Define.LONG_CONNECTION_EXTEND_COUNT the next _C3 ends in long connection.
	 * Reset on disconnect.
	 */
	private int longConnectionExtendCount = 0;
	private int updateCount = 0;

	/**
	 * Each result passes a chain of early returns: bridge registration, disable mode, long
	 * connection, an existing connection or attempt, a missing device, name or service UUIDs, then
	 * the stored-key address filter. Only then does the advertised mode choose between the
	 * registration dialog, the master-mode dialog and a connection.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			
			if(app.bridgeRegMode){
				// Of the stop calls only SCAN_MODE_BALANCED is honored by scanLeDevice, so this
				// one really ends the scan for bridge registration.
				scanLeDevice(false, ScanSettings.SCAN_MODE_BALANCED, 1088);
				ILog.v("Main : onScanResult : App in Bridge Registration mode so returning");
				return;
			}
			
			if(sm.isDisableMode()){
				ILog.v("Main : onScanResult : App in Disable Mode");
				return;
			}

			if(sm.isLongConnectionEnable()){
				// The timestamp advances only when more than 1000 ms have passed: results at t, t
				// + 400 and t + 1200 ms move it at t and at t + 1200.
				long currentScanTimstamp = System.currentTimeMillis();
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

			// Results without a device, a device name or the expected advertised name are ignored.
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

			if (!device.getName().equalsIgnoreCase("iRe_PK")) {
				return;
			}
			// Only the first advertised service UUID is used; AdvertisingData parses the module
			// address, mode and version from it together with the device name.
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

				// Enters the special-mode branch when the mode is neither normal value or a
				// connection attempt is already running; only a normal advertisement with no
				// attempt in flight reaches the connect branch.
				if (!((advertisingData.mode == AdvertisingData.PhoneAvtMode._10_NORMAL_AVTMODE) ||
						(advertisingData.mode == AdvertisingData.PhoneAvtMode._00_OLD_NORMAL_AVTMODE)) ||
						self.connecting) {

					if ((advertisingData.mode == AdvertisingData.PhoneAvtMode._12_PACK_REG_AVTMODE) ||
							(advertisingData.mode == AdvertisingData.PhoneAvtMode._02_OLD_PACK_REG_AVTMODE)) {

						// lockRegistration keeps repeated registration advertisements from
						// stacking dialogs; the dialog's OK and onStart clear it.
						if (!app.lockRegistration) {
							app.lockRegistration = true;

							scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 966);

							registerModeProcess();
							actionEnable = false;
							
						} else {
							// Busy..
						}

					} else if (advertisingData.mode == AdvertisingData.PhoneAvtMode._15_PACK_MASTER_AVTMODE || advertisingData.mode == AdvertisingData.PhoneAvtMode._05_OLD_PACK_MASTER_AVTMODE) {
						// masterConfigMode likewise suppresses repeats until the master dialog's
						// OK or onStart clears it.
						if (app.masterConfigMode) {
							// Busy..
						} else {
							app.masterConfigMode = true;
							scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 970);

							String notiString = getString(R.string.master_on_configuration);
							// The lock name of the stored key with the advertised address becomes
							// a prefix, e.g. "[Front] " followed by the message.
							for (KeyModel key : allKeys) {
								if (advertisingData.bdAddress.equalsIgnoreCase(key.module_bdaddr)) {
									notiString = "[" + key.lock_name + "] " + notiString;
									break;
								}
							}
							
							// In background mode a notification replaces any earlier master
							// notification; the dialog from masterModeProcess appears either way.
							if(sm.isBackgroundMode()){
								mNotifyMgr.cancel(NOTI_MASTER);
								handleNotification(NOTI_MASTER, getString(R.string.app_name), notiString, null);
							}
							
							masterModeProcess(advertisingData.bdAddress);
							actionEnable = false;
						}
					}

				} else {
					ILog.i(advertisingData.toString());
					ILog.eWriteLog("Connecting without stopping scan");
					// scanLeDevice stops only for SCAN_MODE_BALANCED, so this call leaves the scan
					// running and only records the mode, as the log line says.
					scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 1498);
					mDeviceAddress = device.getAddress();
					// Set before connecting so later results return early at the connecting check.
					self.connecting = true;

					// When a version check is pending the connect is delayed 200 ms on the UI
					// thread; otherwise it runs at once on the callback's thread.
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

		// Passes whether the last disconnect was a GATT error to the service's connect and then
		// clears that flag, so the hint applies to one attempt. The progress view is hidden 4 s
		// later whether the connection succeeded or not, and the framing mode is chosen from the
		// stored key for the address.
		private void connectToDevice() {
			ILog.e("Connecting to Addr : " + mDeviceAddress);
			mBluetoothLeService.connect(mDeviceAddress, app.gattErrorOccured);
			app.gattErrorOccured = false;
			showProgress(self);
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
			initSecureMode(getKeyModelFromList(mDeviceAddress));
		}

		// Permanently ignored addresses are stored in sm under their upper-case form, by the
		// delete dialog's cancel and by the list adapter for modules too old for the new pack.
		// With no key selected any stored key matches; with one selected only its address does.
		private boolean isIncludeAddress(String advAddr) {
			
			//어드밴타이징 시 영구 무시 목록에 들어 있으면 스캔 콜백에서 스킵
			if(sm.getBooleanForKey(advAddr.toUpperCase())){
				return false;
			}
			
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

		// Returns the lock name of the key with the address, or the address itself when none
		// matches.
		private String getKeyName(String address) {
			for (KeyModel key : allKeys) {
				if (address.equalsIgnoreCase(key.module_bdaddr)) {
					return key.lock_name;
				}
			}
			return address;
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			ILog.e("Scan Fail with Errorcode : " + errorCode);
		}
	};

	/**
	 * Secure
	 */

	Handler packetHandler = new Handler();

	/**
	 * Sends a timeout NACK when the next packet of a multi-packet secure message is late;
	 * handleSecureData cancels it on each packet and arms it again after non-final ones.
	 */
	Runnable packetRunner = new Runnable() {
		@Override
		public void run() {
			sendNACK(FrameModelSecure.NACKType._02_NACK_TIMEOUT);
		}
	};

	/**
	 * Lets other screens ask this activity to send a frame on its connection. The notify methods
	 * already write directly in old mode and send to the server in Wi-Fi mode; sendAsNewSecureData
	 * transmits only in secure mode, where those methods return the frame unsent.
	 */
	private BroadcastReceiver mNotificationRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The type defaults to EXTRA_TYPE_ACK when the extra is missing, so only an explicit
			// EXTRA_TYPE_CMD uses notifyCommand.
			int notificationType = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", Define.EXTRA_TYPE_ACK);
			Events event = Events.getEventType(intent.getStringExtra("EXTRA_EVENT"));
			String macAddress = intent.getStringExtra("addr");
			String errorCode = null;

			errorCode = intent.getStringExtra("EXTRA_DATA");

			// Key model and source are optional extras; without EXTRA_SOURCE the source stays null
			// and notifyLevel2Event then uses the smartphone ACK source.
			KeyModel model = intent.getParcelableExtra("EXTRA_KEYMODEL");
			Sources source = null;
			if (intent.hasExtra("EXTRA_SOURCE")) {
				String value = intent.getStringExtra("EXTRA_SOURCE");
				source = Sources.getSourceType(value);
			}

			if (notificationType == Define.EXTRA_TYPE_CMD) {
				String command = notifyCommand(event, errorCode, macAddress, model);
				
				if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
					sendAsNewSecureData(command);
				}										

			} else {
				String command = notifyLevel2Event(event, source, errorCode, macAddress, model);
				if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
					sendAsNewSecureData(command);
				}
			}
			
			// The progress view is hidden after every request, whether or not anything was
			// written.
			hideProgress(MainKeyListActivity.this);
		}
	};

	int delay = 2000;
	int repeatCount = 0;
	Handler disHandler = new Handler();

	/**
	 * In the background it sends one disconnect command per stored key while connected. In the
	 * foreground it retries every 2000 ms: repeatCount runs from 0 to 5, giving six checks over
	 * about 10 s before it resets and stops.
	 */
	Runnable disRunner = new Runnable() {
		public void run() {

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

	/**
	 * Binding completes asynchronously after restartServices. The service gets the shared app
	 * object, the background notification is built, the service is initialized, keys are reloaded
	 * and, with at least one key, a low-latency scan starts.
	 */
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

			// If initialization fails the activity is finished.
			if (!mBluetoothLeService.initialize()) {
				ILog.e("Unable to initialize Bluetooth");
				finish();
			}
			reloadAllKeys();

			if (allKeys.size() > 0) {
				if (!isScanning) { // 앱 스캔상태가 아닐때만 시작
					ILog.d("Calling Start Scanning 2550");
					scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 2205);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Other code checks mBluetoothLeService for null before using it, so clearing it here
			// disables those paths until the next bind.
			mBluetoothLeService = null;
			ILog.i("onServiceDisconnected");
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// GATT broadcasts from the service are handled in handleBroadcast; protocol errors
				// are only printed.
				handleBroadcast(intent);
			} catch (ProtocolException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Geofence exit while not connected. In the background it marks enterRegionTime. Unless a
	 * connection was verified within 600 s, dialogs close, modes reset and a scan is scheduled 5 s
	 * later when none runs.
	 */
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		private Date exitDate;
		private long seconds;

		@Override
		public void onReceive(Context context, Intent intent) {

			showEnterExitNoti("Exit Region ");

			if (!app.connected) {

				if (isAppWentToBg || isApplicationBroughtToBackground()) {
					enterRegionTime = new Date();
				}

				exited = true;

				// The intent carries COUNT and ids under "ID_1" to "ID_n".
				int exittingCount = intent.getIntExtra("COUNT", 0);

				for (int i = 0; i < exittingCount; i++) {
					String id = intent.getStringExtra("ID_" + (i + 1));

					if (id != null && !id.endsWith("_1km")) {
					}
					ILog.d("Exit : " + id);

					// isContainsID is evaluated for each id; its result does not change what
					// follows.
					isContainsID(id);
					continue;
				}
				boolean lessThan10Mins = false;
				if (varifiedDate != null) {
					exitDate = new Date();
					// The difference is in seconds, so 600 means 10 minutes
					// since varifiedDate.
					seconds = (exitDate.getTime() - varifiedDate.getTime()) / 1000;
					// Example: verified 300 s ago gives lessThan10Mins true and only a debug
					// notification.
					if (seconds < 600) {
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

	/**
	 * Geofence entry. While not connected and no session was verified within 600 s, dialogs close,
	 * modes reset and the scan is restarted through scanRunnable.
	 */
	private BroadcastReceiver enterReceiver = new BroadcastReceiver() {
		private Date enterDate;
		private long seconds;

		@Override
		public void onReceive(Context context, Intent intent) {

			showEnterExitNoti("Enter Region");

			// Unlike the exit receiver, the entry time is marked even while connected.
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
					seconds = (enterDate.getTime() - varifiedDate.getTime()) / 1000;
					if (seconds < 600) {
						lessThan10Mins = true;
					}
				}

				if (lessThan10Mins) {

					showNoti("Enter but less 10mins");
				} else {
					removeAllDialog();
					resetToEnable();

					// Only a scan in a mode other than low latency is stopped. In both paths the pending
					// restart is removed first, so at most one low-latency restart runs 5 s later.
					if (isScanning) {
						if (mScanMode != ScanSettings.SCAN_MODE_LOW_LATENCY) {
							scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 3025);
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

	/**
	 * Single pending low-latency scan restart shared by the enter-region receiver and
	 * processLocation; both remove it before posting, so a burst of events leaves one restart.
	 */
	Handler scanHandler = new Handler();

	Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
			ILog.d("Calling Start Scanning 3441");
			scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 3013);
		}
	};

	private BroadcastReceiver editReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Edit Receiver");
			// The list is rebuilt from the database after another screen edits a key.
			refreshList();
		}
	};

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Delete Receiver");

			if (mGeofenceManager != null) {
				// Geofence ids are "<address>_<name>" plus a "_1km" variant; both are removed.
				String id = intent.getStringExtra("Addr") + "_" + intent.getStringExtra("name");
				mGeofenceManager.removeGeofence(id);
				mGeofenceManager.removeGeofence(id + "_1km");
			}
		}
	};

	private BroadcastReceiver powerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen off resets app.lifeCycle and runs the base class's background process; screen
			// on only logs.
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
				// EXTRA_BACKGROUND defaults to true, so an intent without it is treated as going
				// to the background.
				boolean isBackground = intent.getBooleanExtra("EXTRA_BACKGROUND", true);
				if (isBackground) { // 백그라운드 일 때.
					// Going to the background with a connection switches to long connection; the
					// pending scan restart is cancelled and no new scan starts.
					if (app.connected) {
						longConnectionProcess(3636);
					}
					timerHandler.removeCallbacks(timerRunner);
					needScan = false;
				} else { // 포어그라운드 일 때
					// Coming to the foreground while connected leaves the session untouched.
					if (app.connected) {
						return;
					}
					resetToEnable();
					ILog.e("Foreground Start scanning");
				}
				if (needScan == true) {
					// Posted with a 0 ms delay, so it runs on a later turn of the main loop after
					// this receiver returns; the scan-stop alarm is cancelled before scanning.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							ILog.d("Calling Start Scanning 3537");
							removeScanStopAlarm();
							scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 3092);							
						}
					}, 0);
					
				}
			}

		}
	};

	Handler longHandler = new Handler();

	/**
	 * Runs longConnectionProcess when posted on longHandler.
	 */
	Runnable longRunnable = new Runnable() {

		@Override
		public void run() {
			longConnectionProcess(3672);

		}
	};

	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning GPS off clears session state, tells listeners with an "off" write-request
			// broadcast, finishes this activity and posts the GPS notification. Any exception in
			// here is swallowed.
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
				try {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if (enabled) {
						ILog.d("GPS ON");
						sm.setGPSOn(true);

					} else {

						firstEvent = true;
						regCount = 0;
						masterVarified = false;
						ILog.d("GPS Off");
						sm.setGPSOn(false);
						Intent offIntent = new Intent("onCharacteristicWriteRequest");
						offIntent.putExtra("off", true);
						sendBroadcast(offIntent);

						finish();
						mNotifyMgr.cancel(NOTI_GPS);
						handleNotification(NOTI_GPS, getString(R.string.app_name), getString(R.string.gps_disable_alert), null);
					}

				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Handles the repeating "ALARM" broadcast that setAlarm schedules every 600000 ms (10
	 * minutes); with keys and outside registration it restarts location updates.
	 */
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ILog.e("Alarm Receiver");
			if (sm.isRegistrationMode() || allKeys == null || allKeys.size() < 1) {
				return;
			}
			updateCount = 0;

			startLocationUpdate();
		}
	};

	private BroadcastReceiver closedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Bluetooth was closed: session flags reset now, while connected and connecting are
			// cleared 2 s later so the scan callback keeps rejecting results meanwhile.
			if (app._70Connected) {
				app._70Connected = false;
			}

			firstEvent = true;
			regCount = 0;
			masterVarified = false;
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

			Intent writeRequestIntent = new Intent("onCharacteristicWriteRequest");
			sendBroadcast(writeRequestIntent);

			if (mNotifyMgr != null)
				mNotifyMgr.cancel(NOTI_OPEN);
			
			if(openDialog != null){
			 	openDialog.dismiss();
		 	}

			Intent finishedIntent = new Intent("FINISHED_OPERATION");
			sendBroadcast(finishedIntent);

		}
	};

	private BroadcastReceiver reLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			boolean isReLogin = intent.getBooleanExtra("com.fenteno.china.EXTRA_RELOGIN_STATUS", false);

			// Only a true re-login status changes the login UI; false leaves it unchanged.
			if (isReLogin) {
				self.loginText.setText(R.string.welcome);
				self.buttonLogin.setBackgroundResource(R.drawable._001_logout);
			}

		}
	};

	private BroadcastReceiver bridgeDeleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			KeyModel model = intent.getParcelableExtra("EXTRA_KEYMODEL");
			// The list is refreshed only when the intent names a key.
			if (model != null) {
				self.refreshList();
			}
		}
	};

	private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Logs in only when the intent has a token and a user is registered.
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
			// Starts the bridge firmware update 2 s after the request; the delay extra is passed
			// on to updateFirmware rather than used here.
			firmwareUpdateKeyModel = intent.getParcelableExtra("key");
			final String version = intent.getStringExtra("version");
			final int delay = intent.getIntExtra("delay", 0);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {					
					self.updateFirmware(firmwareUpdateKeyModel, callback, version, delay);
					
				}
			}, 2000);
			

		}
	};

    BroadcastReceiver stopScanAlarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ILog.d("Alarm receiver trigger");
			// A balanced-mode stop is the only kind scanLeDevice honors, so the alarm really ends
			// the scan.
			scanLeDevice(false, ScanSettings.SCAN_MODE_BALANCED, 4108);			
        }
    };

	BroadcastReceiver stopedForegroundServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			ILog.d("stopedForegroundServiceReceiver");
			// Disconnects first, then closes the service for each stored key.
			disconnectAll();
			closeAll();
        }
    };

	/**
	 * Wires the help entries of the right drawer: the intro entry opens ActivityIntro in help mode
	 * and the how-to entry toggles an inline panel.
	 */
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
		// getISO3Language returns three-letter codes such as "kor", "jpn" or "zho". "kor" contains
		// "ko" and "zho" contains "zh", but "jpn" does not contain "ja", so Japanese needs its own
		// "jpn" test.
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

	/**
	 * The view's tag string must hold an integer, e.g. "3" gives 3; a non-numeric tag throws
	 * NumberFormatException. The view's text becomes the help title, and request code 102 makes
	 * onActivityResult restart scanning on return.
	 */
	public void onClickedHelp(View v) {
		TextView tv = (TextView)v;
		int tag = Integer.parseInt((String)v.getTag());
		String title = tv.getText().toString();
		Intent i = new Intent(getApplicationContext(), ActivityHelp.class);
		i.putExtra("tag", tag);
		i.putExtra("title", title);
		startActivityForResult(i, 102);
	}
	public void onClickedSetting(View v) {
		// DeviceSetting needs a key: the drawer's settings are those of the first key in the list.
		if (allKeys.size() == 0)
			return;
		Intent i = new Intent(self, DeviceSetting.class);
		i.putExtra("EXTRA_KEYMODEL", allKeys.get(0));
		startActivityForResult(i, 102);
	}

	/**
	 * Request code 102, like help and settings, so returning restarts scanning.
	 */
	public void onClickedVersion(View v) {
		Intent i = new Intent(self, VersionActivity.class);
		startActivityForResult(i, 102);
	}

	/**
	 * Request code 102 comes from the help, setting and version screens; returning clears disable
	 * mode and restarts the scan 1 s later through timerRunner.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 102){
			sm.setDisableMode(false);
			timerHandler.removeCallbacks(timerRunner);
			timerHandler.postDelayed(timerRunner, 1000);
		}
	}

	/**
	 * Order matters: self and app.mainKeyListActivity are set before receivers or the service
	 * connection can call back. Without BLE support a dialog is shown and the rest is skipped,
	 * which is why onDestroy tolerates unregistering receivers that were never registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_key_list);

		//GEOFENCE
		if (mGeofenceManager == null) {
			// The geofence manager is static, so it is created once per process and survives
			// recreation of the activity.
			mGeofenceManager = new GeofenceManagerSelector().getGeofenceManager(getApplicationContext());
		}
		//GEOFENCE


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		self = this;
		app.mainKeyListActivity = self;

		initRightMenu();


		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Accelerometer from the SensorManager
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listView = (ListView) findViewById(R.id.key_list);
		// Tapping a key selects it. Under the new pack, modules below the bridge minimum version
		// are refused. A connection to a different module is dropped before ActionActivity opens
		// with the chosen key.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				selectedKeyModel = allKeys.get(i);

				if(BridgeUtil.isUsingNewPack()) {
					if(BridgeUtil.getModuleVersion(selectedKeyModel.key_type) < BridgeUtil.BRIDGE_MIN_VERSION) {
						DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.you_cant_use_this_lock);
						return;
					}
				}

				sm.setActionClick(true);
				resetToEnable();
				if (app.connected) {
					// Only a connection to another module is dropped; the same module keeps its
					// session.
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
		// Registered before the BLE check, so even the no-BLE path leaves this receiver
		// registered.
		registerReceiver(mNotificationRequestReceiver, new IntentFilter("NOTIFICATION_REQUEST"));
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		btRec = new BTOnOffReveiver();
		registerReceiver(btRec, filter);
		if(mNotifyMgr == null)
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		isBLESupport = BleUtil.isBLESupported(this);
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
		
		// Cancels the specific notification.
		mNotifyMgr.cancel(NOTI_DEL);

		// The adapter and GATT receiver are set up and the service bound; scanning starts only
		// when binding completes in onServiceConnected.
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		registerGattReceiver();
		restartServices();

		registerReceiver(exitReceiver, new IntentFilter("EXIT_REGION"));
		registerReceiver(enterReceiver, new IntentFilter("ENTER_REGION"));
		registerReceiver(editReceiver, new IntentFilter("FINISHED_EDITING"));
		registerReceiver(deleteReceiver, new IntentFilter("DELETE_REGION"));
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(powerReceiver, screenFilter);
		registerReceiver(backForeReceiver, new IntentFilter("BACKGROUND_FOREGROUND"));
		registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
		registerReceiver(closedReceiver, new IntentFilter("CLOSED_BLUETOOTH"));
		// Clears long connection and disable mode left from an earlier run.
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
			// The first launch asks for permissions once and records that; later launches without
			// location permission show an explanation whose dismissal asks again.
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

		// The geofence foreground service is started for every release product but one.
		if(Define.RELEASE_PRODUCT != Define.ReleaseProduct.YALE_CHINA) {
			try {

				startGeofenceService();
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Starts the foreground service only from API 26 on; below that nothing happens. Any failure
	 * is rethrown as a ProtocolException for onCreate's catch.
	 */
	private void startGeofenceService() throws ProtocolException {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent startIntent = new Intent(this, GeofenceForegroundService.class);
				startIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
				startService(startIntent);
			}
		} catch (Exception e) {
			throw new ProtocolException("Cant start GeofenceService", Events._FF_EVENT_UNDEFINE);
		}
	}

	/**
	 * Clears every posted notification and the scan-stop alarm when the screen returns. If a
	 * firmware update was started earlier, its flag is cleared and a dialog asks the user to
	 * reboot the lock.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		iAmShoing = true;
		selectedKeyModel = null;

		mNotifyMgr.cancel(NOTI_DEL);
		mNotifyMgr.cancel(NOTI_ALARM);
		mNotifyMgr.cancel(NOTI_OPEN);
        mNotifyMgr.cancel(NOTI_AUTHFAIL);
		mNotifyMgr.cancel(NOTI_MASTER);
		mNotifyMgr.cancel(NOTI_GPS);
		mNotifyMgr.cancel(NOTI_BLUETOOTH_OFF);
		removeScanStopAlarm();
		if(sm.isDFUStarted()){
			sm.setDFUStarted(false);
			ILog.e("Showing lock reset popup");
			rebootDialog = DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.lock_reboot_alert);
		}
	}

	/**
	 * Long connection is turned off first so onStartProcess can restart scanning. Then the
	 * first-key flag is latched, geofencing started, push language updated when the system
	 * language changed, and the master and registration guards cleared so new advertisements are
	 * handled again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sm.setLongConnectionEnable(false,"False");
		ILog.d("MainKeyListActivity onStart");
		selectedKeyModel = null;
		onStartProcess();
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
		// Example: saved "ko" and current "en" makes "en" the default, logs a registered user in
		// again and updates every key's push language. With allKeys null (no BLE) nothing happens.
		if(allKeys != null && !lastSavedLanguage.equalsIgnoreCase(currentLang)){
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

		// Cleared here so advertisements seen while another screen was in front are handled again.
		app.masterConfigMode = false;
		app.lockRegistration = false;
	}

	/**
	 * True when any key has owner-done bridge registration; the whole list is scanned without
	 * stopping early.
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
	 * True when any key has normal-done bridge registration; the whole list is scanned.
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

	/**
	 * Reloads keys; returning from registration re-registers the GATT receiver and starts
	 * scanning. It then refreshes the list, closes mode dialogs, and either rebinds the service
	 * or, when not connected and in long-connection or disable mode, resets and scans. A
	 * Bluetooth-off dialog replaces any earlier one.
	 */
	public void onStartProcess(){
		if(!isBLESupport)
			return;
		
		initKeyList();
		if (sm.isRegistrationMode()) {
			sm.setRegistrationMode(false);
			registerAllReceiver();

			firstEvent = true;
					if(allKeys != null && allKeys.size() > 0){
						if (mBluetoothLeService != null && !isScanning) {
							ILog.d("Calling Start Scanning 420");
							scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 349);
						}
					}
		}
		refreshList();
		removeAllDialog();
		if (mBluetoothLeService == null) {
			restartServices();
		} else {
			// The modes are tested before resetToEnable clears them.
			if (!app.connected && (sm.isLongConnectionEnable() || sm.isDisableMode())) {
				resetToEnable();
				if (mBluetoothLeService != null) {
					if(allKeys != null && allKeys.size() > 0){
						ILog.d("Calling Start Scanning 436");
						scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 363);
					}
				}
			}
		}

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			if(bluetoothOffDialog != null){
				bluetoothOffDialog.dismiss();
			}
			bluetoothOffDialog = DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.bluetooth_off_for_forground);
		}
	}

	/**
	 * firstEvent is reset only when not connected, so a live old-mode session keeps its counter
	 * state.
	 */
	private void resetToEnable() {
		sm.setLongConnectionEnable(false,"False");
		sm.setDisableMode(false);
		if (!app.connected) {
			firstEvent = true;
		}
	}

	/**
	 * Only these three mode dialogs are closed; dismiss exceptions are ignored because their
	 * window may already be gone.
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
		// Cleared before super.onStop so the _70 handler stops showing dialogs on this screen;
		// ONSTOP_REQUEST is sent afterwards.
		iAmShoing = false;
		super.onStop();
		sendBroadcast(new Intent("ONSTOP_REQUEST"));
	}

	/**
	 * Each unregister has its own try, so a receiver that was never registered, as after the
	 * no-BLE return in onCreate, does not stop the rest. On API 26+ the geofence service is told
	 * to stop for the same products that started it.
	 */
	@Override
	protected void onDestroy() {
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
		if (isScanning) {
			scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 531);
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

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Define.RELEASE_PRODUCT != Define.ReleaseProduct.YALE_CHINA) {
			Intent stopIntent = new Intent(this, GeofenceForegroundService.class);
			stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
			startService(stopIntent);
		}
		sm.setUpdateAlertShown(false);
		super.onDestroy();
	}

	/**
	 * With the drawer open, back only closes it. Otherwise the home screen is launched instead of
	 * finishing this activity, so the scan and bound service stay alive; a live connection
	 * switches to long connection and the pending foreground callback is removed.
	 */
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

	/**
	 * Launches the home screen and marks the app as gone to the background through the base
	 * class's static flags.
	 */
	public void sendToBack(){
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(homeIntent);

		BLENActivity.isAppWentToBg = true;

		ILog.e("BLENActivity.isAppWentToBg = true;");
		BLENActivity.forGroundCount = 0;

	}

	/**
	 * True at the first key that needs an update to secure mode; false when there are no keys.
	 */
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

	/**
	 * Checks in order: keys needing a firmware update, location permission, key count, Bluetooth,
	 * internet. With 4 keys registration proceeds; with 5 the limit dialog shows. On success
	 * registration mode is set, the GATT receiver removed and, 500 ms later, any connection
	 * dropped and the scan stopped.
	 */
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
								// Balanced mode, so this stop is honored.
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
		// Opens the right drawer and records it as open.
		mDrawerLayout.openDrawer(rDrawerLayout);
		drawerOpen = true;
	}

	/**
	 * The alarm enum's constant name doubles as a string resource name; getIdentifier returns 0
	 * when no such string exists and then nothing is shown. Foreground shows a dialog 1 s later on
	 * the current activity; background sounds, vibrates 500 ms, wakes the screen and posts the
	 * alarm notification.
	 */
	private void showAlarmReport(AlarmEnums alarmType, String alarmInfo) {
		if (mNotifyMgr == null) {
			mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		String alarmName = alarmType.name();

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
				mNotifyMgr.cancel(NOTI_ALARM);
				handleNotification(NOTI_ALARM, getString(R.string.app_name), getString(res), null);
			}
		}
	}

	/**
	 * Starts a filtered scan or stops it; reason is only written to the log. A start needs stored
	 * keys, no connection and no running scan. A stop acts only for SCAN_MODE_BALANCED; stop calls
	 * with any other mode only record mScanMode. Exceptions are printed and swallowed.
	 */
	public void scanLeDevice(final boolean enable, final int scanMode, final int reason) {

		try {
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if(!mBluetoothAdapter.isEnabled()){
				ILog.d("Returning without scanning because mBluetoothAdapter is not Enable ");
				// No scan runs while the adapter is off.
				isScanning = false;
				return;
			}
			// Recorded before the branch, so it changes even when nothing starts or stops.
			this.mScanMode = scanMode;
			if (enable) {


				if(allKeys != null && allKeys.size() > 0 && ! app.connected && ! isScanning){

					// One filter on manufacturer data with an empty data array; the manufacturer
					// id depends on whether the new pack is in use.
					ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
					ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

					ScanFilter.Builder filterBuilder = new ScanFilter.Builder();


					if(BridgeUtil.isUsingNewPack()){
						//0x004c
						filterBuilder.setManufacturerData(76, new byte[]{});
					} else {
						//0xE0FF
						filterBuilder.setManufacturerData(0xE0FF, new byte[]{});
					}
					filters.add(filterBuilder.build());

					if (mLEScanner != null) {
						ILog.e("Start Scanning " + reason);
						mLEScanner.startScan(filters, settings, mScanCallback);
						// isScanning is set only after startScan returned without throwing.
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
				if (scanMode == ScanSettings.SCAN_MODE_BALANCED) {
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

	/**
	 * True while the seconds since enterRegionTime are at most Define.TIMING_AFTER_ENTER_REGION.
	 * enterRegionTime must be non-null; handleData checks that before calling.
	 */
	private boolean isValidTimeAfterRegionEvent() {
		boolean result = false;
		Date nowDate = new Date();
		long diff = nowDate.getTime() - enterRegionTime.getTime();

		long sec = diff / 1000;

		if (sec <= Define.TIMING_AFTER_ENTER_REGION) {
			result = true;
		}
		return result;
	}


	/**
	 * Records the key as connected and chooses secure or old framing. key_type must be a decimal
	 * string; e.g. "34" gives 34, which is compared with DefineHelper.MIN_SECURE_VERSION.
	 */
	private void initSecureMode(KeyModel model) {
		int key_type = Integer.parseInt(model.key_type);
		self.connectedKeyModel = model;
		if (key_type >= DefineHelper.MIN_SECURE_VERSION) {
			newSecureMode = true;
			ILog.e("New Secure Mode");
		} else {
			newSecureMode = false;
			ILog.e("Old Pack Mode");
		}
	}

	/**
	 * Frames starting with "0000" are pre-authentication frames handled outside the secure packet
	 * format; all others are parsed as secure packets and collected until the last packet of a
	 * message arrives.
	 */
	private void handleSecureData(String data, String mac) {
		ILog.d("handleSecureData : " + data);

		if (data.startsWith("0000")) {

			// The type sits in characters 4 and 5; the header is 18 characters, or 30 for type
			// "14" whose frame carries a second address. Characters past the header go to
			// checkForceUpdateOption; e.g. a 22-character type "11" frame passes characters 18 to
			// 21.
			String dataType = data.substring(4, 6);
			int length = 18;

			if (dataType.equalsIgnoreCase("14")) {
				length = 30;
			}

			// A forced update ends the handshake in long connection.
			if (data.length() > length
					&& checkForceUpdateOption(data.substring(length))) {
				longConnectionProcess(1643);

				return;
			}

			// handleZeroEvent performs the type's side effects and returns the type; only the
			// normal-mode type continues the key exchange here.
			PreAuthentication type = PreAuthentication.getPreAuthenticationType(handleZeroEvent(data));

			if (type == PreAuthentication._11_PREAUTH_NORMAL_MODE) {
				self.alreadyGot11Event = true;

				// A new security model for this address is made and the phone's public key is sent
				// as hex in public-key packets.
				securityModel = SecurityModel.initSecurityModel(sm,
						mDeviceAddress, false);

				String publicKey = CommonUtils.toHexString(securityModel.keyPair
						.getPublic().getEncoded());

				ILog.e("Phone public key : " + publicKey);

				// 퍼블릭 키 보냄
				modelListToBeSent = FrameModelSecure
						.makeFrameModelSecureList(publicKey,
								PacketType._01_PT_PUBLIC_KEY);
				// Backup copy in case the module reports a missing frame.
				backupModelList = new ArrayList<>(modelListToBeSent);
				notifySecureEvent();

				// The connected key is looked up again by address and shared for the bridge AES
				// path.
				self.connectedKeyModel = getKeyModelFromList(mDeviceAddress);
				app.keyModelforBridgeAES = self.connectedKeyModel;

			}
		} else {
			// 공통 데이터는 이쪽으로
			FrameModelSecure model = FrameModelSecure.parseMessageData(data,
					securityModel, false, false);

			// Every packet is parsed with the current securityModel, so one must exist from the
			// pre-authentication step.
			ILog.d(model.printModel());

			if (receivedModelList == null) {
				receivedModelList = new ArrayList<FrameModelSecure>();
			}

			receivedModelList.add(model);

			// Example with 3 packets: gotCount goes 1, 2, 3 and at packet 3 equals the total, so
			// errors are checked. If packet 2 was lost, gotCount is 2 at packet 3 and a
			// missing-frame NACK is sent.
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
						// No NACK is sent for public-key ACK frames; the collected packets are
						// simply dropped.
						if (message.packetType != PacketType._02_PT_PUBLIC_KEY_ACK && message.packetType != PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE) {
							sendNACK(nack);
						}
						receivedModelList = null;
					}

				} else {
					sendNACK(NACKType._03_NACK_MISSING_FRAME);
					receivedModelList = null;
				}
				// On a last packet the counter resets and the timeout is cancelled, whether the
				// message was complete or not.
				gotCount = 0;
				packetHandler.removeCallbacks(packetRunner);
			} else if(model.currentPacketNumber < model.totalPacketCount) {// 추가 패킷 받아야 할 때
				packetHandler.removeCallbacks(packetRunner);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						packetHandler.postDelayed(packetRunner,
								PACKET_TIMEOUT);
					}
				}, 20);
			}
		}
	}

	/**
	 * The NACK type is the packet data, and notifySecureEvent writes NACK packets unencrypted; no
	 * backup copy is kept, so a NACK itself is never resent.
	 */
	public void sendNACK(NACKType nack) {
		ILog.e("Sending NACK : " + nack.name());
		modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(nack.type, PacketType._10_PT_NACK);
		notifySecureEvent();

	}

	/**
	 * Handles each packet of the completed message in arrival order; the per-type handlers
	 * accumulate multi-packet data themselves.
	 */
	public void handleSecureModelList() {

		ArrayList<FrameModelSecure> list = receivedModelList;
		for (FrameModelSecure model : list) {
			handleSecureModel(model);
		}
	}
	private void handleSecureModel(FrameModelSecure model) {
		switch (model.packetType) {
		case _01_PT_PUBLIC_KEY:

			// Module public-key packets are accepted only after the module confirmed the phone's
			// key, and only once per connection.
			if (publicKeyAckReceived == false) {
				ILog.e("Phone public key ACK not yet received");
			} else {
				if (ecdhDone == false) {
					String data = model.userData.validData;

					modulePublicKey += data;

					if (model.totalPacketCount == model.currentPacketNumber) {

						String ackResult = "01";

						ILog.e("Module Plubic Key : " + modulePublicKey);

						// 64 hex characters make 32 bytes. Any other length answers "02" and
						// derives no keys.
						if ((modulePublicKey.length() / 2) == 32) {

							sm.getLastPublicKey(mDeviceAddress);

							// Session keys are derived from the module key and the phone's key
							// pair.
							securityModel.calculateSKc_EKc(modulePublicKey);
							backupModulePublicKey = modulePublicKey;
							publicKeySuccess = true;
						} else {
							ackResult = "02";
						}

						// The ACK result is sent either way, with a backup for missing-frame
						// resends.
						modelListToBeSent = FrameModelSecure
								.makeFrameModelSecureList(ackResult,
										PacketType._02_PT_PUBLIC_KEY_ACK);
						backupModelList = new ArrayList<>(modelListToBeSent);
						notifySecureEvent();

						// Marked done whether or not the key was valid, so a bad key is not
						// retried on this connection.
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
			// Only value 1 counts as confirmation; anything else leaves the flag false.
			if (HexInt.initHexIntFromHexString(data).intVal == 1) {
				publicKeyAckReceived = true;
			}
			break;
		// Two hex characters: "01" is success, anything else fails. Longer data needs "01" first;
		// a second byte "01" also stores skc in the key store under "<address>SKr", saves the
		// module public key and marks the default key unused. Empty data fails too.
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

		// An application event may span packets; handleData runs once on the joined data, and a
		// non-empty reply goes back as a new application-event message with a backup copy.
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
		// Only a missing-frame NACK causes a resend, of the whole backup list; other NACK types
		// are logged.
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

	/**
	 * Sends a CRC32 of skc as the authentication packet; it runs after the write of the phone's
	 * positive public-key ACK is confirmed.
	 */
	private void notifyAuthData() {

		String crc = SecureProtocolUtils.CRC32(securityModel.skc);
		ILog.d("CRC32 : " + crc);
		modelListToBeSent = FrameModelSecure
				.makeFrameModelSecureList(crc,
						PacketType._03_PT_AUTHENTICATION);
		backupModelList = new ArrayList<>(modelListToBeSent);
		notifySecureEvent();
	}

	// Decodes a received frame and dispatches on its event; returns the reply frame to send, if any.
	private String handleData(String data, final  String moduleAddr) {
		// During bridge registration frames are not handled.
		if (app.bridgeRegMode) {
			return null;
		}
		// In the foreground within Define.TIMING_AFTER_ENTER_REGION seconds of a region or
		// location event, the frame is dropped and the session goes to long connection.
		if (!isAppWentToBg && !isApplicationBroughtToBackground() && enterRegionTime != null && isValidTimeAfterRegionEvent()) {
			if (isScanning) {
				scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 0);
			}
			ILog.d("Connecting within 20seconds");
			longConnectionProcess(1199);
			return null;
		}
		ILog.d("HandleData : " + data);
		// Pre-authentication frames only trigger handleZeroEvent's side effects.
		if (data.startsWith("0000")) {
			handleZeroEvent(data);
			return null;

		} else {
			FrameModel frameModel = null;
			// Cleared so every case that sets no reply makes the method return null.
			protocolData = null;
			// Wi-Fi and secure frames parse without a key. In old mode the first frame parses with
			// a null key; later ones need counterData, and without it frameModel stays null and
			// null is returned.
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
			// Every decoded frame is broadcast to listening screens before the switch, and setting
			// events are flagged.
			Intent i = new Intent("onCharacteristicWriteRequest");
			i.putExtra("EXTRA_FRAMEMODEL", fm);
			sendBroadcast(i);
			notifySettingChanged(fm.event);
			switch (fm.event) {

			// Data of more than 2 characters describes a connection. Mode 0xFF only gets an ACK
			// with the phone address. Otherwise the registration count, module address and key
			// location are recorded, a bridge address may be saved and the phone address sent
			// back; only a first connection sets the flags and prompts.
			case _70_SUB_CONNECTION_EVENT: {
				masterVarified = false;
				hideProgress(self);
				if (fm.data.stringVal.length() > 2) {
					connectionModel = new ConnectionDataModel(fm.data.stringVal);
					if (connectionModel.connectionMode.intVal == 0xFF) {
						String bdaddrModel = SMManager.getInstance().getBDAddress();
						String phoneAddressData = String.format("%s%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), bdaddrModel, "01");
						protocolData = notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, Sources._A1_SOURCE_SMARTPHONE_ACK,
								phoneAddressData, moduleAddr, self.connectedKeyModel);
						break;

					} else {
						this.regCount = connectionModel.regCount.intVal;
						app.connectedModuleAddr = connectionModel.bdAddress;
						// Every matching key overwrites the location, so the last match wins.
						for (KeyModel keyModel : allKeys) {
							if (connectionModel.bdAddress.equalsIgnoreCase(keyModel.module_bdaddr)) {
								lastAccessKeyLocation = new Location("network");
								lastAccessKeyLocation.setLatitude(Double.parseDouble(keyModel.latitude));
								lastAccessKeyLocation.setLongitude(Double.parseDouble(keyModel.longitude));
							}
						}
						// Through a bridge the reported address is the bridge's, so the module
						// address comes from the connected key. The bridge address is saved on a
						// key without bridge registration, which also becomes normal-get, and
						// otherwise only when the saved address is empty.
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
						String phoneAddressData = String.format("%s%s%s", ConnectionEnums.BDAddrSource._00_PHONE_BDADDRESS.toString(), bdaddrModel, "01");
						protocolData = notifyLevel2Event(Events._70_SUB_CONNECTION_EVENT, null, phoneAddressData, moduleAddr,
								self.connectedKeyModel);
						// A repeated _70 on an already flagged connection returns without
						// prompting again.
						if (app.connected) {
							return null;
						} else {
							// First _70 of this connection: the session becomes a direct central
							// connection and the user gets sound and a 1000 ms vibration.
							app.connectionMode = Define.SourceMode.SourceModeCentral;
							app.connected = true;
							app._70Connected = true;
							CommonUtils.playSound(self);
							CommonUtils.vibrate(self, 1000L);
							// Acceleration state is zeroed before the shake listener is registered
							// so the first reading starts from a clean baseline.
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
									// Decides on the UI thread between the update message, the
									// background open prompt and the foreground open dialog.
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
														mNotifyMgr.cancel(NOTI_OPEN);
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
									// A pending reboot dialog is closed once the lock connects
									// again.
									if (rebootDialog != null && rebootDialog.isShowing()) {
										rebootDialog.dismiss();
									}
									ILog.e("BLENActivity.isAppWentToBg :" + isAppWentToBg + ", isBackground : " + isBackground);
									ILog.e("Current Module version " + Integer.parseInt(self.connectedKeyModel.key_type));
									// A module needing a secure-mode update gets the update
									// message instead of an open prompt; owner or unregistered
									// keys get one text, others another, as notification 111 in
									// the background or a dialog in the foreground.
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
										// In the background OpenActivity is started directly, and
										// a notification whose tap opens OpenNoti once
										// (FLAG_ONE_SHOT) is posted as well.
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
											handleNotification(NOTI_OPEN, getString(R.string.app_name),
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
							// After scheduling the prompt: secure modules of version 22 or higher
							// with no unique key of at least 28 characters request it after 500
							// ms; older modules ask for their version after 300 ms.
							int modelVersion = Integer.parseInt(self.connectedKeyModel.key_type);
							if (modelVersion >= DefineHelper.MIN_SECURE_VERSION) {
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

				// Reached only when the data has at most 2 characters; empty data means the module
				// rejected the phone, shown as a dialog or a notification.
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
								mNotifyMgr.cancel(NOTI_AUTHFAIL);
								handleNotification(NOTI_AUTHFAIL, getString(R.string.app_name),
										getString(R.string.Authentication_fail), null);
							}
						}
					});
				}

				ILog.d("NO data");
				break;
			}

			// The last four hex characters are the key index and the lockout mode; the rest is the
			// challenge. Example "A1B2C3D40301": challenge "A1B2C3D4", index 3, lockout 1. Index 0
			// or data under 4 characters gets a NACK. Known keys answer with their counter_keys,
			// unknown indexes with a fixed fallback.
			case _72_SUB_AUTHENTICATION_EVENT: {
				if (fm.data.stringVal.length() < 4) {
					notifyEvent(Events._72_SUB_AUTHENTICATION_EVENT, Sources._A2_SOURCE_SMARTPHONE_NACK, "", moduleAddr);
					break;
				}
				int endIdx = fm.data.stringVal.length() - 4;
				String challenge = fm.data.stringVal.substring(0, endIdx);
				HexInt keyIdx = HexInt.initHexIntFromHexString(fm.data.stringVal.substring(endIdx, endIdx + 2));
				lockOutMode = HexInt.initHexIntFromHexString(fm.data.stringVal.substring(endIdx + 2, endIdx + 4));
				if (keyIdx.intVal > 0) {
					DatabaseHelper dh = new DatabaseHelper(this.getApplicationContext());
					self.connectedKeyModel = dh.getKeyWithIndex(keyIdx.intVal);
					app.keyModelforBridgeAES = self.connectedKeyModel;
					dh.close();
					if (self.connectedKeyModel == null) {
						try {
							String resKey = EncryptionUtil.encodeCounterData(challenge, "0000000000000000");
							// The whole data, not just the challenge, is kept as counterData for
							// later frames.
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

			// Asks whether to stay connected; the left button answers "00" and the right "FF",
			// both as ACKs for the connected key.
			case _C1_HOLD_UI_SUB_EVENT: {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View.OnClickListener onLeft = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stayConnectDialog.dismiss();
								notifyEvent(self, Events._C1_HOLD_UI_SUB_EVENT, null, Define.EXTRA_TYPE_ACK, "00", moduleAddr, self.connectedKeyModel);
							}
						};
						View.OnClickListener onRight = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stayConnectDialog.dismiss();
								notifyEvent(self, Events._C1_HOLD_UI_SUB_EVENT, null, Define.EXTRA_TYPE_ACK, "FF", moduleAddr, self.connectedKeyModel);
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
			// A registration-mode notice appears after 2 s and closes itself 3 s later.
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

			// Without a pending prompt the session goes to long connection. With one, each _C3
			// asks for lock status until the extend limit is passed; with a limit of 2, the first
			// two extend and the third ends.
			case _C3_LONG_CONNECTION_SUB_EVENT: {
				if (!shownOpenPopup) {
					processLongConnectionAfterC3Event();
				} else {
					self.longConnectionExtendCount++;
					if (self.longConnectionExtendCount <= Define.LONG_CONNECTION_EXTEND_COUNT) {
						this.protocolData = notifyCommand(Events._11_GET_LOCK_STATUS, "", moduleAddr, self.connectedKeyModel);
					} else {
						processLongConnectionAfterC3Event();
					}

				}
				break;
			}

			case _30_ALARM_REPORT: {
				String alarmCode = fm.data.stringVal;
				// Only the first 4 characters identify the alarm; e.g. "190112" becomes "1901".
				if (alarmCode.length() > 4) {
					alarmCode = alarmCode.substring(0, 4);
				}
				boolean needToShowAlert = false;
				AlarmEnums alarmEnum = AlarmEnums.getAlarmType(alarmCode);
				// The ACK is sent for every alarm before any alert is decided.
				this.protocolData = notifyLevel2Event(Events._30_ALARM_REPORT, null, "", moduleAddr, self.connectedKeyModel);

				// For an RF unlock with push enabled, the address list restarts empty and 2 s
				// later pushes go out for the addresses _BC events added in between.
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
												// The push names the module by the address from the
												// last _70 event.
												ServerUtils.sendNotification(scb, connectionModel.bdAddress, addr, self.connectedKeyModel.pushNickName);
											}
										}
									}
								}, 2000);
							}
						});

					}
				}
				// Only the listed alarms produce a visible alert; all others are acknowledged
				// silently.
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

				// "ffff" reports that every credential was deleted; local credentials of the key
				// other than BLE are removed and a dialog says so.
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
				// "00" marks the master PIN as verified; any other value clears it.
				if (fm.data.stringVal.equalsIgnoreCase("00")) {
					masterVarified = true;
				} else {
					masterVarified = false;
				}
				break;
			}

			case _AF_SUB_BRIDGE_OPERATION_FAIL: {
				// Maps the bridge failure to a message. _AF07 sets its message and then falls into
				// default, which only breaks, so it is shown too; other values show nothing.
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

			// The first 4 characters are read as a decimal version, e.g. "0034" gives 34. A secure
			// version higher than the stored one saves the old one for FOTA, updates the key,
			// switches to the new pack and restarts the scan 1 s later.
			case _BA_SUB_MODULE_VERSION: {
				String version = fm.data.stringVal;
				if (version.length() > 4) {
					version = version.substring(0, 4);
				}
				int newVersion = Integer.parseInt(version);
				if (newVersion >= DefineHelper.MIN_SECURE_VERSION) {
					int oldVersion = Integer.parseInt(self.connectedKeyModel.key_type);
					if (oldVersion < newVersion) {
						sm.setModuleVersionBeforeFOTA(self.connectedKeyModel.moduleAddress, self.connectedKeyModel.key_type);
						self.connectedKeyModel.key_type = ""+newVersion;
						ILog.d("Calling update KeyModel MainKeyList 2447 " + self.connectedKeyModel.toString());
						this.updateKeyModel(self.connectedKeyModel);
						BridgeUtil.setUsingNewPack(true);
						// Stop the current scan, then scan again one second later
						scanLeDevice(false, ScanSettings.SCAN_MODE_BALANCED, 10305);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 1570);
							}
						}, 1000);
						// A missing unique key is fetched 500 ms later.
						if (self.connectedKeyModel.moduleUniqueKey == null || self.connectedKeyModel.moduleUniqueKey.length() < 28) {
							getModuleUniqueID(500);
						}

					}
				}

				break;
			}

			case _34_GET_TIME: {
				// Local time as 10 digits (yyMMddHHmm, 24-hour clock), then HexInt's hex form of
				// 2, sent back in an ACK.
				String timeData = new SimpleDateFormat("yyMMddHHmm").format(new Date());
				timeData = timeData + HexInt.initHexIntFromInt(2).hexVal;
				protocolData = notifyLevel2Event(Events._34_GET_TIME, null, timeData, moduleAddr, self.connectedKeyModel);
				break;
			}
			case _38_GET_TIME: {
				// getTimeInMillis counts from the epoch whatever the zone; dividing by 1000 gives
				// whole seconds, e.g. 1999 ms becomes 1. Three fixed byte strings follow the hex
				// time.
				long timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;
				HexInt hexTime = HexInt.initHexIntFromLong(timestamp);
				String timeData = String.format("%s%s%s%s", hexTime.hexVal, "09", "00", "00");
				protocolData = notifyLevel2Event(Events._38_GET_TIME, null, timeData, moduleAddr, self.connectedKeyModel);
				break;
			}

			case _10_LOCK_OPERATION: {
				// A lock operation ends the shake listener.
				unregisterSensor();
				break;
			}

			case _BC_SUB_MODULE_SAVED_BDADDRESSES: {
				// Module ACKs of this event carry nothing to store.
				if (fm.source == Sources._B1_SOURCE_MODULE_ACK) {
					return null;
				}
				// From character 6 on the data is a phone address, and characters 4 and 5 are a
				// hex slot; when the address is this phone's the slot is saved and the list
				// refreshed.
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
				// A module OTA event drops every connection.
				disconnectAll();
				break;
			}
			
			case _77_SUB_MODULE_UNIQUE_KEY_EVENT: {
				// The unique key is stored, then product data is requested.
				self.connectedKeyModel.moduleUniqueKey = fm.data.stringVal;
				ILog.d("Calling update KeyModel MainKeyList 2469 " + self.connectedKeyModel.toString());
				updateKeyModel(self.connectedKeyModel);
				protocolData = notifyCommand(Events._1B_GET_PRODUCT_DATA, "", self.connectedKeyModel.moduleAddress, self.connectedKeyModel);
				break;
			}
			
			case _1B_GET_PRODUCT_DATA: {
				// Product data is stored as the key's lock_info.
				self.connectedKeyModel.lock_info = fm.data.stringVal;
				ILog.d("Calling update KeyModel MainKeyList 2475 " + self.connectedKeyModel.toString());
				updateKeyModel(self.connectedKeyModel);
				break;
			}

			}
		}
		// Null unless a case built a reply; in old mode the notify methods already wrote theirs.
		return protocolData;
	}

    /**
     * Type is in characters 4 and 5 and the module address in 6 to 17. Paired types are handled
     * alike: "02"/"12" registration, "03"/"13" long connection, "04"/"14" deletion, "05"/"15"
     * master mode plus disconnect, "1E" version update, "1A" lockout. Returns the type.
     */
    private String handleZeroEvent(String frame) {

        String eventType = frame.substring(4, 6);
        String moduleMac = frame.substring(6, 18).toUpperCase();

        if (eventType.equalsIgnoreCase("02") ||
                eventType.equalsIgnoreCase("12")) {

            registerModeProcess();

        } else if (eventType.equalsIgnoreCase("03") ||
                eventType.equalsIgnoreCase("13")) {

            sendBroadcast(new Intent("onCharacteristicWriteRequest"));
            longConnectionProcess(1214);

        } else if (eventType.equalsIgnoreCase("04") ||
                eventType.equalsIgnoreCase("14")) {

            // For deletions, characters 18 to 29 name the phone that deleted the key.
            String deletedModuleID = frame.substring(6, 18).toUpperCase();
            String serialisedDevice = frame.substring(18, 30).toUpperCase();
            deleteProcess(deletedModuleID, serialisedDevice);

        } else if (eventType.equalsIgnoreCase("05") ||
                eventType.equalsIgnoreCase("15")) {

            masterModeProcess(moduleMac);
            disconnectAndCloseBleService(0);

        } else if (eventType.equalsIgnoreCase("1E")) {

            // Two digits at 18 and 19 are read as decimal, e.g. "34" gives 34. A secure version
            // switches to secure mode, saves the old version, updates the key in the database and
            // tells listeners.
            String version = frame.substring(18, 20).toUpperCase();
            int version_value = Integer.parseInt(version);

            if (version_value >= DefineHelper.MIN_SECURE_VERSION) {
                self.newSecureMode = true;
                sm.setModuleVersionBeforeFOTA(self.connectedKeyModel.moduleAddress,self.connectedKeyModel.key_type);
                self.connectedKeyModel.key_type = version;
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.updateKey(self.connectedKeyModel);
                db.close();
                refreshList();
                broadcastModuleFWUpdated(self.connectedKeyModel);
            }

            // The pre-authentication reply is written whatever the version was.
            String eventPayload = "000011" + sm.getBDAddress() + "31";
            notifyPreAuthEvent(eventPayload);

        } else if (eventType.equalsIgnoreCase("1A")) {
            handleLockout();
        }
        return eventType;
    }

    private void broadcastModuleFWUpdated(KeyModel updatedKeyModel) {
        Intent i = new Intent("MODULE_FW_UPDATED_FILTER");
        i.putExtra("EXTRA_KEYMODEL", updatedKeyModel);
        sendBroadcast(i);
    }

    /**
     * Shows the lockout warning and sets disable mode until OK, which restarts scanning 5 s later.
     * If the default key is still in use for the address, the key is deleted locally, listeners
     * are told, and the message waits 2 s.
     */
    private void handleAuthFail() {

        int delayTime = 0; //delay before the 3 min lockout popup
        authFailMessage = getString(R.string.authentication_fail_3min_logout);

        if (sm.isDefaultSK(mDeviceAddress)) {
            authFailMessage = getString(R.string.problem_on_fota_please_register_again);
            delayTime = 2000;
            KeyModel deletedKey = getKeyModelFromList(mDeviceAddress);
            DatabaseHelper db = new DatabaseHelper(
                    getApplicationContext());
            db.deleteKey(deletedKey);
            db.close();
            refreshList();

            Intent i = new Intent("onCharacteristicWriteRequest");
            i.putExtra("deleted", deletedKey.module_bdaddr);
            sendBroadcast(i);
        }

        if (_3minlockoutDialog != null && _3minlockoutDialog.isShowing()) {
            _3minlockoutDialog.dismiss();
        }

        sm.setDisableMode(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                View.OnClickListener listner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _3minlockoutDialog.dismiss();
                        sm.setDisableMode(false);
                        timerHandler.removeCallbacks(timerRunner);
                        timerHandler.postDelayed(timerRunner, 5 * 1000);
                    }
                };
                _3minlockoutDialog = DialogManager.showOKDialog(app.getCurrentActivity(),
                        R.string.alert_title_warning,
                        authFailMessage,
                        listner);
            }
        }, delayTime);
    }

    /**
     * Same warning and disable mode as handleAuthFail, shown at once and with the lockout text.
     */
    private void handleLockout() {

        if (_3minlockoutDialog != null && _3minlockoutDialog.isShowing()) {
            _3minlockoutDialog.dismiss();
        }

        sm.setDisableMode(true);

        View.OnClickListener listner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _3minlockoutDialog.dismiss();
                sm.setDisableMode(false);
                timerHandler.removeCallbacks(timerRunner);
                timerHandler.postDelayed(timerRunner, 5 * 1000);
            }
        };
        _3minlockoutDialog = DialogManager.showOKDialog(app.getCurrentActivity(),
                R.string.alert_title_warning,
                R.string.threemin_lockout_state,
                listner);
    }

    /**
     * Two decimal digits of module version, then two of app flag. Above 28 a dialog appears:
     * "2901" forces an update and returns true, "2900" is optional and returns false. Otherwise,
     * e.g. "2500" with stored 24 that is at least MIN_SECURE_VERSION, 25 is stored.
     */
    private boolean checkForceUpdateOption(String versionString) {

        if (versionString.length() < 4)
            return false;
        String moduleVersionstr = versionString.substring(0, 2);
        String appFlagStr = versionString.substring(2, 4);

        if (Integer.parseInt(moduleVersionstr) > 28) {
            int appFlg = Integer.parseInt(appFlagStr);
            String message = getString(R.string.update_to_new_app_optional);
            if (appFlg == 1) {
                message = getString(R.string.update_to_new_app_force);
                View.OnClickListener listner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                        if (Define.RELEASE_PRODUCT != Define.ReleaseProduct.YALE_CHINA) {
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }
                };
                updateDialog = DialogManager.showOKDialog(app.getCurrentActivity(),
                        R.string.alert_title_warning,
                        message,
                        listner);
                return true;
            } else {
                View.OnClickListener listner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                    }
                };
                updateDialog = DialogManager.showOKDialog(app.getCurrentActivity(),
                        R.string.alert_title_warning,
                        message,
                        listner);
                return false;
            }
        } else {
            int moduleVersion = Integer.parseInt(self.connectedKeyModel.key_type);
            int newModuleVersion = Integer.parseInt(moduleVersionstr);
            if (newModuleVersion > moduleVersion && moduleVersion >= DefineHelper.MIN_SECURE_VERSION) {
                ILog.d("Updating version to " + moduleVersionstr);
                sm.setModuleVersionBeforeFOTA(self.connectedKeyModel.moduleAddress,self.connectedKeyModel.key_type);
                self.connectedKeyModel.key_type = moduleVersionstr;
                updateKeyModel(self.connectedKeyModel);
                refreshList();
            }
            return false;
        }

    }

    /**
     * Tells listeners to reset, then enters long connection.
     */
    private void processLongConnectionAfterC3Event() {
        Intent i = new Intent("onCharacteristicWriteRequest");
        sendBroadcast(i);
        longConnectionProcess(1740);
    }

    private void notifySettingChanged(Events eventType) {
        // ordinals of the setting events that change the lock settings
        switch (eventType.ordinal()) {
            case 22:
            case 23:
            case 27:
            case 28:
                app.settingChanged = true;

                break;
        }
    }

    /**
     * The slot is stored as a decimal string in lock_name_desc, e.g. "0A" becomes "10".
     */
    protected void updateSlotToDB(String data) {

        DatabaseHelper db = new DatabaseHelper(this);
        KeyModel curModel = db.getKey(connectionModel.bdAddress);
        HexInt slot = HexInt.initHexIntFromHexString(data);

        if (curModel != null) {
            curModel.lock_name_desc = "" + slot.intVal;
            ILog.d("Calling helper.updateKey MainKeyList 2561 "+curModel.toString());
            db.updateKey(curModel);
            db.close();
            ILog.d("Updated to DB");
        }
    }

    /**
     * Sets disable mode and shows the master-configuration dialog with the lock name; OK clears
     * masterConfigMode and disable mode and restarts scanning 5 s later. When this screen is not
     * showing, listeners get a write-request broadcast.
     */
    private void masterModeProcess(final String bdAdress) {

        if (openDialog != null && openDialog.isShowing())
            openDialog.dismiss();

        sm.setDisableMode(true);
        remainTime = 5;
        String message = getString(R.string.master_on_configuration);
        for (KeyModel key : allKeys) {
            if (bdAdress.equalsIgnoreCase(key.module_bdaddr)) {
                message = "[" + key.lock_name + "] " + message;
                break;
            }
        }

        if (masterModeDialog != null)
            masterModeDialog.dismiss();

        masterModeDialog = DialogManager.showOKDialog(app.getCurrentActivity(),
                R.string.alert_title_alert,
                message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        app.masterConfigMode = false;
                        sm.setDisableMode(false);
                        masterModeDialog.dismiss();
                        timerHandler.removeCallbacks(timerRunner);
                        timerHandler.postDelayed(timerRunner, 5 * 1000);
                    }
                });

        new CountDownTimer(5 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainTime--;
            }

            @Override
            public void onFinish() {
            }
        }.start();

        if (!iAmShoing) {
            Intent i = new Intent("onCharacteristicWriteRequest");
            sendBroadcast(i);
        }
    }


    /**
     * When another phone deleted the key, the module is answered with alternating writes. When
     * this phone deleted it, the session ends and a dialog asks: OK deletes the key locally and
     * may rescan; cancel marks the address permanently ignored by the scan.
     */
    private void deleteProcess(final String bdAdress, String deletedOn) {

        if (!deletedOn.equalsIgnoreCase(sm.getBDAddress())) {

            if (!sentAgain) {
                String operation = "000001"
                        + sm.getBDAddress();

                if (self.newSecureMode) {
                    operation = "000011"
                            + sm.getBDAddress()
                            + "31";
                }
                ILog.d("Writing Again : " + operation);

                byte[] operationBytes = CommonUtils.hexStringToByteArray(operation);

                charFFE1
                        .setValue(operationBytes);
                mBluetoothLeService.mBluetoothGatt
                        .writeCharacteristic(charFFE1);
                sentAgain = true;
            } else {
                String operation = "0000FF";

                if (self.newSecureMode) {
                    operation = "0000FF31";
                }

                ILog.d("Writing Reset: " + operation);

                byte[] operationBytes = CommonUtils.hexStringToByteArray(operation);
                charFFE1
                        .setValue(operationBytes);
                mBluetoothLeService.mBluetoothGatt
                        .writeCharacteristic(charFFE1);
                sentAgain = false;
            }

            return;
        }
        sentAgain = false;
        sm.setDisableMode(true);
        disconnectAndCloseBleService(0);

        String message = getString(R.string.key_deleted_alert);
        for (KeyModel key : allKeys) {
            if (bdAdress.equalsIgnoreCase(key.module_bdaddr)) {
                message = "[" + key.lock_name + "] " + message;
                break;
            }
        }

        if (sm.isBackgroundMode()) {
            mNotifyMgr.cancel(13);
            handleNotification(11, getString(R.string.app_name), message, null);
        }

        keyDeleteAlert = DialogManager.getOKCancelDialog(app.getCurrentActivity(),
                R.string.script_alert_72,
                message,
                R.string.script_12_30,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        keyDeleteAlert.dismiss();
                        for (KeyModel mKey : allKeys) {
                            if (mKey.module_bdaddr.equalsIgnoreCase(bdAdress)) {
                                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                                db.deleteKey(mKey);
                                db.close();
                            }
                        }

                        Intent i = new Intent("onCharacteristicWriteRequest");
                        i.putExtra("deleted", bdAdress);
                        sendBroadcast(i);
                        sm.setDisableMode(false);

                        refreshList();
                        if (allKeys != null && allKeys.size() > 0 && !isScanning) {
                                ILog.d("Calling Start Scanning 1868");
                                scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 1570);
                        }
                    }
                },
                R.string.script_12_31,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        keyDeleteAlert.dismiss();
                        sm.setDisableMode(false);
                        sm.setBooleanForKey(bdAdress, true);
                    }
                });

        keyDeleteAlert.show();
    }

    /**
     * While an open prompt is pending only every Define.LONG_CONNECTION_COUNT_MAX-th call
     * proceeds; with 3, calls 1 and 2 return and call 3 acts. Acting arms the scan-stop alarm,
     * sets long-connection mode, closes dialogs, disconnects and starts location updates.
     */
    public void longConnectionProcess(final int reason) {

        if (shownOpenPopup) {
            retryCount++;
            ILog.d("retrycount " + retryCount);
            if (retryCount < Define.LONG_CONNECTION_COUNT_MAX)
                return;
        }

        retryCount = 0;
        shownOpenPopup = false;
        startScanStopAlarm();
        sm.setLongConnectionEnable(true, "MainKeyList "+reason);

        ILog.d(" Long connection "
                + app.getCurrentActivity().getLocalClassName());

        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        }
        removeAllDialog();
        disconnectAndCloseBleService(0);
        Intent i = new Intent("onCharacteristicWriteRequest");
        sendBroadcast(i);

        showNoti("Long Connectiong");
        startLocationUpdate();

    }

    /**
     * Leaves long connection and starts a low-latency scan 200 ms later.
     */
    public void removeLongConnectionAndStartScan() {
        sm.setLongConnectionEnable(false, "False");
        firstEvent = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ILog.d("Calling Start Scanning 1917");
                scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 1672);
            }
        }, 200);

    }

    /**
     * Sets disable mode, drops the connection, and after 1 s shows the dialog saying someone else
     * is registering. Its OK restarts scanning 5 s later and clears the registration guard.
     */
    private void registerModeProcess() {


        sm.setDisableMode(true);
        remainTime = 5;

        disconnectAndCloseBleService(0);
        Intent i = new Intent("onCharacteristicWriteRequest");
        sendBroadcast(i);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View.OnClickListener listner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ILog.d("Will scan after " + remainTime + " seconds");
                        othersOnRegistrationDialog.dismiss();
                        timerHandler.removeCallbacks(timerRunner);
                        timerHandler.postDelayed(timerRunner, 5 * 1000);
                        sm.setDisableMode(false);
                        app.lockRegistration = false;
                    }
                };

                if (othersOnRegistrationDialog != null)
                    othersOnRegistrationDialog.dismiss();

                othersOnRegistrationDialog = DialogManager.showOKDialog(app.getCurrentActivity(),
                        R.string.script_alert_72,
                        R.string.other_on_registration_alert,
                        listner);
            }
        }, 1000);

        new CountDownTimer(5 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainTime--;
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Never returns null: with no match a new empty KeyModel comes back, so callers read its
     * default fields.
     */
    private KeyModel getKeyModelFromList(String moduleAddresss) {

        KeyModel key = new KeyModel();
        for (KeyModel keyModel : allKeys) {
            if (keyModel.moduleAddress.equalsIgnoreCase(moduleAddresss)) {
                key = keyModel;
                return key;
            }
        }
        return key;
    }


    /**
     * Acquires and at once releases a wake lock whose ACQUIRE_CAUSES_WAKEUP flag turns the screen
     * on.
     */
    private void wakeupScreen() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wl.acquire();
        wl.release();
    }

    /**
     * Writes only the head packet; the rest follow one per ACTION_WRITE_DATA. Key-exchange and
     * authentication packets use ekr, NACKs go plain, and all others use ekc.
     */
    private void notifySecureEvent() {

        if (modelListToBeSent != null && modelListToBeSent.size() > 0) {
            FrameModelSecure frameModel = modelListToBeSent.get(0);
            if (frameModel != null) {
                ILog.d("Data to be Send : " + frameModel.toString());
                if (frameModel.packetType == FrameModelSecure.PacketType._01_PT_PUBLIC_KEY
                        || frameModel.packetType == FrameModelSecure.PacketType._02_PT_PUBLIC_KEY_ACK
                        || frameModel.packetType == FrameModelSecure.PacketType._03_PT_AUTHENTICATION) {
                    writeEKrEncryptedRequest(frameModel);

                } else if (frameModel.packetType == FrameModelSecure.PacketType._10_PT_NACK) {
                    writeUnEncryptedRequest(frameModel);
                } else {
                    writeEKcEncryptedRequest(frameModel);
                }

            }
        }
    }

    /**
     * The checksum is computed over the plain frame and appended.
     */
    private void writeUnEncryptedRequest(FrameModelSecure frameModel) {
        String data = frameModel.getFrameDataWithoutChecksum();
        String crc = FrameModelSecure
                .calculateChecksum(data);
        data = data + crc;

        writeRequest(data, mDeviceAddress);
    }


    /**
     * The user data is AES-encrypted with ekr; the header stays plain and the checksum covers
     * header plus ciphertext.
     */
    private void writeEKrEncryptedRequest(FrameModelSecure frameModel) {
        final FrameModelSecure.UserData userData = frameModel.userData;
        String encAppSK = null;

        ILog.d("Notify before enc : " + frameModel.toString());

        encAppSK = SecureProtocolUtils
                .encryptAES128((userData.toString()), securityModel.ekr);

        String data = frameModel.getFrameDataOnly() + encAppSK;

        String crc = FrameModelSecure
                .calculateChecksum(data);
        data = data + crc;

        ILog.e("Notify EKr data : " + data);
        writeRequest(data, mDeviceAddress);
    }
    
    /**
     * Same layout as the ekr path but with ekc, the key derived during the exchange.
     */
    private void writeEKcEncryptedRequest(FrameModelSecure inputModel) {
        FrameModelSecure.UserData userData = inputModel.userData;
        ILog.d(inputModel.printModel());
        ILog.d("Notify before enc : " + inputModel.toString());

        String cipher = SecureProtocolUtils.encryptAES128(userData.toString(),
                securityModel.ekc);
        String frameDataOnly = inputModel.getFrameDataOnly();
        String packageTobeWritten = frameDataOnly
                + cipher
                + FrameModelSecure.calculateChecksum(frameDataOnly
                + cipher);
        ILog.e("Notify EKc data : " + packageTobeWritten);
        writeRequest(packageTobeWritten, mDeviceAddress);
    }

    /**
     * Source defaults to the smartphone ACK. In secure mode the frame gets a checksum key and is
     * returned unsent for the caller to transmit; in old mode it is encrypted once and written at
     * once.
     */
    private String notifyEvent(Events event, Sources eventSource, 
    		String code, final String address)
    {
      FrameModel frameModel= FrameModel.makeSmartPhoneEventFrameWithEvent(event, eventSource==null?Sources._A1_SOURCE_SMARTPHONE_ACK:eventSource, 
    		  this.getFrameCounter(), code);
      ILog.d("Notify : " + frameModel.toString() );
      frameModel.toString();
      String toWrite;
      if (newSecureMode) {
    	  frameModel.frameKey = HexInt.initHexIntFromHexString(SecureProtocolUtils.
    			  checkSum(CommonUtils.hexStringToByteArray(frameModel.getString())));
          toWrite = frameModel.toString();
      } else {
    	  toWrite = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);
          writeRequest(toWrite, address);
      }
      return toWrite;
      
    }
    
    /**
     * Wi-Fi sends the frame to the server and returns it plain. Secure mode adds a checksum key
     * and returns it unsent. Old mode encrypts twice, the second time with the counter-derived
     * key, and writes it.
     */
    private String notifyLevel2Event(Events event, Sources eventSource, String code,
            final String address, KeyModel currentKeyModel) {
           FrameModel frameModel = FrameModel
                  .makeSmartPhoneEventFrameWithEvent(event, eventSource == null ? 
                		  Sources._A1_SOURCE_SMARTPHONE_ACK : eventSource, this.getFrameCounter(), code);
           ILog.d("Notify : " + frameModel.toString());
           String toWrite = frameModel.toString();
           if(app.connectionMode == Define.SourceMode.SourceModeWifi) {
        	   self.sendOperationToServer(event, callback, frameModel.toString(), 
        			   currentKeyModel);

           } else if (newSecureMode) {
	    	  frameModel.frameKey = HexInt.initHexIntFromHexString(SecureProtocolUtils.
	    			  checkSum(CommonUtils.hexStringToByteArray(frameModel.getString())));
	          toWrite = frameModel.toString();
	      } else {
            toWrite = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);
            // This encryption makes data encrypted two times for normal
            // communication
            toWrite = EncryptionUtil.encryptAllNotificationString(toWrite,
                    EncryptionUtil.generateKeyHexFromCounter(counterData));
            writeRequest(toWrite, address);
        }
        return toWrite;
    }

    /**
     * Like notifyLevel2Event but with the smartphone event source. In old mode it is written only
     * when counterData is set; otherwise the once-encrypted string is returned without being
     * written.
     */
    private String notifyCommand(Events event, String code, final String address,
            KeyModel currentKeyModel) {
        FrameModel frameModel = FrameModel
                .makeSmartPhoneEventFrameWithEvent(event, Sources._A0_SOURCE_SMARTPHONE_EVENT,
                        this.getFrameCounter(), code);
        ILog.d("Notify : " + frameModel.toString());
        String toWrite = frameModel.toString();
        if(app.connectionMode == Define.SourceMode.SourceModeWifi) {
     	   self.sendOperationToServer(event, callback, frameModel.toString(), currentKeyModel);

        } else if (newSecureMode) {
	    	  frameModel.frameKey = HexInt.initHexIntFromHexString(SecureProtocolUtils.
	    			  checkSum(CommonUtils.hexStringToByteArray(frameModel.getString())));
	          toWrite = frameModel.toString();
	    } else {
       toWrite = EncryptionUtil.encryptNotificationString(frameModel.toString(), null);
        // This encryption makes data encrypted two times for normal communication
       if (counterData != null) {
            toWrite = EncryptionUtil.encryptAllNotificationString(toWrite,
                    EncryptionUtil.generateKeyHexFromCounter(counterData));
            writeRequest(toWrite, address);
       }
	    }
        return toWrite;
    }
    /**
     * The hex string is converted to bytes and written. Returns false without a characteristic,
     * service or GATT, or when the stack refuses the write.
     */
    private boolean writeRequest(String data, String address) {
        if(charFFE1 == null){
            return false;
        }
        charFFE1.setValue(CommonUtils.hexStringToByteArray(data));
        if ( mBluetoothLeService != null && mBluetoothLeService.mBluetoothGatt!=null)
        {
            if( mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1) )
            {
                ILog.i("Writing : "+data +" return :true");
                return true ;
            }
            else
            {
                ILog.i("Writing : "+data +" return :false");
                return false;
            }
        }
        return false;
    }

    /**
     * Exceptions are ignored, so calling it with no registered listener is harmless.
     */
    public void unregisterSensor() {
        try {
            mSensorManager.unregisterListener(sensorListener, mAccelerometer);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the open notification, unlocks, removes the prompt runnable and clears the
     * pending-prompt flag.
     */
    protected void yesOpen(String deviceAddress) {
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(NOTI_OPEN);
        }
        unlock(deviceAddress);

        handler.removeCallbacks(runnable);

        shownOpenPopup = false;
    }

    /**
     * Declining just clears the notification and the pending-prompt flag; the connection stays.
     */
    protected void noOpen() {
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(NOTI_OPEN);
        }
        shownOpenPopup = false;
    }

    /**
     * Declining from the background also marks the app as backgrounded and drops a live connection
     * into long connection.
     */
    protected void noOpenForBackground() {
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(NOTI_OPEN);
        }
        shownOpenPopup = false;
        BLENActivity.isAppWentToBg = true;
        ILog.e("Setting Background true noOpenForBackground");
        BLENActivity.forGroundCount = 0;
        if (app.connected) {
            longConnectionProcess(2144);
        }
    }

    /**
     * Closes the prompt and its runnable, then sends a permanent-unlock command; secure mode
     * transmits it here, Wi-Fi and old mode already sent it.
     */
    protected void unlock(final String deviceAddress) {
        if (toast != null) {
            toast.cancel();
        }
        if (openDialog != null) {
            openDialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        String resultNotify = notifyCommand(Events._10_LOCK_OPERATION,
                NProtocolEnums.LockOperation._00_OPERATION_PERMANENT_UNLOCK.toString(), deviceAddress, 
                self.connectedKeyModel);
        if(app.connectionMode != Define.SourceMode.SourceModeWifi) {
        	sendAsNewSecureData(resultNotify);
        }
    }

    /**
     * Builds a new adapter on each call; the plus button shows only when there are no keys.
     */
    private void refreshList() {
        initKeyList();
        mAdapter = new KeyStorageListAdapter(this, allKeys);
        listView.setAdapter(mAdapter);
        ILog.d("Key Count : " + allKeys.size() + " adapter count : " + mAdapter.getCount());
        if (allKeys.size() == 0) {
            buttonPlus.setVisibility(View.VISIBLE);
        } else {
            buttonPlus.setVisibility(View.GONE);
        }

    }

    /**
     * This method reloads the key list from the database and stores the key count
     */
    private void initKeyList() {
        // Clearing empties the list the old adapter still holds before reloadAllKeys swaps in a
        // new one.
        if (allKeys != null) {
            allKeys.clear();
        }
        reloadAllKeys();
        sm.setKeyCount(allKeys.size());
        ILog.d("initKeyList " + allKeys.toString());

    }
    
    /**
     * Opens ActionActivity with the key and shares it for the bridge AES path.
     */
    private void goToActionView(KeyModel selectedKey) {
        Intent intent = new Intent(getApplicationContext(),
                ActionActivity.class);
        intent.putExtra("EXTRA_KEYMODEL", selectedKey);
        self.app.keyModelforBridgeAES = selectedKey;
        startActivity(intent);
    }

    /**
     * Opens the details screen; an owner-done bridge key also requests a firmware update check
     * there.
     */
    private void goToDetails(KeyModel selectedKey) {
        ILog.d("SelectedKey : " + selectedKey);
        Intent intent = new Intent(getApplicationContext(),
                KeyDetailsActivity.class);
        intent.putExtra("EXTRA_KEYMODEL", selectedKey);
        self.app.keyModelforBridgeAES = selectedKey;
        if(selectedKey.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value)
        {
            app.needFirmwareUpdateCheck = true;
        }
        startActivity(intent);
    }

    /**
     * Decodes the image bytes and blurs them with the RenderScript blur intrinsic at radius 20,
     * close to its maximum of 25.
     */
    private Bitmap createBlurredImage(byte[] photo) {

        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeByteArray(photo, 0, photo.length, null);
        } catch (OutOfMemoryError ex) {

        }
        Bitmap blurredImage = Bitmap.createBitmap(bm);

        RenderScript rs = RenderScript.create(this);

        Allocation input = Allocation.createFromBitmap(rs, bm, Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setInput(input);

        script.setRadius(20f);

        script.forEach(output);

        output.copyTo(blurredImage);

        return blurredImage;
    }

    public void resetServices() {
        try {
            // Exceptions are ignored, so unbinding when not bound does nothing.
            unbindService(mServiceConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Binding creates the service if needed; the rest happens in onServiceConnected.
     */
    public void restartServices() {
        try {
            Intent gattServiceIntent = new Intent(getApplicationContext(),
                    BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            registeredService = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the single service whatever the index.
     */
    private Service getLeService(int connectedDeviceIndex){
        return mBluetoothLeService;
    }
    /**
     * This method calls the database helper to retrieve all stored keys, passes them
     * to the geofence manager and switches to the new pack when a key's module
     * version is 34 or higher
     */
    private void reloadAllKeys() {
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        allKeys = dbHelper.getAllKeys();
        if (mGeofenceManager != null) {
            mGeofenceManager.setAllKeys(allKeys);
        }
        dbHelper.close();

        // Any key at or above the bridge minimum version switches on the new pack; this method
        // never switches it off.
        for (KeyModel keyModel : allKeys) {
            if(BridgeUtil.getModuleVersion(keyModel.key_type) >= BridgeUtil.BRIDGE_MIN_VERSION)
            {
                BridgeUtil.setUsingNewPack(true);
            }
        }
    }
    
    /**
     * Only index 0 has a GATT; any other index gives null.
     */
    private BluetoothGatt getGatt(int indexToReturn){
        switch (indexToReturn){
            case 0:return mBluetoothLeService.mBluetoothGatt;
            default:return null;
        }
    }
    
    /**
     * Stops GATT broadcasts during registration; registerAllReceiver restores them.
     */
    private void removeAllReceiver() {
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception ex) {
        }
    }

    private void registerAllReceiver() {
        registerGattReceiver();
    }

    /**
     * Closes the service once per stored key; they all share the same service.
     */
    public void closeAll(){
        if(allKeys==null){
            return;
        }
        for (int index=0; index<allKeys.size();index++){
            KeyModel deviceModel=allKeys.get(index);
            closeDevice(deviceModel);
        }   
    }
    /**
     * The key argument is not read. connecting is cleared 2 s later so scan results stay blocked
     * meanwhile.
     */
    private void closeDevice( KeyModel keyModel){
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
            ILog.i("Closing mBluetoothLeService");
        }
        firstEvent = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                connecting = false;

            }
        }, 2000);
    }
    
    /**
     * connected is cleared at once and again after 2 s together with connecting. The argument is
     * not read.
     */
    public void disconnectAndCloseBleService(int connectedDevice){
        app.connected = false;
        firstEvent = true;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    app.connected = false;
                    connecting = false;
                }
            }, 2000);
        }
        
    }
    
    /**
     * Runs disconnectDevice once per stored key on the same service.
     */
    public void disconnectAll(){
        if(allKeys==null){
            return;
        }
        for (int index=0; index<allKeys.size();index++){
            disconnectDevice(index);
        }   
    }
    
    /**
     * The index is not used; the flag is cleared, the list redrawn and the service disconnected.
     */
    public void disconnectDevice(int connectedDeviceIndex){
        if(allKeys==null){
                return;
        }
        
        	try {
        	    app.connected = false;
            mAdapter.notifyDataSetChanged();
        	} catch (IndexOutOfBoundsException ex) {
        		
        	}  	
        
        if (mBluetoothLeService != null) {
        		mBluetoothLeService.disconnect();
        		ILog.i("mBluetoothLeService disconnect");	
        	}
    }

    /**
     * Unregistering first means repeated calls leave a single registration.
     */
    private void registerGattReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenteno.china.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.fenteno.china.ACTION_GATT_CONNECTION_FAIL");
        intentFilter.addAction("com.fenteno.china.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.fenteno.china.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.fenteno.china.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.fenteno.china.ACTION_READ_RSSI");
        intentFilter.addAction("com.fenteno.china.ACTION_WRITE_DATA");
        intentFilter.addAction("com.fenteno.china.ACTION_WRITE_DESCRIPTOR");
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception ex) {

        }
        ILog.i("Registering GattReceiver");
        registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    public void broadcastConnectionState(String action) {
          Intent intent = new Intent(action);
          sendBroadcast(intent);
    }
    
    /**
     * The GATT is picked by the key's keyIndex, and only index 0 has one. Notifications are
     * enabled locally and by writing the client configuration descriptor, whose completion later
     * arrives as ACTION_WRITE_DESCRIPTOR.
     */
    protected void assignChars( String gattMacId,List<BluetoothGattCharacteristic> gattCharacteristic) {
        ILog.i("assignChars "+gattCharacteristic.toString());
        KeyModel currentKey = getKeyModelFromList(gattMacId);
        BluetoothGatt mGatt = getGatt(currentKey.keyIndex);
        
        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristic) {
            if(bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase("687AFFE1-EC41-482E-87D9-D05230C28F42")){
                charFFE1 = bluetoothGattCharacteristic;
                mGatt.setCharacteristicNotification(charFFE1, true);
                BluetoothGattDescriptor descriptor = charFFE1.getDescriptor(
                        UUID.fromString(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG));
                if(descriptor !=null){
                    ILog.i("writeDescripto "+BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mGatt.writeDescriptor(descriptor);
                }
            }
        }
    }
    
    /**
     * Replaces every list entry whose key_id matches.
     */
    public void refreshAllKeysWithNewModel( KeyModel keyModel){
        for (int i = 0; i < allKeys.size(); i++) {
            if (allKeys.get(i).key_id.equalsIgnoreCase(keyModel.key_id) ) {
                    allKeys.set(i, keyModel);
            }
        }
    }
    
   /**
    * With disconnect set, every key's connection is closed. Outside long-connection, registration
    * and disable modes a scan restarts 1 s later if none runs. The open dialog closes and the flag
    * reset is throttled.
    */
   protected void disconnectedToDevice( KeyModel keyModel, String address, boolean disconnect) {
        if ( disconnect) {
           ILog.w("Disconnecting and closing connection");
           for (int i=0;i<allKeys.size();i++) {
           	closeDevice(allKeys.get(i));
           }
        } else {
        	ILog.w("Disconnecting connection");
        }
        if (!sm.isLongConnectionEnable() && !sm.isRegistrationMode() && !sm.isDisableMode()) {
            try {
	            if (!isScanning) {
	                final Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        ILog.e("Disconnect and calling Start Scan again after 1 seconds 2937");
	                        scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 2795);
	                    }
	                }, 1000);
	            }
            } catch(Exception e){
            	
            }
            
       }
        if(openDialog!=null && openDialog.isShowing()){
            openDialog.dismiss();
        }
        resetConnectedState();
    }

    /**
     * Throttles the reset to at most one post every 2000 ms. The first call records the time and
     * posts connectedFalseRunnable to run 2000 ms later. Example: calls at 0, 1500 and 2500 ms. The
     * calls at 0 and 2500 post; the call at 1500 returns early with diff 1500.
     */
    private void resetConnectedState() {
        Date now = new Date();
        if (lastSetTime == null) {
            // The epoch makes the first difference huge, so the first call always posts.
            lastSetTime = new Date(0);
        }
        long diff = now.getTime() - lastSetTime.getTime();

        long resetInterval = 2000L;
        if (diff < resetInterval) {
            ILog.d("Reconnection trial timer is not yet over : " + diff);
            return;
        } else {
            lastSetTime = now;
        }
        connectedFalseHandler.postDelayed(connectedFalseRunnable, resetInterval);
    }

    /**
     * In long-connection, registration or disable mode only disconnect cleanup runs and every
     * event returns early. Otherwise it dispatches on action: connection failure, connect,
     * disconnect, service discovery, incoming data, write confirmation and descriptor write.
     */
    private void handleBroadcast(Intent intent) throws ProtocolException {
        try {
            String action   = intent.getAction();
            String address  = "";
            if (intent.hasExtra("addr")){
                address     = intent.getStringExtra("addr");
            }
            // Any blocking mode ignores GATT events except for disconnect cleanup, then schedules
            // the flag reset and broadcasts to listeners.
            if(sm.isLongConnectionEnable() || sm.isRegistrationMode() || sm.isDisableMode()){
                if("com.fenteno.china.ACTION_GATT_DISCONNECTED".equals(action)){
                    KeyModel keyModel = getKeyModelFromList(address);
                    closeDevice(keyModel);
                    if(firmwareUpdateAlert != null && firmwareUpdateAlert.isShowing()){
                        firmwareUpdateAlert.dismiss();
                    }
                    firstEvent = true;
                    longConnectionExtendCount = 0;
                    ecdhDone = false;
                    publicKeyAckReceived = false;
                    if(openDialog != null && openDialog.isShowing()){
                        openDialog.dismiss();
                    }
                    unregisterSensor();
                }
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        app.connected = false;
                        connecting = false;
                    }
                }, 2000);
                scanLeDevice(false, ScanSettings.SCAN_MODE_LOW_POWER, 2645);
                sendBroadcast(new Intent("onCharacteristicWriteRequest"));
                ILog.e("Return with values : Action : " + action + " isLong : " + sm.isLongConnectionEnable() + ", isRegis : " + sm.isRegistrationMode() + ", isDisable : " + sm.isDisableMode());
                return;
            }
            // A failed connect resets handshake state, clears connecting after 2 s and closes
            // every connection.
            if ("com.fenteno.china.ACTION_GATT_CONNECTION_FAIL".equals(action)) {
                firstEvent = true;
                ecdhDone = false;
                publicKeyAckReceived = false;
                ILog.i("ACTION_GATT_CONNECTION_FAIL: " + address);
                KeyModel keyModel = getKeyModelFromList(address);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connecting = false;
                    }
                }, 2000);
                disconnectedToDevice(keyModel, address, true);

                if(openDialog != null && openDialog.isShowing()){
                    openDialog.dismiss();
                }
                if(firmwareUpdateAlert != null && firmwareUpdateAlert.isShowing()){
                    firmwareUpdateAlert.dismiss();
                }
            }
            if ("com.fenteno.china.ACTION_GATT_CONNECTED".equals(action)) {
                // On connect the error count resets and high connection priority is requested.
                showTestToast("Connected");
                self.gattErrorCount = 0;
                ILog.i("ACTION_GATT_CONNECTED : " + address);
                ILog.eWriteLog("Connected Successfully : " + app.testModel.toString());

                if(mBluetoothLeService.mBluetoothGatt != null){
                    mBluetoothLeService.mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            } else if ("com.fenteno.china.ACTION_GATT_DISCONNECTED".equals(action)) {
                if(app._70Connected){
                    app._70Connected = false;
                }
                self.alreadyGot11Event = false;
                ILog.e("ACTION_GATT_DISCONNECTED: " + address);
                KeyModel model = getKeyModelFromList(address);
                disconnectedToDevice(model, address, true);
                firstEvent = true;
                regCount = 0;
                masterVarified = false;
                longConnectionExtendCount = 0;
                ecdhDone = false;
                publicKeyAckReceived = false;
                resetConnectedState();

                // The status extra defaults to 19 when missing. GATT_FAILURE (257) or 133 counts
                // as an error, and 257 also turns the adapter off.
                int gattStatus =  intent.getIntExtra("status", 19);
                if(gattStatus == BluetoothGatt.GATT_FAILURE || gattStatus == 133){
                    String msg = "GATT ERROR : " + gattStatus;
                    gattErrorCount ++;
                    app.testModel.retryAgainAfterClosingCount++;
                    Integer exist = app.testModel.retryAgainCount.get(gattErrorCount);
                    if(exist == null){
                        app.testModel.retryAgainCount.put(gattErrorCount, 1);
                    }else{
                        app.testModel.retryAgainCount.put(gattErrorCount, exist+1);
                    }
                    ILog.eWriteLog(msg + " : " + app.testModel.toString());
                    if(gattStatus == BluetoothGatt.GATT_FAILURE){
                        resetBluetoothAdapter();
                    }
                    app.gattErrorOccured = true;
                }
                if(stayConnectDialog!=null){
                    stayConnectDialog.dismiss();
                }
                ILog.d("Disconnected");
                sendBroadcast(new Intent("onCharacteristicWriteRequest"));

                if (mNotifyMgr != null)  mNotifyMgr.cancel(NOTI_OPEN);
                if(openDialog != null){
                    openDialog.dismiss();
                }
                if(updateDialog != null){
                    if(updateDialog.isShowing()){
                        updateDialog.dismiss();
                    }
                }
                sendBroadcast(new Intent("FINISHED_OPERATION"));
                unregisterSensor();

                if(firmwareUpdateAlert != null && firmwareUpdateAlert.isShowing()){
                    firmwareUpdateAlert.dismiss();
                }
            } else if ("com.fenteno.china.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // The service with the matching UUID gets its characteristics assigned; other
                // services are skipped.
                ILog.i("ACTION_GATT_SERVICES_DISCOVERED");
                List<BluetoothGattService> gattServices = null;
                if(mBluetoothLeService != null){
                    if(mDeviceAddress == null){
                        mDeviceAddress = address;
                    }
                    gattServices = mBluetoothLeService
                            .getSupportedGattServices(mDeviceAddress);
                }else{
                    ILog.i("mBluetoothLeService is null");
                }
                if(gattServices == null){
                    ILog.e("Returning because gattServices is null");
                    return;
                }
                ILog.d(gattServices.toString());
                // Loops through available GATT Services.
                for (BluetoothGattService gattService : gattServices) {
                    ILog.i("BluetoothGattService : "
                            + gattService.getUuid().toString());
                    if (gattService.getUuid().toString()
                            .equalsIgnoreCase("687affe0-ec41-482e-87d9-d05230c28f42")) {
                        assignChars(address, gattService.getCharacteristics());
                        break;
                    }
                }
            } else if ("com.fenteno.china.ACTION_DATA_AVAILABLE".equals(action)) {
                // Data goes to the secure handler or the old handler depending on the framing
                // chosen for this connection.
                String data = intent
                        .getStringExtra("com.fenteno.china.EXTRA_DATA");
                ILog.e("ACTION_DATA_AVAILABLE : " + data);
                if(self.newSecureMode){
                    handleSecureData(data, mDeviceAddress);
                }else{
                    handleData(data, mDeviceAddress);
                }
            } else if("com.fenteno.china.ACTION_WRITE_DATA".equals(action)){
                String data = intent.getStringExtra("com.fenteno.china.EXTRA_DATA");
                ILog.i("ACTION_WRITE_DATA : " + data);
                // The confirmed write is removed from the queue and the next packet written.
                if(modelListToBeSent != null && modelListToBeSent.size() > 0){
                    modelListToBeSent.remove(0);
                    if(modelListToBeSent.size() > 0){
                        notifySecureEvent();
                    }
                }
                // After the phone's positive public-key ACK is written, authentication data
                // follows if key derivation succeeded.
                if(data.substring(0,6).equalsIgnoreCase("020101")){
                    if(!publicKeySuccess){
                        return;
                    }
                    ILog.e("Sending Authentication data");
                    notifyAuthData();
                }
            }
            else if ("com.fenteno.china.ACTION_WRITE_DESCRIPTOR".equals(action)){
                // The handshake starts only outside bridge registration and for stored keys.
                if(app.bridgeRegMode){
                    return;
                }
                if(!isIncludeInList()){
                    return;
                }
                KeyModel keyModel = getKeyModelFromList(address);
                initSecureMode(keyModel);
                //Module handshake start here
                String message = "000001" + sm.getBDAddress() + "31";
                // Secure modules get a different pre-authentication frame; first event and key
                // exchange restart.
                if(newSecureMode){
                    message = "000011" + sm.getBDAddress() + "31";
                }
                ILog.d("Setting first connectin to true ");
                self.firstEvent = true;
                ecdhDone = false;
                app.connectionMode = Define.SourceMode.SourceModeCentral;
                notifyPreAuthEvent(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the adapter off; BTOnOffReveiver then sees STATE_OFF.
     */
    private void resetBluetoothAdapter() {
        ILog.eWriteLog("Turning off Bluetooth because of 257 error");
        mBluetoothAdapter.disable();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }

    /**
     * Written raw, without encryption or checksum, because no session keys exist yet.
     */
    private void notifyPreAuthEvent(String data){
        ILog.d("Writing 0000 event : " + data);
        if(charFFE1 != null && mBluetoothLeService != null && mBluetoothLeService.mBluetoothGatt != null){
            byte[] byteArray = CommonUtils.hexStringToByteArray(data);
            charFFE1.setValue(byteArray);
            mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1);
        }
    }

    /**
     * Reloads allKeys from the database, without updating the geofence manager, and matches
     * mDeviceAddress against it.
     */
    private boolean isIncludeInList() {
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        allKeys = helper.getAllKeys();
        helper.close();
        for(int i=0;i<allKeys.size();i++){
            KeyModel keyModel = allKeys.get(i);
            if(mDeviceAddress.equalsIgnoreCase(keyModel.moduleAddress)){
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules a low-latency scan 5 s later when none runs.
     */
    private void processOnExitScan(){
        if(!isScanning){
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ILog.d("Calling Start Scanning 3362");
                    scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 3013);
                }
            }, 5000);
        }else{
            ILog.d("Exit region but already scanning");
        }
    }

    /**
     * Case-insensitive prefix match of a geofence id against each key's bridge address; a null id
     * gives false.
     */
    private boolean isContainsID(String addr){
        for(KeyModel key : allKeys){
            if(addr == null){return false;}
            if(addr.toLowerCase().startsWith(key.bridge_bdaddr.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    public int getGlobalNotiID(){
        // Pre-increment, so the first ID handed out is 1201 and each call returns a new value.
        globalNotiID++;
        return globalNotiID;
    }

    private void showEnterExitNoti(String info){
        ILog.d(info);
    }

    /**
     * Logs and shows the text through the base class's notification helper.
     */
    private void showNoti(String info){
        ILog.d(info);
        BLENActivity.showNoti(info, getApplicationContext());
    }

    /**
     * Registers the receiver and repeats every 10 × 60 × 1000 = 600000 ms starting now.
     */
    public void setAlarm(){
        registerReceiver(alarmReceiver, new IntentFilter("ALARM"));
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("ALARM"),0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),10*60*1000, pi);
        ILog.d("Set Alarm");
    }

    /**
     * The same action and request code 0 give an equal PendingIntent, so cancel matches the one
     * setAlarm used.
     */
    public void cancelAlarm(){
        try {
            unregisterReceiver(alarmReceiver);
        }catch (Exception e){}
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("ALARM"), 0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * Asks for the best provider for fine accuracy at medium power, including disabled providers;
     * updates are requested only with location permission.
     */
    private void startLocationUpdate(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        String provider = locationManager.getBestProvider(criteria, false);
        ILog.d("Best Provider : " + provider);
        Date date = new Date();
        String hour   = String.valueOf(date.getHours());
        String minute = String.valueOf(date.getMinutes());
        showNoti("Start Loc Update." + hour + ":" + minute);
        if(checkLocationPermission()){
            locationManager.requestLocationUpdates(provider, Define.LOCATION_UPDATE_TIME_MINS, Define.LOCATION_UPDATE_DISTANCE, listener, null);
        }
    }

    /**
     * Fixes less accurate than Define.ENABLE_ON_LOCATION_ACCURACY are ignored. Otherwise modes
     * reset, a background event time is recorded, and without scanning or a connection a scan
     * starts 5 s later.
     */
    private String processLocation(Location location) {
        float accuracy = location.getAccuracy();
        if(accuracy > Define.ENABLE_ON_LOCATION_ACCURACY){
            showNoti("newLoc acc over : " + location.getAccuracy());
            return "newLoc acc over";
        }
        resetToEnable();

        if(BLENActivity.isAppWentToBg || isApplicationBroughtToBackground()) {
            enterRegionTime = new Date();
        }
        if(!isScanning && !app.connected){
            ILog.d("Scan start after location update");
            scanHandler.removeCallbacks(scanRunnable);
            scanHandler.postDelayed(scanRunnable, 5000);
        }
        return "Always Enable on Location Update";
    }

    /**
     * The login button logs out after confirmation when registered and opens LoginActivity
     * otherwise; without internet only an alert appears.
     */
    private void initBridgeUI() {
        self.loginText = findViewById(R.id.login_text);
        self.buttonLogin = findViewById(R.id.login_button);

        if(BridgeUtil.isUserRegistered()){
            self.loginText.setText(R.string.welcome);
            self.buttonLogin.setBackgroundResource(R.drawable._001_logout);
        }else{
            self.loginText.setText(R.string.login_for_bridge);
            self.buttonLogin.setBackgroundResource(R.drawable._001_join);
        }
        self.buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isConnectToInternet(getApplicationContext())) {
                    DialogManager.showOKDialog(MainKeyListActivity.this, R.string.alert_title_alert, R.string.no_internet_alert);
                    return;
                }
                if(BridgeUtil.isUserRegistered()){
                    View.OnClickListener confirmLogout = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logoutConfirmDialog.dismiss();
                            self.logoutToHuraServer();
                        }
                    };
                    logoutConfirmDialog
                            = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert,
                            R.string.user_logout_confirmation,
                            R.string.script_12_30, confirmLogout,
                            R.string.script_12_31, null);
                    logoutConfirmDialog.show();
                }else{
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("EXTRA_KEYMODEL", selectedKeyModel);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Logout clears stored login data and resets the button. Operations show errors, and 404 also
     * unregisters the bridge and tells listeners. A firmware update success shows a 30 s guide. A
     * token refresh stores the new access token and announces login.
     */
    public void handleHuraServerResponse(HuraResponseObject response) {
        showServerProgress(false);
        switch (response.api) {
            case API_3_LOGOUT:
                if (response.exception != null) {
                    showHuraServerError(self, response.exception, response.responseCode);
                    return;
                }
                BridgeUtil.setServerLogin(false);
                BridgeUtil.setServerSSOToken("");
                BridgeUtil.setServerLoginID("");
                BridgeUtil.setServerLoginProviderID("");
                BridgeUtil.setServerLoginProviderURL("");
                self.loginText.setText(R.string.login_for_bridge);
                self.buttonLogin.setBackgroundResource(R.drawable._001_join);
                break;
            case API_4_CMD_OPERATION:
                if (response.exception != null) {
                    showServerFailAlert(self);
                    return;
                }
                if (response.responseCode != 200) {
                    if (response.responseCode == 404) {
                        showOKDialogActivity(self, R.string.device_not_found_register_again, 1);
                        response.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
                        ILog.d("bridgeRegInfo set to : BridgeRegTypeNone");
                        response.keyModel.bridge_bdaddr = "";
                        ILog.d("Calling update KeyModel MainKeyList 4920 " + response.keyModel.toString());
                        self.updateKeyModel(response.keyModel);
                        self.getKeyModel(response.keyModel.module_bdaddr);
                        Intent dataChanged = new Intent("BRIDGE_DELETED");
                        dataChanged.putExtra("EXTRA_KEYMODEL", response.keyModel);
                        sendBroadcast(dataChanged);
                    } else {
                        showServerFailAlert(self);
                    }
                    return;
                }

                try {
                    String operationData = BridgeJsonParser.getOperationResponse(response.jsonObject).operationData;
                    // The operation result is handled like a frame received over BLE.
                    handleData(operationData, response.keyModel.module_bdaddr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case API_21_FIRMWARE_UPDATE: {
                showServerProgress(false);
                if (response.exception != null) {
                    return;
                }
                if (response.responseCode != 200) {
                    return;
                }
                self.showOKDialogActivity(self, R.string.firmware_update_30sec_guide, 1);
                if (firmwareUpdateKeyModel != null) {
                    Integer.parseInt(firmwareUpdateKeyModel.key_type);
                }
            }
            break;
            case API_16_REFRESH_TOKEN: {
                if (response.exception != null) {
                    return;
                }
                if (response.responseCode != 200) {
                    return;
                }
                BridgeUtil.setServerLogin(true);
                try {
                    String ssoToken = response.jsonObject.getString("access_token");
                    BridgeUtil.setServerSSOToken(ssoToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendLoginBroadcast(true);
                updateRefreshTime();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Logout uses the shared callback, so the answer arrives in handleHuraServerResponse.
     */
    private void logoutToHuraServer() {
        try {
            JSONObject logoutReq = BridgeJsonParser.makeHuraLoginJSONObject();
            ServerUtils.sendDataToHuraServer(HuraServerAPI.API_3_LOGOUT, logoutReq, callback, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a disconnect command only while connected; secure mode transmits it here.
     */
    public void sendDisconnectEvent(KeyModel keyModel) {
        if (app.connected) {
            String retStr = notifyCommand(Events._B8_SUB_DISCONNECT, "",
                    keyModel.moduleAddress, keyModel);
            if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
                sendAsNewSecureData(retStr);
            }
        }
    }

    /**
     * Created once with request code 133 and reused, so cancel calls target the same alarm.
     */
    private void initAlarmIntent() {
        if (alarmPendingIntent == null) {
            alarmPendingIntent = PendingIntent.getBroadcast(MainKeyListActivity.this, ALARM_REQUEST_CODE,
                    new Intent(MainKeyListActivity.this, AlarmReceiver.class), 0);
        }
    }

    /**
     * One-shot alarm at now plus the given seconds that wakes the device.
     */
    public void triggerAlarmManager(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, seconds);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
        ILog.e("Alarm Set");
    }

    /**
     * Any earlier alarm is cancelled, so only one scan-stop alarm is pending.
     */
    private void startScanStopAlarm() {
        if (alarmManager != null && alarmPendingIntent != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
        initAlarmIntent();
        triggerAlarmManager(Define.SCAN_STOP_ALARM_SECONDS);
    }

    private void removeScanStopAlarm() {
        if (alarmManager != null && alarmPendingIntent != null) {
            ILog.e("Alarm Cancel");
            alarmManager.cancel(alarmPendingIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ILog.d("onConfigurationChanged " + newConfig.toString());
        ILog.d(newConfig.locale.toString());
        String newLang = BridgeUtil.getLanguageCode();
        ILog.d("New Lang : " + newLang);
        sm.setDefaultLanguage(newLang);

        // Both branches push the new language for every key. Only registered users log in to the
        // server again first. Without BLE no keys were loaded, and nothing is pushed.
        if (allKeys == null) return;
        if (BridgeUtil.isUserRegistered()) { // Already registered user
            loginToHuraServer(callback);
            for (int i = 0; i < allKeys.size(); i++) {
                updateOfflinePushLanguage(allKeys.get(i));
            }
        } else { // First connection
            for (int i = 0; i < allKeys.size(); i++) {
                updateOfflinePushLanguage(allKeys.get(i));
            }
        }
    }

    /**
     * Sends the fixed mode value with module address, phone address and language; the result is
     * only logged.
     */
    private void updateOfflinePushLanguage(KeyModel keyModel) {
        String newLang = BridgeUtil.getLanguageCodeForServerPush();
        ArrayList<NameValuePair> arrPair = new ArrayList<>();
        BasicNameValuePair modePair = new BasicNameValuePair("mode", "3005");
        BasicNameValuePair moduleAddrPair = new BasicNameValuePair("blenModuleAddr", "" + keyModel.module_bdaddr.toUpperCase());
        BasicNameValuePair phoneAddrPair = new BasicNameValuePair("blenPhoneAddr", "" + SMManager.getInstance().getBDAddress());
        BasicNameValuePair langPair = new BasicNameValuePair("blenLang", "" + newLang);
        arrPair.add(modePair);
        arrPair.add(phoneAddrPair);
        arrPair.add(moduleAddrPair);
        arrPair.add(langPair);
        ServerUtils.requestServer(arrPair, new ServerCallback() {

            @Override
            public void handleServerRequestFail(int serverMsgCode) {
                ILog.e("Offline Push language update fail");
            }

            @Override
            public void handleServerRequestCompleted(JsonObject result) {
                ILog.d("Send BLEN_ADD_USER successfully");
            }

            @Override
            public void handleHuraRequestCompleted(HuraResponseObject hr) {

            }
        });
    }

    /**
     * Modules below version 22 have no unique key, so nothing is sent.
     */
    private void getModuleUniqueID(int delayTime) {
        if (Integer.parseInt(self.connectedKeyModel.key_type) < 22)
            return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String retStr = notifyCommand(Events._77_SUB_MODULE_UNIQUE_KEY_EVENT, "", self.connectedKeyModel.moduleAddress, self.connectedKeyModel);
                if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
                    sendAsNewSecureData(retStr);
                }
            }
        }, delayTime);
    }

    /**
     * Asks the module for its version after the delay; the answer arrives as _BA.
     */
    private void getModuleVersion(int delayTime) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyEvent(self, Events._BA_SUB_MODULE_VERSION, null, Define.EXTRA_TYPE_CMD, "", self.connectedKeyModel.moduleAddress, self.connectedKeyModel);
            }
        }, delayTime);
    }

    /**
     * API 26+ creates a high-importance channel and posts through it; older APIs use the compat
     * builder with high priority. Posting with an existing id replaces that notification.
     */
    private void handleNotification(int id, String contentTitle, String text, PendingIntent intent) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = Define.RELEASE_PRODUCT_NAME.name();
            String description = Define.RELEASE_PRODUCT_NAME.name();
            String CHANNEL_ID = "com.fenteno.china.2";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (mNotifyMgr == null) mNotifyMgr = getSystemService(NotificationManager.class);

            mNotifyMgr.createNotificationChannel(channel);
            Notification.Builder mBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setChannelId(CHANNEL_ID);
            if (intent != null) {
                mBuilder.setContentIntent(intent);
            }
            mNotifyMgr.notify(id, mBuilder.build());
        } else {
            if (mNotifyMgr == null)
                mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(self)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setPriority(Notification.PRIORITY_HIGH);
            if (intent != null) {
                mBuilder.setContentIntent(intent);
            }
            mNotifyMgr.notify(id, mBuilder.build());
        }
    }

    private String getKeyID() {
        // The pattern gives 12 digits at one-second resolution, on the 24-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
        return simpleDateFormat.format(new Date());
    }

    /**
     * Wraps a frame as an application-event message with a backup; outside secure mode nothing is
     * sent.
     */
    private void sendAsNewSecureData(String str) {
        if (newSecureMode) {
            modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(str, FrameModelSecure.PacketType._05_PT_APPLICATION_EVENT);
            backupModelList = new ArrayList<>(modelListToBeSent);
            notifySecureEvent();
        }
    }

    // Generates a random 32-byte key, stores it in the key store under this phone's address
    // and saves the result as the general purpose SK data
    public static void storeGeneralPurposeSKData(SMManager manager) {
        // The alias combines the phone address and a fixed suffix, so each phone keeps one general
        // purpose key.
        String alias = manager.getBDAddress() + "_GPSKData";
        manager.storeGeneralPurposeSKData(SecureProtocolUtils.storeSKToKeyStore(
                CommonUtils.toHexString(new SecureRandom().generateSeed(32)), alias));
    }

    private class BTOnOffReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                ILog.d("ACTION_STATE_CHANGED : Main" + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                // At STATE_OFF, connection and registration state
                // are reset, the stay-connected dialog is closed and listeners get an "off"
                // broadcast. Notification 15 is then posted again and scanning is stopped.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    sm.setBluetoothOn(false);
                    firstEvent = true;
                    regCount = 0;
                    masterVarified = false;
                    if (stayConnectDialog != null)
                        stayConnectDialog.dismiss();
                    ILog.d("Bluetooth Off");
                    Intent offIntent = new Intent("onCharacteristicWriteRequest");
                    offIntent.putExtra("off", true);
                    sendBroadcast(offIntent);
                    mNotifyMgr.cancel(NOTI_BLUETOOTH_OFF);
                    handleNotification(NOTI_BLUETOOTH_OFF, getString(R.string.app_name), getString(R.string.bluetooth_off_for_forground), null);
                    scanLeDevice(false, ScanSettings.SCAN_MODE_BALANCED, 2533);
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    ILog.e("Bluetooth ON");
                    sm.setBluetoothOn(true);
                    scanLeDevice(true, ScanSettings.SCAN_MODE_LOW_LATENCY, 2534);
                }
            }
        }
    }

    /**
     * Inflates a new row on every call without reuse; each row's position is its tag.
     */
    public class KeyStorageListAdapter extends ArrayAdapter<KeyModel> {
        private ArrayList<KeyModel> list;
        private LayoutInflater mInflater;
        private KeyModel keyModel;

        public KeyStorageListAdapter(Context context, ArrayList<KeyModel> objects) {
            super(context, 0, objects);
            list = objects;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            mInflater = (LayoutInflater) MainKeyListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = mInflater.inflate(R.layout.key_list_item,
                    parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.keyItemLayout = (RelativeLayout) rowView.findViewById(R.id.keyItemLayout);
            viewHolder.keyImage = (ImageView) rowView.findViewById(R.id.list_item_profile);
            viewHolder.homeName = (TextView) rowView.findViewById(R.id.list_item_name);
            viewHolder.detailsButton = (ImageView) rowView.findViewById(R.id.list_item_details);
            viewHolder.imageBridgeIcon = (ImageView) rowView.findViewById(R.id.itemBridgeImage);
            viewHolder.detailsButton.setTag(position);
            rowView.setTag(position);

            keyModel = list.get(position);
            if (keyModel != null) {
                // Images of at most 10 bytes are treated as missing.
                if (keyModel.key_img != null && keyModel.key_img.length > 10) {
                    viewHolder.keyImage.setImageBitmap(keyModel.getImage());
                } else {
                    viewHolder.keyImage.setImageResource(R.drawable._07_profile_default);
                }
                viewHolder.homeName.setText(keyModel.lock_name);
            }
            viewHolder.detailsButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag indexes allKeys, the same list refreshList hands to this
                            // adapter.
                            selectedKeyModel = allKeys.get((int) v.getTag());
                            goToDetails(selectedKeyModel);
                        }
                    });

            // Bridge-registered keys show an icon: the master image for owner keys, the small
            // bridge image otherwise.
            if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value
                    || keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value) {
                viewHolder.imageBridgeIcon.setVisibility(View.VISIBLE);

                if (keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value) {
                    viewHolder.imageBridgeIcon.setBackgroundResource(R.drawable.master_bridge_image);
                } else {
                    viewHolder.imageBridgeIcon.setBackgroundResource(R.drawable._007_bridge_s);
                }
            }

            // Check needs to update safety
            if (BridgeUtil.isUsingNewPack()) {
                // Under the new pack, modules below the bridge minimum are marked permanently
                // ignored, so the scan skips them.
                if (BridgeUtil.getModuleVersion(keyModel.key_type) < BridgeUtil.BRIDGE_MIN_VERSION) {
                    sm.setBooleanForKey(keyModel.module_bdaddr.toUpperCase(), true);
                    viewHolder.keyItemLayout.setBackgroundResource(R.drawable._010_keylist_btn);
                }
            }

            // Keys needing an update get the alternate row background; the details button is
            // visible in both cases.
            if (isNeedUpdateToSecureMode(keyModel.key_type)) {
                viewHolder.keyItemLayout.setBackgroundResource(R.drawable._010_keylist_btn);
                viewHolder.detailsButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.detailsButton.setVisibility(View.VISIBLE);
            }

            return rowView;
        }

        class ViewHolder {
            ImageView keyImage;
            TextView homeName;
            ImageView detailsButton;
            ImageView imageBridgeIcon;
            RelativeLayout keyItemLayout;
        }
    }

    /**
     * Builds each drawer row from its icon and name, inflating a new view every time.
     */
    public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {
        Context mContext;
        int layoutResourceId;
        ObjectDrawerItem data[] = null;

        public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            listItem = inflater.inflate(layoutResourceId, parent, false);
            ImageView imageViewIcon = (ImageView) listItem.findViewById(R.id.imageViewIcon);
            TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);
            ObjectDrawerItem drawerItem = data[position];
            imageViewIcon.setImageResource(drawerItem.icon);
            textViewName.setText(drawerItem.name);

            return listItem;
        }
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }

        /**
         * Positions 0 to 2 all open the help screen; others do nothing.
         */
        private void selectItem(int position) {
            switch (position) {
                case 0:
                    startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
                    break;
                case 1:
                    startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
                    break;
                case 2:
                    startActivity(new Intent(getApplicationContext(), ActivityHelp.class));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Names a scan mode for logs; any mode other than low latency and low power, balanced
     * included, is called "STOP_SCAN".
     */
    private String getScanType(int scanType) {
        String result = "";
        if (scanType == ScanSettings.SCAN_MODE_LOW_LATENCY) {
            result = "LOW_LATENCY";
        } else if (scanType == ScanSettings.SCAN_MODE_LOW_POWER) {
            result = "LOW_POWER";
        } else {
            result = "STOP_SCAN";
        }
        return result;
    }

    private void permissionsDenied() {
    }
}
