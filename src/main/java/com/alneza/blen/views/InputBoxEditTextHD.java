/*
 * EditText styled entirely in code like InputBoxEditText, but with smaller raw-pixel values: 40 px
 * text and 20 px left padding.
 */
package com.alneza.blen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import com.alneza.blen.R;

@SuppressLint("ResourceAsColor") public class InputBoxEditTextHD extends EditText {
	

	
	
	public InputBoxEditTextHD(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		setGravity(Gravity.CENTER_VERTICAL);
		setTextColor(getResources().getColor(R.color.ntitlelabelColor));
		setHintTextColor(getResources().getColor(R.color.ntexthintcolor));
		
		setSingleLine();
		// COMPLEX_UNIT_PX skips sp scaling, so neither screen density nor the user's font-size
		// setting changes the size.
		setTextSize(TypedValue.COMPLEX_UNIT_PX,40);
		setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		setPadding(20, 0, 0, 0);

	} 

}
