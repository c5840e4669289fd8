/*
 * Gathers compile-time switches and tuning values for logging, server selection, location and
 * geofence checks, BLE scanning and connection timing, bridge firmware versions and intent extra
 * keys. Flags set from BuildConfig.DEBUG are all false in this release build, which turns off
 * debug logging, temporary notifications, credential-change pushes and test-server mode. The
 * released product and its name come from DefineHelper, not from this class. The primitive and
 * String fields set from constant expressions are compile-time constants, so Java copies their
 * values into the code that reads them, and changing one needs that code recompiled.
 */
package com.alneza.blen;

import com.elvimex.helper.DefineHelper;

public class Define {
    public static final boolean ALNEZA_ENCRYPTION_MODE = false;
    public static final boolean ACCEPT_OLD_BRIDGE = true;
    public static final boolean SECURITY_MODE = true;

	/**
	 * Follows the build's application id, so in this build the permission below resolves to
	 * com.fenteno.china.permission.WRITE_REQUEST.
	 */
	public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	/** Signature permission that senders of the app's frame broadcasts must hold (see the manifest). */
	public static final String WRITE_REQUEST_PERMISSION = PACKAGE_NAME + ".permission.WRITE_REQUEST";

	//Log
	public static final boolean SHOW_LOG = BuildConfig.DEBUG;
	/**
	 * Of the log switches, only SHOW_LOG follows the debug build. Writing logs to a file stays off
	 * in every build type because it is a literal false.
	 */
	public static final boolean WRITE_LOG = false;
	public static final boolean SHOW_TEMP_NOTI = BuildConfig.DEBUG;
	public static final boolean WRITE_SERVER_LOG_TO_FILE = false;

	public static final boolean SHOW_ENTER_EXIT = BuildConfig.DEBUG;

	/**
	 * Both China brand switches are literal false, so brand selection and theme change on
	 * selection are off in every build.
	 */
	public static final boolean CHINA_BRAND_SELECTING_MODE = false;
	public static final boolean CHINA_THEME_CHANGE_ON_BRAND_SELECT = false;

    //DEVELOPER MODE
	public static final boolean SHOW_CREDENTIAL_CHANGED_PUSH = BuildConfig.DEBUG;

    // server
    public static final boolean TEST_SERVER_MODE = BuildConfig.DEBUG;
    /**
     * Unlike TEST_SERVER_MODE above, which follows the debug build, this release test mode is a
     * fixed false.
     */
    public static final boolean TEST_RELEASE_MODE = false;

	/**
	 * Destroy-clear and developer modes are fixed off, whatever the build type.
	 */
	public final static boolean DESTROY_CLEAR_MODE = false;
	public final static boolean DEVELOPER_MODE = false;

	// product for package
	public static enum ReleaseProduct {
		YALE,
        ELVIMEX,
		YALE_CHINA
	}

	public static enum ReleaseProductName {
		FenteNo,
		SmartLiving
	}

	/**
	 * Set outside this class by DefineHelper. The two enums above list the values it and the
	 * product name can take.
	 */
	public final static ReleaseProduct RELEASE_PRODUCT  = DefineHelper.RELEASE_PRODUCT;
	public static final ReleaseProductName RELEASE_PRODUCT_NAME = DefineHelper.RELEASE_PRODUCT_NAME;

	// location accuracy / distance check
	public static final boolean ENABLE_ON_LOCATION_ACCURACY_CHECK = true;
	public static final int ENABLE_ON_LOCATION_ACCURACY = 100;
	public static final boolean ENABLE_ON_LOCATION_UPDATE = true;
	public static final int ENABLE_ON_LOCATION_DISTANCE = 200;

	// dummy lat lon
	public static final boolean DUMMY_LAT_LON_MODE = true;
	public static final String DUMMY_LATITUDE = "37.482857";
	public static final String DUMMY_LONGITUDE = "126.878739";

	// for updating current location
	public static final int LOCATION_UPDATE_TIME_MINS = 60 * 1000 * 10;
	public static final int LOCATION_UPDATE_DISTANCE = 500;
	public static final boolean LOCATION_UPDATE_PASSIVE_MODE = false;
	public static final boolean LOCATION_UPDATE_SWITCH_MODE = false;

	// autoconnection
	public static final boolean CONNECTION_MODE_WITHOUT_SCAN = false;

	public static final String MEIJI_PRODUCT_ID = "c800";
	public static final boolean MEIJI_SUPPORT_ONETIME = true;
	public static final boolean BRIDGE_AES_MODE = false;

	public static final int ENTER_REGION_REJECT_MINS = 10;

	// accuracy
	public static final int MAX_ACCURACY = 100;
	public static final boolean ACCURACY_CHECK_ON_ENTER_EXIT_LOCATION = false;

	public static final int TIMING_AFTER_ENTER_REGION = 20;
	public static final boolean TIMING_CHECKING_MODE_AFTER_ENTER_REGION = true;

	/**
	 * 10 * 1000 gives 10000, which is ten seconds when read as milliseconds.
	 */
	public static final long SCAN_TIMEOUT = 10 * 1000;
	public static final boolean ALARM_MODE = false;

	public static final int DISCONNECTION_AFTER_SECONDS = 5;
	public static final boolean AUTO_DISCONNECTED_TEST_MODE = false;

	public static final int ALARM_REPEAT_MIN = 10;
	public static final boolean SCAN_STOP_ALARM_MODE = true;
	public static final int SCAN_STOP_ALARM_SECONDS = 20;
	public static final boolean SLOW_SCAN_ON_EXIT = false;

	public static final boolean SCAN_ON_EXIT = true;
	public static final boolean ENABLE_ON_EXIT = true;
	public static final boolean CONNECT_AFTER_STOPSCAN = false;

	/**
	 * 1 * 60 * 1000 gives 60000, one minute in milliseconds. DISCONNECT_TIMEOUT below is 5000,
	 * five seconds on the same scale.
	 */
	public static final long REG_TIMEOUT = 1 * 60 * 1000;
	public static final long DISCONNECT_TIMEOUT = 5000;


	public static final boolean FIRMWARE_UPDATE_MODE_ON_KEY_EDIT = true;
	public static final boolean FIRMWARE_UPDATE_MODE_AFTER_BRIDGE_REG = true;
	public static final boolean VERSION_CHECK_ON_CONNECTION = true;


	public static final boolean TRY_DIRECT_CONNECTION_AFTER_133 = true;

	public static final int RADIUS = 200;
	public static final int RSSI_VALUE = 170;
	public static final int POST_RSSI_VALUE = 170;
	public static final int RADIUS_1K = 380;

	public static final boolean BACKGROUND_DISCONNECTED_MODE = true;

	public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
	public static final String EXTRA_EVENT = "EXTRA_EVENT";
	public static final String EXTRA_DATA = "EXTRA_DATA";

	public static final String EXTRA_SETTINGMODEL = "EXTRA_SETTINGMODEL";

	public static final String EXTRA_KEYMODEL = "EXTRA_KEYMODEL";

	public static final String EXTRA_CONNECTION_MODE = "EXTRA_CONNECTION_MODE";
	public static final String EXTRA_OPERATION_MODE = "EXTRA_OPERATION_MODE";

	public static final String EXTRA_FRAMEMODEL = "EXTRA_FRAMEMODEL";
	public static final String EXTRA_CREDENTIALTYPE = "EXTRA_CREDENTIALTYPE";

	/**
	 * The key string is EXTRA_NOTIFICATION_TYPE, not the constant's name, so both writers and
	 * readers must use this constant rather than a literal. EXTRA_TYPE_CMD is 1 and EXTRA_TYPE_ACK
	 * is 2.
	 */
	public static final String EXTRA_TYPE = "EXTRA_NOTIFICATION_TYPE";
	public static final int EXTRA_TYPE_CMD = 1;
	public static final int EXTRA_TYPE_ACK = 2;

	public static final String EXTRA_CONNECTED_BDADDR = "EXTRA_CONNECTED_BDADDR";

	public static final String DEFAULT_COUNTER_KEY = "0000000000000000";
	public static final boolean DEFAULT_COUNTER_KEY_MODE = true;

	public static final String NOTIFICATION_REQUEST = "NOTIFICATION_REQUEST";
	public static final String ONSTOP_REQUEST = "ONSTOP_REQUEST";
	/**
	 * The action text is onCharacteristicWriteRequest, which differs from the constant name, so
	 * matching code must use WRITE_REQUEST and not a typed literal.
	 */
	public static final String WRITE_REQUEST = "onCharacteristicWriteRequest";

	//Geofence
	public static final boolean GEOFENCE_MODE = true;
	//BLE CONNECTION
	public static final boolean LONG_CONNECTION_EXTEND_MODE = true;
	public static final boolean LONG_CONNECTION_DELAY_MODE = false;
	public static final int LONG_CONNECTION_EXTEND_COUNT = 2;
	public static final int LONG_CONNECTION_COUNT_MAX = 1;
	public static final int LONG_CONNECTION_DELAY_TIME = 5000;

	public static final String LONG_CONNECTION_FILTER = "LONG_CONNECTION_FILTER";

	public static final String FINISHED_OPERATION = "FINISHED_OPERATION";

	public static final int INTERVAL = 35;

	public static final String BRIDGE_DELETED_FILTER = "BRIDGE_DELETED_FILTER";

	public static final int TOKEN_REFRESH_CHECK_TIME = 30;

	public static final int MAX_STORAGE = 5;
	public static final int POST_INTERVAL = 1200;

    public static final int TEST_MODE_DAYS = 10;

	public static final int BRIDGE_UPDATE_DELAY_SECONDS = 2;
	public static final int BRIDGE_UPDATE_SERVER_DELAY_MINS = 1;
	/**
	 * The same version 28 appears in three forms: as a plain int, as the eight-character string
	 * made of 0001 followed by 0028, and as the server int 10028. They must change together.
	 */
	public static final int SECURE_BRIDGE_VERSION = 28;
	public static final String SECURE_MODE_BRIDGE_VERSION = "00010028";
	public static final int SECURE_BRIDGE_SERVER_VERSION = 10028;

	// 257 연결시 bt 끄도록 변경
	public static final boolean TURN_OFF_BLUETOOTH_ON_257 = true;
	public static final boolean TURN_ON_BLUETOOTH_AGAIN_ON_257 = false;
	public static final boolean _30_MODULE_TEST = false;

	public static final String CLOSED_BLUETOOTH = "CLOSED_BLUETOOTH";
	public static final boolean MODULE_FIX_ENC_MODE = false;

	public static final boolean DELETE_KEY_AFTER_FOTA = false;

	public static final String MODULE_FW_UPDATED_FILTER = "MODULE_FW_UPDATED_FILTER";
	public static final String FINISHED_EDITING = "FINISHED_EDITING";

	// 변경 할 smart living firmware version 입력
	public static final String SMART_LIVING_3_FIRMWARE = "";
	public static final boolean SMART_LIVING_2_1_MODE = false;
	public static final boolean SEND_TIMESYNC_TO_BRIDGE = false;
	public static final boolean BLOCK_5G_NETWORK = false;

	public static final boolean SERVER_PUSH_MODE = true;

	/**
	 * Kinds of connection source. BLENApplication.connectionMode holds one of these values.
	 */
	public static enum SourceMode{
		SourceModePeripheral, SourceModeCentral, SourceModeWifi
	}

	/**
	 * A home name must have at least one character.
	 */
	public final static int HOMENAME_MIN_LEN = 1;
}
