package com.alneza.blen.activities.reg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alneza.blen.R;

/**
 * Asks the user to put the lock in registration mode; a tap anywhere then moves on to the last
 * page, where the Bluetooth registration starts. regMain must be set before any tap.
 */
public class FragementReg6 extends Fragment {
	private RelativeLayout reg6Layout;
	public ActivityRegistrationMain regMain;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragement_reg6, container, false);
		reg6Layout = (RelativeLayout) rootView.findViewById(R.id.reg6Layout);
		reg6Layout.setOnClickListener(clickEvent);
		return rootView;
	}
	
	private View.OnClickListener clickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			regMain.moveToNextPage();
		}
	};

}
