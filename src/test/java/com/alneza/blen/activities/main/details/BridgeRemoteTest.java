/*
 * Tests of using a lock remotely through a bridge. connectThroughBridge stores an owner key with a
 * finished bridge registration, logs in, registers a bridge on the server for this phone and opens
 * ActionActivity on the stored key, waiting until the description shows script_13_32. The tests
 * then lock and unlock, watch status polling, read history uploaded by the bridge, open settings
 * and check the signal answer. The last test covers a module on version "24" having its bridge
 * updated first over BLE. The bridge field is set by connectThroughBridge or by that last test, so
 * tests can change the bridge's state afterwards.
 */
package com.alneza.blen.activities.main.details;

import static com.alneza.blen.BridgeFixture.await;
import static com.alneza.blen.BridgeFixture.bridge;
import static com.alneza.blen.BridgeFixture.dialogText;
import static com.alneza.blen.BridgeFixture.key;
import static com.alneza.blen.BridgeFixture.loggedIn;
import static com.alneza.blen.BridgeFixture.newProcess;
import static com.alneza.blen.BridgeFixture.next;
import static com.alneza.blen.BridgeFixture.open;
import static com.alneza.blen.BridgeFixture.startWithKey;
import static com.alneza.blen.BridgeFixture.tapDialog;
import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.DialogActivity;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil.BridgeRegType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The lock used from far away, through its bridge and the bridge server (Wi-Fi mode); the bridge update. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRemoteTest {

    private ServerStandIn.Bridge bridge;

    /**
     * Reads the key back from the database by the lock's address, so changes the app writes, such
     * as a cleared bridge registration, are visible.
     */
    private static KeyModel stored() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getKey(LockStandIn.get().bdAddress);
    }

    private static String shown(ActionActivity action) {
        return ((TextView) action.findViewById(R.id.textViewDesc)).getText().toString();
    }

    /** The owner, away from the lock, opens the key and connects through the bridge. */
    private ActionActivity connectThroughBridge() throws Exception {
        KeyModel key = key(BridgeRegType.BridgeRegTypeOwnerDone.value);
        // master_verified is set before startWithKey stores the key, so the stored copy carries
        // it.
        key.master_verified = true;
        startWithKey(key);
        loggedIn("owner-1");
        bridge = bridge("owner-1", SMManager.getInstance().getBDAddress().toUpperCase());
        // ActionActivity is opened on the stored copy rather than the local key object.
        ActionActivity action = open(ActionActivity.class, stored());
        action.findViewById(R.id.buttonBridge).performClick();
        await(() -> action.getString(R.string.script_13_32).equals(shown(action)));
        return action;
    }

    @Test
    public void unlocksAndLocksThroughTheBridgeAndLeavesWhenTheBridgeIsGone() throws Exception {
        ActionActivity action = connectThroughBridge();
        LockStandIn lock = LockStandIn.get();
        action.findViewById(R.id.layout_action).performClick();
        // Lock status "00" goes with the script_13_33 text and "FF" with script_13_32; both the
        // lock and the screen must match before a step counts as done.
        await(() -> lock.lockStatus.equals("00") && action.getString(R.string.script_13_33).equals(shown(action)));
        // Two seconds of main-looper time pass before the next command is tapped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        action.findViewById(R.id.layout_action).performClick();
        await(() -> lock.lockStatus.equals("FF") && action.getString(R.string.script_13_32).equals(shown(action)));

        // the owner deleted the bridge from another phone: the server no longer knows it
        ServerStandIn.get().bridges.clear();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        action.findViewById(R.id.layout_action).performClick();
        await(action::isFinishing);
        assertEquals(BridgeRegType.BridgeRegTypeNone.value, stored().bridgeRegInfo);
    }

    @Test
    public void connectionStatusIsPolledUntilTheBridgeLosesTheLock() throws Exception {
        ActionActivity action = connectThroughBridge();
        // With the lock out of the bridge's reach, 12 seconds of looper time let the screen's
        // status poll run until it shows script_13_34.
        bridge.lockInReach = false;
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        await(() -> action.getString(R.string.script_13_34).equals(shown(action)));
    }

    @Test
    public void historyComesFromTheBridgeLogPageByPage() throws Exception {
        ActionActivity action = connectThroughBridge();
        action.findViewById(R.id.layout_action).performClick();
        await(() -> LockStandIn.get().lockStatus.equals("00"));
        // the bridge has uploaded what its lock reported: the unlock
        for (String record : LockStandIn.get().traces) {
            bridge.upload(record);
        }
        action.findViewById(R.id.actionTrace).performClick();
        TraceRecordsActivity trace = next(TraceRecordsActivity.class);
        ListView list = (ListView) trace.findViewById(R.id.traceListView);
        await(() -> list.getCount() == 1);

        trace.findViewById(R.id.traceUpdate).performClick();
        DialogActivity dialog = next(DialogActivity.class);
        assertEquals(trace.getString(R.string.no_more_history_to_load),
                ((TextView) dialog.findViewById(R.id.alert_details)).getText().toString());
    }

    @Test
    public void settingsExtendTheBridgeConnectionAndAskTheBridgeForItsSignal() throws Exception {
        ActionActivity action = connectThroughBridge();
        action.findViewById(R.id.actionSetting).performClick();
        // Opening settings must first set the bridge's connection timeout to "60". Then the lock's
        // master code, typed and confirmed with IME done, opens SettingActivity.
        await(() -> "60".equals(bridge.connectionTimeout));
        MasterVerificationActivity verification = next(MasterVerificationActivity.class);
        EditText pin = (EditText) verification.findViewById(R.id.editTextMasterpin);
        pin.setText(LockStandIn.get().masterCode);
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SettingActivity setting = next(SettingActivity.class);

        setting.findViewById(R.id.bleSensitivityButton).performClick();
        await(() -> setting.getString(R.string.bridge_position_good).equals(dialogText()));
        // With the bridge's initial rssi the answer is bridge_position_good; after rssi is set to
        // 150, the next request must answer bridge_position_not_good.
        bridge.rssi = 150;
        setting.findViewById(R.id.bleSensitivityButton).performClick();
        await(() -> setting.getString(R.string.bridge_position_not_good).equals(dialogText()));
    }

    /** A 2.4 module, before the secure mode: over BLE the owner updates the bridge first (API_21). */
    @Test
    public void aModuleBeforeSecureModeHasItsBridgeUpdatedFirst() throws Exception {
        newProcess();
        // Module version "24" is set on the lock before the key is registered.
        LockStandIn.get().moduleVersion = "24";
        KeyModel key = LockFixture.registeredLock("Front door");
        key.bridgeRegInfo = BridgeRegType.BridgeRegTypeOwnerDone.value;
        startWithKey(key);
        loggedIn("owner-1");
        bridge = bridge("owner-1", SMManager.getInstance().getBDAddress().toUpperCase());
        String updateFirst = RuntimeEnvironment.getApplication().getString(R.string.sm_bridge_owner_alert);
        // After startup the app shows the sm_bridge_owner_alert; after OK, a command on the action
        // screen must bring the bridge firmware to 10028 and then ask for the module update.
        await(() -> dialogText().equals(updateFirst));
        tapDialog(R.id.alert_ok);

        ActionActivity action = next(ActionActivity.class);
        action.findViewById(R.id.layout_action).performClick();
        await(() -> bridge.firmware == 10028);
        await(() -> dialogText().equals(action.getString(R.string.bridge_update_done_now_update_module)));
    }
}
