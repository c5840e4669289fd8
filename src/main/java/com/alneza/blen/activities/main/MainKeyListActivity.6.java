package com.alneza.blen.activities.main;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BluetoothLeService;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.SecurityModel;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.ConnectionDataModel;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.HexInt;
import java.util.ArrayList;

public class MainKeyListActivity extends BLENActivity {

    public static MainKeyListActivity self;

    private ConnectionDataModel connectionModel;

    public ArrayList<KeyModel> allKeys;
    public BluetoothLeService mBluetoothLeService;
    private NotificationManager mNotifyMgr;
    private Dialog othersOnRegistrationDialog;
    private SecurityModel securityModel;
    private boolean firstEvent = true;
    Handler timerHandler;
    Runnable timerRunner;

    private String mDeviceAddress;
    public KeyModel connectedKeyModel;
    protected Dialog openDialog;
    private Dialog updateDialog;
    private boolean shownOpenPopup;
    String authFailMessage;
    private Dialog _3minlockoutDialog;
    private Dialog keyDeleteAlert;
    private Dialog masterModeDialog;
    private int remainTime;
    private static boolean iAmShoing;
    private boolean sentAgain;

    /**
     * Frame layout as read here: hex chars 4-6 hold the event type and 6-18 a 12-digit module
     * address. Each event accepts two codes, such as "02" or "12". A frame shorter than 18 chars
     * throws StringIndexOutOfBoundsException; the "04" branch needs 30 chars and the "1E" branch
     * 20.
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

            String deletedModuleID = frame.substring(6, 18).toUpperCase();
            // Chars 18-30 name the device the key was deleted on. deleteProcess compares them with
            // this phone's own address.
            String serialisedDevice = frame.substring(18, 30).toUpperCase();
            deleteProcess(deletedModuleID, serialisedDevice);

        } else if (eventType.equalsIgnoreCase("05") ||
                eventType.equalsIgnoreCase("15")) {

            masterModeProcess(moduleMac);
            disconnectAndCloseBleService(0);

        } else if (eventType.equalsIgnoreCase("1E")) {

            // The version is parsed as decimal, so "24" gives 24, and a hex digit such as "2A"
            // throws NumberFormatException.
            String version = frame.substring(18, 20).toUpperCase();
            int version_value = Integer.parseInt(version);

            if (version_value >= 24) {
                self.newSecureMode = true;
                // Records the old key_type before it is overwritten below; reversing these two
                // lines would store the new version as the pre-FOTA one.
                sm.setModuleVersionBeforeFOTA(self.connectedKeyModel.moduleAddress,self.connectedKeyModel.key_type);
                self.connectedKeyModel.key_type = version;
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.updateKey(self.connectedKeyModel);
                db.close();
                refreshList();
                broadcastModuleFWUpdated(self.connectedKeyModel);
            }

            // Sent for every "1E" event, whatever the version turned out to be.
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

    private void handleAuthFail() {

        int delayTime = 0; //delay before the 3 min lockout popup
        authFailMessage = getString(R.string.authentication_fail_3min_logout);

        // When the default key is in use, the key is removed from the DB and the list first, and
        // the popup waits 2 s. Otherwise it is posted with zero delay.
        if (sm.isDefaultSK(mDeviceAddress)) {
            authFailMessage = getString(R.string.problem_on_fota_please_register_again);
            delayTime = 2000;
            // Never null: an address not in allKeys yields a fresh empty KeyModel.
            KeyModel moduled = getKeyModelFromList(mDeviceAddress);
            DatabaseHelper db = new DatabaseHelper(
                    getApplicationContext());
            db.deleteKey(moduled);
            db.close();
            refreshList();

            Intent i = new Intent("onCharacteristicWriteRequest");
            i.putExtra("deleted", true);
            sendBroadcast(i);
        }

        // Only one lockout dialog is kept in the field. The click listener dismisses whatever the
        // field holds when it is clicked.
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
                        // Removing before posting keeps at most one pending timerRunner, due 5 s
                        // after the dialog closes.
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

    private boolean checkForceUpdateOption(String versionString) {

        // Needs at least 4 chars: 2 for the module version and 2 for the app flag, e.g. "2901" is
        // version 29, flag 1.
        if (versionString.length() < 4)
            return false;
        String moduleVersionstr = versionString.substring(0, 2);
        String appFlagStr = versionString.substring(2, 4);

        // Above 28 the app-update prompt applies: flag 1 forces it and returns true, any other
        // flag shows the optional message and returns false.
        if (Integer.parseInt(moduleVersionstr) > 28) {
            int appFlg = Integer.parseInt(appFlagStr);
            String message = getString(R.string.update_to_new_app_optional);
            if (appFlg == 1) {
                message = getString(R.string.update_to_new_app_force);
                View.OnClickListener listner = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.dismiss();
                        // The store link is skipped for the YALE_CHINA release; the dialog still
                        // closes.
                        if (Define.RELEASE_PRODUCT != Define.ReleaseProduct.YALE_CHINA) {
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                // Falls back to the web page when no app handles the market:
                                // scheme.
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
            // Versions up to 28 only raise the stored key_type, and only when the stored one is
            // already 24 or more; e.g. stored 24, received "26" updates it, received "23" does
            // not.
            if (newModuleVersion > moduleVersion && moduleVersion >= 24) {
                ILog.d("Updating version to " + moduleVersionstr);
                sm.setModuleVersionBeforeFOTA(self.connectedKeyModel.moduleAddress,self.connectedKeyModel.key_type);
                self.connectedKeyModel.key_type = moduleVersionstr;
                updateKeyModel(self.connectedKeyModel);
                refreshList();
            }
            return false;
        }

    }

    private void processLongConnectionAfterC3Event() {
        Intent i = new Intent("onCharacteristicWriteRequest");
        sendBroadcast(i);
        longConnectionProcess(1740);
    }

    /**
     * Relies on the declaration order of Events; inserting or reordering constants shifts which
     * events set the flag.
     */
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

    protected void updateSlotToDB(String data) {

        DatabaseHelper db = new DatabaseHelper(this);
        KeyModel curModel = db.getKey(connectionModel.bdAddress);
        HexInt bytes = HexInt.initHexIntFromHexString(data);

        if (curModel != null) {
            // Stored as the decimal string of the parsed value, not the hex text.
            curModel.lock_name_desc = "" + bytes.intVal;
            ILog.d("Calling helper.updateKey MainKeyList 2561 "+curModel.toString());
            db.updateKey(curModel);
            db.close();
            ILog.d("Updated to DB");
        }
    }

    private void masterModeProcess(final String bdAdress) {

        if (openDialog != null && openDialog.isShowing())
            openDialog.dismiss();

        sm.setDisableMode(true);
        remainTime = 5;
        String message = getString(R.string.master_on_configuration);
        // Prefixes the lock name of the first matching key, e.g. "[Front] " + message; with no
        // match the plain message is shown.
        for (KeyModel key : allKeys) {
            if (bdAdress.equalsIgnoreCase(key.module_bdaddr)) {
                message = "[" + key.lock_name + "] " + message;
                break;
            }
        }

        // Dismiss before replacing so an earlier master-mode dialog cannot be left open without a
        // reference.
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

        // Counts remainTime down from 5 about once per second; nothing runs on finish.
        new CountDownTimer(5 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainTime--;
            }

            @Override
            public void onFinish() {
            }
        }.start();

        // The broadcast is skipped while iAmShoing is set.
        if (!iAmShoing) {
            Intent i = new Intent("onCharacteristicWriteRequest");
            sendBroadcast(i);
        }
    }


    private void deleteProcess(final String bdAdress, String deletedOn) {

        // Deletion reported for another device: this phone is not disabled. It alternates between
        // writing its address frame and writing the reset frame, flipping sentAgain each time.
        if (!deletedOn.equalsIgnoreCase(sm.getBDAddress())) {

            if (!sentAgain) {
                String operation = "000001"
                        + sm.getBDAddress();

                // New secure mode uses the longer frame with the "31" suffix; the reset frame gets
                // the same suffix below.
                if (self.newSecureMode) {
                    operation = "000011"
                            + sm.getBDAddress()
                            + "31";
                }
                ILog.d("Writing Again : " + operation);

                byte[] mByteLoop = CommonUtils.hexStringToByteArray(operation);

                charFFE1
                        .setValue(mByteLoop);
                mBluetoothLeService.mBluetoothGatt
                        .writeCharacteristic(charFFE1);
                sentAgain = true;
            } else {
                String operation = "0000FF";

                if (self.newSecureMode) {
                    operation = "0000FF31";
                }

                ILog.d("Writing Reset: " + operation);

                byte[] mByteLoop = CommonUtils.hexStringToByteArray(operation);
                charFFE1
                        .setValue(mByteLoop);
                mBluetoothLeService.mBluetoothGatt
                        .writeCharacteristic(charFFE1);
                sentAgain = false;
            }

            return;
        }
        // From here the key was deleted on this device: the flag is cleared so the next foreign
        // deletion starts with the address frame again.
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

        // In the background the notification with id 13 is replaced by one with id 11 carrying the
        // same message.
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
                        // Deletes every stored key with this module address, not only the first.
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
                        // Scanning restarts only when keys remain and no scan is already running.
                        if (allKeys != null && allKeys.size() > 0 && !isScanning) {
                                ILog.d("Calling Start Scanning 1868");
                                scanLeDevice(true, 2, 1570);
                        }
                    }
                },
                R.string.script_12_31,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        keyDeleteAlert.dismiss();
                        sm.setDisableMode(false);
                        // Cancel keeps the key in the DB and sets the per-address flag instead.
                        sm.setBooleanForKey(bdAdress, true);
                    }
                });

        keyDeleteAlert.show();
    }

    BluetoothGattCharacteristic charFFE1;
    public int retryCount;

    public void longConnectionProcess(final int arrValue) {

        if (shownOpenPopup) {
            retryCount++;
            ILog.d("retrycount " + retryCount);
            if (retryCount < 1)
                return;
        }

        // Each accepted call starts from a clean retry state and clears the open-popup mark.
        retryCount = 0;
        shownOpenPopup = false;
        startScanStopAlarm();
        sm.setLongConnectionEnable(true, "MainKeyList "+arrValue);

        ILog.d(" Long connection "
                + app.getCurrentActivity().getLocalClassName());

        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        }
        // Dialogs are cleared before the BLE service is disconnected and the write-request
        // broadcast goes out.
        removeAllDialog();
        disconnectAndCloseBleService(0);
        Intent i = new Intent("onCharacteristicWriteRequest");
        sendBroadcast(i);

        showNoti("Long Connectiong");
        startLocationUpdate();

    }

    public void removeLongConnectionAndStartScan() {
        sm.setLongConnectionEnable(false, "False");
        // The next event is treated as the first again once long connection ends.
        firstEvent = true;

        // The scan runs 200 ms after long connection is turned off.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ILog.d("Calling Start Scanning 1917");
                scanLeDevice(true, 2, 1672);
            }
        }, 200);

    }

    private void registerModeProcess() {


        // Disconnect and broadcast happen at once; the dialog follows 1 s later on the same
        // looper.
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
                        // Closing the dialog ends the registration lock and schedules the next
                        // timerRunner run 5 s later.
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
     * Matches on moduleAddress, ignoring case; returns the first hit.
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


    private void wakeupScreen() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, so the immediate release still
        // wakes it without holding it on.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wl.acquire();
        wl.release();
    }

    private ArrayList<FrameModelSecure> modelListToBeSent;
    private boolean newSecureMode;

    /**
     * Only the head of modelListToBeSent is written; it is not removed here. Packet types 01-03 go
     * out under ekr, NACK in clear, and all others under the ekc path.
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
     * Checksum is computed over the frame data and appended last.
     */
    private void writeUnEncryptedRequest(FrameModelSecure frameModel) {
        String data = frameModel.getFrameDataWithoutChecksum();
        String crc = FrameModelSecure
                .calculateChecksum(data);
        data = data + crc;

        writeRequest(data, mDeviceAddress);
    }


    private void writeEKrEncryptedRequest(FrameModelSecure frameModel) {
        final FrameModelSecure.UserData userData = frameModel.userData;
        String encAppSK = null;

        ILog.d("Notify before enc : " + frameModel.toString());

        encAppSK = SecureProtocolUtils
                .encryptAES128((userData.toString()), securityModel.ekr);

        // The frame header stays plain and only the user data is encrypted with ekr. The checksum
        // below covers header plus ciphertext.
        String data = frameModel.getFrameDataOnly() + encAppSK;

        String crc = FrameModelSecure
                .calculateChecksum(data);
        data = data + crc;

        ILog.e("Notify EKr data : " + data);
        writeRequest(data, mDeviceAddress);
    }

}
