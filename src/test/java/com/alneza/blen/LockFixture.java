package com.alneza.blen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.quavirex.nprotocol.CommonUtils;

import org.robolectric.RuntimeEnvironment;

/**
 * A phone with Bluetooth on and location allowed, and a lock registered with it: both sides hold
 * what registration (RegisterLockTest) leaves them, the lock its phone record with the shared key,
 * the app its key in the database and the shared key in the keystore.
 */
public final class LockFixture {

    public static final String PHONE = "0A1B2C3D4E5F";

    private LockFixture() {
    }

    /** Bluetooth on and location allowed, as a user of the app keeps them. */
    public static LockStandIn phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.preparePhone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return LockStandIn.get();
    }

    public static KeyModel registeredLock(String name) {
        Application app = RuntimeEnvironment.getApplication();
        LockStandIn lock = phoneReady();
        LockStandIn.Phone phone = new LockStandIn.Phone();
        phone.address = PHONE;
        phone.index = 1;
        phone.sharedKey = CommonUtils.getRandomByteHexString(32);
        phone.counterKeys = CommonUtils.getRandomByteHexString(8);
        lock.phones.put(PHONE, phone);

        KeyModel key = new KeyModel();
        key.key_id = "261217120000";
        key.key_index = 1;
        key.lock_name = name;
        key.lock_name_desc = "";
        key.key_img = new byte[0];
        key.module_bdaddr = lock.bdAddress;
        key.moduleAddress = lock.address;
        key.key_type = lock.moduleVersion;
        key.moduleUniqueKey = lock.uniqueKey;
        key.lock_info = lock.productId;
        key.lockProtocolVersion = "";
        key.counter_keys = phone.counterKeys;
        key.bridge_bdaddr = "";
        key.pushNickName = "";
        key.pushReceiving = 1;
        key.master_code = "";
        key.reg_count = 1;
        key.reg_time = "2026/12/17, 12:00:00";
        key.latitude = "31.2304";
        key.longitude = "121.4737";
        key.radius = 200;
        DatabaseHelper db = new DatabaseHelper(app);
        db.addKey(key);
        db.close();

        SMManager sm = SMManager.getInstance(app);
        // the app has run before: its phone address and its one-time default keys are in place
        sm.setBDAddress(PHONE);
        sm.setDefaultSKDone(true);
        sm.setKeyCount(1);
        sm.storeSK(SecureProtocolUtils.storeSKToKeyStore(phone.sharedKey, lock.address + "SKr"));
        sm.setDefaultSKUsing(false, lock.address);
        return key;
    }
}
