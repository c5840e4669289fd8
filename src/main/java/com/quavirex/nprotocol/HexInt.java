/*
 * Pairs a number with its hex text, padded with a leading zero to an even length so the text
 * always fills whole bytes. String input keeps its case and is parsed with Integer.parseInt. Int
 * input gets lower-case text from Integer.toHexString. The long factory sets longValue and hexVal
 * but leaves intVal at 0.
 */
package com.quavirex.nprotocol;

public class HexInt 
{
	public int intVal;
	public long longValue;
	public String hexVal;
	
	public HexInt()
	{}
	
	public HexInt(String hexStr)
	{
		this.hexVal = hexStr;
    	// Throws NumberFormatException on non-hex text or on values above 7FFFFFFF; "A" gives
    	// intVal 10 and hexVal "0A".
    	this.intVal = Integer.parseInt(hexVal, 16); 
    	if(this.hexVal.length() %2 == 1)
    		this.hexVal = "0"+this.hexVal;
	}
	
	public HexInt(int value)
	{
		this.intVal = value;
    	// Negative values come out as eight characters of two's complement, so -1 gives
    	// "ffffffff".
    	this.hexVal = Integer.toHexString(this.intVal);
    	if(this.hexVal.length() %2 == 1)
    		this.hexVal = "0"+this.hexVal;
	}
	
	//Int value가 있는 경우
	public static HexInt initHexIntFromInt(int value)
    {
		HexInt temp = new HexInt();
		
		temp.intVal = value;
    	temp.hexVal = Integer.toHexString(temp.intVal);
    	if(temp.hexVal.length() %2 == 1)
    		temp.hexVal = "0"+temp.hexVal;
    	
    	return temp;
    }
	
	//Long value가 있는 경우
	public static HexInt initHexIntFromLong(long value)
	{
		HexInt temp = new HexInt();
		
		temp.longValue = value;
		temp.hexVal = Long.toHexString(temp.longValue);
		// Same padding: 300 gives "12c", then "012c".
		if(temp.hexVal.length() %2 == 1)
			temp.hexVal = "0"+temp.hexVal;
		
		return temp;
	}
	
	public static HexInt initHexIntFromHexString(String hexStr)
	{
		HexInt temp = new HexInt();
		
		temp.hexVal = hexStr;
    	temp.intVal = Integer.parseInt(temp.hexVal, 16); 
		if(temp.hexVal.length() %2 == 1)
    		temp.hexVal = "0"+temp.hexVal;
    	    		
		return temp;
	}
	
	@Override
	public String toString()
	{
		return hexVal;
	}
}
