/*
 * Wraps hex text and converts it to a small int, to ASCII characters or to bytes.
 */
package com.quavirex.nprotocol;

public class HexString 
{
	public int intVal;
	public String stringVal;
	
	public HexString(String hexStr)
 	{
		this.stringVal = hexStr;
		
		if(stringVal != null && !stringVal.isEmpty())
		{
			// intVal is parsed only for up to seven characters (length/2 at most 3), so "0102"
			// gives 258. Longer text, null and empty leave it 0.
			if(this.stringVal.length()/2 <= 3)
	    		this.intVal = Integer.parseInt(this.stringVal, 16);
		}
 	}
		
	@Override
	public String toString()
	{
		return stringVal;
	}
	
	public String asciiStringValue()
    {
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < stringVal.length(); i+=2)
        {
            String str = stringVal.substring(i, i+2);
            // Each two-character pair becomes one char; "4869" gives "Hi".
            sb.append((char)Integer.parseInt(str, 16));
        }
        
        return sb.toString();
    }
	
	public byte[] toByteArray()
	{
		int len = stringVal.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2)
	    {
	        data[i / 2] = (byte) ((Character.digit(stringVal.charAt(i), 16) << 4) + Character.digit(stringVal.charAt(i+1), 16));
	    }
	    return data;
	}
}
