/*
 * The lock-name entry page of the registration wizard. Every edit copies the trimmed text into the
 * activity's lockName, which the activity checks before leaving page 2. Both the keyboard action
 * key and the hide button save the name and advance when it is non-empty, or show the missing-name
 * alert when it is empty. The hide button also closes the soft keyboard.
 */
package com.alneza.blen.activities.reg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alneza.blen.R;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;

public class FragementReg2 extends Fragment {
	/**
	 * Set by the pager adapter; only the text watcher allows for it being null.
	 */
	public ActivityRegistrationMain regMain;
	private EditText textLockName;
	private Button hideButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragement_reg2, container, false);
		
		textLockName = (EditText) rootView.findViewById(R.id.textLockName);
		hideButton = (Button) rootView.findViewById(R.id.hideButton);
		textLockName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (regMain != null) {
					// Cleared first so the name ends up empty whenever the text can't be read.
					regMain.lockName = "";
					if (textLockName != null && textLockName.getText() != null) {
						regMain.lockName = textLockName.getText().toString().trim();
						ILog.d("Name Changed "+regMain.lockName);
					}
				}
			}
			private boolean isValidWord(String str) {
				if (str.matches("[A-Za-z]")) {
				    return true;
				} else {
					return false;
				}
			}
		});
		
		textLockName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Any of these four keyboard actions counts as confirming the name.
		        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
		        	if (textLockName.getText().toString().trim().length() > 0) {
		        		regMain.lockName = textLockName.getText().toString().trim();
		        		regMain.moveToNextPage();
		        	} else {
		        	   DialogManager.showOKDialog(regMain, R.string.alert_title_alert, R.string.script_6_4);
	               }
		        }
		        // Returning false leaves the event unconsumed, so the default handling for the
		        // action still runs.
		        return false;
		    }

		});
		hideButton.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Saves the name on press, so it is current before the click arrives.
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(textLockName.getWindowToken(), 0);
		            regMain.lockName = textLockName.getText().toString().trim();
		        }
		        // Because the touch is not consumed, the click listener below still fires.
		        return false;
		    }
		});
		
		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(textLockName.getWindowToken(), 0);
	            	// Input of only whitespace trims to empty and gets the alert; "  ab " is saved
	            	// as "ab".
	            	if (textLockName.getText().toString().trim().length() > 0) {
	            		regMain.lockName = textLockName.getText().toString().trim();
	            		regMain.moveToNextPage();
	            	} else {
	            	   DialogManager.showOKDialog(regMain, R.string.alert_title_alert, R.string.script_6_4);
	               }
			}
		});
		return rootView;
	}

}
