/*
 * Turns lock trace events into user-facing push text and shows it. getPushMessage splits the
 * event's two data bytes and rebroadcasts them as a frame, then picks a localized message by event
 * type and sub-code. Unlock texts get user names from the local database via
 * getNotiStringWithName, and add/delete texts are blanked by getAfterShowPushFilter while the app
 * is in front and connected. showNoti shows a text as an in-app dialog or a system notification,
 * and updateOfflinePush reports bridge changes to the server. init must run first, since every
 * helper reads the stored context.
 */
package com.elvimex.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.BLENApplication;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogActivity;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.TraceModel;

import java.util.ArrayList;

/**
 * Subclasses supply only the push id; all message building and display logic lives here and
 * depends on init having been called.
 */
public abstract class ParentPushManager {

    /**
     * Null until init; every helper reaches resources, the database and system services through
     * it, so a call before init throws.
     */
    protected Context mContext = null;

    public void init(Context context){
        mContext = context;
    }

    protected Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    /**
     * Shared by every updateOfflinePush call; its three handlers are empty, so server success and
     * failure are both ignored.
     */
    ServerCallback callback;

    private String getString(int resId) {
        return mContext.getString(resId);
    }

    private Resources getResources() {
        return mContext.getResources();
    }

    public ParentPushManager() {
        super();
        callback = new ServerCallback() {

            @Override
            public void handleServerRequestFail(int requestType) {

            }

            @Override
            public void handleServerRequestCompleted(JsonObject jsonObject) {

            }

            @Override
            public void handleHuraRequestCompleted(HuraResponseObject huraResponseObject) {

            }
        };
    }

    /**
     * Static, so all instances share one counter; showNotification increments it before use, which
     * makes the first id 1001.
     */
    private static int notiID = 1000;

    /**
     * Each subclass supplies its own identifier; nothing in this class calls it.
     */
    public abstract String getPushId();

    /**
     * Prefixes a text with the lock name of the key found by the trace's date. For example, lock
     * name Front and text Unlocked give "[Front] Unlocked". With no key or an empty name the text
     * comes back unchanged, and the database helper is opened and closed within the call.
     */
    public String addKeyInfo(String original, TraceModel model) {

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        KeyModel keyModel = dbHelper.getKey(model.date);

        String noti_name = original;
        if (keyModel != null && !keyModel.lock_name.isEmpty()) {
            noti_name = String.format("[%s] %s", keyModel.lock_name, original);
        }
        dbHelper.close();
        return noti_name;
    }

    /**
     * Returns the notification text for one trace event, or an empty string when the event has no
     * text or the filter suppresses it. It also broadcasts the event as a frame, and for bridge
     * events it may update the database.
     */
    public String getPushMessage(TraceModel model) {
        String msg = "";

        // The first two hex characters become little and the rest become big, so at least two
        // characters are needed or substring throws. For example, 0113 gives little 01 and big 13,
        // whose intVal is 19.
        HexInt little = new HexInt(model.twoByteData.hexVal.substring(0, 2));
        HexInt big = new HexInt(model.twoByteData.hexVal.substring(2));

        // The header is the event code, the fixed B10102, both data bytes and a trailing 00;
        // user-added and user-deleted events drop the little byte. With data 0105, the general
        // form ends B10102010500 and the add/delete form ends B101020500.
        String header = String.format("%sB10102%s%s00", model.eventType.value.stringVal, little.hexVal, big.hexVal);
        if (model.eventType == Events._31_USER_ADDED || model.eventType == Events._32_USER_DELETED) {
            header = String.format("%sB10102%s00", model.eventType.value.stringVal, big.hexVal);
        }
        FrameModel frameModel = new FrameModel(header);

        // The frame is broadcast before any message is chosen, so it goes out for every event,
        // including events that yield no text; a broadcast failure is only printed.
        try {
            Intent intent = new Intent("onCharacteristicWriteRequest");
            intent.putExtra("EXTRA_FRAMEMODEL", frameModel);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ILog.d(model.toString());

        // msg starts empty, and any path that sets nothing returns the empty string.
        switch (model.eventType) {
            case _30_ALARM_REPORT:
                AlarmEnums alarmEnum = AlarmEnums.getAlarmType(model.twoByteData.hexVal);
                switch (alarmEnum) {
                    case _13_KEYPAD_UNLOCK:
                        // Big-byte values are tested in order: 0xfb gives the master code text,
                        // 0xf0 the one-time code, and then the operation mode decides. Advance
                        // mode numbers the slot and tries the PIN-code name lookup; normal mode
                        // has texts only for 1 and 2. Other values or modes leave msg empty.
                        if (big.intVal == 0xfb) {
                            msg = getApplicationContext().getString(R.string._13_KEYPAD_UNLOCK_MASTER);
                        } else if (big.intVal == 0xf0) {
                            msg = getApplicationContext().getString(R.string.unlock_by_onetime_code);
                        } else if(model.operationMode.intVal == TraceModel._AA_ADVANCE) {
                            msg = String.format(getString(R.string._13_KEYPAD_UNLOCK), big.intVal);
                            msg = getNotiStringWithName(big.intVal, model.date, msg, NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE);

						} else if(model.operationMode.intVal == TraceModel._BB_NORMAL) {

                            if(big.intVal == 1) {
                                msg = getApplicationContext().getString(R.string._13_KEYPAD_UNLOCK_NORMAL);
                            }else if(big.intVal == 2){
                                msg = getApplicationContext().getString(R.string.unlock_by_visitor_code);
                            }

                        }
                        break;
                    case _1901_RF_UNLOCK: {
                        // slot 0 is an RF unlock, slots from 0x10 on are unlocks via the bridge
                        boolean unknown = true;
                        int unlockUserID = big.intVal;
                        String unSlotStr = String.format(getString(R.string.Unlocked_by_x_Bluetooth), unlockUserID);
                        // Slot 0 sets the RF text directly and skips the name lookup. For 0x13 the
                        // bridge wording shows slot 3, while the lookup still receives 0x13 and
                        // strips the offset itself; values 1 to 0x0F keep the plain Bluetooth
                        // wording.
                        if (unlockUserID == 0) {
                            unknown = false;
                            msg = getApplicationContext().getResources().getString(R.string.Unlocked_by_RF);
                        } else if (unlockUserID >= 0x10) {
                            unlockUserID = unlockUserID - 0x10;
                            String strFormat = getString(R.string.Unlocked_by_x_Bluetooth_via_bridge);
                            unSlotStr = String.format(strFormat, unlockUserID);
                        }

                        if (unknown) {
                            unSlotStr = getNotiStringWithName(big.intVal, model.date, unSlotStr, NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE);
                            msg = unSlotStr;
                        }
                    }
                    break;
                    case _7000_MASTER_CODE_CHANGE:
                    case _70FB_MASTER_CODE_CHANGE_OVER_RF:
                    case _1601_MANUAL_UNLOCK_CYLINDER_INTHUMBTURN_HANDLE:
                    case _1602_MANUAL_UNLOCK_INSIDE_BUTTON:
                    case _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT:
                    case _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN:
                    case _A103_TAMPER_ALARM_INTRUSION_ALARM:
                    case _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM:
                    case _0900_ALARM_DEADBOLD_JAM_LOCKING:
                    case _0901_ALARM_DEADBOLD_JAM_UNLOCKING:
                    case _A701_ALARM_LOW_BATTERY:
                    case _3000_LOCK_RESET_TO_FACTORY_DEFAULT:
                    case _9C01_LOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
                    case _9C02_UNLOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED: {

                        // the message string resource is named after the alarm
                        String unSlotStr = alarmEnum.name();
                        int resId = getResources().getIdentifier(unSlotStr, "string", getApplicationContext().getPackageName());

                        // getIdentifier returns 0 when no string resource has that name, so an
                        // alarm without a matching resource yields an empty message.
                        if (resId != 0)
                            msg = getApplicationContext().getString(resId);
                    }
                    break;
                    // Uses the same name-based resource lookup as the alarm group above, in a case
                    // of its own.
                    case _3001_LOCK_RESET_OVER_RF: {
                        // get string for lockreset over rf
                        String unSlotStr = alarmEnum.name();
                        int resId = getResources().getIdentifier(unSlotStr, "string", getApplicationContext().getPackageName());

                        if (resId != 0)
                            msg = getApplicationContext().getString(resId);
                    }
                    break;
                    default:
                        break;
                }
                break;
            case _57_USER_CREDENTIAL_UNLOCK:
                // The little byte picks the credential type and the big byte the slot. Types
                // without their own case, and unknown ones, keep the Bluetooth wording.
                NProtocolEnums.CredentialsType credentialsType = NProtocolEnums.CredentialsType.getCredentialsType(little.hexVal);
                int slot_number = big.intVal;

                String unSlotStr = String.format(getString(R.string.Unlocked_by_x_Bluetooth), slot_number);
                if (credentialsType != null) switch (credentialsType) {
                    case _04_CREDENTIAL_IBUTTON:
                        unSlotStr = String.format(getString(R.string.Unlocked_by_x_iButton), slot_number);
                        break;
                    case _02_CREDENTIAL_FINGERPRINT:
                        unSlotStr = String.format(getString(R.string.Unlocked_by_x_Fingerprint), slot_number);
                        break;
                    case _01_CREDENTIAL_CARD:
                        unSlotStr = String.format(getString(R.string.Unlocked_by_x_Card), slot_number);
                        break;
                    default:
                        break;
                }

                // The unshifted big byte is passed, and the lookup may replace the slot text with
                // the registered user's name for that credential type.
                msg = getNotiStringWithName(big.intVal, model.date, unSlotStr, credentialsType);
                break;
            case _74_ALNEZA_EVENT:
                // Compared as text and case-insensitively: only AA selects the advance wording,
                // and any other value gives the normal one.
                if(big.hexVal.equalsIgnoreCase("AA")){
                    msg = getApplicationContext().getString(R.string.mode_change_advance);
                }else{
                    msg = getApplicationContext().getString(R.string.mode_change_normal);
                }
                break;
            case _31_USER_ADDED:
                msg = getApplicationContext().getString(R.string.pincode_added_done);

                // The generic text is the default. In normal mode only slot 2 switches to the
                // visitor text; in other modes slot 0 keeps the generic text and any other slot is
                // numbered. A 0xf0 slot then overrides all of these with the one-time code text.
                if(model.operationMode.intVal==TraceModel._BB_NORMAL){
                    if(big.intVal == 2){
                        msg = getApplicationContext().getString(R.string.visitor_pincode_registration_done);
                    }
                }else 	if(big.intVal == 0) {
                    msg = getApplicationContext().getString(R.string.pincode_added_done);
                } else {
                    msg = String.format(getString(R.string.pincode_x_added_done), big.intVal);
                }

                if (big.intVal == 0xf0) {
                    msg = getApplicationContext().getString(R.string.one_time_pincode_registration_done);
                }

                msg = getAfterShowPushFilter(msg);

                break;

            case _32_USER_DELETED:

                msg = getApplicationContext().getString(R.string.pincode_deletion_done);

                // Normal mode and slot 0 keep the generic deletion text, and other slots are
                // numbered; the checks below then override this choice.
                if(model.operationMode.intVal==TraceModel._BB_NORMAL){
                    msg = getApplicationContext().getString(R.string.pincode_deletion_done);
                }else if(big.intVal == 0) {
                    msg = getApplicationContext().getString(R.string.pincode_deletion_done);
                } else {
                    msg = String.format(getString(R.string.pincode_x_deletion_done), big.intVal);
                }

                // 0xff means all users deleted in any mode, 0xf0 means the one-time code, and slot
                // 2 in normal mode means the visitor code.
                if (big.intVal == 0xff) {
                    msg = getApplicationContext().getString(R.string.deleted_all_user);
                } else if (big.intVal == 0xf0) {
                    msg = getApplicationContext().getString(R.string.one_time_pincode_deletion_done);
                }else if (model.operationMode.intVal==TraceModel._BB_NORMAL&& big.intVal == 2) {
                    msg = getApplicationContext().getString(R.string.visitor_pincode_deletion_done);
                }

                msg = getAfterShowPushFilter(msg);

                break;

            case _52_USER_CREDENTIAL_ADDED:
                NProtocolEnums.CredentialsType credentialAddedType = NProtocolEnums.CredentialsType.getCredentialsType(little.hexVal);
                int slotNum = big.intVal;

                // An unknown type gives no text.
                if (credentialAddedType != null) switch (credentialAddedType) {
                    case _01_CREDENTIAL_CARD:
                        msg = String.format(getString(R.string.card_x_added_done), slotNum);

                        // 0xff replaces the numbered text with the generic registration text.
                        if (slotNum == 0xff) {
                            msg = getApplicationContext().getString(R.string.card_registration_done);
                        }
                        break;
                    case _02_CREDENTIAL_FINGERPRINT:
                        msg = String.format(getString(R.string.fingerprint_x_added_done), slotNum);
                        break;
                    case _04_CREDENTIAL_IBUTTON:
                        msg = String.format(getString(R.string.ibutton_x_added_done), slotNum);

                        if (slotNum == 0xff) {
                            msg = getApplicationContext().getString(R.string.ibutton_registration_done);
                        }
                        break;
                    case _10_CREDENTIAL_RF_BLE:
                        // add bridge part
                        int st = slotNum;
                        // Slots from 0x10 on are bridge-based: 0x12 gives Bluetooth 2, while 0x10
                        // and 0 both give the bridge-added text.
                        if (st >= 0x10) {
                            st -= 0x10;
                        }

                        if(st > 0){
                            msg = String.format(getString(R.string.bluetooth_x_added_done), st);
                        }else{
                            msg = getApplicationContext().getString(R.string.bridge_has_been_added);
                        }

                        break;
                    default:
                        break;
                }

                msg = getAfterShowPushFilter(msg);

                break;
            case _53_USER_CREDENTIAL_DELETED:
                NProtocolEnums.CredentialsType credentialDeletedType = NProtocolEnums.CredentialsType.getCredentialsType(little.hexVal);
                // slotNum reuses the variable declared in the _52 case; it is in scope here
                // because all cases share one switch block.
                slotNum = big.intVal;

                // The generic text puts the slot number between two strings and stays when the
                // type lookup gives null. With slot 0xff it becomes all users deleted, and when
                // both bytes are 0xff it becomes all credentials deleted.
                msg = getString(R.string.script_16_51);
                msg = String.format("%s %d %s", msg, slotNum, getString(R.string.deleted));
                if (slotNum == 0xff) {
                    msg = getApplicationContext().getString(R.string.deleted_all_user);

                    if (little.intVal == 0xff) {
                        msg = getApplicationContext().getString(R.string.all_credential_deleted);
                    }
                }

                // Types that have a case below replace whatever the generic step chose, 0xff
                // included; other types keep it.
                if (credentialDeletedType != null) {
                    switch (credentialDeletedType) {
                        case _01_CREDENTIAL_CARD:
                            msg = String.format(getString(R.string.card_x_deletion_done), slotNum);
                            if (slotNum == 0xff) {
                                msg = getApplicationContext().getString(R.string.all_card_has_been_deleted);
                            }
                            break;
                        case _02_CREDENTIAL_FINGERPRINT:
                            msg = String.format(getString(R.string.fingerprint_x_deletion_done), slotNum);
                            if (slotNum == 0xff) {
                                msg = getApplicationContext().getString(R.string.all_finger_has_been_deleted);
                            }
                            break;
                        case _04_CREDENTIAL_IBUTTON:
                            msg = String.format(getString(R.string.ibutton_x_deletion_done), slotNum);
                            if (slotNum == 0xff) {
                                msg = getApplicationContext().getString(R.string.all_ibutton_has_been_deleted);
                            }
                            break;
                        case _10_CREDENTIAL_RF_BLE:
                            // For RF/BLE, 0xff means all Bluetooth keys, and other slots follow
                            // the same 0x10 bridge offset as in the added case.
                            if (slotNum != 0xff) {
                                // add bridge part
                                int st = slotNum;
                                if (st >= 0x10) {
                                    st -= 0x10;
                                }

                                if(st > 0){
                                    msg = String.format(getString(R.string.bluetooth_x_deletion_done), st);
                                }else{
                                    msg = getApplicationContext().getString(R.string.bridge_has_been_deleted);
                                }
                            }else{
                                msg = getApplicationContext().getString(R.string.all_ble_has_been_deleted);
                            }

                            break;
                        default:
                            break;
                    }
                }

                msg = getAfterShowPushFilter(msg);

                break;
            case _AD_BRIDGE_NOTIFICATION_EVENT:
            {
                // Only sub-codes 1, 2, 3 and 5 produce text; any other value returns empty.
                msg = "";
                if(big.intVal == 1)
                {
                    // Sub-code 1 means the bridge was removed. The key found by the trace's date
                    // is marked unregistered and saved before the BRIDGE_DELETED_FILTER broadcast,
                    // so the model it carries already holds the new state. Offline push for that
                    // lock is then switched on through the server.
                    DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                    KeyModel keyModel = dbHelper.getKey(model.date);

                    if(keyModel != null)
                    {
                        keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
                        ILog.d("bridgeRegInfo set to : BridgeRegTypeNone");
                        dbHelper.updateKey(keyModel);

                        Intent bridgeDeletedIntent = new Intent(Define.BRIDGE_DELETED_FILTER);
                        bridgeDeletedIntent.putExtra("EXTRA_KEYMODEL", keyModel);
                        getApplicationContext().sendBroadcast(bridgeDeletedIntent);
                    }
                    dbHelper.close();

                    msg = getApplicationContext().getString(R.string.bridge_has_been_deleted);

                    // Wrapped so that an exception here is printed and the deletion message is
                    // still returned.
                    try {
                        updateOfflinePush(keyModel.module_bdaddr, true);
                    }catch (Exception e) {e.printStackTrace();}

                } else if (big .intVal == 2) {
                    msg = getApplicationContext().getString(R.string.bridge_has_been_updated);

                } else if (big .intVal == 3) {
                    msg = getApplicationContext().getString(R.string.pack_update_complete);

                } else if (big .intVal == 5) {
                    msg = getApplicationContext().getString(R.string.first_update_message);
                }
            }
            break;
            default:
                break;
        }

        return msg;
    }

    /**
     * Returns the text unchanged while the app is in the background, and returns empty when it is
     * in front and the application reports connected; otherwise the text is kept. If getApp
     * returns null, both checks are skipped and the text is kept.
     */
    private String getAfterShowPushFilter(String msg) {

        if(BLENApplication.getApp() != null && (BLENApplication.getApp().isApplicationBroughtToBackground() || BLENActivity.isAppWentToBg)) {
            // app in bg
            return msg;
        }

        if(BLENApplication.getApp() != null && BLENApplication.getApp().connected)
            return "";

        return msg;
    }

    /**
     * The 0x10 bridge offset is stripped only to match the stored slot, while the bridge wording
     * is chosen from the unshifted id. With no key, no credential type, no credentials or no
     * matching slot, unSlotStr is returned unchanged. If several credentials share a slot, the
     * last one wins.
     */
    private String getNotiStringWithName(int id_number, String date, String unSlotStr, NProtocolEnums.CredentialsType credentialType) {
        KeyModel keyModel = null;

        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        keyModel = dbHelper.getKey(date);

        int st = id_number;
        if (st >= 0x10) {
            st -= 0x10;
        }

        if (keyModel != null && credentialType != null) {
            // Credentials are filtered by key id and the numeric type value, so only the kind of
            // credential that produced the event is searched.
            ArrayList<Credential> credentials = dbHelper.getAllCredentialsWithCredentialType(keyModel.key_id, credentialType.value.intVal);
            if (credentials != null && credentials.size() > 0) {
                for (Credential credential : credentials) {
                    if (credential.slot_number == st) {
                        switch (credentialType) {
                            case _10_CREDENTIAL_RF_BLE:
                                unSlotStr = String.format(getString(R.string.unlocked_by_name_Bluetooth), credential.user_name);
                                // For example, id 0x13 gives st 3, so a Bluetooth credential in
                                // slot 3 matches and the via-bridge text is used; id 3 would match
                                // the same credential with the direct Bluetooth text.
                                if (id_number >= 0x10) {
                                    unSlotStr = String.format(getString(R.string.unlocked_by_name_bluetooth_via_bridge), credential.user_name);
                                }
                                break;
                            case _00_CREDENTIAL_TYPE_PINCODE:
                                unSlotStr = String.format(getString(R.string.unlocked_by_name_pincode), credential.user_name);
                                break;
                            case _01_CREDENTIAL_CARD:
                                unSlotStr = String.format(getString(R.string.unlocked_by_name_card), credential.user_name);
                                break;
                            case _02_CREDENTIAL_FINGERPRINT:
                                unSlotStr = String.format(getString(R.string.unlocked_by_name_fingerprint), credential.user_name);
                                break;
                            case _04_CREDENTIAL_IBUTTON:
                                unSlotStr = String.format(getString(R.string.unlocked_by_name_ibutton), credential.user_name);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        return unSlotStr;
    }

    /***
     * show 'uses notification manager' by device status
     *
     * @param message  message to show
     */
    public void showNoti(String message, String title) {

        try{
            // In the background the text goes to a system notification; in front it opens
            // DialogActivity as dialog type 1 with an optional title. Any exception in the check
            // or the launch falls back to the notification.
            if (BLENActivity.isAppWentToBg || BLENApplication.getApp().isApplicationBroughtToBackground()) {

                showNotification(message);

            } else {
                Intent notificationIntent = new Intent(getApplicationContext(), DialogActivity.class);
                notificationIntent.putExtra("EXTRA_DIALOG_TYPE", 1);
                notificationIntent.putExtra("EXTRA_MESSAGE_STRING", message);
                if(title != null){
                    notificationIntent.putExtra("EXTRA_TITLE_STRING", title);
                }
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(notificationIntent);
            }
        }catch (Exception e) {
            showNotification(message);
        }
    }

    /**
     * Builds a system notification, titled with the app name, that opens MainKeyListActivity when
     * tapped.
     */
    private void showNotification(String message) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notiIntent = new Intent(getApplicationContext(), MainKeyListActivity.class);
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The request code is the current time cast to int, giving each call its own request code.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), notiIntent, 0);

        // Incremented before use, so each call passes a new id from the shared counter.
        notiID = notiID + 1;

        BLENActivity.handleNotification(
                notificationManager,
                getApplicationContext(),
                notiID,
                getApplicationContext().getString(R.string.app_name),
                message, contentIntent);
    }

    /**
     * Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released at once, so
     * it only triggers the wake-up and holds nothing afterwards.
     */
    public void wakeupScreen(){
        //일단 슬립은 해제
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
        wakelock.acquire();
        wakelock.release();
    }

    /**
     * 	Bridge Push
     * @param lock_mac
     */
    public void updateOfflinePush(String lock_mac, boolean on) {
        // Sends this phone's Bluetooth address from SMManager together with the lock's address and
        // the on flag. The reply goes to the shared empty callback, and any exception is only
        // printed.
        try{
            ServerUtils.updateOfflinePush(
                    callback,
                    SMManager.getInstance().getBDAddress(),
                    lock_mac,
                    on);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
