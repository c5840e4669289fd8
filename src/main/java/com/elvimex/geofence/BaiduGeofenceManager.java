/*
 * Binds to BaiduGeofenceService when constructed and passes geofence operations and lifecycle
 * hooks to it once the binding delivers the service instance. The ServiceConnection below is the
 * only place that sets mGeofenceService and mIsBound. Every public method checks both fields
 * before calling the service. Keys are stored in the parent first, so whichever happens later,
 * setAllKeys or the connection, pushes them and then calls queryFenceList.
 */
package com.elvimex.geofence;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.alneza.blen.database.KeyModel;

import java.util.ArrayList;

/**
 * Forwards each call to BaiduGeofenceService once bound. Calls made before binding completes, or
 * after disconnect, are dropped, not queued; only the keys are kept and handed over on connect.
 */
public class BaiduGeofenceManager extends ParentGeofenceManager{

    private final static String TAG="GEOF";
    private final static boolean mShowLog=false;

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected. mGeofenceService is not
     * cleared on disconnect, so this flag alone stops calls from being passed on afterwards.
     */
    private boolean mIsBound=false;
    private BaiduGeofenceService mGeofenceService=null;

    public BaiduGeofenceManager(Context context){
        super(context);
        try {
            Intent bindIntent = new Intent(context, BaiduGeofenceService.class);
            // Binding is asynchronous, so mGeofenceService stays null until onServiceConnected
            // runs. Calls made right after construction do nothing, except that keys set by then
            // reach the service on connect.
            context.bindService(bindIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }catch(Exception e){
            // A failed bind is only printed. The manager then never connects, and every passed-on
            // call does nothing.
            e.printStackTrace();
        }
    }

    @Override
    public void startGeofence(){
        if(mIsBound&&mGeofenceService!=null){
            mGeofenceService.startGeofence();
        }
    }

    @Override
    public void removeAllGeofence(){
        if(mIsBound&&mGeofenceService!=null){
            mGeofenceService.removeAllGeofence();
        }
    }

    @Override
    public void removeGeofence(String geofenceId){
        if(mIsBound&&mGeofenceService!=null){
            mGeofenceService.removeGeofence(geofenceId);
        }
    }

    @Override
    public void setAllKeys(ArrayList<KeyModel> allKeys) {
        // Storing the list in the parent first lets onServiceConnected hand it over if the service
        // is not bound yet.
        super.setAllKeys(allKeys);
        if(mIsBound&&mGeofenceService!=null){
            mGeofenceService.setAllKeys(allKeys);
            // The service gets the same two calls, in the same order, as in onServiceConnected.
            mGeofenceService.queryFenceList();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        if(mIsBound&&mGeofenceService!=null){
            mGeofenceService.onStart();
        }
    }
    @Override
    public void onStop(){
        super.onStop();
        if(mIsBound&&mGeofenceService!=null){
            mGeofenceService.onStop();
        }
    }


    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any IBinder that is not a BaiduGeofenceService.BaiduGeofenceBinder makes this cast
            // throw ClassCastException.
            BaiduGeofenceService.BaiduGeofenceBinder binder=(BaiduGeofenceService.BaiduGeofenceBinder)service;
            mGeofenceService=binder.getService();
            // The flag is set after the service reference, so the guards never see mIsBound true
            // with a null service.
            mIsBound=true;
            // Null means setAllKeys has not been called yet. The service then gets keys on the
            // next setAllKeys while bound.
            if(allKeys!=null){
                mGeofenceService.setAllKeys(allKeys);
                mGeofenceService.queryFenceList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBound=false;
        }
    };


    /**
     * mShowLog is a false constant, so neither logging helper writes anything.
     */
    private void printLog(String msg){
        if(mShowLog) Log.i(TAG,msg);
    }

    private void printError(String msg){
        if(mShowLog) Log.i(TAG,msg);
    }





}
