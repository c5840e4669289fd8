/*
 * Picks a key photo from the camera or the gallery and turns it into a square bitmap. A tap opens
 * a three-item chooser. Both sources need camera and storage permission; without either, regMain
 * asks for them and the tap is dropped. Results return to onActivityResult, which finds the image
 * Uri and hands it to decodeSquare. cameraFile links a camera request to its result, and regMain
 * must be set before the view is created.
 */
package com.alneza.blen.activities.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneza.blen.R;
import com.alneza.blen.views.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Key photo page. A tap on the photo offers the camera or the gallery, as on the key details
 * screen. The picture is cut to its centred square, at most 512 pixels wide, and kept in
 * regMain.selectedBitmap, which the registration stores with the key. The photo is optional.
 */
public class FragementReg3 extends Fragment {
	private final static int CAMERA_CODE = 101;
	private final static int GALLERY_CODE = 201;
	/**
	 * Upper bound for the square's side in pixels.
	 */
	private final static int PHOTO_SIZE = 512;

	public ActivityRegistrationMain regMain;
	private CircleImageView reg3Photo;
	private File cameraFile;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragement_reg3, container, false);
		reg3Photo = (CircleImageView) rootView.findViewById(R.id.reg3Photo);
		// When the page's view is rebuilt, the photo already chosen is shown again.
		if (regMain.selectedBitmap != null) {
			reg3Photo.setImageBitmap(regMain.selectedBitmap);
		}
		reg3Photo.setOnClickListener(clickEvent);
		return rootView;
	}
	
	private View.OnClickListener clickEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			selectImageOption();
		}
	};

	private void selectImageOption() {
		final CharSequence[] items = {getString(R.string.script_7_8), getString(R.string.script_7_7), getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(regMain);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The choice is matched by its label text, not by its index.
				if (items[which].equals(getString(R.string.cancel))) {
					return;
				}
				// Both permissions are required even for the gallery; after granting them, the
				// user has to tap again.
				if (!regMain.checkCameraPermission() || !regMain.checkExternalStoragePermission()) {
					regMain.requestCameraAndSDCardPermissions();
					return;
				}
				try {
					if (items[which].equals(getString(R.string.script_7_8))) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// A fixed file name, so each capture overwrites the previous one.
						cameraFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
						Uri cameraUri;
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
							cameraUri = FileProvider.getUriForFile(regMain, getString(R.string.camera_provider), cameraFile);
						} else {
							cameraUri = Uri.fromFile(cameraFile);
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
						startActivityForResult(intent, CAMERA_CODE);
					} else {
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(photoPickerIntent, GALLERY_CODE);
					}
				} catch (ActivityNotFoundException e) {
					// With no camera or gallery app installed, the failure is only logged.
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri imageUri = null;
		if (requestCode == GALLERY_CODE && data != null) {
			imageUri = data.getData();
		} else if (requestCode == CAMERA_CODE && cameraFile != null) {
			// The camera writes into cameraFile instead of returning a Uri, so the file itself is
			// read.
			imageUri = Uri.fromFile(cameraFile);
		}
		if (imageUri == null) {
			return;
		}
		try {
			Bitmap bitmap = decodeSquare(imageUri);
			if (bitmap != null) {
				regMain.selectedBitmap = bitmap;
				reg3Photo.setImageBitmap(bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes at the largest power-of-two reduction that keeps both sides at least PHOTO_SIZE, then
	 * cuts the centred square and scales it down to PHOTO_SIZE if it is larger.
	 */
	private Bitmap decodeSquare(Uri imageUri) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream in = regMain.getContentResolver().openInputStream(imageUri);
		// Reads only the bounds, with no pixels. The stream is used up, so it is opened again for
		// the real decode.
		BitmapFactory.decodeStream(in, null, o);
		in.close();

		int scale = 1;
		// For example, a 3000x4000 image gives scale 4 (3000/8 = 375 is below 512) and decodes at
		// about 750x1000. If the bounds cannot be read, the sizes are negative and scale stays 1.
		while (o.outWidth / (scale * 2) >= PHOTO_SIZE && o.outHeight / (scale * 2) >= PHOTO_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		in = regMain.getContentResolver().openInputStream(imageUri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		in.close();
		// An image that cannot be decoded leaves the current photo unchanged.
		if (bitmap == null) {
			return null;
		}

		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The offsets centre the crop; at 750x1000 the square is 750 pixels and starts 125 pixels
		// down.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		// Smaller squares are kept at their size and are not enlarged.
		if (size > PHOTO_SIZE) {
			square = Bitmap.createScaledBitmap(square, PHOTO_SIZE, PHOTO_SIZE, true);
		}
		return square;
	}

}
