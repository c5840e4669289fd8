/*
 * Runs the owner's bridge setup as a sequence of steps, driven by server replies and by lock
 * frames that arrive as broadcasts. The Register button calls the server. A successful reply fills
 * wifiData, resets the step state and starts the timeout. The write-request receiver then advances
 * wifiStep through WIFI_EVENTS, one event each time the lock answers the previous one. On
 * provision completion, statusRunnable polls the status API on the shared handler until
 * doneBridgeRegistration or timeoutRunnable ends the run. wifiData, wifiStep, provisioned and
 * app.bridgeRegMode form the shared state, and onDestroy cancels both runnables and clears
 * bridgeRegMode.
 */
package com.alneza.blen.activities.main.bridge;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.alneza.blen.Define;
import com.elvimex.helper.DefineHelper;
import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONException;

/**
 * The owner's registration of a bridge for the key in EXTRA_KEYMODEL, opened from
 * KeyDetailsActivity when the server does not know the key's bridge yet.
 * 1. API_5 (getMQTTTokenFromServer) registers the bridge with the server, whose reply carries the
 *    "access_token" the bridge is to use. The key becomes BridgeRegTypeOwnerOngoing.
 * 2. Over MainKeyListActivity's link to the lock (notifyEvent out, onCharacteristicWriteRequest
 *    back) the bridge's settings go to the lock as _A1 ... _A9, each once the lock has answered
 *    the one before.
 * 3. On _AA (provision complete) the phone leaves the lock to the bridge (app.bridgeRegMode) and
 *    asks API_6 every SERVER_INITIAL_TIME seconds until the bridge is REGISTERED. The key then
 *    becomes BridgeRegTypeOwnerDone.
 * The whole run is limited to BRIDGE_REG_TIMEOUT seconds from step 1; on timeout the key stays
 * OwnerOngoing, which KeyDetailsActivity clears by deleting the bridge.
 */
public class BridgeRegistrationActivity extends BLENActivity {

    /**
     * sendNextWifiEvent sends entry i of this array with wifiData[i], so the two arrays must keep
     * the same length and order.
     */
    private static final Events[] WIFI_EVENTS = {
            Events._A1_SUB_APNAME_EVENT, Events._A2_SUB_APKEY_EVENT, Events._A3_SUB_SERVER_TOKEN_EVENT,
            Events._A4_SUB_WIFI_AUTHENTICATION_EVENT, Events._A5_SUB_WIFI_ENCRYPTION_EVENT,
            Events._A6_SUB_LONGITUDE_EVENT, Events._A7_SUB_LATITUDE_EVENT,
            Events._A8_SUB_MODULE_UNIQUE_EVENT, Events._A9_SUB_LOCK_PRODUCT_ID_EVENT};

    /* Wi-Fi authentication / encryption codes sent in _A4 / _A5: open, or WPA2-PSK with AES. */
    private static final String WIFI_AUTH_OPEN = "00";
    private static final String WIFI_AUTH_WPA2_PSK = "03";
    private static final String WIFI_ENCRYPTION_NONE = "00";
    private static final String WIFI_ENCRYPTION_AES = "04";

    private BridgeRegistrationActivity self;
    private KeyModel keyModel;
    private EditText textApName, textApKey;
    private ServerCallback callback;
    /**
     * Stays null until an API_5 reply succeeds, and the receiver ignores every frame while it is
     * null.
     */
    private String[] wifiData;
    /**
     * -1 means nothing has been sent yet. 0 to 8 is the index of the event whose answer is
     * awaited. 9 means the _A9 answer has arrived; nothing more is sent and only _AA still
     * matters.
     */
    private int wifiStep = -1;
    /**
     * Set on _AA so that any later frame, including a repeated _AA, is ignored and statusRunnable
     * is not posted twice.
     */
    private boolean provisioned;
    /**
     * Created while the activity is constructed, so both runnables run on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Sends one API_6 poll. The reply goes through callback to handleHuraServerResponse, which
     * reposts this runnable unless the bridge is REGISTERED, so each poll follows the previous
     * reply by SERVER_INITIAL_TIME seconds.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ServerUtils.sendDataToHuraServer(HuraServerAPI.API_6_BRIDGE_REGISTRATION_STATUS,
                        BridgeJsonParser.makeBridgeRegistrationStatusJSONObject(keyModel), callback, keyModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fires BRIDGE_REG_TIMEOUT seconds after the latest successful API_5 reply unless
     * doneBridgeRegistration removes it first. Clearing bridgeRegMode ends the hand-over and makes
     * any later API_6 reply be dropped.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(statusRunnable);
            app.bridgeRegMode = false;
            hideProgress(self);
            Dialog dialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_not_responding);
            // The activity finishes only once the alert is dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bridge_registration);
        self = this;

        // The key must come as a Parcelable extra; every later step reads it.
        keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");
        textApName = (EditText) findViewById(R.id.bridgeApName);
        textApKey = (EditText) findViewById(R.id.bridgeApKey);

        // Only handleHuraRequestCompleted moves the flow on; the other two callbacks only log.
        callback = new ServerCallback() {
            @Override
            public void handleServerRequestFail(int code) {
                ILog.e("Server request Error " + code);
            }

            @Override
            public void handleServerRequestCompleted(JsonObject response) {
                ILog.d("Server request done");
            }

            @Override
            public void handleHuraRequestCompleted(HuraResponseObject response) {
                try {
                    handleHuraServerResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Registered in onCreate rather than onResume, so lock replies are still handled while a
        // progress dialog is shown. Senders must hold Define.WRITE_REQUEST_PERMISSION.
        registerReceiver(mWriteRequestReceiver, new IntentFilter("onCharacteristicWriteRequest"), Define.WRITE_REQUEST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both runnables keeps a pending poll or timeout from running after the
        // activity is gone.
        handler.removeCallbacks(statusRunnable);
        handler.removeCallbacks(timeoutRunnable);
        app.bridgeRegMode = false;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; any exception here is ignored.
        try {
            unregisterReceiver(mWriteRequestReceiver);
        } catch (Exception e) {}
    }

    public void onClickedLeftButton(View view) {
        onBackPressed();
    }

    public void onClickedRightButton(View view) {
        // Only the network name is required. An empty key is allowed and selects the open-network
        // codes for _A4 and _A5.
        if (textApName.getText().toString().length() < 1) {
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_wifi_name_missing);
            return;
        }
        // The reply comes back as API_5 in handleHuraServerResponse.
        getMQTTTokenFromServer(self, keyModel, callback);
    }

    private final BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FrameModel frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");
            // Frames that arrive before a successful API_5 reply (wifiData null) or after _AA
            // (provisioned) are ignored.
            if (frameModel == null || wifiData == null || provisioned) {
                return;
            }
            // Any frame that arrives while nothing has been sent counts as the sign of a new
            // connection, but _A1 goes out only if the link is to this key's lock.
            if (wifiStep < 0) {
                // Waiting for MainKeyListActivity to connect to this key's lock
                if (isConnectedToLock()) {
                    hideProgress(self);
                    sendNextWifiEvent();
                }
            } else if (wifiStep < WIFI_EVENTS.length && frameModel.event == WIFI_EVENTS[wifiStep]) {
                // The lock answered the event just sent. For example, with wifiStep 2 an _A3 reply
                // sends _A4 and sets wifiStep to 3. Answers to any other event fall through.
                sendNextWifiEvent();
            } else if (frameModel.event == Events._AA_SUB_BRIDGE_PROVISION_COMPLETE) {
                // _AA is not in WIFI_EVENTS, so it always reaches this branch, whatever wifiStep
                // is.
                provisioned = true;
                // Leave the lock to the bridge while it registers with the server
                app.bridgeRegMode = true;
                // bridgeRegMode is set before this broadcast so that its receivers see the new
                // value.
                sendBroadcast(new Intent("LONG_CONNECTION_FILTER"));
                showProgress(self);
                // The first poll waits SERVER_INITIAL_TIME seconds; later polls are posted from
                // each API_6 reply.
                handler.postDelayed(statusRunnable, BridgeUtil.SERVER_INITIAL_TIME * 1000);
            }
        }
    };

    private boolean isConnectedToLock() {
        // app.connected alone is not enough, because another key's lock may be the one connected.
        // The addresses are compared case-insensitively, and module_bdaddr must not be null.
        return app.connected && keyModel.module_bdaddr.equalsIgnoreCase(app.connectedModuleAddr);
    }

    private void sendNextWifiEvent() {
        // Incrementing before the bound check means the call that follows the _A9 answer sets
        // wifiStep to 9 and sends nothing.
        wifiStep++;
        if (wifiStep < WIFI_EVENTS.length) {
            notifyEvent(self, WIFI_EVENTS[wifiStep], null, Define.EXTRA_TYPE_CMD, wifiData[wifiStep], keyModel.moduleAddress, keyModel);
        }
    }

    private static String toHex(String text) {
        // Encodes the UTF-8 bytes, so "AB" becomes the bytes 0x41 0x42 before CommonUtils formats
        // them. A non-ASCII character takes several bytes.
        return CommonUtils.toHexString(text.getBytes(Charset.forName("UTF-8")));
    }

    public void handleHuraServerResponse(HuraResponseObject response) throws JSONException {
        switch (response.api) {
            case API_5_BRIDGE_REGISTRATION:
                // The server progress is hidden before any branch, so it also closes on failure.
                showServerProgress(false);
                if (response.exception != null) {
                    // wifiData is left unchanged, so on a first attempt the receiver stays idle.
                    showServerFailAlert(self);
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    String apKey = textApKey.getText().toString();
                    // The entries follow the order of WIFI_EVENTS. Texts are hex-encoded, and
                    // moduleUniqueKey and lock_info are sent as stored. If access_token is
                    // missing, getString throws before the assignment; the callback catches the
                    // exception and nothing below runs.
                    wifiData = new String[]{
                            toHex(textApName.getText().toString()),
                            toHex(apKey),
                            toHex(response.jsonObject.getString("access_token")),
                            apKey.isEmpty() ? WIFI_AUTH_OPEN : WIFI_AUTH_WPA2_PSK,
                            apKey.isEmpty() ? WIFI_ENCRYPTION_NONE : WIFI_ENCRYPTION_AES,
                            toHex(keyModel.longitude),
                            toHex(keyModel.latitude),
                            keyModel.moduleUniqueKey,
                            keyModel.lock_info};
                    // Resetting here lets a second successful API_5 restart the sequence from _A1.
                    wifiStep = -1;
                    provisioned = false;

                    keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeOwnerOngoing.value;
                    ILog.d("bridgeRegInfo set to : BridgeRegTypeOwnerOngoing");
                    // The key is saved as OwnerOngoing before anything is sent to the lock.
                    updateKeyModel(keyModel);

                    // Removing before posting keeps a single timeout, counted from the latest
                    // successful API_5.
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, BridgeUtil.BRIDGE_REG_TIMEOUT * 1000);
                    if (isConnectedToLock()) {
                        sendNextWifiEvent();
                    } else {
                        // The first event goes out once MainKeyListActivity has connected
                        showProgress(self);
                        // Depends on MainKeyListActivity.self being set. Once it reconnects, the
                        // lock's first frame reaches the receiver while wifiStep is still -1.
                        MainKeyListActivity.self.removeLongConnectionAndStartScan();
                    }
                } else {
                    // Any status other than 200 goes to handleForUnauthorized.
                    handleForUnauthorized(HuraServerAPI.API_5_BRIDGE_REGISTRATION, self, response, true);
                }
                break;
            case API_6_BRIDGE_REGISTRATION_STATUS:
                // A reply after the timeout is dropped
                if (!app.bridgeRegMode) {
                    break;
                }
                // Anything other than a 200 reply with status REGISTERED, errors included,
                // schedules another poll; only the timeout stops these retries.
                if (response.exception == null && response.responseCode == HttpURLConnection.HTTP_OK
                        && response.jsonObject.getString("status").equalsIgnoreCase("REGISTERED")) {
                    doneBridgeRegistration();
                } else {
                    handler.postDelayed(statusRunnable, BridgeUtil.SERVER_INITIAL_TIME * 1000);
                }
                break;
            default:
                break;
        }
    }

    private void doneBridgeRegistration() {
        // The timeout is cancelled first so that it cannot fire behind the completion dialog.
        handler.removeCallbacks(timeoutRunnable);
        app.bridgeRegMode = false;
        hideProgress(self);

        keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value;
        ILog.d("bridgeRegInfo set to : BridgeRegTypeOwnerDone");
        keyModel.pushReceiving = 1;
        updateKeyModel(keyModel);
        updateOfflinePush(callback, keyModel.module_bdaddr, false);
        app.needFirmwareUpdateCheck = DefineHelper.NEED_FIRMWARE_UPDATE_AFTER_BRIDGE_REGISTRATION;

        showOKDialogActivity(self, R.string.bridge_registration_completed, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The completion message has been closed
        if (requestCode == 803 && keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value) {
            // Finishes only when registration is done; the bridgeRegInfo check keeps other results
            // with this code from closing the screen.
            finish();
        }
    }
}
