/*
 * EditText that, when inflated from XML, applies a bundled font chosen by device language.
 */
package com.alneza.blen.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Locale;

public class BLENEditText extends EditText {	
		
	public BLENEditText(Context context) {
		super(context);
	}

	public BLENEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String locale = Locale.getDefault().getLanguage();
		// Chinese locales keep the platform font. Any language code containing "ko" gets Nanum and
		// all others get Helvetica, always the regular weight.
		if(locale.toLowerCase().contains("zh")) return;
		if(locale.toLowerCase().contains("ko")) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothic.ttf"));
		} else {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica-Normal.ttf"));
		}
	}
	

	
	
}
