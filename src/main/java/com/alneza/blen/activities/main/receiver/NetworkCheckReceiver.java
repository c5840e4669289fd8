/*
 * Logs connectivity changes. For a connectivity-change broadcast it logs all of the intent's
 * extras, then whether the device is connected or disconnected, with the network type. It ignores
 * any other action.
 */
package com.alneza.blen.activities.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alneza.blen.utils.ILog;

public class NetworkCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            return;
        ILog.d("NetworkCheckReceiver" + " invoked...");
        // A missing no-connectivity extra counts as connected.
        boolean disConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        ILog.d("" + intent.getExtras().toString());
        // If the intent carries no network type, the logged type is -1.
        int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        if (disConnected == false) {
            ILog.d("connected : " + type);
        } else {
        	ILog.d("Disconnected : " + type);
        }
    }

}
