/*
 * A BroadcastReceiver that stores the OnBroadcastListener given at construction. Its onReceive, as
 * written, takes no action on the incoming Intent. The listener's callback receives a FrameModel
 * through onClick.
 */
package com.alneza.blen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavirex.nprotocol.FrameModel;

public class EventHandler extends BroadcastReceiver {
    private EventHandler.OnBroadcastListener listener;

    public EventHandler(EventHandler.OnBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public interface OnBroadcastListener {
        void onClick(FrameModel model);
    }
}
