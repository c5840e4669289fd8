/*
 * Supplies intro page 5 by inflating the fragement_intro5 layout without attaching it, since the
 * ViewPager adds the view itself; it keeps no state.
 */
package com.alneza.blen.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.blen.R;

public class FragementIntro5 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragement_intro5, container, false);
		return v;
	}
	
}
