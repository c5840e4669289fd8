/*
 * Registers Google Play Services geofences for every key in allKeys: two concentric circles per
 * key at its stored coordinates, with radii Define.RADIUS and Define.RADIUS_1K. onStart builds and
 * connects one GoogleApiClient, and its onConnected callback runs startGeofence. addGeofence
 * clears the ids of the current keys before adding the new request with a PendingIntent that
 * starts GeofenceTransitionService. allKeys must be set before the client connects, because
 * startGeofence and removeAllGeofence iterate it directly. Remove and add calls do nothing while
 * googleApiClient is null, that is, before onStart.
 */
package com.elvimex.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.alneza.blen.Define;
import com.alneza.blen.activities.main.GeofenceTransitionService;
import com.alneza.blen.database.KeyModel;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager extends ParentGeofenceManager {

    private final static String TAG="ELVIMEX-GEOF";
    private final static boolean mShowLog=false;

    /**
     * Created lazily in createGoogleApi and never replaced, so repeated onStart calls reuse this
     * one client.
     */
    private GoogleApiClient googleApiClient;
    private ArrayList<Geofence> mGeofences;
    /**
     * With the GeofenceTransitionService intent, this code identifies the PendingIntent.
     * FLAG_UPDATE_CURRENT reuses an existing matching one and refreshes its extras.
     */
    private static final int GEOFENCE_REQ_CODE = 0;
    private PendingIntent geoFencePendingIntent;

    public GeofenceManager(Context context){
        super(context);
        mContext=context;
    }

    @Override
    public void onStart() {
        super.onStart();
        printLog("onStart GeofenceManager");
        createGoogleApi();
    }

    // Create Google Api Client instance
    private void createGoogleApi() {
        // The null check means connect is issued once, on the first onStart only.
        if(googleApiClient==null) {
            googleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(mClientConnectionCallback)
                    .addOnConnectionFailedListener(mClientConnectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        }
    }

    @Override
    public void removeAllGeofence(){
        List<String> geofenceIdList=new ArrayList<String>();
        for(KeyModel key: allKeys) {
            // Ids must match those built in startGeofence. For example, module_bdaddr AA and
            // lock_name Door give AA_Door and AA_Door_1km.
            geofenceIdList.add(key.module_bdaddr+"_"+key.lock_name);
            geofenceIdList.add(key.module_bdaddr+"_"+key.lock_name+"_1km");
        }
        // An empty key list sends no request.
        if(googleApiClient!=null&&geofenceIdList.size()>0){
           LocationServices.GeofencingApi.removeGeofences(googleApiClient,geofenceIdList);
        }
    }

    @Override
    public void startGeofence(){
        // The list is rebuilt from scratch on every call, so keys removed from allKeys are not
        // added again.
        mGeofences = new ArrayList<Geofence>();
        for(KeyModel key: allKeys) {
            String id=key.module_bdaddr+"_"+key.lock_name;
            // latitude and longitude are strings parsed by Double.parseDouble, which throws on
            // null or non-numeric text.
            Geofence geofence =  createGeofence(id,key.latitude,key.longitude,Define.RADIUS);
            mGeofences.add(geofence);
            Geofence geofence1km =  createGeofence(id+"_1km",key.latitude,key.longitude,Define.RADIUS_1K);
            mGeofences.add(geofence1km);
        }
        // With no keys, nothing is added. Because removal lives in addGeofence, nothing is removed
        // either.
        if(mGeofences.size()>0){
            GeofencingRequest geoFenceRequest = createGeofenceRequest(mGeofences);
            printLog("Create :"+mGeofences.toString());
            if(null != geoFenceRequest)
                addGeofence(geoFenceRequest);
        }
    }

    @Override
    public void removeGeofence(String geofenceId){
        List<String> geofenceIdList=new ArrayList<String>();
        geofenceIdList.add(geofenceId);
        // Removes one id. It must use the same format as startGeofence, with or without the _1km
        // suffix.
        if(googleApiClient!=null){
            LocationServices.GeofencingApi.removeGeofences(googleApiClient,geofenceIdList);
        }
    }

    private Geofence createGeofence(String requestId, String latitude
    ,String longitude,int radius)
    {
        // setCircularRegion takes the radius in meters. The fence never expires and reports both
        // enter and exit to the PendingIntent.
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(Double.parseDouble(latitude),Double.parseDouble(longitude), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    private GeofencingRequest createGeofenceRequest(List<Geofence> geofences)
    {
        // INITIAL_TRIGGER_ENTER makes the API report an enter right away for fences the device is
        // already inside when they are registered.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER )
                .addGeofences(geofences)
                .build();
    }

    private PendingIntent createGeofencePendingIntent() {
        // Cached, so every add call uses the same PendingIntent.
        if (geoFencePendingIntent != null)
            return geoFencePendingIntent;

        Intent intent = new Intent(mContext, GeofenceTransitionService.class);
        geoFencePendingIntent = PendingIntent.getService(
                mContext, GEOFENCE_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geoFencePendingIntent;
    }

    private void addGeofence(GeofencingRequest request){
        // Removing the current keys' ids first replaces earlier registrations with the same ids.
        removeAllGeofence();
        // Without location permission, the add is skipped silently, but the removal above has
        // already been sent.
        if(googleApiClient!=null&&checkLocationPermission()) {
         LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                request,
                createGeofencePendingIntent()
         ).setResultCallback(mAddGeofenceResultCallback);
        }
    }

    private LocationListener mLocationListener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }
    };

    private GoogleApiClient.ConnectionCallbacks mClientConnectionCallback=new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // Runs on every connection, so fences are registered from whatever allKeys holds at
            // that moment.
            startGeofence();
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    };

    private GoogleApiClient.OnConnectionFailedListener mClientConnectionFailedListener =new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }
    };

    // Callback when Geofences are added
    private ResultCallback mAddGeofenceResultCallback = new ResultCallback() {
        @Override
        public void onResult(@NonNull Result result) {}
    };

    /**
     * On API 23 and above, both fine and coarse location must be granted at runtime. Below 23, the
     * method returns true.
     */
    public boolean checkLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

               return false;
            }else{
                return true;
            }
        }
        return true;
    }



    private void printLog(String msg){
        if(mShowLog) Log.i(TAG,msg);
    }

}
