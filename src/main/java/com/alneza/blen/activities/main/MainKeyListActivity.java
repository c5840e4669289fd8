package com.alneza.blen.activities.main;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.elvimex.geofence.ParentGeofenceManager;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.SecurityModel;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.ConnectionDataModel;
import com.quavirex.nprotocol.HexInt;
import java.util.ArrayList;
import java.util.Date;

public class MainKeyListActivity extends BLENActivity {
    ServerCallback callback;

    public KeyModel connectedKeyModel;

    /**
     * Handler.removeCallbacks matches by Runnable instance, so cancelling a posted task needs this
     * same timerRunner reference. The same applies to the other Handler and Runnable pairs below.
     */
    Handler timerHandler;
    Runnable timerRunner;

    private int remainTime;

    private NotificationManager mNotifyMgr;

    private boolean exited;

    private DrawerLayout mDrawerLayout;
    /**
     * Static, so the flag outlives any one instance, and a newly created activity starts with
     * whatever value the previous one left.
     */
    private static boolean iAmShoing;
    private boolean drawerOpen;
    private static final int ALARM_REQUEST_CODE = 133;
    private static final int ENTER_NOTI = 1000;
    private static final int EXIT_NOTI = 1001;
    private static final int NOTI_OPEN = 10;
    private static final int NOTI_AUTHFAIL = 11;
    private static final int NOTI_ALARM = 12;
    private static final int NOTI_DEL = 13;
    private static final int NOTI_MASTER = 14;
    private static final int NOTI_GPS = 15;
    private static final int NOTI_BLUETOOTH_OFF = 15;
    private static final int REQ_PERMISSION = 1234;    // 사실 아무 숫자나 해도 됨.

    NotificationCompat.Builder mBuilder;
    private Notification bleServiceNoti;
    private RemoteViews contentView;
    private int globalNotiID;

    /**
     * Starts true, unlike the other flags here, which start false by default.
     */
    private boolean firstEvent = true;

    /**
     * Static, so the reference is shared by every instance and keeps the last assigned activity
     * reachable until it is overwritten or set to null.
     */
    public static MainKeyListActivity self;
    private boolean isBLESupport;

    private Dialog alarmDialog;

    protected Dialog openDialog;

    private KeyModel selectedKeyModel;
    private KeyModel firmwareUpdateKeyModel;

    /**
     * Blank final with no initializer here, so every constructor must assign it exactly once; the
     * compiler rejects a path that leaves it unset or sets it twice. The same holds for
     * FASTEST_INTERVAL.
     */
    private final int UPDATE_INTERVAL;
    private final int FASTEST_INTERVAL;
    private boolean ecdhDone;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration inludiong gravity
    private float mAccelLast; // last acceleration including gravity
    private float firstX, firstY, firstZ;
    private boolean firstAccel;
    private boolean shaked;
    private Date lastSetTime;
    private Date varifiedDate;
    private Date enterRegionTime;
    private boolean alreadyGot11Event;

    private boolean newSecureMode;

    /** LocationManager */
    private LocationManager locationManager;
    LocationListener listener;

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

    String authFailMessage;

    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    BluetoothGattCharacteristic charFFE1;

    private int keyIndex;

    /**
     * Protocol Data Value
     * */
    private String protocolData;
    private String currentProtocolData;

    /**
     * A public static final int is a compile-time constant, so other classes that read it take in
     * the value 500 when they are compiled and must be rebuilt to pick up a change.
     */
    public static final int PACKET_TIMEOUT = 500;

    /**
     * Static, so the value carries over between instances in the same process and starts at 0.
     */
    private static long mScanTimestamp;

    public ArrayList<KeyModel> allKeys;
    private KeyStorageListAdapter mAdapter;
    private ListView listView;

    public BluetoothManager bluetoothManager;

    // Geofence
    private static ParentGeofenceManager mGeofenceManager;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeService mBluetoothLeService;
    private BluetoothLeScanner mLEScanner;

    private Button buttonLogin;
    private BLENTextView loginText;
    private CButton buttonPlus;
    private LinearLayout rDrawerLayout;

    private boolean actionEnable;

    private ConnectionDataModel connectionModel;

    /**
     * Security Model
     */

    private ArrayList<FrameModelSecure> receivedModelList;
    private ArrayList<FrameModelSecure> backupModelList;


    private ArrayList<FrameModelSecure> modelListToBeSent;
    private boolean publicKeySuccess;
    private boolean publicKeyAckReceived;

    private boolean sentAgain;
    private boolean shownOpenPopup;

    private Runnable runnable;
    private Handler handler;

    private String mDeviceAddress;

    /**
     * Counts start at 0, as do retryCount, gotCount, updateCount and longConnectionExtendCount.
     */
    private int gattErrorCount;

    private int gotCount;

    private int mScanMode;
    Dialog leNotSupportdialog;

    private HexInt lockOutMode;

    private BluetoothGattDescriptor descriptor;
    public int retryCount;

    private boolean registeredService;

    private Toast toast;

    Handler connectedFalseHandler;
    Runnable connectedFalseRunnable;

    //for BT status
    private BTOnOffReveiver btRec;

    private String modulePublicKey;
    private SecurityModel securityModel;
    private String backupModulePublicKey;
    /**
     * Static like mScanTimestamp: shared by all instances and null until first assigned.
     */
    private static String counterData;

    //for NRIDGE
    public boolean scanForNridgeUpdatingToSL3;

    SensorEventListener sensorListener;

    /**
     * The only list created at declaration, so it is never null after construction; the
     * FrameModelSecure lists stay null until assigned.
     */
    private ArrayList<String> bcPhoneBDArray = new ArrayList<>();
    private int longConnectionExtendCount;
    private int updateCount;

    private ScanCallback mScanCallback;

    Handler packetHandler;
    Runnable packetRunner;

    private BroadcastReceiver mNotificationRequestReceiver;

    int delay;
    int repeatCount;
    Handler disHandler;
    Runnable disRunner;

    /**
     * Blank final like UPDATE_INTERVAL: it must be set once per constructor and can never be
     * replaced afterwards, so every bind and register call made by this instance sees the same
     * object.
     */
    private final ServiceConnection mServiceConnection;
    private final BroadcastReceiver mGattUpdateReceiver;

    private BroadcastReceiver exitReceiver;
    private BroadcastReceiver enterReceiver;

    Handler scanHandler;
    Runnable scanRunnable;

    private BroadcastReceiver editReceiver;
    private BroadcastReceiver deleteReceiver;
    private BroadcastReceiver powerReceiver;
    private BroadcastReceiver backForeReceiver;

    Handler longHandler;
    Runnable longRunnable;

    private BroadcastReceiver gpsReceiver;
    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver closedReceiver;
    private BroadcastReceiver reLoginReceiver;
    private BroadcastReceiver bridgeDeleteReceiver;
    private BroadcastReceiver tokenReceiver;
    BroadcastReceiver longConnectionReceiver;
    BroadcastReceiver firmwareUpdateReceiver;
    BroadcastReceiver stopScanAlarmReceiver;
    BroadcastReceiver stopedForegroundServiceReceiver;
}
