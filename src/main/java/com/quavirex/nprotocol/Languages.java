/*
 * Unpacks a 16-bit language mask into eleven flags and converts the flags to and from a boolean
 * array. initWith2ByteString reads binary text from CommonUtils.getBinaryForStringData: korean is
 * the last of the 16 characters and each following language sits one character to its left, while
 * characters 0 to 4 are ignored. getBooleanArray and initLanguagesFromBooleanArray use the same
 * index order, korean at 0 through hindi at 10, so either one undoes the other.
 */
package com.quavirex.nprotocol;

public class Languages
{
	public boolean hindi;
	public boolean japanese;
	public boolean frensh;
	public boolean russian;
	public boolean turkish;
	public boolean taiwanese;
	public boolean spanish;
	public boolean portuguese;
	public boolean chinese;
	public boolean english;
	public boolean korean;
	
	
	public static Languages initWith2ByteString(String languagesStr)
	{
		Languages languages = new Languages();
		
		// charAt goes up to index 15, so this text must have at least 16 characters.
		String bin = CommonUtils.getBinaryForStringData(languagesStr, 16);
		
		languages.korean = bin.charAt(15) == '1';
		languages.english = bin.charAt(14) == '1';
		languages.chinese = bin.charAt(13) == '1';
		languages.portuguese = bin.charAt(12) == '1';
		languages.spanish = bin.charAt(11) == '1';
		languages.taiwanese = bin.charAt(10) == '1';
		languages.turkish = bin.charAt(9) == '1';
		languages.russian = bin.charAt(8) == '1';
		languages.frensh = bin.charAt(7) == '1';
		languages.japanese = bin.charAt(6) == '1';
		languages.hindi = bin.charAt(5) == '1';
		
		return languages;
	}
	
	@Override
	public String toString()
	{
		return "Languages [korean=" + korean + ", english=" + english + ", chinese=" + chinese +
						", portuguese=" + portuguese + ", spanish=" + spanish + ", taiwanese=" + taiwanese +
						", turkish=" + turkish + ", russian=" + russian + ", frensh=" + frensh + ", japanese=" + japanese +
						", hindi=" + hindi + "]";
	}
	
	public boolean[] getBooleanArray()
    {
	    // Index order matches initLanguagesFromBooleanArray and the order in toString.
	    boolean[] temp = new boolean[11];
	    
	    temp[0] = korean;
	    temp[1] = english;
	    temp[2] = chinese;
	    temp[3] = portuguese;
	    temp[4] = spanish;
	    temp[5] = taiwanese;
	    temp[6] = turkish;
	    temp[7] = russian;
	    temp[8] = frensh;
	    temp[9] = japanese;
	    temp[10] = hindi;
	    
	    return temp;
    }
	
	public static Languages initLanguagesFromBooleanArray(boolean[] languagesBools)
	{
	    Languages temp = new Languages();
	    
	    // The array needs at least 11 entries; any beyond index 10 are ignored.
	    temp.korean = languagesBools[0];
	    temp.english = languagesBools[1];
	    temp.chinese = languagesBools[2];
	    temp.portuguese = languagesBools[3];
	    temp.spanish = languagesBools[4];
	    temp.taiwanese = languagesBools[5];
	    temp.turkish = languagesBools[6];
	    temp.russian = languagesBools[7];
	    temp.frensh = languagesBools[8];
	    temp.japanese = languagesBools[9];
	    temp.hindi = languagesBools[10];
	    
	    return temp;
	}
}
