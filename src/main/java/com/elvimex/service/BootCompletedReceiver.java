/*
 * Restarts background work after a broadcast. Each received intent is logged and passed on to
 * ServiceManager.startService, the same start path that BLENApplication.onCreate uses.
 */
package com.elvimex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alneza.blen.utils.ILog;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = "BootCompletedReceiver";
    private static final boolean mShowLog = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        ILog.i("onReceive BootComplete: startService");
        ServiceManager.startService(context);
    }

}
