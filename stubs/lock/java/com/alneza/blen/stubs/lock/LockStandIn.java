package com.alneza.blen.stubs.lock;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.EncryptionUtil;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.Sources;

import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stands in for the Bluetooth LE door lock (its BLE module, named "iRe_PK", and the lock behind
 * it), which can't be had here. This class is the lock itself: its identity, a small in-memory
 * state and the lock side of the application protocol, the inner frames (FrameModel) the app and
 * the lock exchange. LockLink is its radio: advertising, the GATT connection and the secure
 * transport (FrameModelSecure) around those frames.
 *
 * Use (one lock per test, or more):
 * - LockStandIn.install() (AppStart.preparePhone() calls it) puts the lock in radio range of the
 *   phone, advertising in normal mode; LockStandIn.get() gives it back. The phone's Bluetooth
 *   must be on for the app to reach it (the test's LockFixture sets up the phone, and a lock
 *   already registered with it). installAnother() puts one more lock beside it, with its own
 *   address, unique key, product id and radio.
 * - enterRegistrationMode(): the lock's registration button; it then advertises in registration
 *   mode until a phone has registered.
 * - setInRange(false/true): the phone leaves or comes back into radio range.
 * - setLockStatus("00"/"FF") and sendAlarm("A701"): what the lock sends by itself (a lock-status
 *   change, an alarm report) to the connected phone.
 * - presentCredential(), register(type, slot), openWith(type, slot): what happens at the lock (a
 *   card, fingerprint, iButton or phone enrolled in the registration a phone started, a credential
 *   registered, a credential used at the door); the lock reports it.
 * - reply(frameHex): the lock's reply frame (hex) to one plain inner frame, without GATT, as a
 *   bridge relays it; "" when the frame needs no reply.
 * - The Wi-Fi bridge beside the lock takes its settings from the owner's phone (A1 ... A9); then
 *   the lock reports AA and the bridge goes on line through bridgeUplink (set by the server stand-in).
 *   A delete from its bridge (AE) is acknowledged and the lock forgets those settings.
 * - A module update (BE) is acknowledged; the connection ends and the module comes back in DFU
 *   mode (dfuTarget, DfuTargetStandIn at the next address) until the new firmware restarts it.
 * Replies are computed from the state below; events this lock does not know get a NACK. The
 * events the lock reports are kept in its trace records.
 */
public class LockStandIn {

    public static final String NAME = "iRe_PK";

    private static final List<LockStandIn> installed = new ArrayList<>();

    /** The lock's Bluetooth address, as the phone sees it, and the same 6 bytes as 12 hex. */
    public final String address;
    public final String bdAddress;
    /** Module firmware version (one byte, as advertised). */
    public String moduleVersion = "28";
    public String uniqueKey;
    public String productId;
    public String protocolVersion = "0102";

    /** Registered phones by phone address (12 hex, upper case). */
    public final Map<String, Phone> phones = new LinkedHashMap<>();
    public boolean registrationMode;
    /** NProtocolEnums.LockState code: "FF" locked, "00" unlocked. */
    public String lockStatus = "FF";
    /**
     * Settings (B2, as SettingsModel reads them): operation mode (normal: user, visitor and
     * one-time PIN; advanced: numbered slots), auto-lock, volume (VOLUME_LEVEL_MODE; 0x11-0x13 can
     * be set from a phone), voice language (LANGUAGES code) and those supported (bit 0 Korean ...
     * bit 10 Hindi), supported credentials (bit 0 PIN, 1 card, 2 fingerprint, 3 iButton), the
     * longest PIN and the slots per credential type.
     */
    public boolean advancedMode;
    public boolean autoLock = true;
    public int volume = 0x12;
    public String language = "03";
    public int languages = 0x0026;
    public int credentialTypes = 0x07;
    public int maxPin = 12;
    public int slots = 20;
    /** Credentials by (type << 8 | slot): a PIN code, or a card's, fingerprint's or iButton's id. BLE keys are the phones. */
    public final Map<Integer, String> credentials = new LinkedHashMap<>();
    /** Trace records, oldest first: event, two data bytes, operation mode, time (yyMMddHHmm). */
    public final List<String> traces = new ArrayList<>();
    public String masterCode = "123456";
    /** Time last given by a phone (yyMMddHHmm + 1 byte). */
    public String time = "";
    /**
     * The Wi-Fi bridge beside the lock, as the owner's phone provisioned it (_A1 ... _A9): access
     * point name and key, the bridge server's token, Wi-Fi authentication and encryption codes,
     * longitude and latitude, and the module unique key and product id it goes on line with.
     */
    public String apName, apKey, serverToken, wifiAuthentication, wifiEncryption, longitude, latitude,
            bridgeUniqueKey, bridgeProductId;
    /**
     * The bridge's way to the bridge server (the server stand-in sets it): once provisioned, the
     * bridge goes on line there with serverToken and reaches this lock through reply().
     */
    public static Consumer<LockStandIn> bridgeUplink;
    /** The module in DFU mode, once a module update (BE) has restarted it in its bootloader. */
    public DfuTargetStandIn dfuTarget;

    final LockLink link;
    private final Application application;
    private int count;
    private Phone registering;
    /** The registration a phone started (B4): credential type and slot ("FF": the first free one). */
    private String pending;
    private String challenge;
    private String challengeKey;
    private boolean restartInBootloader;

    /** One registered phone: its slot, the shared key from registration and its counter keys. */
    public static class Phone {
        public String address;
        public int index;
        public String sharedKey;
        public String counterKeys;
    }

    /** The lock installed as number (from 0): its address, unique key and product id tell it apart. */
    private LockStandIn(int number) {
        application = RuntimeEnvironment.getApplication();
        address = "C4:7F:51:0A:" + hex(0x3E + number) + ":29";
        bdAddress = address.replace(":", "");
        uniqueKey = "4C4B3031323334353637383941" + hex(0x42 + number);
        productId = "59414C4530" + hex(0x31 + number);
        link = new LockLink(this);
    }

    /** Installs the lock for the running test (again the same one when called twice). */
    public static LockStandIn install() {
        if (installed.isEmpty() || installed.get(0).application != RuntimeEnvironment.getApplication()) {
            installed.clear();
            start(new LockStandIn(0));
        }
        return installed.get(0);
    }

    /** Installs one more lock in the phone's radio range, beside those installed. */
    public static LockStandIn installAnother() {
        install();
        return start(new LockStandIn(installed.size()));
    }

    private static LockStandIn start(LockStandIn lock) {
        installed.add(lock);
        lock.link.start();
        return lock;
    }

    public static LockStandIn get() {
        return install();
    }

    public void enterRegistrationMode() {
        registrationMode = true;
    }

    public void setInRange(boolean inRange) {
        link.setInRange(inRange);
    }

    public boolean isConnected() {
        return link.isConnected();
    }

    public void setLockStatus(String status) {
        lockStatus = status;
        link.sendEvent(event(Events._11_GET_LOCK_STATUS, Sources._B0_SOURCE_MODULE_EVENT, status));
    }

    public void sendAlarm(String alarmCode) {
        report(Events._30_ALARM_REPORT, alarmCode);
    }

    /**
     * At the lock, in the registration a phone started (B4): a card, fingerprint or iButton is
     * presented, or for a BLE key another phone registers.
     */
    public void presentCredential() {
        if (pending != null) {
            String type = pending.substring(0, 2);
            int slot = CommonUtils.hexStrToInt(pending.substring(2));
            for (int free = 1; slot == 0xFF && free <= slots; free++) {
                if (!occupied(type, free)) {
                    slot = free;
                }
            }
            pending = null;
            if (slot <= slots) {
                register(type, slot);
            }
        }
    }

    /** A credential of type (CredentialsType code) registered in slot; a BLE key is a phone. */
    public void register(String type, int slot) {
        if (type.equals("10")) {
            Phone phone = new Phone();
            phone.address = CommonUtils.getRandomByteHexString(6);
            phone.index = slot;
            phone.sharedKey = CommonUtils.getRandomByteHexString(32);
            phone.counterKeys = CommonUtils.getRandomByteHexString(8);
            phones.put(phone.address, phone);
        } else {
            credentials.put(CommonUtils.hexStrToInt(type) << 8 | slot, CommonUtils.getRandomByteHexString(4));
        }
        report(Events._52_USER_CREDENTIAL_ADDED, type + hex(slot));
    }

    /** Someone opens the lock at the door with the credential in slot. */
    public void openWith(String type, int slot) {
        lockStatus = "00";
        report(Events._57_USER_CREDENTIAL_UNLOCK, type + hex(slot));
    }

    /**
     * The reply to one inner frame from a phone. Requests (source A0) get an answer (source B1);
     * acknowledgements only move a registration on.
     */
    public synchronized String reply(String frameHex) {
        FrameModel frame = new FrameModel(frameHex.toUpperCase());
        String data = frame.data.stringVal.toUpperCase();
        if (frame.source != Sources._A0_SOURCE_SMARTPHONE_EVENT) {
            return registering == null ? "" : registrationStep(frame.event, data);
        }
        switch (frame.event) {
            case _10_LOCK_OPERATION:
                lockStatus = data.equals("00") ? "00" : "FF";
                // The lock reports the operation as an RF unlock or RF lock.
                report(Events._30_ALARM_REPORT, lockStatus.equals("00") ? "1901" : "1801");
                if (lockStatus.equals("00")) {
                    // After an RF unlock it tells the phone its saved phones (BC: BLE key, slot, address).
                    for (Phone saved : phones.values()) {
                        link.sendEvent(event(Events._BC_SUB_MODULE_SAVED_BDADDRESSES, Sources._B0_SOURCE_MODULE_EVENT,
                                "10" + "00" + hex(saved.index) + saved.address));
                    }
                }
                return answer(frame.event, lockStatus);
            case _11_GET_LOCK_STATUS:
                return answer(frame.event, lockStatus);
            case _1B_GET_PRODUCT_DATA:
                return answer(frame.event, productId);
            case _77_SUB_MODULE_UNIQUE_KEY_EVENT:
                return answer(frame.event, uniqueKey);
            case _BA_SUB_MODULE_VERSION:
                return answer(frame.event, "00" + moduleVersion);
            case _BE_SUB_MODULE_OTA_EVENT:
                // The module restarts in its bootloader once the connection has ended.
                restartInBootloader = true;
                link.disconnect();
                return answer(frame.event, "");
            case _B8_SUB_DISCONNECT:
                link.disconnect();
                return answer(frame.event, "");
            case _76_SUB_OPERATION_MODE_EVENT:
                return answer(frame.event, operationMode());
            case _B3_SUB_VERIFY_MASTER_PINCODE:
                return answer(frame.event, CommonUtils.hexStrToString(data).equals(masterCode) ? "00" : "01");
            case _B2_SUB_GET_SETTINGS:
                return answer(frame.event, settings());
            case _18_SET_CONFIG_PARAMETERS:
                return configure(frame.event, data);
            case _15_GET_1_USER_CODE: {
                String code = credentials.get(CommonUtils.hexStrToInt(data));
                return answer(frame.event, code == null ? "00" : "01" + CommonUtils.hexStringFromNormalString(code).toUpperCase());
            }
            case _12_ADD_1_USER_CODE:
                credentials.put(CommonUtils.hexStrToInt(data.substring(0, 2)), CommonUtils.hexStrToString(data.substring(4)));
                report(Events._31_USER_ADDED, "00" + data.substring(0, 2));
                return answer(frame.event, data.substring(0, 2));
            case _13_DELETE_USER_CODE:
                if (data.equals("FF")) {
                    clear(0);
                } else if (credentials.remove(CommonUtils.hexStrToInt(data)) == null) {
                    break;
                }
                report(Events._32_USER_DELETED, "00" + data);
                return answer(frame.event, data);
            case _B1_SUB_CREDENTIAL_LIST:
                return answer(frame.event, slotList(data));
            case _B4_SUB_CHANGE_TO_REG_MODE:
                pending = data.endsWith("00") ? data.substring(0, 4) : null;
                return answer(frame.event, data);
            case _51_DELETE_1_USER_CREDENTIAL:
                if (!delete(data.substring(0, 2), CommonUtils.hexStrToInt(data.substring(2, 4)))) {
                    break;
                }
                report(Events._53_USER_CREDENTIAL_DELETED, data);
                return answer(frame.event, data);
            case _BC_SUB_MODULE_SAVED_BDADDRESSES:
                for (Phone saved : phones.values()) {
                    if (saved.index == CommonUtils.hexStrToInt(data)) {
                        return answer(frame.event, "10" + "00" + data + saved.address);
                    }
                }
                break;
            case _B6_SUB_GET_TRACE_RECORDS:
                if (data.equals("FFFFFFFFFF")) {
                    traces.clear();
                    return answer(frame.event, "");
                }
                return traceRecords(frame.event);
            case _A1_SUB_APNAME_EVENT:
            case _A2_SUB_APKEY_EVENT:
            case _A3_SUB_SERVER_TOKEN_EVENT:
            case _A4_SUB_WIFI_AUTHENTICATION_EVENT:
            case _A5_SUB_WIFI_ENCRYPTION_EVENT:
            case _A6_SUB_LONGITUDE_EVENT:
            case _A7_SUB_LATITUDE_EVENT:
            case _A8_SUB_MODULE_UNIQUE_EVENT:
            case _A9_SUB_LOCK_PRODUCT_ID_EVENT:
                return provisionBridge(frame.event, data);
            case _AE_SUB_BRIDGE_DELETE:
                // The lock lets its bridge go and forgets the bridge's settings.
                apName = apKey = serverToken = wifiAuthentication = wifiEncryption = longitude = latitude =
                        bridgeUniqueKey = bridgeProductId = null;
                return answer(frame.event, "");
            default:
                break;
        }
        return event(frame.event, Sources._B2_SOURCE_MODULE_NACK, "");
    }

    /** A configuration (18): 01 volume, 02 auto-lock, 05 voice language; reported back (33). */
    private String configure(Events event, String data) {
        int value = CommonUtils.hexStrToInt(data.substring(2, 4));
        switch (data.substring(0, 2)) {
            case "01":
                if ((volume & 0x10) == 0) {
                    return event(event, Sources._B2_SOURCE_MODULE_NACK, "");
                }
                volume = 0x10 | value;
                break;
            case "02":
                autoLock = value != 0;
                break;
            case "05":
                if (value < 1 || (languages >> (value - 1) & 1) == 0) {
                    return event(event, Sources._B2_SOURCE_MODULE_NACK, "");
                }
                language = data.substring(2, 4);
                break;
            default:
                return event(event, Sources._B2_SOURCE_MODULE_NACK, "");
        }
        report(Events._33_CONFIGURATION_REPORT, data);
        return answer(event, data);
    }

    /**
     * One setting of the bridge, taken and acknowledged. With the last one (A9) the bridge is
     * provisioned: the lock reports AA and the bridge goes on line.
     */
    private String provisionBridge(Events event, String data) {
        String text = new String(CommonUtils.hexStringToByteArray(data), StandardCharsets.UTF_8);
        switch (event) {
            case _A1_SUB_APNAME_EVENT:
                apName = text;
                break;
            case _A2_SUB_APKEY_EVENT:
                apKey = text;
                break;
            case _A3_SUB_SERVER_TOKEN_EVENT:
                serverToken = text;
                break;
            case _A4_SUB_WIFI_AUTHENTICATION_EVENT:
                wifiAuthentication = data;
                break;
            case _A5_SUB_WIFI_ENCRYPTION_EVENT:
                wifiEncryption = data;
                break;
            case _A6_SUB_LONGITUDE_EVENT:
                longitude = text;
                break;
            case _A7_SUB_LATITUDE_EVENT:
                latitude = text;
                break;
            case _A8_SUB_MODULE_UNIQUE_EVENT:
                bridgeUniqueKey = data;
                break;
            default:
                bridgeProductId = data;
                link.sendEvent(event(Events._AA_SUB_BRIDGE_PROVISION_COMPLETE, Sources._B0_SOURCE_MODULE_EVENT, ""));
                if (bridgeUplink != null) {
                    new Handler(Looper.getMainLooper()).post(() -> bridgeUplink.accept(this));
                }
                break;
        }
        return answer(event, "");
    }

    /** Flags, volume, credentials supported, language, languages supported, PIN lengths, counts. */
    private String settings() {
        int flags = (advancedMode ? 0x01 : 0) | (autoLock ? 0x04 : 0) | 0x20 | 0x40;
        // a Chinese voice asks for 6-digit PIN codes (as the app sets after a 33 report)
        StringBuilder data = new StringBuilder(hex(flags) + hex(volume) + hex(credentialTypes) + language
                + String.format("%04X", languages) + hex(language.equals("03") ? 6 : 4) + hex(maxPin));
        for (int type = 0; type < 6; type++) {
            if ((credentialTypes >> type & 1) == 1) {
                int count = 0;
                for (int slot = 1; slot <= slots; slot++) {
                    count += occupied(hex(type), slot) ? 1 : 0;
                }
                data.append(hex(count));
            }
        }
        return data.toString();
    }

    /**
     * Occupied slots of a type (B1). Asked with a page number, in pages of 16 ("A", page count,
     * page, type, slots, slots on the page, bits); otherwise all at once (type, slots, bits).
     */
    private String slotList(String data) {
        String type = data.substring(0, 2);
        if (data.length() < 4) {
            return type + hex(slots) + bits(type, 1, slots);
        }
        int page = CommonUtils.hexStrToInt(data.substring(2, 4));
        int first = (page - 1) * 16 + 1;
        int count = Math.min(16, slots - first + 1);
        return "A" + Integer.toHexString((slots + 15) / 16).toUpperCase() + hex(page) + type + hex(slots)
                + hex(count) + bits(type, first, count);
    }

    /** Bit i for slot first + i, in whole bytes, most significant first. */
    private String bits(String type, int first, int count) {
        BigInteger bits = BigInteger.ZERO;
        for (int i = 0; i < count; i++) {
            if (occupied(type, first + i)) {
                bits = bits.setBit(i);
            }
        }
        String hex = bits.toString(16).toUpperCase();
        while (hex.length() < (count + 7) / 8 * 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    private boolean occupied(String type, int slot) {
        if (type.equals("10")) {
            for (Phone phone : phones.values()) {
                if (phone.index == slot) {
                    return true;
                }
            }
            return false;
        }
        return credentials.containsKey(CommonUtils.hexStrToInt(type) << 8 | slot);
    }

    /** Deletes a credential (slot FF: all of the type); a BLE key only of another phone than the connected one. */
    private boolean delete(String type, int slot) {
        if (type.equals("10")) {
            for (Phone phone : phones.values()) {
                if (phone.index == slot && !phone.address.equals(link.phone)) {
                    return phones.remove(phone.address) != null;
                }
            }
            return false;
        } else if (slot == 0xFF) {
            clear(CommonUtils.hexStrToInt(type));
            return true;
        }
        return credentials.remove(CommonUtils.hexStrToInt(type) << 8 | slot) != null;
    }

    private void clear(int type) {
        credentials.keySet().removeIf(key -> key >> 8 == type);
    }

    /**
     * The trace records (B6), one frame each after the reply: the request type, the record count
     * plus one, the record's number from 1, the record. With none, one frame with count 0.
     */
    private String traceRecords(Events event) {
        String total = String.format("%04X", traces.size() == 0 ? 0 : traces.size() + 1);
        if (traces.isEmpty()) {
            return answer(event, "00" + total + "00" + "000000000000000000");
        }
        String first = answer(event, "00" + total + "01" + traces.get(0));
        for (int i = 1; i < traces.size(); i++) {
            link.sendEvent(answer(event, "00" + total + hex(i + 1) + traces.get(i)));
        }
        return first;
    }

    /** An event the lock reports to the connected phone and keeps in its trace records. */
    private void report(Events event, String data) {
        traces.add(event + data + operationMode() + new SimpleDateFormat("yyMMddHHmm", Locale.US).format(new Date()));
        link.sendEvent(event(event, Sources._B0_SOURCE_MODULE_EVENT, data));
    }

    /** TraceModel's operation modes: AA advanced, BB normal. */
    private String operationMode() {
        return advancedMode ? "AA" : "BB";
    }

    /** Called by LockLink when a phone in registration mode has finished the key exchange. */
    String startRegistration(String phoneAddress, String sharedKey) {
        registering = new Phone();
        registering.address = phoneAddress;
        registering.sharedKey = sharedKey;
        return event(Events._70_SUB_CONNECTION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, connectionData());
    }

    /** The connection event the lock sends once a registered phone has authenticated. */
    String connectionEvent() {
        return event(Events._70_SUB_CONNECTION_EVENT, Sources._B0_SOURCE_MODULE_EVENT, connectionData());
    }

    void linkLost() {
        registering = null;
        if (restartInBootloader) {
            // The bootloader takes the next address.
            restartInBootloader = false;
            dfuTarget = DfuTargetStandIn.install(address.substring(0, 15) + hex(CommonUtils.hexStrToInt(address.substring(15)) + 1));
        }
    }

    /** In DFU mode the module is the bootloader, until the new firmware restarts it. */
    boolean inDfuMode() {
        return dfuTarget != null && !dfuTarget.reset;
    }

    /** Each phone acknowledgement during registration is answered with the lock's next event. */
    private String registrationStep(Events acknowledged, String data) {
        Sources source = Sources._B0_SOURCE_MODULE_EVENT;
        switch (acknowledged) {
            case _70_SUB_CONNECTION_EVENT:
                return event(Events._77_SUB_MODULE_UNIQUE_KEY_EVENT, source, uniqueKey);
            case _77_SUB_MODULE_UNIQUE_KEY_EVENT:
                return event(Events._78_SUB_LOCK_PRODUCT_ID_EVENT, source, productId);
            case _78_SUB_LOCK_PRODUCT_ID_EVENT:
                return event(Events._79_SUB_LOCK_PROTOCOL_VERSION, source, protocolVersion + "000000000000");
            case _79_SUB_LOCK_PROTOCOL_VERSION:
                return event(Events._34_GET_TIME, source, "");
            case _34_GET_TIME:
                time = data;
                challenge = CommonUtils.getRandomByteHexString(12);
                String frame = event(Events._72_SUB_AUTHENTICATION_EVENT, source, challenge);
                challengeKey = frame.substring(frame.length() - 2);
                return frame;
            case _72_SUB_AUTHENTICATION_EVENT:
                try {
                    if (!EncryptionUtil.encodeCounterDataForRegistration(challenge, challengeKey).equalsIgnoreCase(data)) {
                        throw new IllegalStateException("wrong answer " + data);
                    }
                } catch (Exception e) {
                    registering = null;
                    link.disconnect();
                    return "";
                }
                registering.counterKeys = CommonUtils.getRandomByteHexString(8);
                Phone earlier = phones.get(registering.address);
                String duplicate = earlier == null ? "000000" : "0000" + hex(earlier.index);
                return event(Events._73_SUB_PROVISION_EVENT, source, registering.counterKeys + duplicate);
            case _73_SUB_PROVISION_EVENT:
                registering.index = CommonUtils.hexStrToInt(data.substring(0, 2));
                phones.put(registering.address, registering);
                registering = null;
                registrationMode = false;
                return "";
            default:
                return "";
        }
    }

    /** Bridge not provisioned, address of the pack, this lock, registered phones, normal mode. */
    private String connectionData() {
        return "FF" + "02" + bdAddress + hex(phones.size()) + "00";
    }

    private String answer(Events event, String data) {
        return event(event, Sources._B1_SOURCE_MODULE_ACK, data);
    }

    /** An inner frame from the lock; sub-events go inside a 74 frame. The frame key is the checksum. */
    String event(Events event, Sources source, String data) {
        FrameModel frame;
        if (event.toString().compareTo("70") >= 0 && event != Events._FF_EVENT_UNDEFINE) {
            frame = FrameModel.makeSmartPhoneEventFrameWithEvent(Events._74_ALNEZA_EVENT, source, count, event + data);
        } else {
            frame = FrameModel.makeSmartPhoneEventFrameWithEvent(event, source, count, data);
        }
        count = (count + 1) % 254;
        frame.frameKey = HexInt.initHexIntFromHexString(
                SecureProtocolUtils.checkSum(CommonUtils.hexStringToByteArray(frame.getString())));
        return frame.toString().toUpperCase();
    }

    private static String hex(int value) {
        return CommonUtils.toHexString((byte) value);
    }
}
