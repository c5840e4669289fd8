/*
 * Holds one protocol frame as event, source, count, length, data and frameKey, and moves it
 * between hex text, bytes and Android Parcels. Incoming text goes through the decrypting
 * constructor or the plain one into makeFrameModel, which slices it by fixed character positions.
 * Outgoing frames come from makeSmartPhoneEventFrameWithEvent and leave as text through toString
 * or as bytes through toByteArray. All fields are public and mutable, so callers can change a
 * frame after parsing, and the string forms are built from whatever the fields hold at that
 * moment.
 */
package com.quavirex.nprotocol;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

@SuppressLint("DefaultLocale")
public class FrameModel implements Parcelable
{
	/**
	 * Leaves every field null; makeSmartPhoneEventFrameWithEvent fills them all afterwards except
	 * invalidType.
	 */
	public FrameModel()
	{
		
	}
	
	/**
	 * Upper-cases data and frameKey before wrapping them. frameKey is parsed as hex, so "2c" gives
	 * intVal 44 and hexVal "2C", while count and length come from ints, so 3 becomes hexVal "03".
	 */
	public FrameModel(Events event, Sources source, int count, int length, String data, String frameKey)
    {
		this.event = event;
		this.source = source;
		this.count = new HexInt(count);
		this.length = new HexInt(length);
	    this.data = new HexString(data.toUpperCase());
    	this.frameKey = new HexInt(frameKey.toUpperCase());
    	this.invalidType = InvalidType.NON;
    }
	
	/**
	 * Keeps the given objects by reference, so later changes to them show through this frame.
	 */
	public FrameModel(Events event, Sources source, HexInt count, HexInt length, HexString data, HexInt frameKey)
    {
		this.event = event;
		this.source = source;
		this.count = count;
		this.length = length;
	    this.data = data;
    	this.frameKey = frameKey;
    	this.invalidType = InvalidType.NON;
    }
    
	//BLE Notification데이터를 기준으로 받기위한 함수 : Encryption키를 매개변수로 받아서 DecrYPTION처리 
	public FrameModel(String indata, HexInt decryptKey)
	{
		// Both branches below overwrite this before it is parsed.
		String inRawData = "";
        // Set before parsing because makeFrameModel never touches invalidType.
        this.invalidType = InvalidType.NON;
        
        // With a key there are two passes: the keyed pass runs first and its output then goes
        // through the keyless pass. Without a key only the keyless pass runs. The logs give only
        // lengths, as the frames can carry network keys and tokens.
        if(decryptKey == null)
        {
            Log.e("ELVIMEX_BLEN", "Original data length : "+indata.length());
            
            inRawData = EncryptionUtil.decryptNotificationString(indata, null);
            
            Log.e("ELVIMEX_BLEN", "Level 1 length : "+inRawData.length());
        }
        else 
        {
            Log.e("ELVIMEX_BLEN", "Event data length : "+indata.length());
            
            String level2 = EncryptionUtil.decryptNotificationString(indata, decryptKey);
            
            Log.v("ELVIMEX_BLEN", "A2 dcript length : "+level2.length());
            
            inRawData = EncryptionUtil.decryptNotificationString(level2, null);
            
            Log.v("ELVIMEX_BLEN", "A1 dcript length : "+inRawData.length());
		}
                
	 	// If the decrypted text is null or under 10 characters, the frame gets event
	 	// _FF_EVENT_UNDEFINE and its other fields stay null.
	 	makeFrameModel(inRawData);	 	
	}
	
	/**
	 * Fixed layout in hex characters: 0-1 event, 2-3 source, 4-5 count, 6-7 length, then data, and
	 * the last two characters are frameKey. Input under 10 characters, or a 74 frame under 12,
	 * sets event to _FF_EVENT_UNDEFINE, which callers drop, and returns early.
	 */
	public void makeFrameModel(String inRawData)
	{
		if(inRawData == null || inRawData.length() < 10)
		{
			this.event = Events._FF_EVENT_UNDEFINE;
			return;
		}
			
		// Positions count hex characters, two per byte, and both lookups receive upper-cased
		// codes.
		this.event = Events.getEventType(inRawData.substring(0, 2).toUpperCase());
		this.source = Sources.getSourceType(inRawData.substring(2, 4).toUpperCase());
		this.count = new HexInt(inRawData.substring(4, 6).toUpperCase());
		this.length = new HexInt(inRawData.substring(6, 8).toUpperCase());
	    // frameKey is always the last two characters; the length byte is stored as read and not
	    // compared with the data size.
	    this.frameKey = new HexInt(inRawData.substring(inRawData.length()-2).toUpperCase());	    
	    
	    // Here the byte at characters 8-9 is a sub event that replaces event, and data starts at
	    // 10. Example: 16 characters with length "03" give the sub event from 8-9, data from
	    // 10-13, frameKey from 14-15, and length becomes 2.
	    if(this.event == Events._74_ALNEZA_EVENT)
	    {
	        if(inRawData.length() < 12)
	        {
	            this.event = Events._FF_EVENT_UNDEFINE;
	            return;
	        }
	        //sub event check
	        this.event = Events.getEventType(inRawData.substring(8, 10).toUpperCase());
	        
	        // Exactly 12 characters hold only the header, the sub event and frameKey, so data is
	        // empty.
	        if(inRawData.length() == 12)
	        {
	            this.data = new HexString("");
	        }
	        else
	        {
	            // Skips the four header bytes and the sub event byte, then drops the trailing
	            // frameKey pair.
	            String payload = inRawData.substring(10);
	            payload = payload.substring(0, payload.length()-2);
	            this.data = new HexString(payload);
	        }
	        
	        // The sub event byte is counted in length but moved out of data, so length drops by
	        // one; a length byte of 00 gives -1, whose hexVal is "ffffffff".
	        this.length = new HexInt(this.length.intVal - 1);
	    }
	    else
	    {
	        // Ten characters are the four header bytes plus frameKey, with no data.
	        if(inRawData.length() == 10)
	        {
	            this.data = new HexString("");
	        }
	        else
	        {
	            // Example: 14 characters ending in "0102" plus "2C", with length "02", give data
	            // "0102" and frameKey intVal 44.
	            String payload = inRawData.substring(8);
	            payload = payload.substring(0, payload.length()-2);
	            this.data = new HexString(payload);
	        }
		}
	}
	
	//Event 데이터를 기준으로 받기위한 함수
	public FrameModel(String inData) 
	{		
	 	makeFrameModel(inData);	
	}
	
	public Events		 event;
	public Sources		 source;
	public HexInt		 count;
	public HexInt		 length;
	public HexString	 data;
	public HexInt		 frameKey;
	
	public InvalidType   invalidType;
	
	/**
	 * Only NON is assigned in this class.
	 */
	public enum InvalidType
	{
		COUNTER,
	    CHECKSUM,
	    DATALENGHT,
	    EVENT,
	    SOURCE,
	    NON
	}
		
	@Override
    public String toString()
    {
		// The wire form in hex: header, data and frameKey joined with no separators, so each part
		// must already be hex with two characters per byte for toByteArray to work.
		return "" + event + source + count + length + data + frameKey;
    }
	
	/**
	 * Treats data as plain text: its bytes are turned into hex by CommonUtils.asHex instead of
	 * being used as hex. frameKey is left out.
	 */
	public String toStringForStringData()
    {
		return "" + event + source + count + length + CommonUtils.asHex(data.toString().getBytes());
    }
	
	/**
	 * Same as toStringForStringData with frameKey appended.
	 */
	public String getStringForASCIIData()
    {
		return "" + event + source + count + length + CommonUtils.asHex(data.toString().getBytes()) + frameKey;
    }
	
	/**
	 * Same as toString without frameKey.
	 */
	public String getString()
    {
		return "" + event + source + count + length + data;
    }
	
	/**
	 * frameKey is labelled checksum in this output.
	 */
	public String printModel()
	{
		return "FrameModel [event=" + event.name() + ", source=" + source.name() + ", count=" + count +
                ", length=" + length + ", data=" + data + ", checksum=" + frameKey +
                ", invalidType=" + invalidType.name() + "]";
	}
	
	public byte[] toByteArray()
	{
		// Each pair of characters from toString becomes one byte, high digit first; "0A2C" gives
		// bytes 0x0A and 0x2C.
		int len = this.toString().length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2)
	    {
	        data[i / 2] = (byte) ((Character.digit(this.toString().charAt(i), 16) << 4) + Character.digit(this.toString().charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Builds an outgoing frame. Each sub event listed below is sent inside a _74_ALNEZA_EVENT
	 * frame with its toString() text put in front of data; any other event is sent as it is.
	 */
	public static FrameModel makeSmartPhoneEventFrameWithEvent(Events event,  Sources source, int count, String data)
	{
        FrameModel newFrame =  new FrameModel();
        
        switch (event)
        {
            case _70_SUB_CONNECTION_EVENT:   
            case _71_SUB_PROVISION_COMPLETE:    
            case _72_SUB_AUTHENTICATION_EVENT:
            case _73_SUB_PROVISION_EVENT:    
            case _76_SUB_OPERATION_MODE_EVENT:
            case _77_SUB_MODULE_UNIQUE_KEY_EVENT:
            case _78_SUB_LOCK_PRODUCT_ID_EVENT:
            case _B1_SUB_CREDENTIAL_LIST:      
            case _B2_SUB_GET_SETTINGS:         
            case _B3_SUB_VERIFY_MASTER_PINCODE:
            case _B4_SUB_CHANGE_TO_REG_MODE:  
            case _B5_SUB_STAY_CONNECT:        
            case _B6_SUB_GET_TRACE_RECORDS:   
            case _B7_SUB_LOCKOUT_ALL:         
            case _B8_SUB_DISCONNECT:          
            case _B9_SUB_HOLD_UI:             
            case _BA_SUB_MODULE_VERSION:       
            case _BB_SUB_PHONE_BDADDR:                   
            case _BC_SUB_MODULE_SAVED_BDADDRESSES:                
            case _BD_SUB_MODULE_IDENTITY_EVENT:       
            case _BE_SUB_MODULE_OTA_EVENT:         
            case _A1_SUB_APNAME_EVENT:           
            case _A2_SUB_APKEY_EVENT:             
            case _A3_SUB_SERVER_TOKEN_EVENT:     
            case _A4_SUB_WIFI_AUTHENTICATION_EVENT:
            case _A5_SUB_WIFI_ENCRYPTION_EVENT:  
            case _A6_SUB_LONGITUDE_EVENT:        
            case _A7_SUB_LATITUDE_EVENT:         
            case _A8_SUB_MODULE_UNIQUE_EVENT:   
            case _A9_SUB_LOCK_PRODUCT_ID_EVENT:
            case _AA_SUB_BRIDGE_PROVISION_COMPLETE: 
            case _AD_BRIDGE_NOTIFICATION_EVENT:    
            case _AE_SUB_BRIDGE_DELETE:   
            case _AF_SUB_BRIDGE_OPERATION_FAIL: 
            case _C1_HOLD_UI_SUB_EVENT:  
            case _C2_ENTERING_REG_MODE_SUB_EVENT:
            case _C3_LONG_CONNECTION_SUB_EVENT:
            
                newFrame.event = Events._74_ALNEZA_EVENT;
                
                if (data == null || data.length() == 0)
                {
                    data = event.toString();
                }
                    
                else
                {
                    data = event.toString() +  data;
                }
                
                break;
                
            default:
            
                newFrame.event = event;
                
                break;
        }
        
        // An undefined source falls back to _A1_SOURCE_SMARTPHONE_ACK.
        if(source == Sources._FF_SOURCE_UNDEFINE )
        {
            newFrame.source = Sources._A1_SOURCE_SMARTPHONE_ACK;
        }
        else
        {
            newFrame.source =  source;
        }
        
		// Sends one above the given count, so passing 5 yields hexVal "06".
		newFrame.count = new HexInt(count+1);
		
	    if(data != null && data.length() != 0)
	    {
	        newFrame.data = new HexString(data);
	        // length counts bytes, that is hex characters over two; data "AA0102" gives length 3,
	        // hexVal "03".
	        newFrame.length = new HexInt(data.length() / 2);
	    }
	    else
	    {
	        newFrame.length = new HexInt("00");
	        newFrame.data = new HexString("");
	    }
	    
	    // frameKey is always 0 here, hexVal "00".
	    newFrame.frameKey = new HexInt(0);
	              
	    return newFrame;
	}
	
	
	/**
	 * Rebuilds frames through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<FrameModel> CREATOR = new Parcelable.Creator<FrameModel>() {
        @Override
        public FrameModel createFromParcel(Parcel source) {
            return new FrameModel(source);
        }

        @Override
        public FrameModel[] newArray(int size) {
            return new FrameModel[size];
        }
  	};
  	

	@Override
	public int describeContents() {

		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// FrameModel(Parcel) must read in exactly this order. event and source go as their
		// toString() text and come back through getEventType and getSourceType; invalidType is not
		// written.
		dest.writeString(this.event.toString());
		dest.writeString(this.source.toString());
		dest.writeInt(this.count.intVal);
		dest.writeInt(this.length.intVal);
		dest.writeString(this.data.stringVal);
		dest.writeInt(this.frameKey.intVal);
		
	}
	
	/**
	 * invalidType stays null after unparceling. count, length and frameKey are rebuilt from ints,
	 * so their hexVal becomes lower case even if it was upper case before, "2C" turning into "2c".
	 */
	private FrameModel(Parcel in) {
		this.event = Events.getEventType(in.readString());
		this.source = Sources.getSourceType(in.readString());
		this.count = HexInt.initHexIntFromInt(in.readInt());
		this.length = HexInt.initHexIntFromInt(in.readInt());
		this.data = new HexString(in.readString());
		this.frameKey = HexInt.initHexIntFromInt(in.readInt());
	 }
}
