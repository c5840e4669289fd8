/*
 * Collects constants: peripheral names, key type labels, manufacturer ids, mode codes as
 * two-character hex strings, and the service and characteristic UUID strings.
 */
package com.quavirex.nprotocol;

public class NProtocol 
{	
	public static final String PERIPHERAL_NAME = "iRe_PK";
	public static final String BRIDGE_PERIPHERAL_NAME = "alneZa_Bridge";
	public static final String DFU_PERIPHERAL_NAME = "iRe_PK_DFU";
	public static final String KEY_TYPE_COMBO = "C";
    public static final String KEY_TYPE_V1 = "V1";
    public static final String KEY_TYPE_N = "N";
    public static final String PERIPHERAL_NAME_BRIDGE = "iRe_BR";
    
    public static final int MANUFACTURER_ID_PACK_NEW = 0x4C;
    public static final int MANUFACTURER_ID_PACK = 0xE0FF;
    public static final int MANUFACTURER_ID_PHONE = 0xE0F6;
	
	/**
	 * Mode codes are strings for comparing with frame data text. Every code in the _NEW set starts
	 * with the digit 1, while the first set uses 0 (and FF for reset).
	 */
	public static final String ZERO_MODE_NOR = "01";
	public static final String ZERO_MODE_REG = "02";
	public static final String ZERO_MODE_LONG = "03";
	public static final String ZERO_MODE_DEL = "04";
	public static final String ZERO_MODE_MASTER = "05";
	public static final String ZERO_MODE_RESET = "FF";
	
	public static final String ZERO_MODE_NOR_NEW = "11";
    public static final String ZERO_MODE_REG_NEW = "12";
    public static final String ZERO_MODE_LONG_NEW = "13";
    public static final String ZERO_MODE_DEL_NEW = "14";
    public static final String ZERO_MODE_MASTER_NEW = "15";
    
    public static final String ZERO_MODE_UPDATED_NEW = "1E";
    public static final String ZERO_MODE_UNKNOWN_NEW = "1F";
    public static final String ZERO_MODE_3MINLOCKOUT_NEW = "1A";
	
	/**
	 * The service UUID is written in lower case and the characteristic in upper case.
	 * UUID.fromString accepts both, but a plain string comparison would not match across cases.
	 */
	public static final String BLE_N_SERVICE_UUID = "687affe0-ec41-482e-87d9-d05230c28f42";
	public static final String CHAR_FFE1  = "687AFFE1-EC41-482E-87D9-D05230C28F42";
}
