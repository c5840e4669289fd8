/*
 * Registers locks through the real screens, from a fresh launch or from the key list, and checks
 * the stored key, the keys shared with the lock and the server's push registration. pages fills
 * the registration pages with a name and a simulated GPS fix, and register then waits up to 10 s
 * for the completion image. The local idle steps the main looper in 16 ms frames and scrolls the
 * pager that pages stores. Key list lifecycle calls are made by hand through Instrumentation to
 * move it behind and back in front of the registration.
 */
package com.alneza.blen.activities.reg;

import static com.alneza.blen.Screens.open;
import static com.alneza.blen.Screens.started;
import static com.alneza.blen.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alneza.blen.AppStart;
import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.SKData;
import com.alneza.blen.utils.secure.SecureProtocolUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RegisterLockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until pages runs; from then on every idle in the same test also scrolls it.
     */
    private View pager;

    /**
     * From the start: the intro, the key list's "+", the registration pages, then the scan, the
     * key exchange with the lock in registration mode and the offline push server.
     */
    @Test
    public void registersTheLockWithTheChosenLocation() throws Exception {
        LockStandIn lock = LockFixture.phoneReady();
        ActivityIntro intro = (ActivityIntro) AppStart.launch();
        // Eight right-button taps, each followed by 300 ms, step through the intro before it
        // starts the key list.
        for (int page = 0; page < 8; page++) {
            intro.onClickedRightButton(null);
            idle(300);
        }
        MainKeyListActivity list = open(started(intro));
        lock.enterRegistrationMode();

        list.findViewById(R.id.buttonPlus).performClick();
        register(list, "Front door");

        KeyModel key = new DatabaseHelper(app).getKey(lock.bdAddress);
        assertEquals("Front door", key.lock_name);
        // The stored coordinates are those of the fix simulated in pages.
        assertEquals("31.2304", key.latitude);
        assertEquals("121.4737", key.longitude);
        SMManager sm = SMManager.getInstance(app);
        // The phone's Bluetooth address is upper-cased to match the keys of the lock's phones map.
        LockStandIn.Phone phone = lock.phones.get(sm.getBDAddress().toUpperCase());
        assertEquals(phone.counterKeys, key.counter_keys);
        // The shared key is kept encrypted under lock.address + "SKr" and decrypted from the key
        // store with its alias and IV before comparing.
        SKData shared = sm.getSK(lock.address + "SKr");
        assertEquals(phone.sharedKey, SecureProtocolUtils.getSKFromKeyStore(shared.alias, shared.encData, shared.encIV));

        ServerStandIn server = ServerStandIn.get();
        // The server's record may arrive after the key exchange, so it is polled up to 100 times
        // 50 ms, 5 s in all.
        for (int i = 0; i < 100 && server.registration(sm.getBDAddress(), lock.bdAddress) == null; i++)
            Thread.sleep(50);
        assertTrue(server.modulesWithPush.contains(lock.bdAddress));
        assertEquals("Y", server.registration(sm.getBDAddress(), lock.bdAddress).get("blenAcceptPush"));
    }

    /** A second lock, registered from the key list's "+": the list holds both and connects to the one in range. */
    @Test
    public void registersASecondLockAndConnectsToTheOneInRange() throws Exception {
        LockFixture.registeredLock("Front door");
        // The first lock is out of range, so only the second can be the one the list connects to.
        LockStandIn.get().setInRange(false);
        LockStandIn back = LockStandIn.installAnother();
        MainKeyListActivity list = (MainKeyListActivity) AppStart.launch();
        back.enterRegistrationMode();
        list.onClickedLeftButton(null);
        // The registration goes on top, so the key list is paused and stopped by hand.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(list);
        phone.callActivityOnStop(list);
        ActivityController<ActivityRegistrationMain> reg = register(list, "Back door");
        // the registration closes and the key list comes back to the front
        reg.get().findViewById(R.id.imageComplete).performClick();
        // The registration loses focus and pauses before the list restarts and resumes, and stops
        // and is destroyed only after the list has focus.
        reg.windowFocusChanged(false).pause();
        phone.callActivityOnRestart(list);
        phone.callActivityOnStart(list);
        phone.callActivityOnResume(list);
        list.onWindowFocusChanged(true);
        reg.stop().destroy();
        idle(3000);

        assertEquals(2, ((ListView) list.findViewById(R.id.key_list)).getAdapter().getCount());
        assertEquals("Back door", new DatabaseHelper(app).getKey(back.bdAddress).lock_name);
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The latest dialog is the open prompt for the lock in range, named with the name given in
        // the pages.
        assertTrue(text(prompt).contains("[Back door] " + app.getString(R.string.will_you_like_to_open)));
    }

    /** Leaving the registration before a lock in registration mode is found: its one-minute timeout goes with it. */
    @Test
    public void leavingTheRegistrationEndsItsTimeout() throws Exception {
        LockFixture.registeredLock("Front door");
        MainKeyListActivity list = (MainKeyListActivity) AppStart.launch();
        list.onClickedLeftButton(null);
        // Threads alive beforehand, so the timeout's thread is the new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<ActivityRegistrationMain> reg = pages(list, "Back door");
        idle(1000);
        // java.util.Timer names its thread "Timer-" plus a number, so the first new thread with
        // that prefix is the registration's timer.
        Thread timeout = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().orElse(null);
        assertNotNull(timeout);
        reg.get().onBackPressed();
        reg.pause().stop().destroy();
        timeout.join(2000);
        // A Timer thread still alive after leaving would mean the timeout outlived the screen.
        assertFalse(timeout.isAlive());
    }

    /** The registration pages with the lock's name and the phone's location, until the key exchange is complete. */
    private ActivityController<ActivityRegistrationMain> register(MainKeyListActivity list, String name) {
        ActivityController<ActivityRegistrationMain> controller = pages(list, name);
        ActivityRegistrationMain reg = controller.get();
        // Up to 50 waits of 200 ms, about 10 s, for the completion image before the assert fails.
        for (int i = 0; i < 50 && reg.findViewById(R.id.imageComplete).getVisibility() != View.VISIBLE; i++)
            idle(200);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.imageComplete).getVisibility());
        return controller;
    }

    /** The registration pages with the lock's name and the phone's location, up to the scan for the lock. */
    private ActivityController<ActivityRegistrationMain> pages(MainKeyListActivity list, String name) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        // The fix is stamped with the current time and handed to the LocationManager shadow as a
        // GPS update.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        ActivityController<ActivityRegistrationMain> controller =
                Robolectric.buildActivity(ActivityRegistrationMain.class, started(list)).setup();
        ActivityRegistrationMain reg = controller.get();
        idle(1000);
        // Stored so later idles also scroll this pager.
        pager = reg.findViewById(R.id.regMain_Intro_pager);
        reg.findViewById(R.id.reg1Layout).performClick();
        idle(700);
        ((EditText) reg.findViewById(R.id.textLockName)).setText(name);
        reg.findViewById(R.id.hideButton).performClick();
        // Pages 2 to 6 each get 700 ms for the page animation and then the right button, five taps
        // in all.
        for (int page = 2; page < 7; page++) {
            idle(700);
            reg.findViewById(R.id.regMainButtonRight).performClick();
        }
        return controller;
    }

    /** Lets time pass; the pager's page animation moves on with each 16 ms display frame. */
    private void idle(long ms) {
        // Steps of 16 ms until ms is reached: idle(700) runs 44 frames, 704 ms, so a call may run
        // up to 15 ms over.
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // The test calls computeScroll itself so the pager's scroll moves one step per frame.
            if (pager != null)
                pager.computeScroll();
        }
    }
}
