package com.alneza.blen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the server tests share: a registered key, a logged-in user, waiting for server replies. */
public final class BridgeFixture {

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
     * A new app process on the phone: the replies to an earlier test's requests are let in first,
     * then that app's singletons are gone.
     */
    public static void newProcess() throws InterruptedException {
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        ReflectionHelpers.setStaticField(SMManager.class, "manager", null);
        BLENApplication.setApp(null);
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

    /** Runs the main looper (server replies arrive on it) until done holds, at most 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits for the app to start a screen of the given class (skipping others) and opens it. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** The message of the dialog shown last ("" before any). */
    public static String dialogText() {
        if (ShadowDialog.getLatestDialog() == null) {
            return "";
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_details)).getText().toString();
    }

    /** Taps a button (alert_ok, alert_yes, ...) of the dialog shown last. */
    public static void tapDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a screen of the app with the key, as the key list does. */
    public static <T extends Activity> T open(Class<T> type, KeyModel key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("EXTRA_KEYMODEL", key);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
