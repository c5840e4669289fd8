package com.alneza.blen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.stubs.keystore.AndroidKeyStoreStandIn;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.SMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app the way a phone does, with Robolectric as its host.
 * mvn -B test -Dtest=AppStart
 * It does the phone's part (BLE hardware, the Android keystore, the servers pointed at this
 * machine), launches LauncherActivity, lets its timed checks run, follows it to the screen it
 * opens, prints that screen's visible texts and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The phone's part, before the app's screens run. The app starts in a new process: Robolectric
     * keeps the app's static singletons (preferences, application, the key list's geofence manager,
     * whether a screen has the window's focus) from one test to the next; a phone would not.
     */
    public static void preparePhone() {
        ReflectionHelpers.setStaticField(SMManager.class, "manager", null);
        BLENActivity.isWindowFocused = false;
        ReflectionHelpers.setStaticField(MainKeyListActivity.class, "mGeofenceManager", null);
        BLENApplication.setApp(null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AndroidKeyStoreStandIn.install();
        LockStandIn.install();
        ServiceHost.start();
        ServerStandIn.install();
    }

    /** Launches LauncherActivity as the phone's launcher does and returns the screen it opens. */
    public static Activity launch() {
        preparePhone();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return Screens.open(Screens.started(launcher));
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts);

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
