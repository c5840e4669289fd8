/*
 * Runs the module firmware update from the action screen's offer to the end of the upload, against
 * the lock and its dfuTarget module, and checks the bytes the module received, its reset and what
 * the phone stores. startUpload is the shared path: version "27", offer accepted, master code
 * verified, FirmwareUpdateActivity opened from a parcelled copy of its intent and update pressed.
 * Tests then wait for completion or stop part-way using untilFirmwareObject, and shown counts
 * matching dialogs on screen.
 */
package com.alneza.blen.activities.main.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.alneza.blen.R;
import com.alneza.blen.Screens;
import com.alneza.blen.ServiceHost;
import com.alneza.blen.activities.main.dfu.FirmwareUpdateActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.stubs.lock.DfuTargetStandIn;
import com.alneza.blen.stubs.lock.LockStandIn;
import com.alneza.blen.stubs.lock.ShadowArchiveInputStream;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.server.BridgeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The module firmware update (Nordic DFU) the action screen offers for modules older than 2.8. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class ModuleUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These four fields are set by startUpload and read by each test after it.
     */
    private ActionActivity action;
    private Intent updateRequest;
    private ActivityController<FirmwareUpdateActivity> updateScreen;
    private DfuTargetStandIn module;

    /** Offer, master code, upload of the bundled zip to the module in DFU mode: the key is at 2.8. */
    @Test
    public void updatesTheModuleFromTheOffer() throws Exception {
        FirmwareUpdateActivity update = startUpload();
        Screens.await(() -> Screens.dialogText().equals(app.getString(R.string.pack_update_complete)));
        Screens.tapDialog(R.id.alert_ok);
        Screens.await(update::isFinishing);
        // The module's init packet and firmware must equal the zip's application.dat and
        // application.bin byte for byte.
        assertArrayEquals(zipEntry("application.dat"), module.initPacket.toByteArray());
        assertArrayEquals(zipEntry("application.bin"), module.firmware.toByteArray());
        assertTrue(module.reset);

        // Robolectric does not deliver activity results, so the update's result is handed to the
        // action screen by hand; only then are key type "28" and the pre-update version "27"
        // stored.
        shadowOf(action).receiveResult(updateRequest, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        KeyModel key = new DatabaseHelper(app).getKey(LockStandIn.get().bdAddress);
        assertEquals("28", key.key_type);
        assertEquals("27", SMManager.getInstance(app).getModuleVersionBeforeFOTA(key.moduleAddress));
        assertTrue(BridgeUtil.isUsingNewPack());
    }

    /** Home and back before OK on the completion: it is handled once, the version before the update kept. */
    @Test
    public void completionIsHandledOnceAcrossHomeAndBack() throws Exception {
        startUpload();
        Screens.await(() -> Screens.dialogText().equals(app.getString(R.string.pack_update_complete)));
        // Pause, stop, restart and resume stand for Home and a return while the completion dialog
        // is up.
        updateScreen.pause().stop().restart().resume();
        LockScreens.idle(500);
        // The return must not add a second completion dialog.
        assertEquals(1, shown(R.string.pack_update_complete));
        KeyModel key = new DatabaseHelper(app).getKey(LockStandIn.get().bdAddress);
        assertEquals("27", SMManager.getInstance(app).getModuleVersionBeforeFOTA(key.moduleAddress));
    }

    /** The module drops out of the upload while the screen is in the background: the error shows once, on return. */
    @Test
    public void uploadErrorInTheBackgroundShowsOnReturn() throws Exception {
        FirmwareUpdateActivity update = startUpload();
        untilFirmwareObject();
        updateScreen.pause().stop();
        // The target device is a private field, read by reflection; its last GATT is the
        // connection in use and gets the disconnection.
        BluetoothDevice target = ReflectionHelpers.getField(update, "mSelectedDevice");
        List<BluetoothGatt> gatts = shadowOf(target).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(target.getAddress());
        LockScreens.idle(3000);
        // Nothing shows while stopped; the error must appear exactly once after resume.
        assertEquals(0, shown(R.string.script_19_59));
        updateScreen.restart().resume();
        assertEquals(1, shown(R.string.script_19_59));
    }

    /** The back button during the upload aborts it: the module executes no firmware. */
    @Test
    public void backStopsTheUpload() throws Exception {
        FirmwareUpdateActivity update = startUpload();
        untilFirmwareObject();
        // The left button acts as back: the result must be RESULT_CANCELED, with no firmware bytes
        // and no reset.
        update.onClickedLeftButton(null);
        Screens.await(() -> !module.isConnected());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertEquals(0, module.firmware.size());
        assertFalse(module.reset);
    }

    /** One radio event at a time, until the module waits for the firmware. */
    private void untilFirmwareObject() throws InterruptedException {
        // A 10 s real-time deadline, one main-looper task per pass and a 1 ms sleep between,
        // stopping as soon as the module has created an object of type 2.
        for (long end = System.currentTimeMillis() + 10000; module.createdType != 2; ) {
            assertTrue("no firmware object", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
    }

    /** The DialogManager dialogs showing this message. */
    private long shown(int message) {
        String text = app.getString(message);
        // Dialogs not showing, or without an alert_details TextView, whose null lookup fails
        // instanceof, are not counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .map(d -> d.findViewById(R.id.alert_details))
                .filter(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).count();
    }

    /** The lock's 2.7 module: the offer accepted, the master code verified, the upload started. */
    private FirmwareUpdateActivity startUpload() {
        // Version "27" is below 2.8, so the action screen offers the update.
        LockStandIn.get().moduleVersion = "27";
        action = LockScreens.action(LockScreens.connected(false)).get();
        LockScreens.idle(2000);
        Screens.tapDialog(R.id.alert_yes);
        Intent request = Screens.started(MasterVerificationActivity.class);
        MasterVerificationActivity verification = LockScreens.verify(request, LockStandIn.get().masterCode);
        Screens.tapDialog(R.id.alert_ok);
        // The verification result is handed back by hand, which lets the action screen go on to
        // start the update.
        shadowOf(action).receiveResult(request, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());

        updateRequest = Screens.started(FirmwareUpdateActivity.class);
        // The screen gets a parcelled copy, so it shares no objects with the test's intent.
        updateScreen = Robolectric.buildActivity(FirmwareUpdateActivity.class, parcelled(updateRequest)).setup();
        FirmwareUpdateActivity update = updateScreen.get();
        LockScreens.idle(1500);
        // the lock has taken the update request and its module has restarted in DFU mode
        module = LockStandIn.get().dfuTarget;
        update.findViewById(R.id.update_button).performClick();
        ServiceHost.runStarted(false);
        return update;
    }

    /** The intent as the system hands it to the new screen: a copy, not the sender's objects. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Without rewinding to 0, reading would start at the end of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The loader lets app classes in the extras be found when they are read.
        copy.setExtrasClassLoader(KeyModel.class.getClassLoader());
        return copy;
    }

    private byte[] zipEntry(String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(app.getResources().openRawResource(R.raw.module_fw_2_8_20191226))) {
            // ZipInputStream reads only the current entry's data, so transferTo copies exactly
            // that entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals(name)) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    zip.transferTo(data);
                    return data.toByteArray();
                }
        }
        // A name missing from the zip fails with the name as the message.
        throw new AssertionError(name);
    }
}
