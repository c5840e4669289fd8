package com.alneza.blen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.SMManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Walks the app's screens as a user does: the screen an activity starts, dialogs, keys as the
 * registration leaves them, waiting for the app.
 */
public class Screens {

    /** A key stored as FragementReg8 stores it (module version 2.8), counted as the key list counts it. */
    public static KeyModel addKey(String name, String moduleBd, int bridgeRegInfo, Bitmap photo) {
        KeyModel k = new KeyModel();
        k.key_id = "2501021030" + moduleBd.substring(10);
        k.bridge_bdaddr = "";
        k.counter_keys = "";
        k.bridgeRegInfo = bridgeRegInfo;
        k.pushReceiving = 1;
        k.moduleUniqueKey = "";
        k.pushNickName = "";
        k.lockProtocolVersion = "";
        k.key_img = new byte[0];
        if (photo != null)
            k.setBytesFromBitmap(photo);
        k.lock_info = "";
        k.lock_name = name;
        k.lock_name_desc = "";
        k.master_code = "";
        k.module_bdaddr = moduleBd;
        k.reg_count = 1;
        k.latitude = "37.4805";
        k.longitude = "126.8830";
        k.radius = 200;
        k.moduleAddress = moduleBd.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        k.key_type = "28";
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        k.key_index = db.getKeysCount();
        db.addKey(k);
        SMManager.getInstance(RuntimeEnvironment.getApplication()).setKeyCount(db.getKeysCount());
        db.close();
        return k;
    }

    /** Opens a screen of the app with the key, as the key list does (without letting it run on). */
    public static <T extends Activity> T open(Class<T> type, KeyModel key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("EXTRA_KEYMODEL", key);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T screen = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent of the screen {@code from} started last. */
    public static Intent started(Activity from) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        return next;
    }

    /** The intent of the next screen of the given class the app started (skipping others), or null. */
    public static Intent startedIfAny(Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
                return intent;
        return null;
    }

    /** The intent of the next screen of the given class the app started (skipping others). */
    public static Intent started(Class<?> screen) {
        Intent intent = startedIfAny(screen);
        if (intent == null)
            throw new AssertionError(screen.getSimpleName() + " was not started");
        return intent;
    }

    /** Waits for the server requests sent so far (AsyncTasks, run one after another) and takes their answers. */
    public static void serverAnswered() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get();
        ShadowLooper.idleMainLooper();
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
        await(() -> (found[0] = startedIfAny(type)) != null);
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Taps a view and lets the main looper run. */
    public static void tap(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the DialogManager dialog shown last, while it shows ("" when none shows). */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? ""
                : ((TextView) d.findViewById(R.id.alert_details)).getText().toString();
    }

    /** Taps a button (alert_ok, alert_yes, alert_cancel) of the DialogManager dialog shown last. */
    public static void tapDialog(int buttonId) {
        tap(ShadowDialog.getLatestDialog().findViewById(buttonId));
    }

    /** The first view under root showing exactly this text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts under view, one a line. */
    public static String text(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(text(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    protected Screens() {
    }
}
