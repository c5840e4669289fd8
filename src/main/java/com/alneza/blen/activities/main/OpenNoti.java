/*
 * Blank pass-through activity: it asks MainKeyListActivity.self to unlock the module named by the
 * "addr" extra, ignores any failure, and finishes straight away.
 */
package com.alneza.blen.activities.main;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;

public class OpenNoti extends BLENActivity {

    @SuppressLint("Wakelock")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank);
        String addr = getIntent().getStringExtra("addr");
        try {
            MainKeyListActivity.self.unlock(addr);
        }catch(Exception e){

        }
        finish();
    }

}
