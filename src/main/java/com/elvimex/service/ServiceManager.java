/*
 * Starts the Baidu geofence service only when Google Play services are reported unavailable;
 * otherwise startService does nothing.
 */
package com.elvimex.service;

import android.content.Context;

import com.elvimex.geofence.BaiduGeofenceService;
import com.elvimex.geofence.GeofenceManagerSelector;

public class ServiceManager {
    public static void startService(Context context){

        if( ! GeofenceManagerSelector.isGooglePlayServicesAvailable(context)){
                BaiduGeofenceService.startService(context);
        }
    }
}
