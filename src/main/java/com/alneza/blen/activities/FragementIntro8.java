/*
 * Builds the final intro page: it inflates its layout, wires a shop button that opens a web page
 * and a phone button that places a call. It hides both buttons unless the build's release product
 * is one particular ReleaseProduct value. The call needs the CALL_PHONE runtime permission on API
 * 23 and above; checkPhoneCallPermission reports it and requestPhoneCallPermission asks for it.
 */
package com.alneza.blen.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alneza.blen.Define;
import com.alneza.blen.R;

public class FragementIntro8 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragement_intro8, container, false);
		
		Button buttonShop = (Button)v.findViewById(R.id.buttonShop);
		buttonShop.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://item.gmarket.co.kr/Item?goodscode=1461879618"));
				startActivity(intent);				
			}
			
		});
		
		Button buttonPhone = (Button)v.findViewById(R.id.buttonPhone);
		buttonPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Without the permission a tap only asks for it and returns; after a grant the
				// user must tap again to place the call.
				if(!checkPhoneCallPermission()) {
					requestPhoneCallPermission();
					return;
				}
					
				Intent intent = new Intent(Intent.ACTION_CALL, 
						Uri.parse("tel:0212345678"));
				startActivity(intent);
				
			}
			
		});
		
		// Shop and phone buttons are only shown for Elvimex products
		if(Define.RELEASE_PRODUCT != Define.ReleaseProduct.ELVIMEX) {
			buttonPhone.setVisibility(View.GONE);
			buttonShop.setVisibility(View.GONE);
		}
		
		ImageView image = (ImageView)v.findViewById(R.id.imageFinal);
		image.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});
	
		return v;
	}

	
	/**
	 * Asks through the host activity with request code 123, so the result goes to the activity,
	 * not this fragment; below API 23 nothing is requested because permissions are granted at
	 * install.
	 */
	public void requestPhoneCallPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
	        String[] strPermission = new String[] {
	        		Manifest.permission.CALL_PHONE
	        };
	        int requestCode = 123;
	        ActivityCompat.requestPermissions(getActivity(), strPermission, requestCode);
		}
	}
	public boolean checkPhoneCallPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
			int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
			return result == PackageManager.PERMISSION_GRANTED ? true : false;  
		}
		// Below API 23 runtime permissions do not exist, so the check always passes.
		return true;
	}
}
