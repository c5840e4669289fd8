/*
 * Robolectric tests that drive the app's launcher, intro, terms and brand screens through the
 * Screens helpers. Each test starts from the phone that AppStart.preparePhone sets up. It then
 * builds or launches an activity, taps views by id or by visible text, reads the message of the
 * last DialogManager dialog, and checks which screen intents were started. Launcher tests advance
 * the main looper 2.5 seconds before checking, so the launcher's two-second wait has run out. The
 * terms and brand tests check what the app stored through SMManager.
 */
package com.alneza.blen;

import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.open;
import static com.alneza.blen.Screens.started;
import static com.alneza.blen.Screens.tap;
import static com.alneza.blen.Screens.tapDialog;
import static com.alneza.blen.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.activities.main.bridge.LoginActivity;
import com.alneza.blen.activities.main.details.UserAgreementActivity;
import com.alneza.blen.activities.main.details.UserAgreementDescActivity;
import com.alneza.blen.utils.SMManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start, the intro and the screens the app keeps but its flags do not start. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Application context of the current test, set again before each test; used to reach system
     * services and the package manager shadow.
     */
    private Context ctx;

    /**
     * Runs before every test, so each test gets its own prepared phone and a context from the
     * current Robolectric application.
     */
    @Before
    public void phone() {
        AppStart.preparePhone();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Resolves a string resource, so the assertions compare against the app's own wording rather
     * than copied text.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** First run: launcher checks → eight intro pages → Bluetooth and GPS asked for → key list. */
    @Test
    public void firstRunGoesThroughIntroToKeyList() {
        // The launch result is cast to ActivityIntro, so a first run that lands on any other
        // screen fails here with a ClassCastException.
        ActivityIntro intro = (ActivityIntro) AppStart.launch();
        ViewPager pager = intro.findViewById(R.id.intro_pager);
        // The next button is found by its visible ">" text; withText searches the decor view
        // depth-first for a visible TextView.
        View next = withText(intro.getWindow().getDecorView(), ">");
        // Seven taps move from page 0 to page 7, the last of 8 pages (indices 0 to 7), as the next
        // two asserts confirm.
        for (int page = 1; page < 8; page++)
            tap(next);
        assertEquals(7, pager.getCurrentItem());
        assertEquals(8, pager.getAdapter().getCount());

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before the final tap, so the GPS alert must follow once the
        // Bluetooth alert is answered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(next);
        assertEquals(str(R.string.bluetooth_off_for_forground), dialogText());
        // Bluetooth is enabled before OK is tapped, and the assertion that follows expects the
        // flow to move on to the GPS alert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tapDialog(R.id.alert_ok);
        assertEquals(str(R.string.gps_disable_alert), dialogText());
        // While GPS is still off, the intro must not have started any screen.
        assertNull(shadowOf(intro).getNextStartedActivity());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapDialog(R.id.alert_ok);

        // started throws if the intro started nothing. open builds the activity named in that
        // intent and idles the looper for 1 s, and the assignment casts it to MainKeyListActivity.
        MainKeyListActivity list = open(started(intro));
        assertTrue(intro.isFinishing());
        assertEquals(View.VISIBLE, list.findViewById(R.id.buttonPlus).getVisibility());
    }

    /** A phone without BLE is told so and the launcher closes. */
    @Test
    public void launcherRefusesPhoneWithoutBle() {
        // Removing the BLE feature flag alone is enough for the launcher to show its refusal
        // alert.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // 2500 ms of looper time covers the launcher's two-second delay before its check runs.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(str(R.string.script_alert_74), dialogText());
        tapDialog(R.id.alert_ok);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** A phone without Bluetooth at all: the first launch refuses it as it refuses one without BLE. */
    @Test
    public void launcherRefusesPhoneWithoutBluetooth() {
        // Also marks the Bluetooth adapter as unsupported, so the refusal is checked with no
        // adapter as well as with no BLE.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(str(R.string.script_alert_74), dialogText());
    }

    /** Back within the launcher's two seconds: the launcher closes and opens no screen after. */
    @Test
    public void launcherLeftEarlyOpensNothing() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Back is pressed and the activity is destroyed before the delay ends; idling afterwards
        // shows that the pending start does not fire.
        launcher.get().onBackPressed();
        launcher.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    /** A screen is resumed once, after it has started. */
    @Test
    public void screenResumesOnceAfterStart() {
        // Only created, started and resumed are recorded, so the list checks the order and count
        // of just these three callbacks.
        List<String> steps = new ArrayList<>();
        ((Application) ctx).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { steps.add("created"); }
            public void onActivityStarted(Activity a) { steps.add("started"); }
            public void onActivityResumed(Activity a) { steps.add("resumed"); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // setup drives create, start and resume once; a second onResume would add another
        // "resumed" and fail the comparison.
        Robolectric.buildActivity(ActivityIntro.class).setup();
        assertEquals(Arrays.asList("created", "started", "resumed"), steps);
    }

    /** The last intro page's shop and call buttons (hidden in this product) hand their intents on. */
    @Test
    public void introShopAndPhoneButtons() {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        ((ViewPager) intro.findViewById(R.id.intro_pager)).setCurrentItem(7, false);
        ShadowLooper.idleMainLooper();
        View shop = intro.findViewById(R.id.buttonShop), phone = intro.findViewById(R.id.buttonPhone);
        // The shop button is GONE, but performClick still runs its listener, so its intent can be
        // checked anyway.
        assertEquals(View.GONE, shop.getVisibility());

        tap(shop);
        Intent browse = started(intro);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().startsWith("http"));

        tap(phone);
        // Without CALL_PHONE the tap only asks for the permission, which Robolectric records as a
        // started activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(intro).getAction());
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, the same tap starts ACTION_CALL with the tel URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(phone);
        Intent call = started(intro);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0212345678", call.getDataString());
    }

    /** Terms: both boxes needed; each "more" opens its page; agreeing stores it and goes to login. */
    @Test
    public void userAgreement() {
        UserAgreementActivity terms = open(new Intent(ctx, UserAgreementActivity.class));
        SMManager sm = SMManager.getInstance();
        View root = terms.getWindow().getDecorView(), agree = terms.findViewById(R.id.agreeButton);
        // Only one of the two boxes is checked, so agreeing must show the alert and leave the
        // agreement flag false.
        tap(terms.findViewById(R.id.checkSmartLiving));
        tap(agree);
        assertEquals(str(R.string.tnc_must_agree_alert), dialogText());
        assertFalse(sm.isTnCAgreed());
        tapDialog(R.id.alert_ok);

        // The "Privacy" link is found by its text and opens the description page, whose WebView
        // must load a URL ending in en/privacy.
        tap(withText(root, "Privacy"));
        UserAgreementDescActivity page = open(started(terms));
        WebView web = page.findViewById(R.id.webViewDesc);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("en/privacy"));
        // onPageFinished is called by hand, since the shadow WebView loads nothing; after it the
        // progress view must be INVISIBLE.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.webProgress).getVisibility());
        tap(withText(page.getWindow().getDecorView(), "<"));
        assertTrue(page.isFinishing());
        tap(withText(root, "Smart Living"));
        // The Smart Living page gets mode 1. The default of 0 means a missing extra fails.
        assertEquals(1, started(terms).getIntExtra("mode", 0));

        tap(terms.findViewById(R.id.checkPrivacy));
        tap(agree);
        assertTrue(sm.isTnCAgreed());
        assertEquals(LoginActivity.class.getName(), started(terms).getComponent().getClassName());
        // The terms screen is only expected to be finishing after a further second of looper time
        // following the start of the login screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(terms.isFinishing());
    }

    /** Brand select stores the brand and goes on to the intro while no key is registered. */
    @Test
    public void chinaBrandSelect() {
        ChinaBrandSelectActivity brands = open(new Intent(ctx, ChinaBrandSelectActivity.class));
        // Tapping the elvimex logo stores brand 2 under the fenteno_china_SelectedBrand preference
        // and, with no key registered, starts the intro.
        tap(brands.findViewById(R.id.elvimexLogo));
        SMManager sm = SMManager.getInstance();
        assertTrue(sm.isBrandSelected());
        assertEquals(2, sm.prefs.getInt("fenteno_china_SelectedBrand", 0));
        assertEquals(ActivityIntro.class.getName(), started(brands).getComponent().getClassName());
        // A second tap on another logo overwrites the stored brand with 1.
        tap(brands.findViewById(R.id.yaleLogo));
        assertEquals(1, sm.prefs.getInt("fenteno_china_SelectedBrand", 0));
    }
}
