package com.alneza.blen.activities.reg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.Location;
import com.alneza.blen.utils.ILog;

/**
 * Location page. The phone's position becomes regMain.location, the centre of the key's
 * geofence with the default radius. The newest last known fix of any provider is taken at once;
 * without one, updates are asked from every provider (also disabled ones, which answer once they
 * are turned on) until the first fix arrives. Nothing is asked without location permission.
 */
public class FragementReg7 extends Fragment {
	public ActivityRegistrationMain regMain;
	private LocationManager locationManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragement_reg7, container, false);
		locationManager = (LocationManager) regMain.getSystemService(Context.LOCATION_SERVICE);
		requestLocation();
		return rootView;
	}

	@SuppressLint("MissingPermission")
	private void requestLocation() {
		if (!regMain.checkLocationPermission()) {
			return;
		}
		android.location.Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			android.location.Location last = locationManager.getLastKnownLocation(provider);
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
		}
		if (newest != null) {
			setLocation(newest);
			return;
		}
		for (String provider : locationManager.getAllProviders()) {
			locationManager.requestLocationUpdates(provider, 0, 0, listener);
		}
	}

	private void setLocation(android.location.Location fix) {
		regMain.location = new Location(String.valueOf(fix.getLatitude()), String.valueOf(fix.getLongitude()), Define.RADIUS);
		ILog.d("Registration location : " + regMain.location);
	}

	private LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(android.location.Location location) {
			setLocation(location);
			locationManager.removeUpdates(listener);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		locationManager.removeUpdates(listener);
	}

}
