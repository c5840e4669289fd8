package com.elvimex.geofence.baidu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Holds the wake lock while the screen is off, so tracing keeps running, and releases it when the
 * screen comes back. The GPS status broadcast is only informational.
 */
public class TrackReceiver extends BroadcastReceiver {

    private PowerManager.WakeLock wakeLock = null;

    public TrackReceiver(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (null != wakeLock && !wakeLock.isHeld()) wakeLock.acquire();
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            if (null != wakeLock && wakeLock.isHeld()) wakeLock.release();
        }
    }
}
