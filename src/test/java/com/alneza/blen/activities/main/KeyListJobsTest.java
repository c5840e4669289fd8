/*
 * Robolectric tests of the main key list screen. Each test sets up phone state with
 * AppStart.preparePhone, the Screens helpers and Robolectric shadows, launches the list, then taps
 * through it and checks which dialog text shows or which activity intent was started.
 * keyListFromDatabase stores keys before launch and inspects the adapter rows.
 * plusChecksBeforeRegistration clears the registration guards in the order location permission,
 * Bluetooth, network, so each tap gets only as far as the conditions fixed so far. drawer follows
 * the side menu into its help, version and settings screens, and phoneWithoutBle reaches the list
 * through LauncherActivity on a device whose BLE feature is switched off.
 */
package com.alneza.blen.activities.main;

import static com.alneza.blen.Screens.addKey;
import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.open;
import static com.alneza.blen.Screens.started;
import static com.alneza.blen.Screens.tap;
import static com.alneza.blen.Screens.tapDialog;
import static com.alneza.blen.Screens.text;
import static com.alneza.blen.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alneza.blen.AppStart;
import com.alneza.blen.LauncherActivity;
import com.alneza.blen.R;
import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.details.ActionActivity;
import com.alneza.blen.activities.main.details.DeviceSetting;
import com.alneza.blen.activities.main.details.KeyDetailsActivity;
import com.alneza.blen.activities.reg.ActivityRegistrationMain;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil.BridgeRegType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The key list: its rows, "+" and its checks, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class KeyListJobsTest {

    private Application ctx;

    /**
     * Runs before each test, so every test starts from the state AppStart.preparePhone sets up;
     * ctx is read afterwards and is the application Robolectric provides for that test.
     */
    @Before
    public void phone() {
        AppStart.preparePhone();
        ctx = RuntimeEnvironment.getApplication();
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    /**
     * Only works for intents with an explicit component; an implicit intent returns a null
     * component and the call throws NullPointerException, failing the test.
     */
    private static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    /** Rows from the database (photo, name, bridge icon); a row opens the lock, its icon the details; five keys are the most. */
    @Test
    public void keyListFromDatabase() {
        // A 40-pixel square bitmap, so a width of 40 read back from the row's drawable identifies
        // this photo rather than the default profile image.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Adds Door 3, Door 4 and Door 5 with no bridge; with Garage and Front door that makes
        // five keys, the count the adapter must report.
        for (int i = 3; i <= 5; i++)
            addKey("Door " + i, "c0ffee00000" + i, BridgeRegType.BridgeRegTypeNone.value, null);
        addKey("Garage", "c0ffee000002", BridgeRegType.BridgeRegTypeNormalDone.value, null);
        addKey("Front door", "c0ffee000001", BridgeRegType.BridgeRegTypeOwnerDone.value, photo);
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        MainKeyListActivity list = (MainKeyListActivity) AppStart.launch();
        ListView rows = list.findViewById(R.id.key_list);
        assertEquals(5, rows.getAdapter().getCount());
        // Adapter order is not assumed: each row is rendered once and its displayed name is mapped
        // to its position, so the lookups below work whatever order the rows come in.
        Map<String, Integer> at = new HashMap<>();
        for (int i = 0; i < 5; i++)
            at.put(name(rows.getAdapter().getView(i, null, rows)), i);
        // getView with a null convertView builds a fresh row view each time, so front, garage and
        // door are separate views used both for reading and for taps.
        View front = rows.getAdapter().getView(at.get("Front door"), null, rows);
        View garage = rows.getAdapter().getView(at.get("Garage"), null, rows);
        View door = rows.getAdapter().getView(at.get("Door 3"), null, rows);
        ImageView image = front.findViewById(R.id.list_item_profile);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable._07_profile_default,
                shadowOf(((ImageView) garage.findViewById(R.id.list_item_profile)).getDrawable()).getCreatedFromResId());
        // Owner-done registration shows master_bridge_image, normal-done shows _007_bridge_s, and
        // no registration leaves the bridge icon invisible.
        assertEquals(R.drawable.master_bridge_image, bridgeIcon(front));
        assertEquals(R.drawable._007_bridge_s, bridgeIcon(garage));
        assertEquals(View.INVISIBLE, door.findViewById(R.id.itemBridgeImage).getVisibility());

        // With keys stored, the layout's plus button is hidden and the "+" is found by its text
        // instead; with five keys stored it answers with the script_9_12 dialog, which must be
        // dismissed before the row taps.
        assertEquals(View.GONE, list.findViewById(R.id.buttonPlus).getVisibility());
        tap(withText(list.getWindow().getDecorView(), "+"));
        assertEquals(str(R.string.script_9_12), dialogText());
        tapDialog(R.id.alert_ok);

        // Clicking the Garage row starts ActionActivity with that key as the EXTRA_KEYMODEL
        // parcelable; started(list) reads the intent the activity launched.
        rows.performItemClick(garage, at.get("Garage"), 0);
        Intent action = started(list);
        assertEquals(ActionActivity.class.getName(), cls(action));
        assertEquals("Garage", ((KeyModel) action.getParcelableExtra("EXTRA_KEYMODEL")).lock_name);

        // Tapping the row's details icon instead of the row opens KeyDetailsActivity, identified
        // here by the key's module address.
        tap(front.findViewById(R.id.list_item_details));
        Intent details = started(list);
        assertEquals(KeyDetailsActivity.class.getName(), cls(details));
        assertEquals("c0ffee000001", ((KeyModel) details.getParcelableExtra("EXTRA_KEYMODEL")).module_bdaddr);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.list_item_name)).getText().toString();
    }

    /**
     * Asserts that the icon is visible before reading it, so a row with a hidden bridge icon fails
     * here; the value returned is the resource id Robolectric recorded for the icon's background
     * drawable.
     */
    private static int bridgeIcon(View row) {
        View icon = row.findViewById(R.id.itemBridgeImage);
        assertEquals(View.VISIBLE, icon.getVisibility());
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    /** "+" with no keys: location permission, Bluetooth and internet are checked, each with its message, before registration. */
    @Test
    public void plusChecksBeforeRegistration() {
        // No keys are added, so the list shows its own plus button; the alert_ok tap right after
        // launch dismisses a dialog the list opens on its own, so the first "+" tap starts with no
        // dialog showing.
        SMManager.getInstance(ctx).setFirstKeyRegistered(true);
        MainKeyListActivity list = (MainKeyListActivity) AppStart.launch();
        View plus = list.findViewById(R.id.buttonPlus);
        assertEquals(View.VISIBLE, plus.getVisibility());
        tapDialog(R.id.alert_ok);

        // Location permission has not been granted yet, so the location check is the first to
        // fail.
        tap(plus);
        assertEquals(str(R.string.location_denied_alert), dialogText());
        tapDialog(R.id.alert_ok);
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location granted, the next guard is Bluetooth, which is still off at this point.
        tap(plus);
        assertEquals(str(R.string.bluetooth_off_for_forground), dialogText());
        tapDialog(R.id.alert_ok);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Wi-Fi and mobile are both set to disconnected, so neither connection type can pass the
        // internet check.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        tap(plus);
        assertEquals(str(R.string.no_internet_alert), dialogText());
        tapDialog(R.id.alert_ok);

        // Only Wi-Fi is switched back to connected; that alone passes the check, so registration
        // starts and SMManager is left in registration mode.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(plus);
        assertEquals(ActivityRegistrationMain.class.getName(), cls(started(list)));
        assertTrue(SMManager.getInstance().isRegistrationMode());
    }

    /** The drawer: smart-living intro, how-to with one help page per tag, version and push settings. */
    @Test
    public void drawer() {
        // A single key is stored; the drawer's Settings entry must pass this key to the screen it
        // opens.
        addKey("Front door", "c0ffee000001", BridgeRegType.BridgeRegTypeNone.value, null);
        MainKeyListActivity list = (MainKeyListActivity) AppStart.launch();
        View root = list.getWindow().getDecorView();
        // The drawer opens when the view showing "≡" is tapped.
        tap(withText(root, "≡"));

        tap(list.findViewById(R.id.help_what_is_smart_living));
        Intent intro = started(list);
        assertEquals(ActivityIntro.class.getName(), cls(intro));
        assertTrue(intro.getBooleanExtra("helpMode", false));

        // The how-to group stays collapsed until help_how_to_use is tapped. Each child is a
        // TextView tapped in turn, and the help screen it opens must show the same title.
        ViewGroup howTo = list.findViewById(R.id.help_how_to);
        assertEquals(View.GONE, howTo.getVisibility());
        tap(list.findViewById(R.id.help_how_to_use));
        assertEquals(View.VISIBLE, howTo.getVisibility());
        // The help images' resource ids go into a set, so a size of 12 means twelve distinct
        // images; two entries sharing an image would make the set smaller.
        Set<Integer> images = new HashSet<>();
        for (int i = 0; i < howTo.getChildCount(); i++) {
            TextView item = (TextView) howTo.getChildAt(i);
            tap(item);
            ActivityHelp help = open(started(list));
            assertEquals(item.getText().toString(), text(help, R.id.helpTitle));
            images.add(shadowOf(help.findViewById(R.id.helpImage).getBackground()).getCreatedFromResId());
        }
        assertEquals(12, images.size());

        tap(withText(root, "Version"));
        VersionActivity version = open(started(list));
        assertEquals("V 1.0.1", text(version, R.id.textVersion));

        // The intent is checked for the stored key before it is opened, and opening it must
        // produce a DeviceSetting.
        tap(withText(root, "Settings"));
        Intent push = started(list);
        assertEquals("c0ffee000001", ((KeyModel) push.getParcelableExtra("EXTRA_KEYMODEL")).module_bdaddr);
        assertTrue(open(push) instanceof DeviceSetting);
    }

    /**
     * A phone without BLE, with a key and Bluetooth off, is let through to the key list: it says so,
     * takes a language change and Bluetooth going off while it shows, and closes.
     */
    @Test
    public void phoneWithoutBle() {
        addKey("Front door", "c0ffee000001", BridgeRegType.BridgeRegTypeNone.value, null);
        // BLE is reported absent before the launcher is built, so the launcher decides on a phone
        // without the feature.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the main looper by 2.5 seconds of virtual time so that whatever the launcher
        // schedules within that window runs; started(launcher) then reads the intent it launched,
        // and MainKeyListActivity is built from that intent.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        ActivityController<MainKeyListActivity> list =
                Robolectric.buildActivity(MainKeyListActivity.class, started(launcher)).setup();
        assertEquals(str(R.string.script_alert_74), dialogText());

        // A copy of the current configuration with the locale set to China is applied through the
        // controller, which runs the activity's configuration-change handling while the no-BLE
        // alert is showing.
        Configuration chinese = new Configuration(ctx.getResources().getConfiguration());
        chinese.setLocale(Locale.CHINA);
        list.configurationChange(chinese);
        // The Bluetooth-off broadcast is sent and the looper idled so the receiver runs before the
        // alert is dismissed; after OK, the list must be finishing.
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        tapDialog(R.id.alert_ok);
        assertTrue(list.get().isFinishing());
    }
}
