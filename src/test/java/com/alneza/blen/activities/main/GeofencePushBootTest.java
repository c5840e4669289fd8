package com.alneza.blen.activities.main;

import static com.alneza.blen.Screens.started;
import static com.alneza.blen.Screens.startedIfAny;
import static com.alneza.blen.Screens.text;
import static com.alneza.blen.Screens.serverAnswered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.alneza.blen.AppStart;
import com.alneza.blen.BLENApplication;
import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.ServiceHost;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.push.PushManager;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.utils.DialogActivity;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.api.fence.CreateFenceRequest;
import com.baidu.trace.api.fence.OnFenceListener;
import com.baidu.trace.model.CoordType;
import com.baidu.trace.model.LatLng;
import com.elvimex.geofence.BaiduGeofenceManager;
import com.elvimex.geofence.BaiduGeofenceService;
import com.elvimex.geofence.baidu.utils.CommonUtil;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Geofence auto-unlock on the Baidu path, push messages and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class GeofencePushBootTest {

    private static final double LAT = 31.2304, LNG = 121.4737;

    private final Application app = RuntimeEnvironment.getApplication();
    private String fence;
    private final List<String> regions = new ArrayList<>();

    /** The fence of the lock's key and the regions the app broadcasts. */
    @Before
    public void recordRegions() {
        fence = LockStandIn.get().bdAddress + "_Front door";
        IntentFilter filter = new IntentFilter("ENTER_REGION");
        filter.addAction("EXIT_REGION");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                regions.add(intent.getAction() + " " + intent.getStringExtra("ID_1"));
            }
        }, filter);
    }

    /**
     * Home pressed while connected at home: the app lets the lock go (long connection) and its
     * alarm stops the scan. Back from a walk, in radio range of the lock, only entering the fence
     * brings the open prompt.
     */
    @Test
    public void enteringTheFenceFindsTheLockAndPrompts() {
        LockFixture.registeredLock("Front door");
        LockStandIn lock = LockStandIn.get();
        MainKeyListActivity main = (MainKeyListActivity) AppStart.launch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.onBackPressed();
        lock.setInRange(false);
        moveTo(LAT + 0.01, LNG);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // the walk took over 10 minutes since the last connection (the app reads the time with
        // new Date(), the real clock, which Robolectric does not move)
        ReflectionHelpers.setField(main, "varifiedDate", new Date(System.currentTimeMillis() - 11 * 60000));
        lock.setInRange(true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(startedIfAny(OpenActivity.class));

        moveTo(LAT, LNG);
        assertTrue(regions.contains("ENTER_REGION " + fence));
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("[Front door] " + app.getString(R.string.will_you_like_to_open),
                started(OpenActivity.class).getStringExtra("msg"));

        moveTo(LAT + 0.01, LNG);
        assertTrue(regions.contains("EXIT_REGION " + fence));
    }

    /** Google's path can't run here (no Play services); its transition service is fed GMS's intent. */
    @Test
    public void googleTransitionServiceBroadcastsTheFenceIdTheReceiversRead() {
        Geofence google = new Geofence.Builder().setRequestId(fence).setCircularRegion(LAT, LNG, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) google));
        Intent event = new Intent(app, GeofenceTransitionService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("fused"));
        Robolectric.buildIntentService(GeofenceTransitionService.class, event).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("ENTER_REGION " + fence), regions);
    }

    /** The push service binds and hands over messages: a dialog in front, a notification behind. */
    @Test
    public void pushShowsTheKeysTextAsDialogOrNotification() throws Exception {
        String key = LockFixture.registeredLock("Front door").module_bdaddr;
        LockStandIn.get().setInRange(false);
        ActivityController<MainKeyListActivity> main = Robolectric.buildActivity(MainKeyListActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PushManager push = PushManager.getInstance();
        push.onBind("channel-1");
        assertEquals("channel-1",
                BridgeJsonParser.makeHuraLoginJSONObject().getJSONObject("account").getString("fcm_token"));

        String lowBattery = "[Front door] " + app.getString(R.string._A701_ALARM_LOW_BATTERY);
        push.onMessage("30A701AA" + key);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup().get();
        assertEquals(lowBattery, text(dialog, R.id.alert_details));

        main.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        push.onMessage("AD0001" + key);
        assertEquals(BridgeUtil.BridgeRegType.BridgeRegTypeNone.value, new DatabaseHelper(app).getKey(key).bridgeRegInfo);
        List<String> notes = new ArrayList<>();
        for (Notification note : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications())
            notes.add("" + shadowOf(note).getContentText());
        assertTrue(notes.contains("[Front door] " + app.getString(R.string.bridge_has_been_deleted)));
    }

    /** A bridge deletion pushed while no screen has run in the process: the offline server's answer is taken. */
    @Test
    public void bridgeDeletionPushedWithoutAScreen() throws Exception {
        String key = LockFixture.registeredLock("Front door").module_bdaddr;
        PushManager.getInstance().onMessage("AD0001" + key);
        serverAnswered();
        assertEquals(BridgeUtil.BridgeRegType.BridgeRegTypeNone.value, new DatabaseHelper(app).getKey(key).bridgeRegInfo);
    }

    /** A credential type the app does not know: an added one gives no text, an unlock the Bluetooth wording. */
    @Test
    public void pushOfAnUnknownCredentialTypeIsShownWithoutIt() throws Exception {
        String key = LockFixture.registeredLock("Front door").module_bdaddr;
        LockStandIn.get().setInRange(false);
        Robolectric.buildActivity(MainKeyListActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PushManager push = PushManager.getInstance();
        push.onMessage("520701AA" + key);
        push.onMessage("570701AA" + key);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup().get();
        assertEquals("[Front door] " + String.format(app.getString(R.string.Unlocked_by_x_Bluetooth), 1),
                text(dialog, R.id.alert_details));
    }

    /**
     * Keys handed to the Baidu manager before its service has bound make their fences and the trace.
     * The service started again keeps that one trace, which stops when the last key goes; destroyed,
     * the service leaves no GPS updates and no receiver behind.
     */
    @Test
    public void baiduTraceFollowsTheKeysAndEndsWithTheService() {
        ArrayList<KeyModel> keys = new ArrayList<>(Collections.singletonList(LockFixture.registeredLock("Front door")));
        // the key list, which makes the manager, has run in this process
        BLENApplication.setApp((BLENApplication) app);
        BaiduGeofenceManager manager = new BaiduGeofenceManager(app);
        manager.setAllKeys(keys);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());

        BaiduGeofenceService.startService(app);
        ServiceHost.runStarted(true);
        manager.setAllKeys(new ArrayList<>());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());

        manager.setAllKeys(keys);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        ((BaiduGeofenceService) ReflectionHelpers.getField(manager, "mGeofenceService")).onDestroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    /** A boot starts no screen: the service alone takes up the fences the last run left in the SDK. */
    @Test
    public void bootResumesTheFences() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new LBSTraceClient(app).createFence(CreateFenceRequest.buildLocalCircleRequest(1, 203600, fence,
                CommonUtil.getDeviceId(app), new LatLng(LAT, LNG), 200.0, 100, CoordType.bd09ll),
                (OnFenceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{OnFenceListener.class}, (proxy, method, args) -> null));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ServiceHost.runStarted(false);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        moveTo(LAT, LNG);
        assertTrue(regions.contains("ENTER_REGION " + fence));
    }

    /** The phone's GPS reports a fix; fixes come at least the 5-second gather interval apart. */
    private void moveTo(double lat, double lng) {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }
}
