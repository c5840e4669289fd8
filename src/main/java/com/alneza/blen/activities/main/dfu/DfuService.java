/*
 * Extends the library DFU service so that notifications from a running update open
 * FirmwareUpdateActivity, each connection attempt is logged with the device address, and the
 * service's verbose progress logging is on.
 */
package com.alneza.blen.activities.main.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    private static final String TAG = "DfuService";

    private static void printLog(String msg) {
        Log.i(TAG, "" + msg);
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpdateActivity.class;
    }

    /**
     * Any exception from the base connect is printed and swallowed, so the caller gets null rather
     * than the exception.
     */
    @Override
    protected BluetoothGatt connect(String address) {
        printLog("connect() " + address);
        BluetoothGatt gatt = null;

        try {
            gatt = super.connect(address);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return gatt;
    }


    @Override
    protected boolean isDebug() {
        // Let the service print its progress to the Logcat during the DFU.
        return true;
    }
}
