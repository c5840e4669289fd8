/*
 * Bold label in the title colour with a fixed 40 px text size.
 */
package com.alneza.blen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.alneza.blen.R;

@SuppressLint("ResourceAsColor") public class LabelTextViewHD extends TextView {
	
	
	public LabelTextViewHD(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setTextColor(getResources().getColor(R.color.ntitlelabelColor));
		
		setTextSize(TypedValue.COMPLEX_UNIT_PX,40);
		setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Dropping font padding and using -5 px top and bottom padding pulls the glyphs closer to
		// neighbouring views.
		setIncludeFontPadding(false);
		setPadding(0, -5, 0, -5);

	}

}
