/*
 * Parses one hex trace record into an event, a two-byte status, an operation mode and a timestamp
 * string, and keeps the raw text in data. Three factories cover three field layouts.
 * initTraceModelWithData puts the event byte first, and initTraceModelForOldModule puts the mode
 * byte first. initTraceModelForPush reuses the first factory and then replaces the timestamp.
 */
package com.quavirex.nprotocol;

public class TraceModel {
    final public static int _AA_ADVANCE = 0xaa;
    final public static int _BB_NORMAL = 0xbb;
    
    public Events eventType;
    public HexInt twoByteData;
    public String date;
    public HexInt operationMode;
    public String data;
    
    public static TraceModel initTraceModelWithData( String data )
    {
        TraceModel model = new TraceModel();
        // Layout: event at 0-2, status at 2-6, mode at 6-8 and timestamp from 8; the date steps
        // below need at least 18 characters or substring throws.
        String mEvent = data.substring(0, 2);
        String mStatus = data.substring( 2 , 6 );
        
        String mOperationMode = data.substring(6,8);
        String mDate = data.substring( 8 );
        
        model.eventType     = Events.getEventType(mEvent);
        model.twoByteData   = HexInt.initHexIntFromHexString(mStatus);
        model.operationMode = HexInt.initHexIntFromHexString(mOperationMode);
        // The five two-character pieces are consecutive, so the result is 20 followed by
        // characters 8 to 18 of data; anything past that is ignored.
        model.date          = "20"+mDate.substring(0, 2);
        model.date = model.date +mDate.substring(2,4);
        model.date = model.date +mDate.substring(4,6);
        model.date = model.date +mDate.substring(6,8);
        model.date = model.date +mDate.substring(8,10);
        model.data = data;
        return model;
    }

    public static TraceModel initTraceModelForOldModule( String data ){
        
        TraceModel model = new TraceModel();
        String mOperationMode = data.substring( 0 , 2 );
        String mEvent = data.substring( 2 , 4 );
        String mStatus = data.substring( 4 , 8 );    //2 bytes actually.
        

        // The timestamp starts at the same offset as in the other layout, so the same 18-character
        // minimum applies.
        String mDate = data.substring( 8 );
        
        model.eventType = Events.getEventType(mEvent);
        model.twoByteData = HexInt.initHexIntFromHexString(mStatus);
        model.operationMode = HexInt.initHexIntFromHexString(mOperationMode);
        model.date = "20"+mDate.substring(0, 2);
        model.date = model.date +mDate.substring(2,4);
        model.date = model.date +mDate.substring(4,6);
        model.date = model.date +mDate.substring(6,8);
        model.date = model.date +mDate.substring(8,10);
        model.data = data;
        
        return model;
    }
    public static TraceModel initTraceModelForPush( String data )
    {
        TraceModel model = TraceModel.initTraceModelWithData(data);
        // Here date holds everything from index 8 without the 20 prefix, unlike the other
        // factories. For the bridge notification event it instead starts at index 6, the mode
        // byte, and spans twelve characters, which the 18-character minimum already guarantees.
        String mDate = data.substring( 8 );
        model.date = mDate;
        if(model.eventType == Events._AD_BRIDGE_NOTIFICATION_EVENT)
        {
            model.date = data.substring(6, 18);
        }
        return model;
    }

    @Override
    public String toString() {
        return "\nTraceModel{"
                + ", eventType="
                + eventType + ", twoByteData="
                + twoByteData + " operationMode="
                + operationMode + ", date='" + date
                + '\'' + '}';
    }
    
}
