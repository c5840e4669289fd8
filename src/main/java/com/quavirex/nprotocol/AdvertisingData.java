package com.quavirex.nprotocol;

import android.util.Log;

public class AdvertisingData
{
    public static final String SERVICE_UUID = "FFE0";
    public String serviceUUID;  // 2 byte
    public String bdAddress;  // 6 byte
    public PhoneAvtMode mode;  // 1 byte
    public AvtSource source;  // 1 byte
    public String alarmNoti;  // 4 byte
    public HexInt moduleVersion;  // 1 byte
    public boolean lockOpened;
    public String deviceName;
    
    public AdvertisingData() {
        
    }
    
    /**
     * Builds a UUID-shaped string from a 12-hex-digit address. "AABBCCDDEEFF" with mode "10" gives
     * "FFE0AABB-CCDD-EEFF-1001-000000000000". The address fills the gap after the 4-character
     * prefix, and the source is always AVT_SOURCE. An address under 8 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String makeAvtServiceUUID(String bdAddress, PhoneAvtMode mode) {
        String droppbdaddr = bdAddress.substring(0,4) + "-" + bdAddress.substring(4, bdAddress.length());
        // The second dash goes at index 9 of the already-dashed string, so "AABB-CCDDEEFF" becomes
        // "AABB-CCDD-EEFF".
        String newbdaddr = droppbdaddr.substring(0,9) + "-" + droppbdaddr.substring(9, droppbdaddr.length());
        
        return String.format("%s%s-%s%s-%s", SERVICE_UUID, newbdaddr, mode.value,
                AVT_SOURCE, "000000000000");
    }

    /**
     * Reverses makeAvtServiceUUID by fixed hex offsets. The stripped string needs at least 30
     * characters, or a substring call throws.
     */
    public static AdvertisingData getAdvertisingData(String serviceUUID, String name) {
        AdvertisingData data = new AdvertisingData();
        // Dashes and spaces are removed first, so the offsets below count hex digits only.
        String uuidHex = serviceUUID.trim().replaceAll(" ", "").replaceAll("-", "");
        Log.v("AdvertisingUUID", uuidHex);

        data.deviceName = name;
        data.serviceUUID = uuidHex.substring(0, 4);
        // 12 hex digits are the 6-byte address.
        data.bdAddress = uuidHex.substring(4, 16);
        data.mode = PhoneAvtMode.getPhoneAvtMode(uuidHex.substring(16, 18));
        data.source =AvtSource.getAvtSource(uuidHex.substring(18, 20));
        // 8 hex digits are the 4-byte alarm field.
        data.alarmNoti = uuidHex.substring(20, 28);
        data.moduleVersion = HexInt.initHexIntFromHexString(uuidHex.substring(28, 30));

        return data;
    }

    @Override
    public String toString() {
        // moduleVersion must be set before this runs; an instance from the empty constructor
        // throws here.
        return "AdvertisingData{" +
                "serviceUUID='" + serviceUUID + '\'' +
                ", bdAddress='" + bdAddress + '\'' +
                ", mode=" + mode +
                ", source=" + source +
                ", alarmNoti='" + alarmNoti + '\'' +
                ", moduleVersion=" + moduleVersion.hexVal +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }

    /**
     * Every service UUID this class builds uses source "01".
     */
    public static final String AVT_SOURCE = "01";
    public enum PhoneAvtMode
    {
        _00_OLD_NORMAL_AVTMODE("00"),    // 구형펌웨어 Pack / Bridge 공용 사용중 상태
        _01_OLD_BRIDGE_REG_AVTMODE("01"),    // 구형펌웨어 Bridge 등록중 상태
        _02_OLD_PACK_REG_AVTMODE("02"),   // 구형펌웨어 Pack 에서 Advertising 중 상태(앱에서 ble 스캔방법 으로 접속 사용)
        _05_OLD_PACK_MASTER_AVTMODE("05"),   // 구형펌웨어 Pack 에서 Advertising 중 상태(앱에서 Service UUID 접속 사용)
        _08_OLD_PHONE_REG_MODE_BY_BRIDGE("08"),   // 가장 처음 등록하는 Phone 에서 보내는 Advertising 데이터 (즉, Bridge 를 처음 등록해야 하는 핸드폰)

        _10_NORMAL_AVTMODE("10"),    // Pack / Bridge ,  신형펌웨어용 기기 사용중 상태
        _11_BRIDGE_REG_AVTMODE("11"),    // 신형펌웨어용 Bridge 에서 Advertising 중 상태(앱에서 Service UUID 접속 사용)
        _12_PACK_REG_AVTMODE("12"),   // 신형펌웨어용 Pack 에서 Advertising 중 상태(앱에서 ble 스캔방법 으로 접속 사용)
        _15_PACK_MASTER_AVTMODE("15"),   // 신형펌웨어용, Pack 에서 Advertising 중 상태(앱에서 Service UUID 접속 사용)
        _18_PHONE_REG_MODE_BY_BRIDGE("18");   // 가장 처음 등록하는 Phone 에서 보내는 Advertising 데이터 (신형 펌웨어용 Bridge 를 처음 등록해야 하는 핸드폰)

        PhoneAvtMode(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case. Any code not listed, "00" included, becomes
         * _00_OLD_NORMAL_AVTMODE.
         */
        public static PhoneAvtMode getPhoneAvtMode(String value)
        {
            if(value.equalsIgnoreCase("01"))
                return _01_OLD_BRIDGE_REG_AVTMODE;
            else if(value.equalsIgnoreCase("02"))
                return _02_OLD_PACK_REG_AVTMODE;
            else if(value.equalsIgnoreCase("05"))
                return _05_OLD_PACK_MASTER_AVTMODE;
            else if(value.equalsIgnoreCase("08"))
                return _08_OLD_PHONE_REG_MODE_BY_BRIDGE;
            else if(value.equalsIgnoreCase("11"))
                return _11_BRIDGE_REG_AVTMODE;
            else if(value.equalsIgnoreCase("12"))
                return _12_PACK_REG_AVTMODE;
            else if(value.equalsIgnoreCase("15"))
                return _15_PACK_MASTER_AVTMODE;
            else if(value.equalsIgnoreCase("18"))
                return _18_PHONE_REG_MODE_BY_BRIDGE;
            else if(value.equalsIgnoreCase("10"))
                return _10_NORMAL_AVTMODE;
            else
                return _00_OLD_NORMAL_AVTMODE;
        }
        
        public String value;
    }

    public enum AvtSource {
        _00_PACK("00"),
        _01_PHONE("01"),
        _02_FRONT_BLE("02"),
        _03_BRIDGE("03");

        AvtSource(String value) {
            this.value = value;
        }

        /**
         * Unrecognised codes fall back to _00_PACK.
         */
        public static AvtSource getAvtSource(String value) {
            if (value.equalsIgnoreCase("01"))
                return _01_PHONE;
            else if (value.equalsIgnoreCase("02"))
                return _02_FRONT_BLE;
            else if (value.equalsIgnoreCase("03"))
                return _03_BRIDGE;
            else
                return _00_PACK;
        }

        public String value;
    }

    public enum BridgeAdvertisingValue {
        _0000_NORMAL("0000"),    // Bridge is operating normally.
        _0001_OUT_OF_AREA("0001"),    // Pack or front ble signal is out of area. (only from avtMode 91)
        _0002_SERVER_CONNECTION_ERROR("0002"),   // Cannot connect with server.
        _0003_LOCK_FOUND_ERROR("0003"),   // Target pack is found but register failed. (only from avtMode 00)

        _0020_BRIDGE_SL3_READY("0020");  // Bridge is ready for SL3 registration (Bridge operation mode will be changed "3" after connection)

        BridgeAdvertisingValue(String value) {
            this.value = value;
        }

        /**
         * Compares the parsed number, not the text, so hex "0020" matches 32. Every other value
         * maps to _0000_NORMAL.
         */
        public static BridgeAdvertisingValue getBridgeAdvertisingValue(String value) {
            if (HexInt.initHexIntFromHexString(value).intVal == 1) {
                return _0001_OUT_OF_AREA;
            } else if (HexInt.initHexIntFromHexString(value).intVal == 2) {
                return _0002_SERVER_CONNECTION_ERROR;
            } else if (HexInt.initHexIntFromHexString(value).intVal == 3) {
                return _0003_LOCK_FOUND_ERROR;
            } else if (HexInt.initHexIntFromHexString(value).intVal == 32) {
                return _0020_BRIDGE_SL3_READY;
            } else {
                return _0000_NORMAL;
            }
        }

        public String value;
    }

    public enum BridgeAdvertisingFlag {
        _0000_NORMAL("0000"),    // Bridge is operating normally.
        _0001_ERROR_REGISTRATION("0001"),    // Bridge Error occurs during registration.
        _0002_ERROR_OPERATION("0002");   // Bridge Error occurs during general operation.


        BridgeAdvertisingFlag(String value) {
            this.value = value;
        }

        /**
         * Same numeric matching as getBridgeAdvertisingValue. Unlisted values map to _0000_NORMAL.
         */
        public static BridgeAdvertisingFlag getBridgeAdvertisingFlag(String value) {
            if (HexInt.initHexIntFromHexString(value).intVal == 1) {
                return _0001_ERROR_REGISTRATION;
            } else if (HexInt.initHexIntFromHexString(value).intVal == 2) {
                return _0002_ERROR_OPERATION;
            } else {
                return _0000_NORMAL;
            }
        }

        public String value;
    }
}
