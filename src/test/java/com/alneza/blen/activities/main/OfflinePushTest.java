/*
 * Checks the reports the app sends to the offline push server without user action. One test waits
 * after a fresh start for the phone's upper-cased Bluetooth address to appear in ServerStandIn's
 * phonesSeen. The other seeds a registration and an account, switches to a Japanese locale and
 * waits until both carry "ja". Each await polls until its condition holds.
 */
package com.alneza.blen.activities.main;

import static com.alneza.blen.BridgeFixture.key;
import static com.alneza.blen.BridgeFixture.loggedIn;
import static com.alneza.blen.BridgeFixture.newProcess;
import static com.alneza.blen.BridgeFixture.startWithKey;
import static com.alneza.blen.Screens.await;

import android.content.res.Configuration;

import com.alneza.blen.AppStart;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil.BridgeRegType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The registrations the app makes with the offline push server on its own. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePushTest {

    /** The lock's registration (3006, 3001) is checked in RegisterLockTest. */
    @Test
    public void theStartIsReported() throws Exception {
        newProcess();
        AppStart.launch();
        String phone = SMManager.getInstance().getBDAddress().toUpperCase();
        await(() -> ServerStandIn.get().phonesSeen.contains(phone));
    }

    @Test
    public void aNewLanguageIsSentForEachKeyAndToTheBridgeServer() throws Exception {
        KeyModel key = key(BridgeRegType.BridgeRegTypeNone.value);
        MainKeyListActivity main = startWithKey(key);
        loggedIn("owner-1");
        String phone = SMManager.getInstance().getBDAddress().toUpperCase();
        Map<String, String> registration = new LinkedHashMap<>();
        registration.put("blenLang", "en");
        // Registrations are keyed by the phone address and the key address joined by a space; the
        // test keeps a reference to this map, so the app's update is visible through registration.
        ServerStandIn.get().registrations.put(phone + " " + key.module_bdaddr, registration);

        // The JVM default locale is changed, and finally restores it so later tests do not inherit
        // Japanese.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            Configuration config = new Configuration(main.getResources().getConfiguration());
            config.setLocale(Locale.JAPAN);
            // onConfigurationChanged is called directly with the Japanese configuration; the app
            // must send "ja" both for this key's registration and for the owner-1 account.
            main.onConfigurationChanged(config);
            await(() -> "ja".equals(registration.get("blenLang")));
            await(() -> "ja".equals(ServerStandIn.get().accounts.get("owner-1").language));
        } finally {
            Locale.setDefault(before);
        }
    }
}
