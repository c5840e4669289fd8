/*
 * Decodes a hex response into a credential type, a slot limit and a list of one-character bit
 * strings, one per slot. initWithData picks the format from the first character. A leading A, in
 * either case, goes to initWithDataForIndexing, which reads a paged header and appends to the
 * slots the object already holds, so passing the same object for each page builds one list. Any
 * other lead reads a single-page bitmap and replaces the slot list.
 */
package com.quavirex.nprotocol;

import android.util.Log;

import java.util.ArrayList;

public class OccupiedSlots {
    public NProtocolEnums.CredentialsType type;
    public HexInt            maxSlot;
    public ArrayList<String> slots;
    /**
     * totalCount and currentIndex are set only by the paged format; gotCount is set only by the
     * single-page format.
     */
    public int totalCount;
    public int currentIndex;
    public int gotCount;
    
    public static OccupiedSlots initWithData( OccupiedSlots object , String data )
    {
        // A null object gets a fresh instance with an empty list, so a caller can start a paged
        // sequence by passing null.
        if (object == null) {
            object = new OccupiedSlots();
            object.slots = new ArrayList<String>();
        }
        
        String firstByte = data.substring(0, 2);
        if (firstByte.toUpperCase().startsWith("A"))
        {
            object = OccupiedSlots.initWithDataForIndexing( data , object );
        } else {
            object.type     = NProtocolEnums.CredentialsType.getCredentialsType( data.substring(0, 2) );
            object.maxSlot  = HexInt.initHexIntFromHexString( data.substring(2,4) );
            data = data.substring(4);
            
               int count = object.maxSlot.intVal;
            object.gotCount = count;
            // The bitmap hex is turned into a binary string with count passed as the width. The
            // loop below walks that string from the right, so slot 0 takes the rightmost digit: a
            // string 0101 gives slots [1, 0, 1, 0].
            data = CommonUtils.getBinaryForLongVal(CommonUtils.hexStrToLong(data),count);
               int i = data.length() - 1;
            object.slots = new ArrayList<String>();
            for(int index = 0;index < count; index++)
            {
                object.slots.add(index, data.substring(i, i+1));
                --i;
            }
        }
        
        
        return object;
    }
    
    public static OccupiedSlots initWithDataForIndexing( String data , OccupiedSlots object )
    {
        if (object == null) {
            object = new OccupiedSlots();
            object.slots = new ArrayList<String>();
        }
        // totalCount comes only from the second hex character of the first byte; for A3 the
        // substring is 3, because the A marks the paged format.
        object.totalCount = HexInt.initHexIntFromHexString(data.substring(0, 2).substring(1)).intVal;
        object.currentIndex  = HexInt.initHexIntFromHexString(data.substring(2, 4)).intVal;
        object.type = NProtocolEnums.CredentialsType.getCredentialsType(data.substring(4, 6));
        object.maxSlot = HexInt.initHexIntFromHexString(data.substring(6, 8));
        HexInt pageSlotCount = HexInt.initHexIntFromHexString(data.substring(8, 10));
        
        data = data.substring(10);
        String dataString = "";
        // Each full byte after the ten-character header expands to eight binary digits; integer
        // division drops an odd trailing character.
        for(int i=0; i < data.length()/2 ; i++ )
        {
            long byteValue = CommonUtils.hexStrToLong(data.substring(i*2, i*2+2));
            dataString += CommonUtils.getBinaryForLongVal(byteValue, 8);
        }
        Log.d("YALE", "Binary "+dataString);
        
        int i = dataString.length() - 1;
            Log.d("YALE", "Slot Before update" + object.toString());

        // Upper bound is fixed before appending, since the list grows inside the loop
        int slotCount = Math.max(0, Math.min(pageSlotCount.intVal, dataString.length()));
        int end = object.slots.size() + slotCount;
        // Bits are taken from the right end of the whole binary string, so the last byte's
        // rightmost digit becomes the first appended slot. With 8 slots already held and
        // pageSlotCount 4, indices 8 to 11 are filled.
        for(int index = object.slots.size(); index < end ; index++)
        {
            object.slots.add(index, dataString.substring(i, i+1));
            --i;
        }
        Log.d("YALE", "Slot after udpate" + object.toString());

        return object;
    }
    
    @Override
    public String toString() {
        return "OccupiedSlots{"
                + "type="
                + (type==null ? "null" : type)
                + ", maxSlot="
                + (maxSlot==null ? "null" : maxSlot.hexVal)
                + ", slots="
                + (slots==null ? "Null" : slots.toString())
                + "}";
    }

    public String getSlots() {
        return slots.toString();
    }

}
