package com.alneza.blen.activities.reg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.blen.R;

/**
 * Second guide page before the lock is put in registration mode. Nothing to set here.
 */
public class FragementReg5 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragement_reg5, container, false);
		return rootView;
	}

}
