package com.alneza.blen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;

import java.util.ArrayList;

/**
 * Full-screen progress shown over the current screen while a server request runs
 * (BLENActivity.showServerProgress). Every "finish_activity" broadcast closes the progress screens
 * that are showing. One that finds none showing may have been meant for a screen still starting:
 * a screen created up to a second after it closes itself at once. The receiver is registered on
 * the application with the first progress screen, so a broadcast before that one is not seen.
 */
public class ProgressActivity extends BLENActivity {

	private static final long LATE_START_WINDOW = 1000;

	private static final ArrayList<ProgressActivity> showing = new ArrayList<ProgressActivity>();
	private static Context receiverContext;
	private static long unheardFinishTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);

		if (receiverContext != getApplicationContext()) {
			receiverContext = getApplicationContext();
			BroadcastReceiver finishReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					boolean heard = false;
					for (ProgressActivity activity : showing) {
						if (!activity.isFinishing()) {
							heard = true;
							activity.finish();
						}
					}
					if (!heard) {
						unheardFinishTime = SystemClock.elapsedRealtime();
					}
				}
			};
			receiverContext.registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
		}
		showing.add(this);

		if (unheardFinishTime != 0 && SystemClock.elapsedRealtime() - unheardFinishTime < LATE_START_WINDOW) {
			unheardFinishTime = 0;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		showing.remove(this);
	}
}
