/*
 * Relays every broadcast it receives as a new "StopScanAlarm" broadcast, passing on nothing from
 * the incoming intent.
 */
package com.alneza.blen.activities.main.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent("StopScanAlarm"));
	}
}
