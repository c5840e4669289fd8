package com.alneza.blen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the server tests share: a registered key, a logged-in user. The screens, dialogs and the
 * waiting for server replies are Screens' (this class extends it, so tests that name them
 * through BridgeFixture get those).
 */
public final class BridgeFixture extends Screens {

    private BridgeFixture() {
    }

    /**
     * The key of the stand-in lock (module version 2.8) with the given bridge state, as its
     * registration stored it. The phone is away from the lock, out of its radio range.
     */
    public static KeyModel key(int bridgeRegInfo) {
        LockStandIn lock = LockStandIn.get();
        lock.setInRange(false);
        KeyModel key = new KeyModel();
        key.key_id = "200101120000";
        key.lock_name = "Front door";
        key.lock_name_desc = "1";
        key.module_bdaddr = lock.bdAddress;
        key.moduleAddress = lock.address;
        key.moduleUniqueKey = lock.uniqueKey;
        key.lock_info = lock.productId;
        key.latitude = "31.2304";
        key.longitude = "121.4737";
        key.key_type = lock.moduleVersion;
        key.key_img = new byte[0];
        key.bridgeRegInfo = bridgeRegInfo;
        return key;
    }

    /** The lock's bridge, registered by ownerId (on the phone ownerTerminal) and on line. */
    public static ServerStandIn.Bridge bridge(String ownerId, String ownerTerminal) {
        LockStandIn lock = LockStandIn.get();
        return ServerStandIn.get().addBridge(lock.bdAddress, ownerId, ownerTerminal,
                lock.uniqueKey + "FFFF", lock::reply);
    }

    /**
     * A new app process on the phone (AppStart.preparePhone): the replies to an earlier test's
     * requests are let in first.
     */
    public static void newProcess() throws InterruptedException {
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        AppStart.preparePhone();
    }

    /** The app starts on a phone (Bluetooth on) that has this key registered and opens the key list. */
    public static MainKeyListActivity startWithKey(KeyModel key) throws InterruptedException {
        newProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        new DatabaseHelper(app).addKey(key);
        SMManager.getInstance(app).setFirstKeyRegistered(true);
        return (MainKeyListActivity) AppStart.launch();
    }

    /** The app holds a session of userId with the bridge server, as a login leaves it. */
    public static void loggedIn(String userId) {
        String token = ServerStandIn.get().signIn(userId, userId, "");
        BridgeUtil.setServerLoginID(userId);
        BridgeUtil.setServerSSOToken(token);
        BridgeUtil.setServerLoginProviderID(ServerStandIn.WEB_PROVIDER);
        BridgeUtil.setLastLoginProviderID(ServerStandIn.WEB_PROVIDER);
        BridgeUtil.setServerLogin(true);
    }
}
