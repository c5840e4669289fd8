/*
 * Maps alarm codes, given as hex text, to enum constants. Each constant's text form is the key of
 * a static lookup map, and the two getAlarmType overloads search that map. An exact match is
 * returned as is. If there is none, the first two characters are tried as the code and the rest of
 * the text is stored as extra data on the returned constant. Unknown codes resolve to
 * _ALARM_UNDEFINE.
 */
package com.quavirex.nprotocol;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

// Alarm codes, reverse-mapped from their hex string through a lookup map.
public enum AlarmEnums
{	
    _7000_MASTER_CODE_CHANGE(new HexInt(0x7000)),
    _70FB_MASTER_CODE_CHANGE_OVER_RF(new HexInt(0x70fb)),
    _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT(new HexInt(0xA101)),
    _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN(new HexInt(0xA102)),
    _A103_TAMPER_ALARM_INTRUSION_ALARM(new HexInt(0xA103)),
    _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM(new HexInt(0xA104)),
    _A105_TAMPER_ALARM_ALERT_FORCE_OPEN(new HexInt(0xA105)),
    _A106_TAMPER_ALARM_ALERT_CHILD_SECURITY(new HexInt(0xA106)),
    _A107_TAMPER_ALARM_ALERT_AWAY_ALARM_MODE(new HexInt(0xA107)),
    
    _1601_MANUAL_UNLOCK_CYLINDER_INTHUMBTURN_HANDLE(new HexInt(0x1601)),
    _1602_MANUAL_UNLOCK_INSIDE_BUTTON(new HexInt(0x1602)),
    
    _12_KEYPAD_LOCK(new HexInt(0x12)),
    _13_KEYPAD_UNLOCK(new HexInt(0x13)),
    
    _1501_MANUAL_LOCK_CYLINDER_INTHUMBTURN_HANDLE(new HexInt(0x1501)),
    _1502_MANUAL_LOCK_TOUCH_FUNCTION(new HexInt(0x1502)),
    _1503_MANUAL_LOCK_INSIDE_BUTTON(new HexInt(0x1503)),
    
    _1801_RF_LOCK(new HexInt(0x18)),
    _1901_RF_UNLOCK(new HexInt(0x19)),
    
    _0900_ALARM_DEADBOLD_JAM_LOCKING(new HexInt(0x0900)),
    _0901_ALARM_DEADBOLD_JAM_UNLOCKING(new HexInt(0x0901)),
    
    _3000_LOCK_RESET_TO_FACTORY_DEFAULT(new HexInt(0x3000)),
    _3001_LOCK_RESET_OVER_RF(new HexInt(0x3001)),
    
    _26_NON_USER_ACCESS(new HexInt(0x26)),
    
    _A701_ALARM_LOW_BATTERY(new HexInt(0xA701)),
    
    _8100_RIGH_HANDED_INSTALL(new HexInt(0x8100)), 
    _8101_LEFT_HANDED_INSTALL(new HexInt(0x8101)), 

    _1B01_AUTO_LOCK_LOCKED(new HexInt(0x1b01)),
    
    _71_DUPLICATE_DATA_ERROR(new HexInt(0x71)),
    _8201_POWER_RFM_RESTORED_FROM_RF(new HexInt(0x8201)),
    
    _9A00_PERMANENT_UNLOCK(new HexInt(0x9A00)),
    _9AFF_PERMANENT_LOCK(new HexInt(0x9AFF)),
    
    _9B00_INNER_FORCE_LOCK_ENABLED(new HexInt(0x9B00)),
    _9B01_INNER_FORCE_LOCK_DISABLED(new HexInt(0x9B01)),
    
    _9C01_LOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED(new HexInt(0x9C01)),
    _9C02_UNLOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED(new HexInt(0x9C02)),
    
    _ALARM_UNDEFINE(new HexInt(9999));
    
    /**
     * Keyed by each constant's toString() text, which is value.stringVal; the lookups below
     * compare lowercased input against these keys.
     */
    private static final Map<String, AlarmEnums> lookup = new HashMap<String, AlarmEnums>();
    
    static {
        // Enum static initializers run after every constant is built, so values() is complete
        // here; a later constant with the same text would replace an earlier one in the map.
        for (AlarmEnums d : AlarmEnums.values()) {
            lookup.put(d.toString(), d);
        }
    }
    
    public HexString value;
    
    private HexString extraData;
    
    private AlarmEnums(HexString hexval){
        value = hexval;
    }
    
    /**
     * Converts the HexInt's hexVal into the HexString that all lookups and toString use.
     */
    private AlarmEnums(HexInt hexval){
        value = new HexString(hexval.hexVal);
    }

    /**
     * Overridden so the map key and the printed form are the code text rather than the constant
     * name; name() still gives the identifier.
     */
    @Override
    public String toString(){
        return value.stringVal;
    }
    
    /**
     * extraData lives on the shared enum constant. It keeps the remainder from the last prefix
     * match for every caller, and an exact match resets it to null.
     */
    public HexString getExtraData() {
		return extraData;
	}

	public void setExtraData(HexString extraData) {
		this.extraData = extraData;
	}

	/**
	 * Tries the whole lowercased text first, then only its first two characters. Input "12abcd"
	 * with no exact key tries "12"; if "12" is a key, "abcd" becomes that constant's extra data.
	 * An exact hit clears extra data so a remainder left by an earlier prefix match does not stay
	 * attached.
	 */
	public static AlarmEnums getAlarmType(HexString hex){
        if(lookup.containsKey(hex.stringVal.toLowerCase())){
            AlarmEnums result = lookup.get(hex.stringVal.toLowerCase());
            result.setExtraData(null);
            return result;
        }

        // Any exception from the prefix step, such as text shorter than two characters, is logged,
        // and the method falls through to _ALARM_UNDEFINE.
        try{
            HexString first = new HexString(hex.toString().substring(0, 2));
            
            if(lookup.containsKey(first.stringVal)){
                AlarmEnums result = lookup.get(first.stringVal);
                result.setExtraData(new HexString(hex.toString().substring(2)));
                return result;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return AlarmEnums._ALARM_UNDEFINE;
    }

    /**
     * Same exact-then-prefix search, but on the lowercased String. Text shorter than two
     * characters throws from substring, because this overload has no catch. Each call also logs
     * the whole map.
     */
    public static AlarmEnums getAlarmType(String hex){

        Log.d("BLEN", lookup.toString());

        if(lookup.containsKey(hex.toLowerCase())){
            AlarmEnums result = lookup.get(hex.toLowerCase());
            result.setExtraData(null);
            return result;
        }

        HexString first = new HexString(hex.toLowerCase().substring(0, 2));

        if(lookup.containsKey(first.stringVal)){
            AlarmEnums result = lookup.get(first.stringVal);
            result.setExtraData(new HexString(hex.toLowerCase().substring(2)));
            return result;
        }

        return _ALARM_UNDEFINE;

    }
}
