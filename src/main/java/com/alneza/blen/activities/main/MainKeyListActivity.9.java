package com.alneza.blen.activities.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.receiver.AlarmReceiver;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.Events;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainKeyListActivity extends BLENActivity {
    public static MainKeyListActivity self;

    public KeyModel connectedKeyModel;
    private KeyModel selectedKeyModel;
    private boolean newSecureMode;
    private ArrayList<FrameModelSecure> modelListToBeSent;
    private ArrayList<FrameModelSecure> backupModelList = null;

    public ArrayList<KeyModel> allKeys;

    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    private Dialog stayConnectDialog;

    private NotificationManager mNotifyMgr;
    private boolean firstEvent = true;

    ServerCallback callback;

    public void sendDisconnectEvent(KeyModel keyModel) {
        if (app.connected) {
            String retStr = notifyCommand(Events._B8_SUB_DISCONNECT, "",
                    keyModel.moduleAddress, keyModel);
            // Over Wi-Fi the command is built but not sent as secure frames.
            if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
                sendAsNewSecureData(retStr);
            }
        }
    }

    private void initAlarmIntent() {
        // The PendingIntent is built once and reused, so cancel() matches the alarm that was set
        // earlier.
        if (alarmPendingIntent == null) {
            alarmPendingIntent = PendingIntent.getBroadcast(MainKeyListActivity.this, 133,
                    new Intent(MainKeyListActivity.this, AlarmReceiver.class), 0);
        }
    }

    /**
     * alarmPendingIntent must already be built by initAlarmIntent. AlarmManager.set with
     * RTC_WAKEUP uses wall-clock time and wakes the device, and the system may deliver it late.
     */
    public void triggerAlarmManager(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, seconds);
        // The manager is stored only here, so removeScanStopAlarm does nothing until an alarm has
        // been set once.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
        ILog.e("Alarm Set");
    }

    /**
     * Any pending scan-stop alarm is cancelled first, so only one is ever scheduled, and it fires
     * 20 seconds from now.
     */
    private void startScanStopAlarm() {
        if (alarmManager != null && alarmPendingIntent != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
        initAlarmIntent();
        triggerAlarmManager(20);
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
        // server again first. allKeys must not be null.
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
     * One request is sent per key. A failure is only logged and is not retried.
     */
    private void updateOfflinePushLanguage(KeyModel keyModel) {
        String newLang = BridgeUtil.getLanguageCodeForServerPush();
        ArrayList<NameValuePair> arrPair = new ArrayList<>();
        BasicNameValuePair modePair = new BasicNameValuePair("mode", "3005");
        // Module addresses are sent in upper case. A null module_bdaddr throws before any request
        // is made.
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

    private void getModuleUniqueID(int delayTime) {
        // Key types below 22 get no unique ID request. A non-numeric key_type throws
        // NumberFormatException here.
        if (Integer.parseInt(self.connectedKeyModel.key_type) < 22)
            return;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The static self field is read when the runnable runs, not when it is scheduled,
                // so it sees whichever key is connected after the delay.
                String retStr = notifyCommand(Events._77_SUB_MODULE_UNIQUE_KEY_EVENT, "", self.connectedKeyModel.moduleAddress, self.connectedKeyModel);
                if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
                    sendAsNewSecureData(retStr);
                }
            }
        }, delayTime);
    }

    private void getModuleVersion(int delayTime) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyEvent(self, Events._BA_SUB_MODULE_VERSION, null, 1, "", self.connectedKeyModel.moduleAddress, self.connectedKeyModel);
            }
        }, delayTime);
    }

    private void handleNotification(int id, String contentTitle, String text, PendingIntent intent) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = Define.RELEASE_PRODUCT_NAME.name();
            String description = (String) Define.RELEASE_PRODUCT_NAME.name();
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
            // Posting with an id that is already shown replaces that notification.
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
        // The pattern gives 12 digits at one-second resolution. "hh" is the 12-hour clock, so two
        // calls twelve hours apart on the same day return the same string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddhhmmss");
        String date = simpleDateFormat.format(new Date());
        return date;
    }

    private void sendAsNewSecureData(String str) {
        // When newSecureMode is false the string is dropped and nothing is sent.
        if (newSecureMode) {
            modelListToBeSent = FrameModelSecure.makeFrameModelSecureList(str, FrameModelSecure.PacketType._05_PT_APPLICATION_EVENT);
            // This is a separate list holding the same frame objects, so removing items from
            // modelListToBeSent leaves the backup intact.
            backupModelList = new ArrayList<>(modelListToBeSent);
            notifySecureEvent();
        }
    }

    // Generates a random 32-byte key, stores it in the key store under this phone's address
    // and saves the result as the general purpose SK data
    public static void storeGeneralPurposeSKData(SMManager manager) {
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
                // EXTRA_STATE 10 is BluetoothAdapter.STATE_OFF. Connection and registration state
                // are reset, the stay-connected dialog is closed and listeners get an "off"
                // broadcast. Notification 15 is then posted again and scanning is stopped.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == 10) {
                    sm.setBluetoothOn(false);
                    firstEvent = true;
                    regCount = 0;
                    masterVarified = false;
                    if (stayConnectDialog != null)
                        stayConnectDialog.dismiss();
                    ILog.d("Bluetooth Off");
                    Intent intentTimeout = new Intent("onCharacteristicWriteRequest");
                    intentTimeout.putExtra("off", true);
                    sendBroadcast(intentTimeout);
                    mNotifyMgr.cancel(15);
                    handleNotification(15, getString(R.string.app_name), getString(R.string.bluetooth_off_for_forground), null);
                    scanLeDevice(false, ScanSettings.SCAN_MODE_BALANCED, 2533);
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == 12) {
                    ILog.e("Bluetooth ON");
                    sm.setBluetoothOn(true);
                }
            }
        }
    }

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

        /**
         * Every row is inflated fresh and convertView is ignored, so the ViewHolder lint check is
         * suppressed.
         */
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
                // Image data of 10 bytes or fewer counts as no image and the default profile
                // picture is shown.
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
                            // The tag holds the row position, and the click indexes allKeys rather
                            // than this adapter's list, so both lists must hold the same keys in
                            // the same order.
                            selectedKeyModel = allKeys.get((int) v.getTag());
                            goToDetails(selectedKeyModel);
                        }
                    });

            // The bridge icon is shown only for completed owner or normal registrations. The owner
            // gets its own image.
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
                // With the new pack, modules below version 34 are flagged under their upper-case
                // address and shown with the highlighted background.
                if (BridgeUtil.getModuleVersion(keyModel.key_type) < 34) {
                    sm.setBooleanForKey(keyModel.module_bdaddr.toUpperCase(), true);
                    viewHolder.keyItemLayout.setBackgroundResource(R.drawable._010_keylist_btn);
                }
            }

            // The details button is visible either way. Only keys needing the secure-mode update
            // get the highlighted background.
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
            // There is one row per array element. The position indexes the array directly.
            ObjectDrawerItem folder = data[position];
            imageViewIcon.setImageResource(folder.icon);
            textViewName.setText(folder.name);

            return listItem;
        }
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }

        private void selectItem(int position) {
            // Positions 0 to 2 all open the help screen. Any other position is ignored.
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
     * Any mode other than low latency or low power, including SCAN_MODE_BALANCED, is labelled
     * STOP_SCAN.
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
