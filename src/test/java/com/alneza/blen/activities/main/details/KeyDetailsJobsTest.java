/*
 * Robolectric tests, run with native graphics so bitmaps really decode and draw, cover
 * KeyDetailsActivity as reached from the app's key list. They cover taking a photo from the camera
 * or the gallery through a crop intent, renaming the key, the info shown on long presses, and the
 * shake-strength slider in DeviceSetting. Before each test phone() prepares the phone; details()
 * then adds one key under BD with no bridge, launches the app and taps the details icon of the
 * first row. The photo tests stand in for the camera and crop apps: they write JPEG files where
 * the intents point and reply RESULT_OK. stored() reads the key back by BD to show what was saved.
 */
package com.alneza.blen.activities.main.details;

import static com.alneza.blen.Screens.addKey;
import static com.alneza.blen.Screens.dialogText;
import static com.alneza.blen.Screens.open;
import static com.alneza.blen.Screens.started;
import static com.alneza.blen.Screens.tap;
import static com.alneza.blen.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alneza.blen.AppStart;
import com.alneza.blen.R;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.imagecropping.CropingOptionAdapter;
import com.alneza.blen.utils.server.BridgeUtil.BridgeRegType;
import com.alneza.blen.views.CircleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** One key's details: its photo, its name, the info on long presses, and its device settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyDetailsJobsTest {

    /**
     * Stored in lower case; the long-press test expects the same address shown in upper case.
     */
    private static final String BD = "c0ffee000001";
    private Application ctx;

    @Before
    public void phone() {
        // The phone is prepared before the application context is taken, and afresh for every
        // test.
        AppStart.preparePhone();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** From the start: the key list, then the key's details icon. */
    private KeyDetailsActivity details() {
        addKey("Front door", BD, BridgeRegType.BridgeRegTypeNone.value, null);
        Activity list = AppStart.launch();
        // The first row's view is built straight from the adapter with no parent; row 0 is the
        // only key, the one added above.
        View row = ((ListView) list.findViewById(R.id.key_list)).getAdapter().getView(0, null, null);
        tap(row.findViewById(R.id.list_item_details));
        return open(started(list));
    }

    private static KeyModel stored() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        KeyModel key = db.getKey(BD);
        // The helper is closed after the read; the returned KeyModel is a plain object and stays
        // usable.
        db.close();
        return key;
    }

    /** What a camera or crop app leaves behind: a JPEG of one colour. */
    private static void writePhoto(File file, int size) throws Exception {
        // A size×size bitmap filled with blue, so any pixel drawn from it can be checked by colour
        // alone.
        Bitmap photo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Creates missing folders, since the path a crop intent names may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; the exact bytes don't matter, only that BitmapFactory can decode
            // them.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private KeyDetailsActivity choosePhoto(int item) {
        // Camera and storage permissions are granted before the details screen is opened.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The phone's camera folder, where the crop output is created.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
        KeyDetailsActivity kd = details();
        tap(kd.findViewById(R.id.detailsButtonCamera));
        // Item 0 of the photo chooser leads to the camera and item 1 to the gallery, as the two
        // photo tests check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return kd;
    }

    /** Camera → crop → shown round → saved with the key when leaving. */
    @Test
    public void photoFromCamera() throws Exception {
        KeyDetailsActivity kd = choosePhoto(0);
        IntentForResult camera = shadowOf(kd).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The shot must go through the app's own file provider, named by the camera_provider
        // string.
        assertEquals(ctx.getString(R.string.camera_provider), shot.getAuthority());
        // Stands in for the camera: a 1024-pixel shot written as temp.jpg in external storage
        // before the OK result is delivered.
        writePhoto(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), 1024);
        shadowOf(kd).receiveResult(camera.intent, Activity.RESULT_OK, null);

        IntentForResult crop = shadowOf(kd).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is asked to work on the same URI the camera was told to write to.
        assertEquals(shot, crop.intent.getData());
        // Stands in for the crop app: a 512-pixel image written to the path named by the crop
        // intent's EXTRA_OUTPUT.
        writePhoto(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 512);
        shadowOf(kd).receiveResult(crop.intent, Activity.RESULT_OK, null);

        CircleImageView shown = kd.findViewById(R.id.detailsImageProfilePhoto);
        shown.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // The view is laid out at 100×100 so that drawing it applies its circular clip.
        shown.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(drawn));
        // Pixel (2,2) is about 68 pixels from the centre (50,50), which is outside a circle of
        // radius 50, so it stays transparent; the centre pixel shows the blue photo.
        assertEquals(0, Color.alpha(drawn.getPixel(2, 2)));
        assertTrue(Color.blue(drawn.getPixel(50, 50)) > 200);

        // Nothing is saved while the screen is open: key_img is still an empty array.
        assertEquals(0, stored().key_img.length);
        tap(kd.findViewById(R.id.detailsLeftButton));
        KeyModel key = stored();
        Bitmap saved = BitmapFactory.decodeByteArray(key.key_img, 0, key.key_img.length);
        // Leaving through the left button saves the photo; the 512-pixel crop is stored 256 pixels
        // wide.
        assertEquals(256, saved.getWidth());
    }

    /** Gallery → several crop apps answer → the chosen one crops → the photo is shown. */
    @Test
    public void photoFromGalleryWithSeveralCropApps() throws Exception {
        // Two crop apps answer the crop intent. charAt(5) takes the letter after "Crop ", giving
        // the packages org.example.A and org.example.B.
        for (String app : new String[] {"Crop A", "Crop B"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.name = "org.example.crop.CropActivity";
            ri.activityInfo.packageName = "org.example." + app.charAt(5);
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
            ri.activityInfo.applicationInfo.nonLocalizedLabel = app;
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                    new Intent("com.android.camera.action.CROP").setType("image/*"), ri);
        }
        KeyDetailsActivity kd = choosePhoto(1);
        IntentForResult gallery = shadowOf(kd).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "door.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting a media row gives a real content URI, which is returned as the gallery's pick.
        Uri picked = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        shadowOf(kd).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter apps = chooser.getListView().getAdapter();
        assertTrue(apps instanceof CropingOptionAdapter);
        // With two apps, a chooser dialog lists both through CropingOptionAdapter, in the order
        // they were registered.
        assertEquals(2, apps.getCount());
        View second = apps.getView(1, null, chooser.getListView());
        assertEquals("Crop B", ((TextView) second.findViewById(R.id.cropingTitle)).getText().toString());
        shadowOf(chooser).clickOnItem(1);

        IntentForResult crop = shadowOf(kd).getNextStartedActivityForResult();
        // Choosing the second row must start the crop in that app's package, on the picked image.
        assertEquals("org.example.B", crop.intent.getComponent().getPackageName());
        assertEquals(picked, crop.intent.getData());
        writePhoto(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 512);
        shadowOf(kd).receiveResult(crop.intent, Activity.RESULT_OK, null);
        BitmapDrawable shown = (BitmapDrawable) ((CircleImageView) kd.findViewById(R.id.detailsImageProfilePhoto)).getDrawable();
        // As with the camera, the 512-pixel crop ends up 256 pixels wide in the shown photo.
        assertEquals(256, shown.getBitmap().getWidth());
    }

    /** A blank name is refused (the old name comes back); a new name is saved and shown in the list. */
    @Test
    public void renameRefusesBlankName() {
        KeyDetailsActivity kd = details();
        EditText name = kd.findViewById(R.id.detailsDoorName);
        // A name of spaces only counts as blank: leaving puts "Front door" back in the field and
        // keeps it stored.
        name.setText("   ");
        tap(kd.findViewById(R.id.detailsLeftButton));
        assertEquals("Front door", name.getText().toString());
        assertEquals("Front door", stored().lock_name);

        // Spaces around a new name are trimmed before it is saved.
        name.setText(" Back door ");
        tap(kd.findViewById(R.id.detailsLeftButton));
        assertEquals("Back door", stored().lock_name);
    }

    /** Long presses: the title button shows module version and bridge type; the bridge-ID line shows the address. */
    @Test
    public void infoOnLongPress() {
        KeyDetailsActivity kd = details();
        // The version 2.8 and "No Bridge" come from the key added with BridgeRegTypeNone.
        kd.findViewById(R.id.detailsRightButton).performLongClick();
        assertEquals("Module version : 2.8\nType : No Bridge", dialogText());
        kd.findViewById(R.id.textBridgeID).performLongClick();
        // After the long press, the bridge-ID line shows the module address in upper case.
        assertEquals("C0FFEE000001", text(kd, R.id.textBridgeID));
    }

    /** DeviceSetting from the key's details: the shake-strength slider stores what the user sets. */
    @Test
    public void shakeStrength() {
        KeyDetailsActivity kd = details();
        tap(kd.findViewById(R.id.keyDetailsEntrance));
        DeviceSetting settings = open(started(kd));
        SeekBar shake = settings.findViewById(R.id.seekBarShake);
        // Two presses of the right key move the slider up two steps, and each change is stored at
        // once.
        shake.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shake.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The stored power (3) is one more than the position the slider shows when the screen is
        // reopened (2).
        assertEquals(3, SMManager.getInstance().getShakePower());

        tap(kd.findViewById(R.id.keyDetailsEntrance));
        // The screen is reopened from the same details screen to check that the slider is set from
        // the stored value.
        DeviceSetting again = open(started(kd));
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekBarShake)).getProgress());
    }
}
