/*
 * Parses a hex settings record into typed fields and lets the result cross process boundaries as a
 * Parcelable. initSettingsFromStringData is the entry point. It splits the first byte into seven
 * on/off flags, then reads single bytes for volume, credential support and current language, two
 * bytes of language flags, and the min and max PIN count bytes. It then pairs each remaining byte
 * with a set bit of the credential-support byte. The nested enums turn parsed or parcelled ints
 * back into constants through getEnum, and writeToParcel and the Parcel constructor must handle
 * fields in the same order.
 */
package com.quavirex.nprotocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class SettingsModel implements Parcelable{

    public enum LOCK_OPERATION_MODE{
        LOCK_OPERATION_NORMAL(0)        ,
        LOCK_OPERATION_ADVANCE(1)       ;
        
        public int intVal;
        
        private LOCK_OPERATION_MODE(int value) {
            intVal = value;
        }
        
        /**
         * Only 0 maps to the first constant; any other int, such as 2 or -1, maps to the second,
         * so a parcelled intVal of 0 or 1 round-trips.
         */
        public static LOCK_OPERATION_MODE getEnum(int value) {
            LOCK_OPERATION_MODE type;
            if (value == 0) {
                type = LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL;
            }
            else{
                type = LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE;
            }
            return type;
        }
        
    }
    public enum LOCK_HANDLE_MODE{
        LOCK_HANDLE_LEFT(0) ,
        LOCK_HANDLE_RIGHT(1) ;
        
        int intVal;
        
        private LOCK_HANDLE_MODE(int value) {
            intVal = value;
        }
        
        /**
         * Same rule: 0 gives LEFT and anything else gives RIGHT.
         */
        public static LOCK_HANDLE_MODE getEnum(int value) {
            LOCK_HANDLE_MODE type;
            if (value == 0) {
                type = LOCK_HANDLE_MODE.LOCK_HANDLE_LEFT;
            }
            else{
                type = LOCK_HANDLE_MODE.LOCK_HANDLE_RIGHT;
            }
            return type;
        }
        
    }
    public enum LOCK_HANDLE_SUPPORT{
        LOCK_HANDLE_SUPPORT_NO(0) ,
        LOCK_HANDLE_SUPPORT_YES(1) ;
        
        public int intVal;
        
        private LOCK_HANDLE_SUPPORT(int value) {
            intVal = value;
        }
        
        public static LOCK_HANDLE_SUPPORT getEnum(int value) {
            LOCK_HANDLE_SUPPORT type;
            if (value == 0) {
                type = LOCK_HANDLE_SUPPORT.LOCK_HANDLE_SUPPORT_NO;
            }
            else{
                type = LOCK_HANDLE_SUPPORT.LOCK_HANDLE_SUPPORT_YES;
            }
            return type;
        }
        
    }
    
    
    public enum LOCK_HANDLE_SOFT_MODE{
        LOCK_HANDLE_SOFT_MODE_NO(0) ,
        LOCK_HANDLE_SOFT_MODE_YES(1) ;
        
        public int intVal;
        
        private LOCK_HANDLE_SOFT_MODE(int value) {
            intVal = value;
        }
        
        public static LOCK_HANDLE_SOFT_MODE getEnum(int value) {
            LOCK_HANDLE_SOFT_MODE type;
            if (value == 0) {
                type = LOCK_HANDLE_SOFT_MODE.LOCK_HANDLE_SOFT_MODE_NO;
            }
            else{
                type = LOCK_HANDLE_SOFT_MODE.LOCK_HANDLE_SOFT_MODE_YES;
            }
            return type;
        }
        
    }
    public enum AUTO_CLOSE_MODE{
        AUTO_CLOSE_OFF(0) ,
        AUTO_CLOSE_ON(1) ;

        public int intVal;
        
        private AUTO_CLOSE_MODE(int value) {
            intVal = value;
        }
        
        public static AUTO_CLOSE_MODE getEnum(int value) {
            AUTO_CLOSE_MODE type;
            if (value == 0) {
                type = AUTO_CLOSE_MODE.AUTO_CLOSE_OFF;
            }
            else{
                type = AUTO_CLOSE_MODE.AUTO_CLOSE_ON;
            }
            return type;
        }
        
    }
    public enum AUTO_CLOSE_SUPPORT{
        AUTO_CLOSE_SUPPORT_NO(0) ,
        AUTO_CLOSE_SUPPORT_YES(1) ;
        public int intVal;
        
        
        private AUTO_CLOSE_SUPPORT(int value) {
            intVal = value;
        }
        
        public static AUTO_CLOSE_SUPPORT getEnum(int value) {
            AUTO_CLOSE_SUPPORT type;
            if (value == 0) {
                type = AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_NO;
            }
            else{
                type = AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_YES;
            }
            return type;
        }
        
    }
    public enum AUTO_CLOSE_SOFT_MODE{
        AUTO_CLOSE_SOFT_NO(0) ,
        AUTO_CLOSE_SOFT_YES(1) ;
        
        public int intVal;
        
        
        private AUTO_CLOSE_SOFT_MODE(int value) {
            intVal = value;
        }
        
        public static AUTO_CLOSE_SOFT_MODE getEnum(int value) {
            AUTO_CLOSE_SOFT_MODE type;
            if (value == 0) {
                type = AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_NO;
            }
            else{
                type = AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_YES;
            }
            return type;
        }
        
    }
    /**
     * 0x11 to 0x13 are the soft variants of 1 to 3. getEnum sends 0 and any other unlisted value
     * to VOLUME_LEVEL_NOT_SUPPORT, whose own intVal is 255.
     */
    public enum VOLUME_LEVEL_MODE{
        VOLUME_LEVEL_SILENT(1) ,
        VOLUME_LEVEL_LOW(2) ,
        VOLUME_LEVEL_HIGH(3) ,
        VOLUME_LEVEL_SILENT_SOFT(0x11),
        VOLUME_LEVEL_LOW_SOFT(0x12),
        VOLUME_LEVEL_HIGH_SOFT(0x13),
        VOLUME_LEVEL_NOT_SUPPORT(255) ;
        
        public int intVal;
        
        
        private VOLUME_LEVEL_MODE(int value) {
            intVal = value;
        }
        
        public static VOLUME_LEVEL_MODE getEnum(int value) {
            VOLUME_LEVEL_MODE type;
            switch (value) {
                case 1:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_SILENT;
                    break;
                case 2:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_LOW;
                    break;
                case 3:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_HIGH;
                    break;
                case 0x11:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_SILENT_SOFT;
                    break;
                case 0x12:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_LOW_SOFT;
                    break;
                case 0x13:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_HIGH_SOFT;
                    break;
                default:
                    type = VOLUME_LEVEL_MODE.VOLUME_LEVEL_NOT_SUPPORT;
                    break;
            }
            return type;
        }
        
    }
    public enum LANGUAGES{
        /**
         * 01 to 07 are octal literals in Java, equal to decimal 1 to 7; 08 would not compile as
         * octal, which is why the values switch to hex at 0x08.
         */
        KOREAN(01)      ,
        ENGLISH(02)     ,
        CHINESE(03)     ,
        PORTUGUESE(04)  ,
        SPANISH(05)     ,
        TAIWANESE(06)   ,
        TURKISH(07)     ,
        RUSSIAN(0x08)   ,
        FRANCE(0x09)        ,
        JAPANESE(0x0a)      ,
        HINDI(0x0B)         ,
        NO_VOICE(0xFF)      ;
        
        public int intVal;
        
        
        private LANGUAGES(int value) {
            intVal = value;
        }
        
        /**
         * Codes 1 to 11 map to the eleven named languages; 0, 0xFF and any other value give
         * NO_VOICE.
         */
        public static LANGUAGES getEnum(int value) {
            LANGUAGES type;
            switch (value) {
                case 1:
                    type = LANGUAGES.KOREAN;
                    break;
                case 2:
                    type = LANGUAGES.ENGLISH;
                    break;
                case 3:
                    type = LANGUAGES.CHINESE;
                    break;
                case 4:
                    type = LANGUAGES.PORTUGUESE;
                    break;
                case 5:
                    type = LANGUAGES.SPANISH;
                    break;
                case 6:
                    type = LANGUAGES.TAIWANESE;
                    break;
                case 7:
                    type = LANGUAGES.TURKISH;
                    break;
                case 8:
                    type = LANGUAGES.RUSSIAN;
                    break;
                case 9:
                    type = LANGUAGES.FRANCE;
                    break;
                case 10:
                    type = LANGUAGES.JAPANESE;
                    break;
                case 11:
                    type = LANGUAGES.HINDI;
                    break;
                default:
                    type = LANGUAGES.NO_VOICE;
                    break;
            }
            return type;
        }
        
    }
    public LOCK_OPERATION_MODE lockOperationMode;
    public LOCK_HANDLE_MODE lockHandleMode;
    public LOCK_HANDLE_SUPPORT lockHandleSupport;
    public LOCK_HANDLE_SOFT_MODE lockHandleSoftMode;
    public AUTO_CLOSE_MODE autoCloseMode;
    public AUTO_CLOSE_SUPPORT autoCloseSupport;
    public AUTO_CLOSE_SOFT_MODE autoCloseSoftMode;
    public VOLUME_LEVEL_MODE volumeLevel;
    
    /**
     * Built from two bytes by Languages.initWith2ByteString when parsed, or from an 11-element
     * boolean array when read from a Parcel.
     */
    public Languages languagesSupported;
    public LANGUAGES currentLanguage;
    
    public CredentialSupports credentialSupportType;
    
    
    public HexInt minPincodeCount;
    public HexInt maxPincodeCount;
    
    /**
     * Keyed by credential bit position, where 0 is the rightmost character of the
     * credential-support binary string; each value is the count byte matched to that bit.
     */
    public HashMap<Integer, Integer> counts = new HashMap<Integer,Integer>();
    /**
     * The raw hex string as received; it is also the first value written to the Parcel.
     */
    public String data;
    
    public SettingsModel()
    {
    }
    
    
    public static SettingsModel initSettingsFromStringData( String data ) throws ProtocolException
    {
        
        // Sixteen hex characters cover the eight fixed bytes read below. A null or shorter string
        // is rejected with the _B2_SUB_GET_SETTINGS event, and the message then shows the text
        // null or the short value.
        if(data == null || data.length() < 16)
        {
            throw new ProtocolException("Invalid Protocol lenght."+"["+data+"]" + " Mininum should be 8bytes." , Events._B2_SUB_GET_SETTINGS);
        }
        
        SettingsModel model = new SettingsModel();
        model.data = data;
        int i = 0, j = 0;
        
        
        String mSubString = data.substring(0, 2);
        mSubString = CommonUtils.getBinaryForStringData(mSubString, 8);
        
        // The flag byte is now an 8-character binary string. Index 7, the rightmost character,
        // holds the operation mode, and each step left holds the next flag through index 1; index
        // 0 is never read.
        model.lockOperationMode = mSubString.charAt(7)=='0'?LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL:LOCK_OPERATION_MODE.LOCK_OPERATION_ADVANCE;
        model.lockHandleMode = mSubString.charAt(6)=='0'?LOCK_HANDLE_MODE.LOCK_HANDLE_LEFT:LOCK_HANDLE_MODE.LOCK_HANDLE_RIGHT;
        model.autoCloseMode = mSubString.charAt( 5 )=='0'?AUTO_CLOSE_MODE.AUTO_CLOSE_OFF:AUTO_CLOSE_MODE.AUTO_CLOSE_ON;
        model.lockHandleSupport = mSubString.charAt(4)=='0'?LOCK_HANDLE_SUPPORT.LOCK_HANDLE_SUPPORT_NO:LOCK_HANDLE_SUPPORT.LOCK_HANDLE_SUPPORT_YES;

        model.lockHandleSoftMode = mSubString.charAt(3)=='0'?LOCK_HANDLE_SOFT_MODE.LOCK_HANDLE_SOFT_MODE_NO:LOCK_HANDLE_SOFT_MODE.LOCK_HANDLE_SOFT_MODE_YES;
        model.autoCloseSupport = mSubString.charAt(2) == '0'?AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_NO:AUTO_CLOSE_SUPPORT.AUTO_CLOSE_SUPPORT_YES;
        model.autoCloseSoftMode = mSubString.charAt(1) == '0'?AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_NO:AUTO_CLOSE_SOFT_MODE.AUTO_CLOSE_SOFT_YES;
        
        
        
        String mVolumeLevelStr = data.substring(2, 4);
        // The volume byte is converted with hexStrToInt and mapped by getEnum, so an unlisted
        // value such as 4 becomes VOLUME_LEVEL_NOT_SUPPORT.
        int mVolumeLevel  = CommonUtils.hexStrToInt(mVolumeLevelStr);
        model.volumeLevel = VOLUME_LEVEL_MODE.getEnum(mVolumeLevel);
        
        
        String mCredentialSupportStr = data.substring( 4 , 6 );
        
        model.credentialSupportType = new CredentialSupports(mCredentialSupportStr);
        
        // Binary form of the same credential byte, used only to match count bytes to set bits in
        // the loop below.
        String mCredentialSupported = CommonUtils.getBinaryForStringData(mCredentialSupportStr, 8);
        
        int mCurrentLAnguage = CommonUtils.hexStrToInt(data.substring( 6, 8 ) );
        model.currentLanguage = LANGUAGES.getEnum(mCurrentLAnguage);
        
        
        // Two bytes, four hex characters, of language flags.
        String mLangauges = data.substring( 8, 12 );
        model.languagesSupported = Languages.initWith2ByteString(mLangauges);
        
        
        String mMinMAxPassword = data.substring( 12, 14 );
        model.minPincodeCount = new HexInt(mMinMAxPassword);
        
        mMinMAxPassword = data.substring( 14, 16 );
        model.maxPincodeCount = HexInt.initHexIntFromHexString(mMinMAxPassword);
        
        // Everything after the fixed header is count bytes, read two characters at a time; an
        // odd-length tail makes the last substring throw StringIndexOutOfBoundsException.
        String mPincodeCount = data.substring(16);
        j  = 7;
        int key = 0;
        
        // Each count byte belongs to the next supported credential bit; without a match the previous key is reused
        for(i=0; i < mPincodeCount.length() ; i += 2 )
        {
            
            String mSub = mPincodeCount.substring(i , i+2);
            Integer hexInt = CommonUtils.hexStrToInt(mSub);
            // The search starts at j and moves left to the next '1'; key is that bit's distance
            // from the right end. With binary 00000101 and tail 0A03, the first byte finds index 7
            // and is stored under key 0, and j drops to 6. The second byte skips index 6, finds
            // index 5 and is stored under key 2.
            for( int k = j; k >= 0; k-- )
            {
                if( mCredentialSupported.charAt(k) == '1')
                {
                    key = 7 - k;
                    j = k;
                    break;
                }
            }
            model.counts.put(key,hexInt);
            // Stepping j past the matched bit keeps the same bit from being matched twice; once j
            // is below 0 the search loop does not run.
            --j;
        }
        
        
        
        return model;
    }
    
    @Override
    public String toString() {
        return "SettingsModel [data=" + data
                + ", lockOperationMode=" + lockOperationMode
                + ", lockHandleMode=" + lockHandleMode
                + ", lockHandleSupport=" + lockHandleSupport
                + ", lockHandleSoftMode=" + lockHandleSoftMode
                + ", autoCloseMode=" + autoCloseMode
                + ", autoCloseSupport=" + autoCloseSupport
                + ", autoCloseSoftMode=" + autoCloseSoftMode
                + ", volumeLevel=" + volumeLevel
                + ", credentialSupportType=" + credentialSupportType
                + ", languagesSupported=" + languagesSupported
                + ", currentLanguage=" + currentLanguage
                + ", minPincodeCount=" + minPincodeCount
                + ", maxPincodeCount=" + maxPincodeCount
                + ", counts=" + counts
                + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every enum and HexInt field is dereferenced here, so the model must have all of them
        // set. The order of writes is what the Parcel constructor reads back.
        // credentialSupportType and counts are not written.
        dest.writeString(data);
        dest.writeInt(lockOperationMode.intVal);
        dest.writeInt(lockHandleMode.intVal);
        dest.writeInt(lockHandleSupport.intVal);
        dest.writeInt(lockHandleSoftMode.intVal);
        dest.writeInt(autoCloseMode.intVal);
        dest.writeInt(autoCloseSupport.intVal);
        dest.writeInt(autoCloseSoftMode.intVal);
        dest.writeInt(volumeLevel.intVal);
        dest.writeInt(currentLanguage.intVal);
        dest.writeInt(minPincodeCount.intVal);
        dest.writeInt(maxPincodeCount.intVal);
        // Written last; the reader allocates exactly eleven entries, and Parcel.readBooleanArray
        // needs the written length to match.
        dest.writeBooleanArray(languagesSupported.getBooleanArray());
    }
    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SettingsModel> CREATOR = new Parcelable.Creator<SettingsModel>() {
        
        @Override
        public SettingsModel createFromParcel( Parcel source )
        {
            return new SettingsModel( source );
        }
        
        @Override
        public SettingsModel[] newArray( int size ) {
            return new SettingsModel[size];
        }
    };

    public SettingsModel( Parcel source ) {
     // Reconstruct from the Parcel
        data = source.readString();
        lockOperationMode = LOCK_OPERATION_MODE.getEnum(source.readInt());
        lockHandleMode = LOCK_HANDLE_MODE.getEnum(source.readInt());
        lockHandleSupport = LOCK_HANDLE_SUPPORT.getEnum(source.readInt());
        lockHandleSoftMode = LOCK_HANDLE_SOFT_MODE.getEnum(source.readInt());
        autoCloseMode = AUTO_CLOSE_MODE.getEnum(source.readInt());
        autoCloseSupport = AUTO_CLOSE_SUPPORT.getEnum(source.readInt());
        autoCloseSoftMode = AUTO_CLOSE_SOFT_MODE.getEnum(source.readInt());
        volumeLevel = VOLUME_LEVEL_MODE.getEnum(source.readInt());
        currentLanguage = LANGUAGES.getEnum(source.readInt());
        // The pin values are rebuilt from their stored intVal through the HexInt int constructor,
        // not from hex text.
        minPincodeCount = new HexInt(source.readInt());
        maxPincodeCount = new HexInt(source.readInt());
        
        boolean[] languageArray = new boolean[11];
        source.readBooleanArray( languageArray );
        languagesSupported = Languages.initLanguagesFromBooleanArray(languageArray);
    }
    
}
