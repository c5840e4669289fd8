/*
 * Shows a full-screen confirmation over the lock screen asking whether to open the module named by
 * the "addr" extra, with the text from the "msg" extra. The Yes and No buttons report the answer
 * to MainKeyListActivity.self, hide the dialog at once and finish one second later. Two broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, close the activity when a
 * "FINISHED_OPERATION" or "CLOSED_BLUETOOTH" broadcast arrives. If the activity is stopped without
 * an answer, onStop treats that as a refusal from the second stop on, using a static counter that
 * onDestroy resets.
 */
package com.alneza.blen.activities.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;

import java.util.Date;

public class OpenActivity extends BLENActivity {

    private CButton yesButton,noButton;
    private RelativeLayout dialogLayout;

    View.OnClickListener yesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickedYes();
        }
    };

    /**
     * Double-tap state for Yes: clickCount is 0 before a first tap and 1 after it, and lastClicked
     * holds the time of that first tap.
     */
    int clickCount = 0;
    Date lastClicked;
    View.OnClickListener noListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickedNo();
        }
    };

    /**
     * Both receivers do the same thing: they move the main key list activity to the back and close
     * this dialog.
     */
    private BroadcastReceiver openActReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MainKeyListActivity.self.sendToBack();
            finish();
        }
    };

    private BroadcastReceiver closedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MainKeyListActivity.self.sendToBack();
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);

        // The mask equals the flags, so these four bits are switched on and all other window flags
        // are left as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        IntentFilter openFinished = new IntentFilter();
        openFinished.addAction("FINISHED_OPERATION");
        
        dialogLayout = findViewById(R.id.dialogLayout);
        // Any exception from registration is ignored, so the dialog still opens.
        try {
            registerReceiver(openActReceiver, openFinished);
        } catch (Exception e){

        }

        IntentFilter closeFinished = new IntentFilter();
        closeFinished.addAction("CLOSED_BLUETOOTH");
        try {
            registerReceiver(closedReceiver, closeFinished);
        } catch (Exception e){

        }

        handler = new Handler();
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        };

        // Kept so that a Yes answer can pass this module address to yesOpen.
        moduleAddr = getIntent().getStringExtra("addr");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BLENTextView text = (BLENTextView)findViewById(R.id.alert_details);

        String msg = getIntent().getStringExtra("msg");
        text.setText(msg);

        yesButton = findViewById(R.id.alert_yes);
        noButton = findViewById(R.id.alert_cancel);

        yesButton.setOnClickListener(yesListener);
        noButton.setOnClickListener(noListener);

    }

    private Handler handler;
    private Runnable finishRunnable;
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped once the user has answered. Because count is static and starts at 0, the first
        // stop only raises it to 1. A later stop with no answer calls noOpen and finishes.
        if(!clicked) {
            if(count > 0) {
                try {
                    MainKeyListActivity.self.noOpen();
                } catch (Exception e){

                }
                finish();
            }
        }
        count++;
    }

    private static int count = 0;

    @Override
    protected void onDestroy() {
        // Clears anything still queued on this handler before the activity goes away.
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
        // Resets the shared counter so the next dialog starts again with one free stop.
        count = 0;

        try {
            unregisterReceiver(openActReceiver);
        } catch (Exception e){

        }
        try {
            unregisterReceiver(closedReceiver);
        } catch (Exception e){

        }
    }

    private boolean clicked;
    private String moduleAddr;

    /**
     * In double-tap mode, the first tap records its time and schedules clickCount back to 0 after
     * 1000 ms. The second tap always resets clickCount and is accepted only within 500 ms. Taps at
     * 0 and 300 ms give a diff of 300 and are accepted. Taps at 0 and 700 ms are rejected, and the
     * next tap starts over. Outside this mode a single tap is accepted.
     */
    public void onClickedYes(){

        boolean doubleTapped = false;

        if(sm.isDoubleTabMode()){
            if(clickCount == 0) {
                clickCount++;
                lastClicked = new Date();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickCount = 0;
                    }
                }, 1000);
            } else {
                clickCount = 0;
                Date date = new Date();
                long diff = date.getTime() - lastClicked.getTime();

                if(diff < 500){
                    doubleTapped = true;
                }
            }
        } else {
            doubleTapped = true;
        }

        if(doubleTapped) {
            // Set before reporting, so that a stop during the one-second delay is not reported as
            // a refusal.
            clicked = true;
            try {
                MainKeyListActivity.self.yesOpen(moduleAddr);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            } catch (Exception e){

            }
            // The dialog is hidden at once, while the activity itself closes only after the
            // one-second delay.
            dialogLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void onClickedNo(){
        
        // Marks the dialog as answered, so onStop does not also report a refusal through noOpen.
        clicked = true;
        try {
            MainKeyListActivity.self.noOpenForBackground();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        } catch (Exception e){

        }
        dialogLayout.setVisibility(View.INVISIBLE);
    }

}
