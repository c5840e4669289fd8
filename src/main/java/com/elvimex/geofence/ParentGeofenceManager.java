/*
 * Shared base of the geofence backends: it holds the key list and context, declares the start and
 * remove operations, and has empty lifecycle hooks that subclasses extend through super.
 */
package com.elvimex.geofence;

import android.content.Context;

import com.alneza.blen.database.KeyModel;

import java.util.ArrayList;

public abstract class ParentGeofenceManager {

    public static final String ENTER_REGION="ENTER_REGION";
    public static final String EXIT_REGION="EXIT_REGION";
    public static final String DELETE_REGION="DELETE_REGION";

    /**
     * Public, and assigned by setAllKeys, which stores the caller's list reference as given.
     */
    public ArrayList<KeyModel> allKeys;
    protected Context mContext=null;

    public ParentGeofenceManager(Context context){
        mContext=context;
    }

    public abstract void startGeofence();

    public  abstract void removeAllGeofence();

    public abstract void removeGeofence(String geofenceId);

    public void setAllKeys(ArrayList<KeyModel> allKeys){
        this.allKeys=allKeys;
    }

    public void onStart(){}

    public void onStop(){}


}
