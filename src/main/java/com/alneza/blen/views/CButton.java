/*
 * Button whose background comes from two drawable resources named in XML attributes, switching
 * between a normal and a pressed image by state, with a language-based font like BLENButton. The
 * attribute-set constructor reads normalImg, pressedImg and selected, loads both drawables, builds
 * a StateListDrawable, then picks the font. resetImage rebuilds the background after the setters
 * change the image ids, and setEnabled swaps in a single plain image.
 */
package com.alneza.blen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.alneza.blen.R;

import java.util.Locale;

public class CButton extends Button {
/**
 * Loaded from normalImg and pressedImg and reused by setEnabled, so they stay null when only the
 * one- or three-argument constructor ran.
 */
private Drawable nor,press;

    public int pressedImg;
    public int normalImg;
    /**
     * Set by the first setOnClickListener call; while it stays true, later calls are ignored.
     */
    public boolean onProcess;

	
	
	public int getPressedImg() {
		return pressedImg;
	}

	public void setPressedImg(int pressedImg) {
		this.pressedImg = pressedImg;
    }

    public int getNormalImg() {
		return normalImg;
	}

	public void setNormalImg(int normalImg) {
		this.normalImg = normalImg;
	}



	public CButton(Context context) {
		super(context);
	}
	

    public CButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }


	public CButton(Context context, AttributeSet attrs) {
		super(context, attrs);
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CButton);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.CButton_normalImg:
                    setNormalImg(a.getResourceId(attr, 0));
                    break;
                case R.styleable.CButton_pressedImg:
                	setPressedImg(a.getResourceId(attr, 0));
                    break;
                case R.styleable.CButton_selected:
                	setSelected(a.getBoolean(attr, false));
                	break;

            }
        }
        // Both image attributes must be present in XML, because a missing one leaves resource id
        // 0, which getDrawable cannot resolve.
        nor = getResources().getDrawable(getNormalImg(), null);
        press = getResources().getDrawable(getPressedImg(), null);

        setStateImageDrawables(press,nor);
        a.recycle();
        
        String locale = Locale.getDefault().getLanguage();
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

    /**
     * Call after setNormalImg or setPressedImg, because the setters only store the id and do not
     * refresh the background.
     */
    public void resetImage(){
        nor = getResources().getDrawable(getNormalImg(), null);
        press = getResources().getDrawable(getPressedImg(), null);

        setStateImageDrawables(press,nor);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if(enabled)
            setBackground(nor);
        else
            setBackground(press);

    }
    /**
     * StateListDrawable uses the first entry whose states all match, so order matters. Without
     * window focus the button is always normal. Pressed or selected gives the pressed image
     * whether checked or not, and focus gives it only when checked. For example, a pressed,
     * unchecked, window-focused button matches the fourth entry.
     */
    public void setStateImageDrawables(Drawable drawPressed, Drawable drawNormal) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_window_focused}, drawNormal);
        stateList.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_window_focused}, drawNormal);
        stateList.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, drawPressed);
        stateList.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, drawPressed);
        stateList.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_selected}, drawPressed);
        stateList.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_selected}, drawPressed);
        stateList.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, drawPressed);
        stateList.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused}, drawNormal);
        stateList.addState(new int[]{android.R.attr.state_checked}, drawPressed);
        stateList.addState(new int[]{-android.R.attr.state_checked}, drawNormal);
        this.setBackground(stateList);
    }
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Only the first listener is installed, and later calls return early, including a call
		// with null meant to clear it.
		if(onProcess)
			return;
		else
			onProcess = true;
		super.setOnClickListener(l);
	}


}
