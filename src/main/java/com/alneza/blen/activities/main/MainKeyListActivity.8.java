package com.alneza.blen.activities.main;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.bridge.LoginActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.alneza.blen.views.BLENTextView;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.ProtocolException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainKeyListActivity extends BLENActivity {

    public static MainKeyListActivity self;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeService mBluetoothLeService;
    public ArrayList<KeyModel> allKeys;
    ServerCallback callback;
    protected Dialog openDialog;
    BluetoothGattCharacteristic charFFE1;
    Runnable scanRunnable;
    Handler scanHandler;
    LocationListener listener;
    private KeyModel selectedKeyModel;
    private NotificationManager mNotifyMgr;
    private Dialog updateDialog;
    private Dialog stayConnectDialog;
    private KeyModel firmwareUpdateKeyModel;
    private Dialog firmwareUpdateAlert;
    private String mDeviceAddress;
    private Date enterRegionTime;
    private BroadcastReceiver alarmReceiver;
    private int globalNotiID;
    private ArrayList<FrameModelSecure> modelListToBeSent;
    private boolean newSecureMode;
    private boolean publicKeySuccess;
    private boolean alreadyGot11Event = false;
    private boolean publicKeyAckReceived;
    private boolean ecdhDone;
    private Dialog logoutConfirmDialog;

    private LocationManager locationManager;
    private int gattErrorCount = 0;
    private boolean firstEvent = true;
    private int longConnectionExtendCount = 0;

    private BLENTextView loginText;
    private Button buttonLogin;

    private void handleBroadcast(Intent intent) throws ProtocolException {
        try {
            String action   = intent.getAction();
            String address  = "";
            if (intent.hasExtra("addr")){
                address     = intent.getStringExtra("addr");
            }
            // In long-connection, registration or disable mode every action is handled in this
            // block and returns, so none of the normal branches below run; the disconnect cleanup
            // runs only for the disconnect action, but the delayed flag reset, the scan call and
            // the write-request broadcast run for every action.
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
                scanLeDevice(false, 0, 2645);
                sendBroadcast(new Intent("onCharacteristicWriteRequest"));
                ILog.e("Return with values : Action : " + action + " isLong : " + sm.isLongConnectionEnable() + ", isRegis : " + sm.isRegistrationMode() + ", isDisable : " + sm.isDisableMode());
                return;
            }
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

                // When the status extra is missing, 19 is used, which matches neither 257 nor 133,
                // so no error is counted.
                int intExtra =  intent.getIntExtra("status", 19);
                if(intExtra == 257 || intExtra == 133){
                    String msg = "GATT ERROR : " + intExtra;
                    // gattErrorCount counts consecutive GATT errors and goes back to 0 only on a
                    // successful connect, so three failures in a row add one each to keys 1, 2 and
                    // 3 of retryAgainCount.
                    gattErrorCount ++;
                    app.testModel.retryAgainAfterClosingCount++;
                    Integer exist = app.testModel.retryAgainCount.get(gattErrorCount);
                    if(exist == null){
                        app.testModel.retryAgainCount.put(gattErrorCount, 1);
                    }else{
                        app.testModel.retryAgainCount.put(gattErrorCount, exist+1);
                    }
                    ILog.eWriteLog(msg + " : " + app.testModel.toString());
                    // Only GATT_FAILURE (257) turns the adapter off; status 133 is counted and
                    // logged but leaves the adapter on.
                    if(intExtra == BluetoothGatt.GATT_FAILURE){
                        resetBluetoothAdapter();
                    }
                    app.gattErrorOccured = true;
                }
                if(stayConnectDialog!=null){
                    stayConnectDialog.dismiss();
                }
                ILog.d("Disconnected");
                sendBroadcast(new Intent("onCharacteristicWriteRequest"));

                if (mNotifyMgr != null)  mNotifyMgr.cancel(10);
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
                ILog.i("ACTION_GATT_SERVICES_DISCOVERED");
                List<BluetoothGattService> gattServices = null;
                if(mBluetoothLeService != null){
                    // mDeviceAddress is taken from the first discovery only; later discoveries
                    // still query services for that first address, not for the broadcast's
                    // address.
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
                        // Only the first service whose UUID matches, compared case-insensitively,
                        // has its characteristics assigned.
                        assignChars(address, gattService.getCharacteristics());
                        break;
                    }
                }
            } else if ("com.fenteno.china.ACTION_DATA_AVAILABLE".equals(action)) {
                String data = intent
                        .getStringExtra("com.fenteno.china.EXTRA_DATA");
                ILog.e("ACTION_DATA_AVAILABLE : " + data);
                // Incoming data is routed with mDeviceAddress rather than the broadcast's address,
                // and newSecureMode picks which parser handles it.
                if(self.newSecureMode){
                    handleSecureData(data, mDeviceAddress);
                }else{
                    handleData(data, mDeviceAddress);
                }
            } else if("com.fenteno.china.ACTION_WRITE_DATA".equals(action)){
                String data = intent.getStringExtra("com.fenteno.china.EXTRA_DATA");
                ILog.i("ACTION_WRITE_DATA : " + data);
                // Each completed write removes the head frame, and notifySecureEvent is called
                // again only while frames remain, so queued frames go out one per completed write,
                // in list order.
                if(modelListToBeSent != null && modelListToBeSent.size() > 0){
                    modelListToBeSent.remove(0);
                    if(modelListToBeSent.size() > 0){
                        notifySecureEvent();
                    }
                }
                if(data.substring(0,6).equalsIgnoreCase("020101")){
                    // Authentication data follows this write only after the public key step has
                    // succeeded; otherwise the event is ignored.
                    if(!publicKeySuccess){
                        return;
                    }
                    ILog.e("Sending Authentication data");
                    notifyAuthData();
                }
            }
            else if ("com.fenteno.china.ACTION_WRITE_DESCRIPTOR".equals(action)){
                if(app.bridgeRegMode){
                    return;
                }
                // This check also reloads allKeys from the database, and it needs mDeviceAddress
                // to be set.
                if(!isIncludeInList()){
                    return;
                }
                KeyModel keyModel = getKeyModelFromList(address);
                initSecureMode(keyModel);
                //Module handshake start here
                String message = "000001" + sm.getBDAddress() + "31";
                // The prefix is chosen after initSecureMode has run, so it reflects whatever
                // newSecureMode holds after that call.
                if(newSecureMode){
                    message = "000011" + sm.getBDAddress() + "31";
                }
                ILog.d("Setting first connectin to true ");
                // Handshake state is reset before the first pre-auth frame is written, so state
                // left from an earlier connection is not reused.
                self.firstEvent = true;
                ecdhDone = false;
                app.connectionMode = Define.SourceMode.SourceModeCentral;
                notifyPreAuthEvent(message);
            }
        } catch (Exception e) {
            // Every exception in broadcast handling is printed and swallowed, so a failure in one
            // branch never reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * Disables the Bluetooth adapter after a GATT_FAILURE disconnect.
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
     * The hex string becomes two characters per byte, so "31" is written as the single byte 0x31;
     * the write is dropped when the characteristic or GATT connection is not available.
     */
    private void notifyPreAuthEvent(String data){
        ILog.d("Writing 0000 event : " + data);
        if(charFFE1 != null && mBluetoothLeService != null && mBluetoothLeService.mBluetoothGatt != null){
            byte[] byteArray = CommonUtils.hexStringToByteArray(data);
            charFFE1.setValue(byteArray);
            mBluetoothLeService.mBluetoothGatt.writeCharacteristic(charFFE1);
        }
    }

    private boolean isIncludeInList() {
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        allKeys = helper.getAllKeys();
        helper.close();
        for(int i=0;i<allKeys.size();i++){
            KeyModel obj = allKeys.get(i);
            if(mDeviceAddress.equalsIgnoreCase(obj.moduleAddress)){
                return true;
            }
        }
        return false;
    }

    /**
     * A new scan starts 5 seconds later, and only if no scan is running at the time of the call.
     */
    private void processOnExitScan(){
        if(!isScanning){
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ILog.d("Calling Start Scanning 3362");
                    scanLeDevice(true, 2, 3013);
                }
            }, 5000);
        }else{
            ILog.d("Exit region but already scanning");
        }
    }

    private boolean isContainsID(String addr){
        for(KeyModel key : allKeys){
            // A null address never matches. Otherwise the match is a case-insensitive prefix test
            // against each key's bridge_bdaddr.
            if(addr == null){return false;}
            if(addr.toLowerCase().startsWith(key.bridge_bdaddr.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    public int getGlobalNotiID(){
        // Pre-increment, so the first ID handed out is 1 and each call returns a new value.
        globalNotiID++;
        return globalNotiID;
    }

    private void showEnterExitNoti(String info){
        ILog.d(info);
    }

    private void showNoti(String info){
        ILog.d(info);
        BLENActivity.showNoti(info, getApplicationContext());
    }

    public void setAlarm(){
        registerReceiver(alarmReceiver, new IntentFilter("ALARM"));
        // Request code 0 and the "ALARM" action must match cancelAlarm so that both refer to the
        // same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("ALARM"),0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Fires first at once, then every 10 minutes (10 * 60 * 1000 = 600000 ms), waking the
        // device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),10*60*1000, pi);
        ILog.d("Set Alarm");
    }

    public void cancelAlarm(){
        try {
            // Unregistering a receiver that is not registered throws; swallowing it lets the alarm
            // be cancelled anyway.
            unregisterReceiver(alarmReceiver);
        }catch (Exception e){}
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("ALARM"), 0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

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
            // Updates come at most every 10 minutes and after 500 metres of movement, and are
            // requested only when location permission is granted.
            locationManager.requestLocationUpdates(provider, 10*60*1000, 500, listener, null);
        }
    }

    private String processLocation(Location location) {
        float accuracy = location.getAccuracy();
        // Fixes less accurate than 100 metres are discarded before resetToEnable, so they change
        // no state.
        if(accuracy > 100){
            showNoti("newLoc acc over : " + location.getAccuracy());
            return "newLoc acc over";
        }
        resetToEnable();

        if(BLENActivity.isAppWentToBg || isApplicationBroughtToBackground()) {
            enterRegionTime = new Date();
        }
        if(!isScanning && !app.connected){
            ILog.d("Scan start after location update");
            // Pending scans are removed first so that repeated location updates lead to a single
            // scan 5 seconds after the last one.
            scanHandler.removeCallbacks(scanRunnable);
            scanHandler.postDelayed(scanRunnable, 5000);
        }
        return "Always Enable on Location Update";
    }

    private void initBridgeUI() {
        self.loginText = findViewById(R.id.login_text);
        self.buttonLogin = findViewById(R.id.login_button);

        // The label and button image follow the stored registration state; the click handler
        // checks it again, so a logout done since then is respected.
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
                // Both login and logout need network access, so nothing happens offline except the
                // alert.
                if (!CommonUtils.isConnectToInternet(getApplicationContext())) {
                    DialogManager.showOKDialog(MainKeyListActivity.this, R.string.alert_title_alert, R.string.no_internet_alert);
                    return;
                }
                if(BridgeUtil.isUserRegistered()){
                    // Logout is sent only after the user confirms in the dialog.
                    View.OnClickListener explainLogout = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logoutConfirmDialog.dismiss();
                            self.logoutToHuraServer();
                        }
                    };
                    logoutConfirmDialog
                            = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert,
                            R.string.user_logout_confirmation,
                            R.string.script_12_30, explainLogout,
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
     * Handles server replies by API; on error or a non-200 code most cases return early and leave
     * local state unchanged.
     */
    public void handleHuraServerResponse(HuraResponseObject response) {
        showServerProgress(false);
        switch (response.api) {
            case API_3_LOGOUT:
                if (response.exception != null) {
                    showHuraServerError(self, response.exception, response.responseCode);
                    return;
                }
                // A successful logout clears every stored login field and switches the UI back to
                // the join state.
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
                    // A 404 means the server no longer knows the bridge: its registration is
                    // cleared, the key is saved, and BRIDGE_DELETED is broadcast with the updated
                    // key.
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
                    // Operation data from the server goes through the same handleData path as data
                    // received over Bluetooth, keyed by the module address.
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
                // Login is marked true before the token is read, so if parsing fails the old token
                // stays but the login broadcast and refresh time update still happen.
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

    private void logoutToHuraServer() {
        try {
            JSONObject logoutReq = BridgeJsonParser.makeHuraLoginJSONObject();
            ServerUtils.sendDataToHuraServer(HuraServerAPI.API_3_LOGOUT, logoutReq, callback, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
