package com.alneza.blen.push;

import android.content.Intent;

import com.elvimex.push.ParentPushManager;
import com.alneza.blen.utils.SMManager;
import com.quavirex.nprotocol.TraceModel;

/**
 * The app's side of the push service: it keeps the channel id the service binds with and turns
 * each message payload (a trace record in hex) into a dialog or notification.
 */
public class PushManager extends ParentPushManager {

    /**
     * The instance BLENApplication creates and inits.
     */
    private static PushManager instance = null;

    public PushManager() {
        super();
        instance = this;
    }

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Returns "" while the push service has not bound.
     */
    @Override
    public String getPushId() {
        return SMManager.getInstance(getApplicationContext()).getBaiduPushChannelID();
    }

    /**
     * Called by the push service with its channel id. A new id is stored and announced with the
     * "tokenReceiver" broadcast, so the app logs in again with it.
     */
    public void onBind(String channelId) {
        if (channelId == null || channelId.equals(getPushId())) return;
        SMManager.getInstance(getApplicationContext()).setBaiduPushChannelID(channelId);
        Intent intent = new Intent("tokenReceiver");
        intent.putExtra("token", channelId);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Called by the push service with a message payload.
     */
    public void onMessage(String message) {
        TraceModel model = TraceModel.initTraceModelForPush(message);
        String msg = getPushMessage(model);
        if (!msg.isEmpty()) {
            showNoti(addKeyInfo(msg, model), null);
            wakeupScreen();
        }
    }
}
