/*
 * The first page of the registration wizard. It inflates its layout and moves the activity to the
 * next page when the user taps anywhere on the root layout.
 */
package com.alneza.blen.activities.reg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alneza.blen.R;

public class FragementReg1 extends Fragment {
	private RelativeLayout reg1Layout;
	/**
	 * The pager adapter must set this before the first tap, because the click handler calls it
	 * directly.
	 */
	public ActivityRegistrationMain regMain;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragement_reg1, container, false);
		reg1Layout = (RelativeLayout) rootView.findViewById(R.id.reg1Layout);
		// Tapping anywhere on the screen moves to the next page
		reg1Layout.setOnClickListener(clickEvent);
		return rootView;
	}
	
	private View.OnClickListener clickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			regMain.moveToNextPage();
		}
	};

}
