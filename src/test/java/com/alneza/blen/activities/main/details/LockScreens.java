package com.alneza.blen.activities.main.details;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alneza.blen.AppStart;
import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.Screens;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The way from the key list to the lock's screens, with a registered lock in range. It extends
 * Screens, so the lock tests find the screen helpers here too.
 */
final class LockScreens extends Screens {

    private LockScreens() {
    }

    /**
     * The app starts with the registered lock ("Front door"; its master code verified before, when
     * asked), connects, and the open prompt is declined.
     */
    static MainKeyListActivity connected(boolean masterVerified) {
        Application app = RuntimeEnvironment.getApplication();
        KeyModel key = LockFixture.registeredLock("Front door");
        if (masterVerified) {
            key.master_verified = true;
            key.master_code = LockStandIn.get().masterCode;
            new DatabaseHelper(app).updateKey(key);
        }
        MainKeyListActivity list = (MainKeyListActivity) AppStart.launch();
        idle(3000);
        tapDialog(R.id.alert_cancel);
        return list;
    }

    /** The key's action screen, from the key list. */
    static ActivityController<ActionActivity> action(MainKeyListActivity list) {
        shadowOf((ListView) list.findViewById(R.id.key_list)).performItemClick(0);
        ActivityController<ActionActivity> action = Robolectric.buildActivity(ActionActivity.class,
                started(ActionActivity.class)).setup();
        idle(1000);
        return action;
    }

    /** Types the PIN on the master verification screen and waits for the lock's answer. */
    static MasterVerificationActivity verify(Intent intent, String pin) {
        MasterVerificationActivity verification = Robolectric.buildActivity(MasterVerificationActivity.class, intent)
                .setup().windowFocusChanged(true).get();
        EditText field = verification.findViewById(R.id.editTextMasterpin);
        field.setText(pin);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(2000);
        return verification;
    }

    /** The settings button of the action screen, the master code, the settings screen. */
    static SettingActivity settings() {
        ActivityController<ActionActivity> action = action(connected(true));
        action.get().findViewById(R.id.actionSetting).performClick();
        Intent request = started(MasterVerificationActivity.class);
        action.pause().stop();
        MasterVerificationActivity verification = verify(request, LockStandIn.get().masterCode);
        assertTrue(verification.isFinishing());
        shadowOf(action.get()).receiveResult(request, shadowOf(verification).getResultCode(),
                shadowOf(verification).getResultIntent());
        return open(SettingActivity.class);
    }

    /**
     * Opens the screen of the given class the app started last (skipping others); it gets the
     * window focus, as on a phone, so the app doesn't take the screen before for leaving it.
     */
    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, started(screen)).setup().windowFocusChanged(true).get();
        idle(1500);
        return activity;
    }

    /**
     * Runs the app for ms, in step with the wall clock: the app drops a command sent again within
     * 300 ms of wall-clock time (BLENActivity.notifyEvent), such as the next page of a list.
     */
    static void idle(long ms) {
        for (long step = 0; step < ms; step += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Types text into a field and presses Done, as the keyboard does. */
    static void type(EditText field, String text) {
        field.requestFocus();
        idle(500);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1000);
    }
}
