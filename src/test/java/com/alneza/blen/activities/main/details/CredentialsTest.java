/*
 * Tests of a lock's credential lists in advanced mode. Each test opens one list from the settings
 * screen through list and reads rows through the adapter. It works them with touches, editor
 * actions and dialog taps, then checks the lock's credentials and phones and the app's database.
 * The before method switches the lock to advanced mode before any screen opens. touch and done
 * idle the looper after acting, so the lock exchange finishes before the next assertion.
 */
package com.alneza.blen.activities.main.details;

import static com.alneza.blen.Screens.await;
import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.tapDialog;
import static com.alneza.blen.activities.main.details.LockScreens.idle;
import static com.alneza.blen.activities.main.details.LockScreens.open;
import static com.alneza.blen.activities.main.details.LockScreens.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alneza.blen.LockFixture;
import com.alneza.blen.R;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.server.ServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The credential lists of a lock in advanced mode: slots, names, PIN codes, registration, deletion. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LockStandIn lock;

    @Before
    public void advancedLock() {
        lock = LockStandIn.get();
        lock.advancedMode = true;
    }

    /**
     * Taps the given button on the settings screen and opens the CredentialsActivity it starts.
     */
    private CredentialsActivity list(int button) {
        settings().findViewById(button).performClick();
        return open(CredentialsActivity.class);
    }

    /**
     * getView with a null convertView renders a fresh row for the position, and taps on that row
     * act on that position's slot.
     */
    private static View row(CredentialsActivity credentials, int position) {
        ListView slots = credentials.findViewById(R.id.cendentialListView);
        return slots.getAdapter().getView(position, null, slots);
    }

    /**
     * Sends a single ACTION_UP at (0,0) with no preceding ACTION_DOWN, then idles the looper for
     * one second.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(1000);
    }

    /**
     * Sets the text and fires IME done the way the keyboard would, then waits 1.5 seconds for the
     * lock exchange.
     */
    private static void done(View field, String text) {
        ((EditText) field).setText(text);
        ((EditText) field).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(1500);
    }

    /** All slots in pages, a slot named on the phone, its PIN code read and changed. */
    @Test
    public void pinSlotsNamedReadAndChanged() {
        // The lock holds PIN 135790 under 0x03; the row at position 2 is the one the test then
        // finds saved with slot_number 3.
        lock.credentials.put(0x03, "135790");
        CredentialsActivity credentials = list(R.id.userPincodeAdv);
        assertEquals(lock.slots, ((ListView) credentials.findViewById(R.id.cendentialListView)).getCount());

        View slot3 = row(credentials, 2);
        touch(slot3.findViewById(R.id.userName));
        done(slot3.findViewById(R.id.userName), "Alice");
        DatabaseHelper db = new DatabaseHelper(app);
        // Credentials of type 0 for this key in the phone's database; the typed name must be saved
        // there together with slot number 3.
        List<Credential> named = db.getAllCredentialsWithCredentialType(db.getKey(lock.bdAddress).key_id, 0);
        assertEquals("Alice", named.get(0).user_name);
        assertEquals(3, named.get(0).slot_number);

        EditText code = slot3.findViewById(R.id.editTextPwd);
        // The code shows masked until touched; touching reads the code from the lock, and done
        // writes the new code to the lock and masks it again.
        assertEquals("* * * * * *", code.getText().toString());
        touch(code);
        assertEquals("135790", code.getText().toString());
        done(code, "246802");
        assertEquals("246802", lock.credentials.get(0x03));
        assertEquals("* * * * * *", code.getText().toString());
    }

    /** A fingerprint registered in an empty slot, then deleted. */
    @Test
    public void fingerprintRegisteredAndDeleted() {
        CredentialsActivity credentials = list(R.id.fingerprintAdv);
        // The first row's register button shows the registration image, and presentCredential
        // completes the registration on the lock side.
        row(credentials, 0).findViewById(R.id.imgRegDel).performClick();
        idle(500);
        assertEquals(View.VISIBLE, credentials.findViewById(R.id.credentialRegImage).getVisibility());
        lock.presentCredential();
        idle(1500);
        assertEquals(app.getString(R.string.finger_registration_done), dialogText());
        assertTrue(lock.credentials.containsKey(0x0201));
        tapDialog(R.id.alert_ok);

        // The same button on the now-filled slot deletes the credential after a yes in the dialog.
        row(credentials, 0).findViewById(R.id.imgRegDel).performClick();
        tapDialog(R.id.alert_yes);
        idle(1500);
        assertFalse(lock.credentials.containsKey(0x0201));
        assertEquals(app.getString(R.string.finger_deletion_done), dialogText());
    }

    /** The list scrolled to its end while it reloads in pages (16 slots a page) after a registration. */
    @Test
    public void listScrolledWhileReloading() {
        CredentialsActivity credentials = list(R.id.fingerprintAdv);
        ListView slots = credentials.findViewById(R.id.cendentialListView);
        row(credentials, 0).findViewById(R.id.imgRegDel).performClick();
        idle(500);
        lock.presentCredential();
        // Polls up to 60 times at 50 ms each for the first page of 16 slots, then scrolls five
        // list heights so later pages are requested while loading is still going on; the final
        // count must still equal all of the lock's slots.
        for (int wait = 0; wait < 60 && slots.getAdapter().getCount() != 16; wait++) {
            idle(50);
        }
        for (int page = 0; page < 5; page++) {
            slots.scrollListBy(slots.getHeight());
        }
        idle(1500);
        assertEquals(lock.slots, slots.getCount());
    }

    /** Another phone's BLE key registered and deleted; the offline server is told (3007). */
    @Test
    public void bleKeyRegisteredAndDeleted() throws Exception {
        CredentialsActivity credentials = list(R.id.bluetoothKeyAdv);
        Map<String, String> registration = new LinkedHashMap<>();
        // An empty registration map for this phone and lock; after the deletion, the app must
        // write the lock's address into it as blenModuleAddr.
        ServerStandIn.get().registrations.put(LockFixture.PHONE + " " + lock.bdAddress, registration);
        row(credentials, 1).findViewById(R.id.imgRegDel).performClick();
        tapDialog(R.id.alert_yes);
        idle(500);
        lock.presentCredential();
        idle(1500);
        assertEquals(app.getString(R.string.script_9_14), dialogText());
        // Registering the key adds a second phone to the lock; deleting it brings the count back
        // to one.
        assertEquals(2, lock.phones.size());
        tapDialog(R.id.alert_ok);

        row(credentials, 1).findViewById(R.id.imgRegDel).performClick();
        tapDialog(R.id.alert_yes);
        idle(1500);
        assertEquals(1, lock.phones.size());
        assertEquals(app.getString(R.string.script_11_22), dialogText());
        await(() -> lock.bdAddress.equals(registration.get("blenModuleAddr")));
    }
}
