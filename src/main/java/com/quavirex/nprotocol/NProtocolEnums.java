/*
 * Maps protocol code bytes to enums and back. Each enum stores its code as a HexString and returns
 * the code text from toString. When the class loads, each fills a static map keyed by that text,
 * and the getters look codes up there. A missing code gives null, except in ProductType, which
 * gives _UNDEFINE_ACK, and LockState, whose getters skip the map and decide by two values.
 */
package com.quavirex.nprotocol;

import java.util.HashMap;
import java.util.Map;

public class NProtocolEnums
{
	/**
	 * The number in a constant's name is not always its value: _03_CREDENTIAL_FACE holds "04" and
	 * _04_CREDENTIAL_IBUTTON holds "03", and lookups go by value.
	 */
	public enum CredentialsType
	{
		_00_CREDENTIAL_TYPE_PINCODE(new HexString("00")),
	    _01_CREDENTIAL_CARD(new HexString("01")),
	    _02_CREDENTIAL_FINGERPRINT(new HexString("02")),
	    _03_CREDENTIAL_FACE(new HexString("04")),
	    _04_CREDENTIAL_IBUTTON(new HexString("03")),
	    _05_CREDENTIAL_IRIS(new HexString("05")),
	    _10_CREDENTIAL_RF_BLE(new HexString("10"));
		
		private CredentialsType(HexString val) 
		{  
            this.value = val;  
        }
		
		public HexString value;
		
		
        /**
         * Keys are toString() values, the codes, not constant names; Enum.valueOf still expects
         * names, so valueOf("00") throws IllegalArgumentException.
         */
        private static final Map<String, CredentialsType> lookup = new HashMap<String, CredentialsType>();  
        static {  
            // The static block runs after all constants are built, so values() is complete here.
            for (CredentialsType s : CredentialsType.values())  
            {  
                lookup.put(s.toString(), s);  
            }  
        }  
	      
        @Override  
        public String toString()
	    {  
            return value.stringVal;  
        }  
        
        /**
         * Matching is exact and case-sensitive on stringVal; unknown codes return null.
         */
        public static CredentialsType getCredentialsType(HexString key)
        {  
            if(lookup.containsKey(key.stringVal))
            {
                return lookup.get(key.stringVal);
            }
            else
            {
                return null;
            }
        }
        
        public static CredentialsType getCredentialsType(String key)
        {  

            if(lookup.containsKey(key))
            {
                return lookup.get(key);
            }
            else
            {
                return null;
            }
        }
	}
	
	/**
	 * Same pattern as CredentialsType; here each code matches the number in its name.
	 */
	public enum UserStatus
	{
		_00_USER_STATUS_AVAILABLE(new HexString("00")),
	    _01_USER_STATUS_OCCUPIED_ENABLE(new HexString("01")),
	    _02_USER_STATUS_RESERVED(new HexString("02")),
	    _03_USER_STATUS_OCCUPIED_DESABLE(new HexString("03")),
	    _04_USER_STATUS_NON_ACCESS_USER(new HexString("04"));
				
		private UserStatus(HexString val) 
		{  
            value = val;  
        }
		
		public HexString value;
		
        private static final Map<String, UserStatus> lookup = new HashMap<String, UserStatus>();  
        static {  
            for (UserStatus s : UserStatus.values())  
            {  
                lookup.put(s.toString(), s);  
            }  
        }  
	      
        @Override  
        public String toString()
	    {  
            return value.stringVal;  
        }  
        
        /**
         * Returns null for any code other than 00 to 04.
         */
        public static UserStatus getUserStatus(HexString key)
        {  
            if(lookup.containsKey(key.stringVal))
            {
               return lookup.get(key.stringVal);
            }
            else
            {
                return null;
            }
        }
        
        public static UserStatus getUserStatus(String key)
        {  
            if(lookup.containsKey(key))
            {
               return lookup.get(key);
            }
            else
            {
                return null;
            }
        }
	}
	
	/**
	 * Only 00 and FF are known. The keys are upper case, so "ff" returns null from both getters.
	 */
	public enum LockOperation
	{
		_00_OPERATION_PERMANENT_UNLOCK(new HexString("00")),
		_FF_OPERATION_PERMANENT_LOCK(new HexString("FF"));
	    
		private LockOperation(HexString val) 
	    {  
			value = val;  
	    }  
	
		public HexString value;
		
	    private static final Map<String, LockOperation> lookup = new HashMap<String, LockOperation>();  
	    static {  
	        for (LockOperation s : LockOperation.values())  
	        {  
	            lookup.put(s.toString(), s);
	        }  
	    }  
	     
	    @Override  
	    public String toString()
	    {  
	        return value.stringVal;  
	    }  
	       
        public static LockOperation getLockOperation(HexString key)
        {  
            if(lookup.containsKey(key.stringVal))
            {
                return lookup.get(key.stringVal);
            }
            else
            {
                return null;
            }
        }
        
        public static LockOperation getLockOperation(String key)
        {  
            if(lookup.containsKey(key))
            {
                return lookup.get(key);
            }
            else
            {
                return null;
            }
        }
	}
	
	public enum ProductType
	{
		_01_PRODUCT_TYPE_CAP_TOUCH_LEVER(new HexString("01")),
	    _02_PRODUCT_TYPE_CAP_TOUCH_DEADBOLT(new HexString("02")),
	    _03_PRODUCT_TYPE_KEYPAD_LEVER(new HexString("03")),
	    _04_PRODUCT_TYPE_KEYPAD_DEADBOLT(new HexString("04")),
	    _UNDEFINE_ACK(new HexString("99"));
		
		
		private ProductType(HexString val) 
		{  
            value = val;  
        }
		
		public HexString value;
		
        private static final Map<String, ProductType> lookup = new HashMap<String, ProductType>();  
        static {  
            for (ProductType s : ProductType.values())  
            {  
                lookup.put(s.toString(), s);  
            }  
        }  
	     
        @Override  
        public String toString()
	    {  
            return value.stringVal;  
        }  
        
        /**
         * Unknown codes fall back to _UNDEFINE_ACK instead of null, so callers always get a
         * constant; "99" also reaches it through the map.
         */
        public static ProductType getProductType(HexString key)
        {  
            if(lookup.containsKey(key.stringVal))
            {
                return lookup.get(key.stringVal);
            }
            else
            {
                return _UNDEFINE_ACK;
            }
        }
        
        public static ProductType getProductType(String key)
        {  
            if(lookup.containsKey(key))
            {
                return lookup.get(key);
            }
            else
            {
                return _UNDEFINE_ACK;
            }
        }
	}
	
	public enum LockState
	{
		_00_STATE_PERMANENT_UNLOCK(new HexString("00")),
	    _FF_STATE_PERMANENT_LOCK(new HexString("FF")),
	    _12_MOTOR_UNLOCK_DOOR_CLOSE(new HexString("12")),
	    _21_MOTOR_LOCK_DOOR_OPEN(new HexString("21")),
	    _LOCKSTATE_UNDEFINE(new HexString("99"));
		
		private LockState(HexString val) 
		{  
			value = val;  
	    }  
	    
		public HexString value;
		
	    private static final Map<String, LockState> lookup = new HashMap<String, LockState>();  
	    
	    static 
	    {  
	        for (LockState s : LockState.values())  
	        {  
	            lookup.put(s.toString(), s);  
	        }  
	    }  
	     
	    @Override  
	    public String toString()
	    {  
	        return value.stringVal;  
	    }  
	       
        /**
         * Decides without the map: "00" and "12", in any case, give _00_STATE_PERMANENT_UNLOCK,
         * and every other value, including "21" and "99", gives _FF_STATE_PERMANENT_LOCK. So _12_,
         * _21_ and _LOCKSTATE_UNDEFINE never come back from these getters.
         */
        public static LockState getLockStateType(HexString key)
        {  
            if(key.stringVal.equalsIgnoreCase("00") || key.stringVal.equalsIgnoreCase("12"))
                return _00_STATE_PERMANENT_UNLOCK;
            else
                return _FF_STATE_PERMANENT_LOCK;
        }
        
        public static LockState getLockStateType(String key)
        {  
            if(key.equalsIgnoreCase("00") || key.equalsIgnoreCase("12"))
                return _00_STATE_PERMANENT_UNLOCK;
            else
                return _FF_STATE_PERMANENT_LOCK;
        }
	}
	
	/**
	 * Codes are two bytes, four hex characters, so HexString also parses intVal: "0006" gives 6.
	 * Lookups must pass all four characters, and "06" returns null.
	 */
	public enum BridgeFailEnum
	{
	    _AF01_MODULE_NOT_FOUND(new HexString("0001")),
        _AF02_FAIL_TO_CONNECT(new HexString("0002")),
        _AF03_NOT_RESPONDING(new HexString("0003")),
        _AF04_UNKNOWN_RESPONSE(new HexString("0004")),
        _AF05_BUSY(new HexString("0005")),
        _AF06_DELETED_FROM_MODULE(new HexString("0006")),
        _AF07_MASTER_CONFIGURATION_MODE(new HexString("0007")),
        _AF08_RESPONSE_TO_NO_ACK(new HexString("0008"));
	    
	    private BridgeFailEnum(HexString val) 
        {  
            value = val;  
        }  
        
        public HexString value;
        
        private static final Map<String, BridgeFailEnum> lookup = new HashMap<String, BridgeFailEnum>();  
        static {  
            for (BridgeFailEnum s : BridgeFailEnum.values())  
            {  
                lookup.put(s.toString(), s);
            }  
        }  
         
        @Override  
        public String toString()
        {  
            return value.stringVal;  
        }  
           
        public static BridgeFailEnum getBridgeFailEnum(HexString key)
        {  
            if(lookup.containsKey(key.stringVal))
                return lookup.get(key.stringVal);
            else
                return null;
        }
        
        public static BridgeFailEnum getBridgeFailEnum(String key)
        {  
            if(lookup.containsKey(key))
                return lookup.get(key);
            else
                return null;
        }
	}
}
