package com.alneza.blen.activities.main.details;

import static com.alneza.blen.BridgeFixture.await;
import static com.alneza.blen.BridgeFixture.dialogText;
import static com.alneza.blen.BridgeFixture.bridge;
import static com.alneza.blen.BridgeFixture.key;
import static com.alneza.blen.BridgeFixture.loggedIn;
import static com.alneza.blen.BridgeFixture.newProcess;
import static com.alneza.blen.BridgeFixture.next;
import static com.alneza.blen.BridgeFixture.open;
import static com.alneza.blen.BridgeFixture.startWithKey;
import static com.alneza.blen.BridgeFixture.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.bridge.BridgeRegistrationActivity;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The key's details screen with the bridge server and the offline push server. */
@RunWith(RobolectricTestRunner.class)
public class KeyDetailsServerTest {

    /**
     * An address other than this phone's, passed to bridge() where the bridge belongs to someone
     * else.
     */
    private static final String OTHER_PHONE = "0A0B0C0D0E0F";

    private static ServerStandIn server() {
        return ServerStandIn.get();
    }

    private static KeyModel stored() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getKey(LockStandIn.get().bdAddress);
    }

    @Test
    public void ownerRegistersTheBridge() throws Exception {
        newProcess();
        KeyModel key = LockFixture.registeredLock("Front door");
        LockStandIn lock = LockStandIn.get();
        // The lock stays out of range while the Wi-Fi details are entered and comes back just
        // before confirming, so the BLE transfer runs only then.
        lock.setInRange(false);
        startWithKey(key);
        loggedIn("owner-1");
        KeyDetailsActivity details = open(KeyDetailsActivity.class, stored());
        details.onClickedBridgeRegistration(null);

        BridgeRegistrationActivity registration = next(BridgeRegistrationActivity.class);
        ((EditText) registration.findViewById(R.id.bridgeApName)).setText("home");
        ((EditText) registration.findViewById(R.id.bridgeApKey)).setText("secret");
        lock.setInRange(true);
        registration.onClickedRightButton(null);
        // over BLE the lock's bridge gets the Wi-Fi settings and its token, then joins the server
        await(() -> stored().bridgeRegInfo == BridgeRegType.BridgeRegTypeOwnerDone.value);
        ServerStandIn.Bridge bridge = server().bridge(lock.bdAddress);
        assertEquals("owner-1", bridge.ownerId);
        assertEquals(bridge.token, lock.serverToken);
        assertEquals("home secret", lock.apName + " " + lock.apKey);
        // A DialogActivity is started when registration completes; next fails if it never appears.
        next(DialogActivity.class);
    }

    @Test
    public void secondUserSharesTheBridgeAndStopsSharing() throws Exception {
        startWithKey(key(BridgeRegType.BridgeRegTypeNone.value));
        loggedIn("guest-1");
        ServerStandIn.Bridge bridge = bridge("owner-1", OTHER_PHONE);
        String phone = SMManager.getInstance().getBDAddress().toUpperCase();
        Map<String, String> registered = new LinkedHashMap<>();
        // Starts empty; the test then watches the IoT mode that the app sends to the offline push
        // server for this lock.
        server().registrations.put(phone + " " + bridge.moduleAddr, registered);
        KeyDetailsActivity details = open(KeyDetailsActivity.class, key(BridgeRegType.BridgeRegTypeNone.value));
        details.onClickedBridgeRegistration(null);
        await(() -> stored().bridgeRegInfo == BridgeRegType.BridgeRegTypeNormalDone.value);
        await(() -> Boolean.TRUE.equals(bridge.pushAlarm.get("guest-1")));
        // Sharing records this phone as the guest's terminal on the bridge and switches the
        // guest's push alarm on.
        assertEquals(phone, bridge.terminals.get("guest-1"));
        // the offline push server stops sending for this lock (IoT mode 0)
        await(() -> "0".equals(registered.get("blenIotMode")));

        // Reopened with the key as now stored (NormalDone), so the same button asks to stop
        // sharing; yes brings the key back to NormalGet.
        details = open(KeyDetailsActivity.class, stored());
        details.onClickedBridgeRegistration(null);
        tapDialog(R.id.alert_yes);
        await(() -> stored().bridgeRegInfo == BridgeRegType.BridgeRegTypeNormalGet.value);
        assertFalse(bridge.pushAlarm.containsKey("guest-1"));
        // Stopping the share removes the guest's push alarm and sets the IoT mode back to "1".
        await(() -> "1".equals(registered.get("blenIotMode")));
    }

    /** The lock takes the delete from its bridge: the server drops the bridge, the key forgets it. */
    @Test
    public void ownerDeletesTheBridge() throws Exception {
        startWithKey(key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        loggedIn("owner-1");
        bridge("owner-1", SMManager.getInstance().getBDAddress().toUpperCase());
        KeyDetailsActivity details = open(KeyDetailsActivity.class, key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        details.onClickedBridgeRegistration(null);
        tapDialog(R.id.alert_yes);
        await(() -> stored().bridgeRegInfo == BridgeRegType.BridgeRegTypeNone.value);
        // After the delete succeeds, the shown dialog is the notice that the bridge will be
        // deleted.
        assertEquals(details.getString(R.string.bridge_will_be_delete), dialogText());
        assertNull(server().bridge(LockStandIn.get().bdAddress));
    }

    @Test
    public void ownerDeletesTheBridgeByForceWhenTheLockIsOutOfItsReach() throws Exception {
        startWithKey(key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        loggedIn("owner-1");
        bridge("owner-1", SMManager.getInstance().getBDAddress().toUpperCase()).lockInReach = false;
        KeyDetailsActivity details = open(KeyDetailsActivity.class, key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        details.onClickedBridgeRegistration(null);
        tapDialog(R.id.alert_yes);
        // the bridge can't reach the lock: the app offers to delete by force
        await(() -> dialogText().equals(details.getString(R.string.force_delete_alert)));
        // The second yes confirms the forced delete, which must still clear the key and the
        // server's bridge.
        tapDialog(R.id.alert_yes);
        await(() -> stored().bridgeRegInfo == BridgeRegType.BridgeRegTypeNone.value);
        assertNull(server().bridge(LockStandIn.get().bdAddress));
    }

    @Test
    public void bridgeFirmwareCheckFindsTheNewVersionAndTheBridgeIsUpdated() throws Exception {
        startWithKey(key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        loggedIn("owner-1");
        ServerStandIn.Bridge bridge = bridge("owner-1", SMManager.getInstance().getBDAddress().toUpperCase());
        List<String> offered = new ArrayList<>();
        // Collects the version extra of every BRIDGE_UPDATE_INTENT broadcast, so the offered
        // version can be awaited.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                offered.add(intent.getStringExtra("version"));
            }
        }, new IntentFilter("BRIDGE_UPDATE_INTENT"));
        KeyDetailsActivity details = open(KeyDetailsActivity.class, key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        // Tapping the bridge arrow starts the firmware check.
        details.findViewById(R.id.bridgeRegArror).performClick();

        await(() -> offered.contains("10029"));
        await(() -> bridge.firmware == 10029);
        // The bridge is updated to 10029, while the version SMManager holds for the module stays
        // at 10027.
        assertEquals(10027, SMManager.getInstance().getBridgeVersionForModule(LockStandIn.get().address));
    }

    @Test
    public void renamingTheKeyUpdatesTheBridgeProfile() throws Exception {
        startWithKey(key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        loggedIn("owner-1");
        ServerStandIn.Bridge bridge = bridge("owner-1", SMManager.getInstance().getBDAddress().toUpperCase());
        KeyDetailsActivity details = open(KeyDetailsActivity.class, key(BridgeRegType.BridgeRegTypeOwnerDone.value));
        ((EditText) details.findViewById(R.id.detailsDoorName)).setText("Back door");
        // Pressing back saves the new name at once; the bridge profile's display name is updated
        // afterwards.
        details.onBackPressed();

        assertEquals("Back door", stored().lock_name);
        await(() -> "Back door".equals(bridge.displayNames.get("owner-1")));
    }

    @Test
    public void deletingASharedKeyLeavesTheBridgeAndThePushServers() throws Exception {
        startWithKey(key(BridgeRegType.BridgeRegTypeNormalDone.value));
        loggedIn("guest-1");
        String phone = SMManager.getInstance().getBDAddress().toUpperCase();
        String module = LockStandIn.get().bdAddress;
        ServerStandIn.Bridge bridge = bridge("owner-1", OTHER_PHONE);
        // The guest's share is set up by hand (push alarm, terminal and registration), so the
        // delete has something to remove on each server.
        bridge.pushAlarm.put("guest-1", true);
        bridge.terminals.put("guest-1", phone);
        Map<String, String> registered = new LinkedHashMap<>();
        registered.put("blenPhoneAddr", phone);
        server().registrations.put(phone + " " + module, registered);
        List<String> regions = new ArrayList<>();
        // Records the Addr extra of every DELETE_REGION broadcast, to check that the module's
        // region is dropped.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                regions.add(intent.getStringExtra("Addr"));
            }
        }, new IntentFilter("DELETE_REGION"));

        KeyDetailsActivity details = open(KeyDetailsActivity.class, key(BridgeRegType.BridgeRegTypeNormalDone.value));
        details.findViewById(R.id.detailsDelete).performClick();
        tapDialog(R.id.alert_yes);

        // The key is gone from the database right after confirming, while the server clean-ups are
        // awaited below.
        assertNull(stored());
        await(() -> regions.contains(module) && !bridge.pushAlarm.containsKey("guest-1"));
        await(details::isFinishing);
        // The offline push server's entry for this phone and module must be removed by the time
        // the screen has finished.
        assertNull(server().registration(phone, module));
    }
}
