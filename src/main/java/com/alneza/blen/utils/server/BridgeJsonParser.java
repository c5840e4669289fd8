/*
 * Builds the JSON request bodies sent to the bridge server, reads fields back out of its replies,
 * and encrypts or decrypts hex strings with a per-lock AES key. Nearly every builder starts with
 * the same account block: the login ID, the SSO token, and this phone's uppercased Bluetooth
 * address as terminal_id. These values are read fresh from BridgeUtil and SMManager on each call,
 * and the builder then names one lock through generateDeviceID. Command requests hold one device
 * whose msg has an operation code under "o" and an ordered list of {n, sv} entries under "e". The
 * response readers walk that same shape. The class keeps no fields, so its methods can be called
 * in any order.
 */
package com.alneza.blen.utils.server;

import com.alneza.blen.Define;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.push.PushManager;
import com.alneza.blen.utils.AES256Cipher;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.TraceModel;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and parses the JSON messages exchanged with the bridge server.
 */
public class BridgeJsonParser {

    /**
     * Wraps the caller's command string in a write ("o":"w") message for one lock. Entry /100/0/0
     * carries operationCode exactly as passed, since nothing in this method transforms it. Entry
     * /100/0/2 carries the phone's uppercased Bluetooth address. A null keyModel fails inside
     * generateDeviceID with a NullPointerException, not a JSONException.
     */
    public static JSONObject makeOperationJSONObject(String operationCode, KeyModel keyModel) throws JSONException {
        JSONObject operationObject;

        ILog.d("Command to send : " + operationCode);
        ILog.d("Command to send after AES: " + operationCode);

        operationObject = new JSONObject();

        // This account block is written the same way by every builder in this class except the
        // OAuth one. getBDAddress must return a non-null string, or toUpperCase throws.
        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        // msg pairs an operation code "o" with the list "e" of name/value entries. The entries go
        // in a fixed order: the command first, then the sender address.
        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "w");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/100/0/0");
        eObject1.put("sv", operationCode);

        msgElementArray.put(eObject1);

        JSONObject eObject2 = new JSONObject();
        eObject2.put("n", "/100/0/2");
        eObject2.put("sv", SMManager.getInstance().getBDAddress().toUpperCase());

        msgElementArray.put(eObject2);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);

        return operationObject;
    }

    /**
     * The login body has only the account block and names no device. The block is extended with
     * app identifiers, the push token from PushManager, and the language code BridgeUtil returns
     * for server push.
     */
    public static JSONObject makeHuraLoginJSONObject() throws JSONException {
        JSONObject loginObject;

        loginObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        accountObject.put("app_id", "YOUR_APP_ID");
        accountObject.put("app_type", "android");
        accountObject.put("fcm_token", PushManager.getInstance().getPushId());
        accountObject.put("language", BridgeUtil.getLanguageCodeForServerPush());
        loginObject.put("account", accountObject);

        return loginObject;
    }


    /**
     * The registration body puts one lock under "device", a single object rather than the devices
     * array that command messages use. group is the release product enum's name, and system_id is
     * the phone's own address. keyModel.module_bdaddr and lock_name must both be set.
     */
    public static JSONObject makeBridgeRegistrationJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject registrationObject;

        registrationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        registrationObject.put("account", accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));
        deviceObject.put("group", Define.RELEASE_PRODUCT.name());
        deviceObject.put("system_id", SMManager.getInstance().getBDAddress().toUpperCase());

        JSONObject msgObject = new JSONObject();
        // The "rg" message lists three entries, /3/0/0 to /3/0/2: a fixed prefix string, the model
        // name, and the lock module's address.
        msgObject.put("o", "rg");

        JSONArray eArray = new JSONArray();

        JSONObject nObject = new JSONObject();
        nObject.put("n", "/3/0/0");
        nObject.put("sv", "IREVOLOCK");

        eArray.put(nObject);

        nObject = new JSONObject();
        nObject.put("n", "/3/0/1");
        nObject.put("sv", BridgeUtil.getModelName());

        eArray.put(nObject);

        nObject = new JSONObject();
        nObject.put("n", "/3/0/2");
        // This entry carries the lock module's address, while system_id above carries the phone's
        // address, so the two are different values.
        nObject.put("sv", keyModel.module_bdaddr.toUpperCase());

        eArray.put(nObject);

        msgObject.put("e", eArray);

        deviceObject.put("msg", msgObject);

        // service_no is a fixed string and owner_id repeats the login user ID. display_name is set
        // from lock_name here and again in user_profile below.
        JSONObject deviceProfileObject = new JSONObject();
        deviceProfileObject.put("service_no", "12345678");
        deviceProfileObject.put("owner_id", BridgeUtil.getServerLoginID());
        deviceProfileObject.put("display_name", keyModel.lock_name);
        deviceProfileObject.put("display_icon", "Android");

        deviceObject.put("device_profile", deviceProfileObject);

        JSONObject userProfileObject = new JSONObject();
        // push_alarm is sent as the string "true", the same string form makeAlarmReceivingJSON
        // uses, so a newly registered lock starts with alarms on.
        userProfileObject.put("push_alarm", "true");
        userProfileObject.put("display_name", keyModel.lock_name);

        deviceObject.put("user_profile", userProfileObject);

        registrationObject.put("device", deviceObject);

        return registrationObject;
    }

    /**
     * This body holds only the account block and the device_id. The ID is rebuilt from the model
     * name and module address on every call, so it matches the registered ID only while
     * BridgeUtil.getModelName returns the same value.
     */
    public static JSONObject makeBridgeRegistrationStatusJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject registrationObject;

        registrationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        registrationObject.put("account", accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));


        registrationObject.put("device", deviceObject);

        return registrationObject;
    }

    /**
     * Puts the lock under "share_device" rather than "device", along with the extra_info that
     * BridgeUtil.getExtraInfo builds from the key.
     */
    public static JSONObject makeBridgeShareByUserJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject registrationObject;

        registrationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        registrationObject.put("account", accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));
        deviceObject.put("extra_info", BridgeUtil.getExtraInfo(keyModel));



        registrationObject.put("share_device", deviceObject);

        return registrationObject;
    }

    /**
     * For the same key this produces a body identical in keys and values to
     * makeBridgeShareByUserJSONObject; the two differ only in method name.
     */
    public static JSONObject makeBridgeDeleteByUserJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject registrationObject;

        registrationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        registrationObject.put("account", accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));
        deviceObject.put("extra_info", BridgeUtil.getExtraInfo(keyModel));



        registrationObject.put("share_device", deviceObject);

        return registrationObject;
    }

    /**
     * Has the same shape as makeBridgeRegistrationStatusJSONObject: the account block plus a
     * device holding just the derived device_id.
     */
    public static JSONObject makeBridgeDeleteJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject registrationObject;

        registrationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        registrationObject.put("account", accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));


        registrationObject.put("device", deviceObject);

        return registrationObject;
    }

    /**
     * Builds the same command message as makeOperationJSONObject, with two differences. The
     * operation code is "e" instead of "w", and /100/0/0 holds a fixed command string rather than
     * one supplied by the caller.
     */
    public static JSONObject makeBridgeDeleteByOperationJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();


        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "e");

        JSONArray msgElementArray = new JSONArray();


        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/100/0/0");
        eObject1.put("sv", "74A00201AE00");

        msgElementArray.put(eObject1);

        JSONObject eObject2 = new JSONObject();
        eObject2.put("n", "/100/0/2");
        eObject2.put("sv", SMManager.getInstance().getBDAddress().toUpperCase());

        msgElementArray.put(eObject2);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);


        return operationObject;
    }

    /**
     * A read request ("o":"r") for entry /100/0/4 only. The read entry carries a name and no "sv",
     * and unlike the write builders no sender-address entry is added. getOperationResponse maps a
     * /100/0/4 entry in a reply into operationData.
     */
    public static JSONObject makeConnectionStatusJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "r");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/100/0/4");

        msgElementArray.put(eObject1);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);


        return operationObject;
    }

    /**
     * A write message that sets /100/0/5 to the timeout as a decimal string, so a timeout of 30 is
     * sent as "30". There is no range check, so zero or negative values are sent as given.
     */
    public static JSONObject makeConnectionTimeoutJSONObject(KeyModel keyModel, int timeout) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "w");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/100/0/5");
        eObject1.put("sv", "" +timeout);

        msgElementArray.put(eObject1);

        JSONObject eObject2 = new JSONObject();
        eObject2.put("n", "/100/0/2");
        eObject2.put("sv", SMManager.getInstance().getBDAddress().toUpperCase());

        msgElementArray.put(eObject2);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);


        return operationObject;
    }

    /**
     * Has the same write shape as makeOperationJSONObject, but the caller's modelName goes into
     * /100/0/52, followed by the sender-address entry.
     */
    public static JSONObject makeBleSensitivityCheckJSONObject(KeyModel keyModel, String modelName) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "w");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/100/0/52");
        eObject1.put("sv", modelName);

        msgElementArray.put(eObject1);

        JSONObject eObject2 = new JSONObject();
        eObject2.put("n", "/100/0/2");
        eObject2.put("sv", SMManager.getInstance().getBDAddress().toUpperCase());

        msgElementArray.put(eObject2);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);


        return operationObject;
    }

    /**
     * A paged log query that asks for resource /100/0/3 of one lock. Unlike the command messages,
     * resources is a plain array of names. page_no and page_size are unvalidated decimal strings,
     * so page 1 of size 20 is sent as "1" and "20".
     */
    public static JSONObject makeDeviceLogJSON(KeyModel keyModel, int pageNO, int pageSize) throws JSONException {
        JSONObject logObject;

        logObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        logObject.put("account",accountObject);


        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));

        JSONArray resourcesArray = new JSONArray();
        resourcesArray.put("/100/0/3");

        deviceObject.put("resources", resourcesArray);

        logObject.put("device", deviceObject);

        JSONObject pageObject = new JSONObject();

        pageObject.put("page_no", "" + pageNO);
        pageObject.put("page_size", "" + pageSize);

        logObject.put("page", pageObject);

        return logObject;
    }

    /**
     * Has the same write shape as makeOperationJSONObject, but the caller's code goes into
     * /100/0/55 instead of /100/0/0.
     */
    public static JSONObject makeFOTAOperationJSON(String operationCode, KeyModel keyModel) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "w");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/100/0/55");
        eObject1.put("sv", operationCode);

        msgElementArray.put(eObject1);

        JSONObject eObject2 = new JSONObject();
        eObject2.put("n", "/100/0/2");
        eObject2.put("sv", SMManager.getInstance().getBDAddress().toUpperCase());

        msgElementArray.put(eObject2);



        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);


        return operationObject;
    }

    /**
     * Derives the device ID from the key and delegates, so both overloads produce identical bodies
     * for the same lock.
     */
    public static JSONObject makeAlarmReceivingJSON(KeyModel keyModel, boolean on) throws JSONException {
        return makeAlarmReceivingJSON(generateDeviceID(keyModel), on);
    }

    /**
     * Sets user_profile.push_alarm to the string "true" or "false" for one device. Because the ID
     * is passed in directly, no KeyModel is needed, and the string is placed without checking its
     * format.
     */
    public static JSONObject makeAlarmReceivingJSON(String deviceID, boolean on) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", deviceID);

        JSONObject userProfileObject = new JSONObject();
        userProfileObject.put("push_alarm", on ? "true" : "false");


        deviceObject.put("user_profile", userProfileObject);


        operationObject.put("device", deviceObject);


        return operationObject;
    }

    /**
     * The OAuth body holds only the code and state, with no account block. org.json's put removes
     * the key when the value is null, so a null code or state is simply left out.
     */
    public static JSONObject makeRegisterOAuthJSONObject(String code, String state) throws JSONException {
        JSONObject oauthObject;

        oauthObject = new JSONObject();
        oauthObject.put("code", code);
        oauthObject.put("state", state);

        return oauthObject;
    }

    /**
     * A firmware query made of the account block and a one-element devices array holding only the
     * device ID, which is the array shape getFirmwareResponse reads.
     */
    public static JSONObject makeFirmwareGet(KeyModel keyModel) throws JSONException {
        JSONObject firmwareObject;

        firmwareObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        firmwareObject.put("account", accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));

        JSONArray devicesArray = new JSONArray();
        devicesArray.put(deviceObject);

        firmwareObject.put("devices", devicesArray);

        return firmwareObject;
    }

    /**
     * A firmware update for one lock. The target version goes under firmware.version, and time is
     * sent as a decimal string under "timer".
     */
    public static JSONObject makeFirmwareUpdate(KeyModel keyModel, String version, int time) throws JSONException {
        JSONObject firmwareObject;

        firmwareObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        firmwareObject.put("account",accountObject);

        JSONObject deviceObject = new JSONObject();
        deviceObject.put("device_id", generateDeviceID(keyModel));

        JSONObject firmwareVersionObject = new JSONObject();
        firmwareVersionObject.put("version", version);

        deviceObject.put("firmware", firmwareVersionObject);

        deviceObject.put("timer", "" + time);

        firmwareObject.put("device", deviceObject);

        return firmwareObject;
    }

    /**
     * Reads only the first device in the reply. is_owner becomes true only when its string equals
     * "1" ignoring case. bridgeFirmware and moduleFirmware are filled in place when their section
     * has data and set to null otherwise, so callers must null-check them. An empty devices array
     * returns the object as constructed. A missing devices, device_id or is_owner key throws
     * JSONException.
     */
    public static FirmwareGetResponseObject getFirmwareResponse(JSONObject responseObject) throws JSONException {

        FirmwareGetResponseObject firmwareGetResponseObject = new FirmwareGetResponseObject();


        JSONArray devicesArray = responseObject.getJSONArray("devices");

        if(devicesArray != null && devicesArray.length() >= 1) {
            JSONObject jsonObject = devicesArray.getJSONObject(0);

            firmwareGetResponseObject.deviceID = jsonObject.getString("device_id");
            firmwareGetResponseObject.isOwner = jsonObject.getString("is_owner").equalsIgnoreCase("1") ? true : false;

            if(jsonObject.has("firmware")) {
                JSONObject firmwareObject = jsonObject.getJSONObject("firmware");
                if(firmwareObject != null) {
                    firmwareGetResponseObject.bridgeFirmware.version = firmwareObject.getString("version");
                    firmwareGetResponseObject.bridgeFirmware.time = firmwareObject.getString("time");

                } else {
                    firmwareGetResponseObject.bridgeFirmware = null;
                }
            } else{
                firmwareGetResponseObject.bridgeFirmware = null;
            }

            if(jsonObject.has("softwares")) {
                JSONArray softwaresArray = jsonObject.getJSONArray("softwares");

                // Only the first software entry is used. It supplies version, time, id and name,
                // while the bridge firmware section above supplies only version and time.
                if(softwaresArray != null && softwaresArray.length() > 0) {
                    JSONObject softWareObject = softwaresArray.getJSONObject(0);
                    firmwareGetResponseObject.moduleFirmware.version = softWareObject.getString("version");
                    firmwareGetResponseObject.moduleFirmware.time = softWareObject.getString("time");
                    firmwareGetResponseObject.moduleFirmware.moduleID = softWareObject.getString("id");
                    firmwareGetResponseObject.moduleFirmware.name = softWareObject.getString("name");
                } else {
                    firmwareGetResponseObject.moduleFirmware = null;
                }
            } else {
                firmwareGetResponseObject.moduleFirmware = null;
            }
        }

        return firmwareGetResponseObject;
    }

    /**
     * Reads the msg entries of the first device. Values under /100/0/0, /100/0/4 or /100/0/5 all
     * go into operationData, and /100/0/2 goes into senderAddress. Names are matched ignoring
     * case, other names are skipped, and when several data entries appear the last one wins. An
     * empty devices array, or a missing msg, e, n or sv, throws JSONException.
     */
    public static OperationResponse getOperationResponse(JSONObject responseObject) throws JSONException {
        OperationResponse operationResponseObject = new OperationResponse();

        JSONArray devicesArray = responseObject.getJSONArray("devices");
        JSONObject jsonObject = devicesArray.getJSONObject(0);
        operationResponseObject.deviceID = jsonObject.getString("device_id");
        jsonObject = jsonObject.getJSONObject("msg");
        JSONArray eArray = jsonObject.getJSONArray("e");
        for (int i = 0; i < eArray.length(); i++) {
            JSONObject eObject = eArray.getJSONObject(i);
            String nString = eObject.getString("n");
            if(nString.equalsIgnoreCase("/100/0/0") || nString.equalsIgnoreCase("/100/0/4") || nString.equalsIgnoreCase("/100/0/5")) {
                operationResponseObject.operationData = eObject.getString("sv");
            } else if(nString.equalsIgnoreCase("/100/0/2")) {
                operationResponseObject.senderAddress = eObject.getString("sv");
            }

        }


        return operationResponseObject;
    }

    /**
     * Turns server log entries into trace records in the array's order. An entry with an empty
     * desc is skipped. Only a frame whose parsed event is _B6_SUB_GET_TRACE_RECORDS and whose hex
     * string has at least 40 characters yields a TraceModel; all other entries are dropped without
     * notice. A null or empty array returns an empty list.
     */
    public static ArrayList<TraceModel> getServerLog(JSONArray jsonArray) throws JSONException {
        ArrayList<TraceModel> traceList = new ArrayList<>();
        if(jsonArray != null && jsonArray.length() > 0) {
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject logObject = jsonArray.getJSONObject(i);

                String frameData = logObject.getString("desc");

                if(frameData == null || frameData.isEmpty()) {
                    continue;
                }

                FrameModel frameModel = new FrameModel(frameData);

                switch (frameModel.event) {
                    case _B6_SUB_GET_TRACE_RECORDS:
                    {
                        // The splice below rewrites characters 26 through 37, so frames shorter
                        // than the guard are skipped before it runs.
                        if(frameData.length() < 40) {
                            break;
                        }
                        String dateStr = logObject.getString("time");

                        // This removes separators from the server time. For a time shaped like
                        // "YYYY-MM-DD hh:mm:ss", the result is the 14 digits YYYYMMDDhhmmss.
                        // substring(2) then drops the first two year digits, leaving the 12-digit
                        // YYMMDDhhmmss that is spliced in.
                        dateStr = dateStr.replace("-", "");
                        dateStr = dateStr.replace(":", "");
                        dateStr = dateStr.replace(" ", "");

                        dateStr = dateStr.substring(2);

                        ILog.d("Trace : " + frameData + " : Time : " + dateStr);

                        // Replace the record's time field with the server-side timestamp
                        frameData = frameData.substring(0, 26) + dateStr + frameData.substring(26 + dateStr.length());
                        // With a 12-character dateStr, the splice keeps characters 0–25, writes
                        // the time at 26–37 and keeps 38 onward, so the frame length does not
                        // change. The frame is parsed again so that its data reflects the new
                        // time, and the first 8 hex characters of that data are dropped before
                        // building the TraceModel.
                        FrameModel model = new FrameModel(frameData);
                        traceList.add(TraceModel.initTraceModelWithData(model.data.stringVal.substring(8)));

                        break;
                    }
                    default:
                        break;
                }
            }
        }

        return traceList;
    }

    /**
     * A non-null keyModel narrows the list request to that one device. A null keyModel sends only
     * the account block, and no devices key appears at all.
     */
    public static JSONObject makeDeviceListJSONObject(KeyModel keyModel) throws JSONException {
        JSONObject deviceListObject;

        deviceListObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        deviceListObject.put("account", accountObject);

        if(keyModel != null) {
            JSONArray devicesArray = new JSONArray();

            JSONObject deviceObject = new JSONObject();
            deviceObject.put("device_id", generateDeviceID(keyModel));

            devicesArray.put(deviceObject);

            deviceListObject.put("devices", devicesArray);
        }

        return deviceListObject;
    }

    /**
     * Joins the fixed prefix, BridgeUtil's model name and the uppercased module address with
     * hyphens. For example, model M and address aabbccddeeff give <prefix>-M-AABBCCDDEEFF.
     * Uppercasing keeps the ID the same whatever case the address is stored in, and keyModel and
     * module_bdaddr must be non-null.
     */
    public static String generateDeviceID(KeyModel keyModel) {
        return String.format("IREVOLOCK-%s-%s", BridgeUtil.getModelName(), keyModel.module_bdaddr.toUpperCase());
    }

    /**
     * Builds the per-lock key from the module's unique key hex string followed by the four hex
     * characters that getTwoByte derives from the module address.
     */
    public static String encryptAES256(String data, KeyModel keyModel) {
        return encryptAES256(data, keyModel.moduleUniqueKey + getTwoByte(keyModel.module_bdaddr));
    }

    /**
     * Encrypts a hex string and returns the ciphertext as hex, or null if the cipher throws any of
     * the caught exceptions. The data and the key are both hex text. The IV is a fixed 16-byte
     * array of 2s, the same one decryptAES256 uses, so the two methods must be changed together.
     */
    public static String encryptAES256(String data, String secretKey) {
        // The length prefix counts bytes, which is half the hex characters: 20 hex characters give
        // a length of 10.
        HexInt lengthInt = HexInt.initHexIntFromInt(data.length() / 2);

        // AES 암호로 규칙을 만들면서 길이가 30바이트(60 ascii) 미만의 길이에 대해서 나머지 만큼 랜덤한 수를 붙여주게 되어있다.
        // 따라서 규칙대로 먼저 붙여준다.

        String paddedData = data;
        if(data.length() < 60) { // 30 바이트가 되지 않았다면.
            // For example, with 20 hex characters the random tail is 60 − (20 + 2) = 38
            // characters. Prefix (2) + data (20) + tail (38) makes 60 hex characters, or 30 bytes,
            // when the prefix is the two characters decryptAES256 reads back. Data of 60 or more
            // characters is encrypted as given, with no prefix.
            paddedData = lengthInt.hexVal + data + getExtraRandomBytes(data.length() + 2);
        }

        byte[] bytesData = CommonUtils.hexStringToByteArray(paddedData);


        byte[] secretKeyBytes = CommonUtils.hexStringToByteArray(secretKey);

        byte[] ivBytes = new byte[]{2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};

        String modifiedData = null;
        try {
            // Each checked cipher failure below is printed and becomes a null return, so callers
            // must handle null.
            modifiedData = CommonUtils.asHex(AES256Cipher.encrypt(ivBytes, secretKeyBytes, bytesData));
        } catch (UnsupportedEncodingException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        } catch (NoSuchAlgorithmException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        } catch (NoSuchPaddingException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        } catch (InvalidKeyException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        } catch (InvalidAlgorithmParameterException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        } catch (IllegalBlockSizeException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        } catch (BadPaddingException e) {
            modifiedData = null;
            e.printStackTrace();
            return modifiedData;
        }

        ILog.e("Enc String : " + modifiedData);

        return modifiedData;
    }

    /**
     * Uses the same key derivation as encryptAES256(String, KeyModel), so data encrypted for a
     * lock decrypts with the same KeyModel.
     */
    public static String decryptAES256(String data, KeyModel keyModel) {
        return decryptAES256(data, keyModel.moduleUniqueKey + getTwoByte(keyModel.module_bdaddr));
    }

    /**
     * Decrypts hex ciphertext to hex plaintext and strips the length prefix and random tail that
     * encryptAES256 adds. On a cipher exception it returns the input data unchanged, unlike
     * encryptAES256, which returns null.
     */
    public static String decryptAES256(String data, String secretKey) {
        byte[] bytesData = CommonUtils.hexStringToByteArray(data);
        byte[] secretKeyBytes = CommonUtils.hexStringToByteArray(secretKey);

        byte[] ivBytes = new byte[]{2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2};

        String modifiedData = null;
        try {
            modifiedData = CommonUtils.asHex(AES256Cipher.decrypt(ivBytes, secretKeyBytes, bytesData));
        } catch (UnsupportedEncodingException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        } catch (NoSuchAlgorithmException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        } catch (NoSuchPaddingException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        } catch (InvalidKeyException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        } catch (InvalidAlgorithmParameterException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        } catch (IllegalBlockSizeException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        } catch (BadPaddingException e) {
            modifiedData = data;
            e.printStackTrace();
            return modifiedData;
        }


        // 첫번째 바이트에 들어간 데이터가 Hex length로서 길이를 2배 해 주면 원래 데이터의 길이가 나온다.
        // 따라서 해당 길이만큼만 사용하기 위해 substring 을 해 주도록 한다.

        HexInt lengthInt = HexInt.initHexIntFromHexString(modifiedData.substring(0,2));
        // For example, take a decrypted 60-character string that starts with "0A". Dropping the
        // prefix leaves 58 characters, of which the first 10 × 2 = 20 are kept and the random tail
        // is discarded. A stated length longer than the remaining text makes substring throw.
        modifiedData = modifiedData.substring(2);
        modifiedData = modifiedData.substring(0, lengthInt.intVal * 2);
        return modifiedData;
    }

    /**
     * Folds a 6-byte Bluetooth address into 2 bytes by XOR-ing bytes 0–2 and bytes 3–5. For
     * example, 01 02 03 04 05 06 gives 00 and 07, returned as "0007". The address must decode to
     * at least 6 bytes, or the array index throws.
     */
    private static String getTwoByte(String bdAddress) {
        byte[] bdAddressInBytes = CommonUtils.hexStringToByteArray(bdAddress);

        byte twoHByte = (byte) (bdAddressInBytes[0] ^ bdAddressInBytes[1] ^ bdAddressInBytes[2]);
        byte twoLByte = (byte) (bdAddressInBytes[3] ^ bdAddressInBytes[4] ^ bdAddressInBytes[5]);

        return CommonUtils.asHex(new byte[]{twoHByte, twoLByte}).toUpperCase();
    }

    /**
     * Returns 60 − dataInLength random uppercase hex characters. Integer.toHexString yields 1 to 8
     * characters per int because it drops leading zeros. The loop therefore keeps appending until
     * the buffer is long enough, and the result is then cut to the exact length. A length of 0
     * returns an empty string.
     */
    private static String getExtraRandomBytes(int dataInLength) {
        int randomLength = 60 - dataInLength;
        Random random = new Random();
        StringBuffer buffer = new StringBuffer();
        while (buffer.length() < randomLength){
            buffer.append(Integer.toHexString(random.nextInt()));
        }

        return buffer.toString().substring(0, randomLength).toUpperCase();

    }

    /**
     * A write message that sets /99/0/1 to the caller's timestamp string unchanged. Unlike the
     * /100 write builders, it adds no sender-address entry.
     */
    public static JSONObject makeTimeStampJsonObject(KeyModel keyModel, String timestamp) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account", accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "w");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/99/0/1");
        eObject1.put("sv", timestamp);

        msgElementArray.put(eObject1);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);


        return operationObject;
    }

    /**
     * A profile update for one lock, placed in a devices array. group and system_id are set as in
     * registration. The three device_profile sections sunupdown, caution and schedules each have
     * enable set to "false", and the lock name becomes the user display name. Booleans are sent as
     * strings, as elsewhere in this class.
     */
    public static JSONObject makeProfileUpdateJsonObject(KeyModel keyModel) throws JSONException {
        JSONObject returnObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        returnObject.put("account",accountObject);

        JSONArray dataArray = new JSONArray();

        JSONObject dataObject = new JSONObject();
        dataObject.put("device_id", generateDeviceID(keyModel));
        dataObject.put("group", Define.RELEASE_PRODUCT.name());
        dataObject.put("system_id", SMManager.getInstance().getBDAddress().toUpperCase());


        JSONObject deviceProfileObject = new JSONObject();

        JSONObject timeObject = new JSONObject();
        timeObject.put("enable", "false");

        deviceProfileObject.put("sunupdown", timeObject);

        JSONObject cautionObject = new JSONObject();
        cautionObject.put("enable", "false");

        deviceProfileObject.put("caution", cautionObject);

        JSONObject schedulesObject = new JSONObject();
        schedulesObject.put("enable", "false");

        deviceProfileObject.put("schedules", schedulesObject);

        dataObject.put("device_profile", deviceProfileObject);

        JSONObject userProfileObject = new JSONObject();
        userProfileObject.put("display_name", keyModel.lock_name);

        dataObject.put("user_profile", userProfileObject);

        dataArray.put(dataObject);

        returnObject.put("devices", dataArray);


        return returnObject;
    }

    /**
     * A read request for /3/0/3 with no value. getBridgeFirmwareVersion takes the /3/0/3 entry out
     * of a reply of the same shape.
     */
    public static JSONObject makeGetFirmwareVersionFromBridgeJsonObject(KeyModel keyModel) throws JSONException {
        JSONObject operationObject;

        operationObject = new JSONObject();

        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        operationObject.put("account",accountObject);

        JSONArray devicesArray = new JSONArray();

        JSONObject deviceElementObject = new JSONObject();
        deviceElementObject.put("device_id", generateDeviceID(keyModel));

        JSONObject msgObject = new JSONObject();
        msgObject.put("o", "r");

        JSONArray msgElementArray = new JSONArray();

        JSONObject eObject1 = new JSONObject();
        eObject1.put("n", "/3/0/3");

        msgElementArray.put(eObject1);

        msgObject.put("e", msgElementArray);
        deviceElementObject.put("msg", msgObject);

        devicesArray.put(deviceElementObject);

        operationObject.put("devices", devicesArray);

        return operationObject;
    }

    /**
     * Scans the first device's msg entries for /3/0/3, ignoring case, and returns its sv; if the
     * entry appears more than once, the last one wins. Returns "" when devices is empty or no
     * entry matches. A missing devices, msg, e or n key throws JSONException.
     */
    public static String getBridgeFirmwareVersion(JSONObject responseObject) throws JSONException {
        String bridgeFirmwareVersion = "";
        JSONArray devicesArray = responseObject.getJSONArray("devices");
        if(devicesArray.length() > 0) {
            JSONObject jsonObject = devicesArray.getJSONObject(0);
            jsonObject = jsonObject.getJSONObject("msg");
            JSONArray eArray = jsonObject.getJSONArray("e");
            for (int i = 0; i < eArray.length(); i++) {
                jsonObject = eArray.getJSONObject(i);
                String name = jsonObject.getString("n");
                if(name.equalsIgnoreCase("/3/0/3")) {
                    bridgeFirmwareVersion = jsonObject.getString("sv");
                }
            }
        }

        return bridgeFirmwareVersion;
    }

    /**
     * Sends only the account block and names no device, so the server gets just the user, token
     * and terminal.
     */
    public static JSONObject makeAccountSessionClearJSONObject() throws JSONException {
        JSONObject clearObject;

        clearObject = new JSONObject();


        JSONObject accountObject = new JSONObject();
        accountObject.put("user_id", BridgeUtil.getServerLoginID());
        accountObject.put("sso_token", BridgeUtil.getServerSSOToken());
        accountObject.put("terminal_id", SMManager.getInstance().getBDAddress().toUpperCase());
        clearObject.put("account", accountObject);

        return clearObject;
    }
}
