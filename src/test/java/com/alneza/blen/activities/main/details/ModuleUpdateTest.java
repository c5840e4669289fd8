package com.alneza.blen.activities.main.details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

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
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The module firmware update (Nordic DFU) the action screen offers for modules older than 2.8. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchiveInputStream.class, instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class ModuleUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActionActivity action;
    private Intent updateRequest;
    private DfuTargetStandIn module;

    /** Offer, master code, upload of the bundled zip to the module in DFU mode: the key is at 2.8. */
    @Test
    public void updatesTheModuleFromTheOffer() throws Exception {
        FirmwareUpdateActivity update = startUpload();
        Screens.await(() -> Screens.dialogText().equals(app.getString(R.string.pack_update_complete)));
        Screens.tapDialog(R.id.alert_ok);
        Screens.await(update::isFinishing);
        assertArrayEquals(zipEntry("application.dat"), module.initPacket.toByteArray());
        assertArrayEquals(zipEntry("application.bin"), module.firmware.toByteArray());
        assertTrue(module.reset);

        shadowOf(action).receiveResult(updateRequest, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        KeyModel key = new DatabaseHelper(app).getKey(LockStandIn.get().bdAddress);
        assertEquals("28", key.key_type);
        assertEquals("27", SMManager.getInstance(app).getModuleVersionBeforeFOTA(key.moduleAddress));
        assertTrue(BridgeUtil.isUsingNewPack());
    }

    /** The back button during the upload aborts it: the module executes no firmware. */
    @Test
    public void backStopsTheUpload() throws Exception {
        FirmwareUpdateActivity update = startUpload();
        // One radio event at a time, so the tap lands while the module waits for the firmware.
        for (long end = System.currentTimeMillis() + 10000; module.createdType != 2; ) {
            assertTrue("no firmware object", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        update.onClickedLeftButton(null);
        Screens.await(() -> !module.isConnected());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertEquals(0, module.firmware.size());
        assertFalse(module.reset);
    }

    /** The lock's 2.7 module: the offer accepted, the master code verified, the upload started. */
    private FirmwareUpdateActivity startUpload() {
        LockStandIn.get().moduleVersion = "27";
        action = LockScreens.action(LockScreens.connected(false)).get();
        LockScreens.idle(2000);
        Screens.tapDialog(R.id.alert_yes);
        Intent request = Screens.started(MasterVerificationActivity.class);
        MasterVerificationActivity verification = LockScreens.verify(request, LockStandIn.get().masterCode);
        Screens.tapDialog(R.id.alert_ok);
        shadowOf(action).receiveResult(request, shadowOf(verification).getResultCode(), shadowOf(verification).getResultIntent());

        updateRequest = Screens.started(FirmwareUpdateActivity.class);
        FirmwareUpdateActivity update = Robolectric.buildActivity(FirmwareUpdateActivity.class, parcelled(updateRequest))
                .setup().get();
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
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(KeyModel.class.getClassLoader());
        return copy;
    }

    private byte[] zipEntry(String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(app.getResources().openRawResource(R.raw.module_fw_2_8_20191226))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals(name)) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    zip.transferTo(data);
                    return data.toByteArray();
                }
        }
        throw new AssertionError(name);
    }
}
