/*
 * Chooses the geofence backend for a context. GeofenceManager is returned when
 * GoogleApiAvailability reports SUCCESS, and BaiduGeofenceManager is returned for any other result
 * code, such as missing or outdated Play Services. The check runs again on every call and logs its
 * outcome.
 */
package com.elvimex.geofence;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GeofenceManagerSelector implements IGeofenceManagerSelector{

    private static final String TAG = "GeofenceManagerSelector";

    @Override
    public ParentGeofenceManager getGeofenceManager(Context context) {
        if (isGooglePlayServicesAvailable(context)) {
            return new GeofenceManager(context);
        } else {
            return new BaiduGeofenceManager(context);
        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "isGooglePlayServicesAvailable(), false");
            return false;
        }
        Log.i(TAG, "isGooglePlayServicesAvailable(), true");
        return true;
    }

}
