/*
 * Button that replaces its typeface with a bundled font chosen by the device language, keeping the
 * bold weight when the XML style made it bold.
 */
package com.alneza.blen.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Locale;

public class BLENButton extends Button {	
		
	/**
	 * Buttons created in code skip the font swap and keep the platform typeface.
	 */
	public BLENButton(Context context) {
		super(context);
	}

	public BLENButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Exact match on the language code: "ko" picks the Nanum fonts, and every other language,
		// Chinese included, gets Helvetica.
		String locale = Locale.getDefault().getLanguage();
		// Boldness is read from the typeface the superclass set from XML, so it must be checked
		// before setTypeface replaces it.
		boolean isBold = getTypeface() ==null ? false : getTypeface().isBold();
		
		Typeface t = null;
		if(locale.equalsIgnoreCase("ko")) {
			if(isBold){
				t = Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothicBold.ttf");
			}else{
				t = Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothic.ttf");	
			}
			
		} else {
			if(isBold){
				t = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Bold.ttf");	

			} else {
				t = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Normal.ttf");	
			}
			
		}
		setTypeface(t);
		
	}
}
