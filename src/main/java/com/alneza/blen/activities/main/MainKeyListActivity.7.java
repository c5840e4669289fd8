package com.alneza.blen.activities.main;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import com.elvimex.geofence.ParentGeofenceManager;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.activities.main.details.ActionActivity;
import com.alneza.blen.activities.main.details.KeyDetailsActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.SecurityModel;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.EncryptionUtil;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.Sources;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MainKeyListActivity extends BLENActivity {
    
    public static MainKeyListActivity self;
    private static String counterData = null;
    public ArrayList<KeyModel> allKeys;
    private NotificationManager mNotifyMgr;
    private boolean firstEvent = true;
    
    
    private boolean registeredService = false;
    public BluetoothLeService mBluetoothLeService;
    SensorEventListener sensorListener;
    private Sensor mAccelerometer;
    private Date lastSetTime;

    Handler connectedFalseHandler;
    Runnable connectedFalseRunnable;
    private Handler handler;
    private Runnable runnable;
    
    private Toast toast = null;
    private boolean shownOpenPopup = false;
    private ListView listView;
    private KeyStorageListAdapter mAdapter;
    private CButton buttonPlus;
    private BluetoothGattDescriptor descriptor;
    
    private SensorManager mSensorManager;
    private boolean newSecureMode = false;
    private SecurityModel securityModel;
    private String mDeviceAddress;
    /**
     * Geofence manager that receives the stored keys
     */
    private static ParentGeofenceManager mGeofenceManager;
    protected Dialog openDialog;
    private final ServiceConnection mServiceConnection;
    private final BroadcastReceiver mGattUpdateReceiver;
    ServerCallback callback;
    
    /**
     * Builds the frame header, the AES-128 cipher of the user data under the EKc key, and a
     * checksum over header plus cipher, in that order. Changing either part after the checksum is
     * computed would make the checksum stale.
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
     * A null source falls back to the smartphone ACK source. In secure mode the frame key is
     * replaced by a checksum of the frame bytes and the string is only returned; only the other
     * branch writes it over BLE.
     */
    private String notifyEvent(Events EVENT, Sources eventSource, 
    		String CODE, final String address)
    {
      FrameModel frameModel= FrameModel.makeSmartPhoneEventFrameWithEvent(EVENT, eventSource==null?Sources._A1_SOURCE_SMARTPHONE_ACK:eventSource, 
    		  this.getFrameCounter(), CODE);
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
     * Over Wi-Fi the plain frame goes to the server and is returned as is. Otherwise it is either
     * checksum-keyed for secure mode or encrypted and written to the lock.
     */
    private String notifyLevel2Event(Events EVENT, Sources eventSource, String CODE,
            final String address, KeyModel currentKeyModel) {
           FrameModel frameModel = FrameModel
                  .makeSmartPhoneEventFrameWithEvent(EVENT, eventSource == null ? 
                		  Sources._A1_SOURCE_SMARTPHONE_ACK : eventSource, this.getFrameCounter(), CODE);
           ILog.d("Notify : " + frameModel.toString());
           String toWrite = frameModel.toString();
           if(app.connectionMode == Define.SourceMode.SourceModeWifi) {
        	   self.sendOperationToServer(EVENT, callback, frameModel.toString(), 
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
     * Same routing as notifyLevel2Event, but the source is always the smartphone event source. In
     * the BLE double-encryption path nothing is written while counterData is null. In that case
     * the single-encrypted string is still returned.
     */
    private String notifyCommand(Events EVENT, String CODE, final String address,
            KeyModel currentKeyModel) {
        FrameModel frameModel = FrameModel
                .makeSmartPhoneEventFrameWithEvent(EVENT, Sources._A0_SOURCE_SMARTPHONE_EVENT,
                        this.getFrameCounter(), CODE);
        ILog.d("Notify : " + frameModel.toString());
        String toWrite = frameModel.toString();
        if(app.connectionMode == Define.SourceMode.SourceModeWifi) {
     	   self.sendOperationToServer(EVENT, callback, frameModel.toString(), currentKeyModel);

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
     * Returns false until assignChars has found the FFE1 characteristic, and also when there is no
     * GATT connection. The data must be a hex string, since it is turned into bytes.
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
    BluetoothGattCharacteristic charFFE1;

    public void unregisterSensor() {
        try {
            mSensorManager.unregisterListener(sensorListener, mAccelerometer);
        } catch (Exception e) {
        }
    }

    /**
     * Notification id 10 is the open prompt. The pending runnable is removed after the unlock
     * command so it cannot fire once the user has answered.
     */
    protected void yesOpen(String deviceAddress) {
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(10);
        }
        unlock(deviceAddress);

        handler.removeCallbacks(runnable);

        shownOpenPopup = false;
    }

    protected void noOpen() {
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(10);
        }
        shownOpenPopup = false;
    }

    /**
     * Treats this answer as the app going to the background. It resets the foreground count, and
     * keeps the link open through the long-connection process only while connected.
     */
    protected void noOpenForBackground() {
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(10);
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
     * Clears the toast, the dialog and the pending runnable before sending the permanent-unlock
     * command. Over Wi-Fi notifyCommand has already sent it to the server, so the secure BLE send
     * happens only otherwise.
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
     * The plus button is shown only when there are no stored keys.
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
        if (allKeys != null) {
            allKeys.clear();
        }
        reloadAllKeys();
        sm.setKeyCount(allKeys.size());
        ILog.d("initKeyList " + allKeys.toString());

    }
    
    private void goToActionView(KeyModel selectedKey) {
        Intent intent = new Intent(getApplicationContext(),
                ActionActivity.class);
        intent.putExtra("EXTRA_KEYMODEL", selectedKey);
        self.app.keyModelforBridgeAES = selectedKey;
        startActivity(intent);
    }

    private void goToDetails(KeyModel selectedKey) {
        ILog.d("SelectedKey : " + selectedKey);
        Intent intent = new Intent(getApplicationContext(),
                KeyDetailsActivity.class);
        intent.putExtra("EXTRA_KEYMODEL", selectedKey);
        self.app.keyModelforBridgeAES = selectedKey;
        // A firmware update check is requested only for keys whose bridge owner registration is
        // done. The flag is not cleared here.
        if(selectedKey.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value)
        {
            app.needFirmwareUpdateCheck = true;
        }
        startActivity(intent);
    }

    private Bitmap createBlurredImage(byte[] photo) {

        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeByteArray(photo, 0, photo.length, null);
        } catch (OutOfMemoryError ex) {

        }
        Bitmap blurredImage = Bitmap.createBitmap(bm);

        RenderScript rs = RenderScript.create(this);

        // The output allocation takes the input's type, so the blurred pixels copy back into a
        // bitmap of the same size and format.
        Allocation input = Allocation.createFromBitmap(rs, bm, Allocation.MipmapControl.MIPMAP_FULL,
                Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setInput(input);

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so 20 is close to the strongest
        // blur.
        script.setRadius(20f);

        script.forEach(output);

        output.copyTo(blurredImage);

        return blurredImage;
    }

    public void resetServices() {
        // Unbinding a connection that is not bound throws, so the exception is swallowed.
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
        }
    }

    public void restartServices() {
        try {
            Intent gattServiceIntent = new Intent(getApplicationContext(),
                    BluetoothLeService.class);
            // BIND_AUTO_CREATE starts BluetoothLeService if it is not already running.
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            registeredService = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

        for (KeyModel keyModel1 : allKeys) {
            if(BridgeUtil.getModuleVersion(keyModel1.key_type) >= 34)
            {
                BridgeUtil.setUsingNewPack(true);
            }
        }
    }
    
    private BluetoothGatt getGatt(int indexToReturn){
        // Only index 0 has a GATT connection; every other index yields null.
        switch (indexToReturn){
            case 0:return mBluetoothLeService.mBluetoothGatt;
            default:return null;
        }
    }
    
    private void removeAllReceiver() {
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception ex) {
        }
    }

    private void registerAllReceiver() {
        registerGattReceiver();
    }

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
     * The single BLE service is closed whatever key is passed, and firstEvent is reset. connecting
     * is cleared only 2 seconds later, which keeps a new connection from starting at once.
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
     * connected is cleared now, and again after 2 seconds together with connecting.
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
    
    public void disconnectAll(){
        if(allKeys==null){
            return;
        }
        for (int index=0; index<allKeys.size();index++){
            disconnectDevice(index);
        }   
    }
    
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
        // Unregistering first keeps repeated calls from registering the receiver twice. The
        // exception for a receiver that is not registered is ignored.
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
    
    protected void assignChars( String gattMacId,List<BluetoothGattCharacteristic> gattCharacteristic) {
        ILog.i("assignChars "+gattCharacteristic.toString());
        KeyModel currentKey = getKeyModelFromList(gattMacId);
        BluetoothGatt mGatt = getGatt(currentKey.keyIndex);
        
        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristic) {
            // Notifications need both the local enable and a write of ENABLE_NOTIFICATION_VALUE to
            // the client configuration descriptor. The characteristic is kept in charFFE1 for
            // writeRequest.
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
     * Every key with a case-insensitively equal key_id is replaced in place. The list size never
     * changes, and an unknown key is ignored.
     */
    public void refreshAllKeysWithNewModel( KeyModel keyModel){
        for (int i = 0; i < allKeys.size(); i++) {
            if (allKeys.get(i).key_id.equalsIgnoreCase(keyModel.key_id) ) {
                    allKeys.set(i, keyModel);
            }
        }
    }
    
   protected void disconnectedToDevice( KeyModel keyModel, String address, boolean disconnect) {
        // Each key in the loop closes the same shared service.
        if ( disconnect) {
           ILog.w("Disconnecting and closing connection");
           for (int i=0;i<allKeys.size();i++) {
           	closeDevice(allKeys.get(i));
           }
        } else {
        	ILog.w("Disconnecting connection");
        }
        // A rescan is scheduled 1 second later only when long connection, registration and disable
        // modes are all off and no scan is running.
        if (!sm.isLongConnectionEnable() && !sm.isRegistrationMode() && !sm.isDisableMode()) {
            try {
	            if (!isScanning) {
	                final Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        ILog.e("Disconnect and calling Start Scan again after 1 seconds 2937");
	                        scanLeDevice(true, 2, 2795);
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
     * Throttles the reset to at most one post every 2000 ms. The first call only records the time
     * and returns, because its diff is 0. Example: calls at 0, 1500 and 2500 ms. The call at 1500
     * returns early with diff 1500. The call at 2500 has diff 2500, records the new time and posts
     * connectedFalseRunnable to run 2000 ms later.
     */
    private void resetConnectedState() {
        Date d1 = new Date();
        if (lastSetTime == null) {
            lastSetTime = d1;
        }
        long diff = d1.getTime() - lastSetTime.getTime();

        long msInSecond = 2000L;
        if (diff < msInSecond) {
            ILog.d("Reconnection trial timer is not yet over : " + diff);
            return;
        } else {
            lastSetTime = d1;
        }
        connectedFalseHandler.postDelayed(connectedFalseRunnable, msInSecond);
    }
    
}
