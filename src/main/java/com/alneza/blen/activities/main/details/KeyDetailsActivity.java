/*
 * Shows one stored key passed in as a parcelable extra and lets the user edit it. The user can
 * rename it, change its photo, grant or revoke master rights, delete it, and register or
 * unregister it with a bridge. User actions start server requests through helpers inherited from
 * BLENActivity, passing the shared callback, so their replies reach handleHuraServerResponse. That
 * method switches on which API answered, rewrites keyModel.bridgeRegInfo and the bridge fields,
 * saves the model with updateKeyModel and redraws the bridge row with updateBridgeUI. Receivers
 * registered in onCreate and removed in onDestroy let other components close this screen, report
 * master verification or hand over a newer copy of the key. A new photo goes through a picker, a
 * crop activity and decodeFile, and is held in selectedBitmap until doneEditting copies it into
 * the model when the user goes back.
 */
package com.alneza.blen.activities.main.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.BLENApplication;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.bridge.BridgeRegistrationActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BleUtil;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.imagecropping.CropingOption;
import com.alneza.blen.utils.imagecropping.CropingOptionAdapter;
import com.alneza.blen.utils.server.BridgeDevice;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.FirmwareGetResponseObject;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.HuraServerAPI;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;
import com.alneza.blen.views.CircleImageView;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * sm, app, the progress and dialog helpers and the bridge request methods are used here without
 * being declared in this class, so they come from BLENActivity or its ancestors.
 */
public class KeyDetailsActivity extends BLENActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera, gallery and
     * crop steps apart only by these values, so they must stay distinct.
     */
    private final static int CAMERA_CODE = 101;
    private final static int GALLERY_CODE = 201;
    private final static int CROPING_CODE = 301;

    private final static int REQUEST_PERMISSION_REQ_CODE = 34;

    /**
     * Built near the end of onCreate and passed to each bridge request this screen starts; its
     * Hura branch forwards every reply to handleHuraServerResponse.
     */
    ServerCallback callback;
    /**
     * Alias for the activity, used inside anonymous listeners and receivers where this would mean
     * the inner object.
     */
    private KeyDetailsActivity self;
    /**
     * Carries the camera output URI, or the URI picked from the gallery, across the round trip to
     * another activity so the crop step can read it.
     */
    protected Uri mImageCaptureUri;
    /**
     * Set by createImageFile to the new file's absolute path with a file: prefix.
     */
    private String mCurrentPhotoPath;
    /**
     * Cropped photo kept in memory until doneEditting copies it into keyModel; null means the
     * photo was not changed on this visit.
     */
    private Bitmap selectedBitmap;
    private File mImageFile;
    private CircleImageView detailsProfileImage;
    private CButton cameraButton, deleteButton, permisisonButton;
    private EditText textDoorName, textDoorDesc;
    /**
     * Replaced in onResume by the stored copy with the same moduleAddress and by
     * moduleFWUpdatedReceiver, so listeners read self.keyModel at click time rather than a
     * captured reference.
     */
    private KeyModel keyModel;
    private Runnable runnable;
    private Handler handler;
    /**
     * Set when the user taps the update arrow; only then does an up-to-date API_24 reply show the
     * already-latest dialog instead of staying silent.
     */
    private boolean manualCheckFirmware;
    private Dialog deleteDialog;
    private Dialog discDialog;
    /**
     * Cached by updateBridgeUI and read by the arrow click listener; it stays null until
     * updateBridgeUI first runs from onResume.
     */
    private BridgeUtil.BridgeRegType bridgeRegType;
    /**
     * Shown after a successful delete-by-operation reply and dismissed by bridgeDeleteReceiver
     * when the bridge-deleted broadcast arrives.
     */
    private Dialog willDeleteDialog;
    private BLENTextView detailsTitle;
    /**
     * Chooses the message for an API_10 not-found reply; while false the plain bridge-deleted text
     * is shown.
     */
    private boolean deleteCallAfterBridgeUpdate3;
    private Dialog forceDeleteDialog;
    /**
     * Integer form of key_type taken in onCreate; at 30 or above, master verification is refused
     * with a not-supported alert.
     */
    private int moduleVersion;
    /**
     * Version strings from the API_24 and API_23 replies; bridgeVersion must already hold an
     * API_23 result before the API_24 branch can compare the two.
     */
    private String latestVersion;
    private String bridgeVersion;
    private Button detailsRightButton, detailsLeftButton;
    /**
     * Last frame taken from a write-request broadcast; null when the broadcast carried none.
     */
    private FrameModel frameModel;
    /**
     * Copied from module_bdaddr once in onCreate and not refreshed when keyModel is replaced; used
     * for the bridge ID text and offline-push requests.
     */
    private String moduleAddress;
    private ImageView bridgeRegArrow;
    private BLENTextView textBridgeSetup;
    private BLENTextView textBridgeID;
    private BLENTextView keyDetailsEntrance;
    private File outPutFile;
    /**
     * Set when the registration-status check answers 401 with SUBSCRIBER NOT ALLOWED; the next
     * API_7 not-found reply uses it to pick its message and then clears it.
     */
    private boolean subscriberNotAllowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_details);
        self = this;
        detailsTitle = (BLENTextView) findViewById(R.id.detailsTitle);
        detailsProfileImage = (CircleImageView) findViewById(R.id.detailsImageProfilePhoto);
        cameraButton = (CButton) findViewById(R.id.detailsButtonCamera);
        textDoorName = (EditText) findViewById(R.id.detailsDoorName);
        textDoorDesc = (EditText) findViewById(R.id.detailsDoorDesc);
        // The slot description is shown read-only and dimmed to half opacity.
        textDoorDesc.setEnabled(false);
        textDoorDesc.setAlpha(0.5F);
        permisisonButton = (CButton) findViewById(R.id.detailsPermission);
        deleteButton = (CButton) findViewById(R.id.detailsDelete);
        // The caller must supply EXTRA_KEYMODEL; the following lines dereference it without a null
        // check.
        keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

        ILog.i("KeyDails Key : " + keyModel.toString());

        // key_type must be all digits, or parseInt throws here; for example "34" gives 34.
        moduleVersion = Integer.parseInt(keyModel.key_type);
        moduleAddress = keyModel.module_bdaddr;
        textDoorName.setText(keyModel.lock_name);
        textDoorDesc.setText(getString(R.string.my_slot) + " " + keyModel.lock_name_desc);

        // With no stored image the layout's default picture stays.
        if (keyModel.getImage() != null)
            detailsProfileImage.setImageBitmap(keyModel.getImage());
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImageOption();
            }
        });

        textBridgeID = (BLENTextView) findViewById(R.id.textBridgeID);

        // Long press swaps the formatted bridge ID for the raw module address in upper case;
        // returning false reports the event as not consumed.
        textBridgeID.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                self.textBridgeID.setText(keyModel.module_bdaddr.toUpperCase());
                return false;
            }
        });

        bridgeRegArrow = (ImageView) findViewById(R.id.bridgeRegArror);
        bridgeRegArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the owner-done state reacts to the arrow; it starts a manual firmware
                // check, API_23 and then API_24, with the result handled in
                // handleHuraServerResponse.
                switch (self.bridgeRegType) {
                    case BridgeRegTypeOwnerDone:
                        //Update bridge
                        showServerProgress(true);
                        manualCheckFirmware = true;
                        getBridgeFirmwareVersion(self.keyModel, callback);
                        break;
                    default:
                        break;
                }
            }
        });

        // isNeedUpdateToSecureMode is inherited; when it returns true for this key_type the rights
        // button is hidden.
        if (isNeedUpdateToSecureMode(keyModel.key_type)) {
            permisisonButton.setVisibility(View.GONE);
        }

        permisisonButton.setOnClickListener(new View.OnClickListener() {
            private Dialog okCancelDialog;

            @Override
            public void onClick(View view) {
                // A verified key offers revocation after confirmation; an unverified one goes to
                // verification, subject to the module-version and connection checks below.
                if (keyModel.master_verified) {
                    //Already verified, then run de-master code
                    View.OnClickListener okListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            okCancelDialog.dismiss();

                            showProgress(self);

                            // Verification is cleared in the model and saved at once, then the
                            // button is put back to its not-set images and the bridge ID row is
                            // hidden.
                            keyModel.master_verified = false;
                            ILog.d("Calling update KeyModel KeyDetails 244 " + self.keyModel.toString());
                            updateKeyModel(keyModel);

                            permisisonButton.setNormalImg(R.drawable._13_rights_btn);
                            permisisonButton.setPressedImg(R.drawable._13_rights_btn_down);
                            permisisonButton.resetImage();

                            self.textBridgeID.setVisibility(View.GONE);

                            hideProgress(self);
                        }
                    };

                    okCancelDialog = DialogManager.getOKCancelDialog(self, R.string.script_alert_71, R.string.script_12_29, R.string.script_12_30, okListener, R.string.script_12_31, null);
                    okCancelDialog.show();

                }
                else {
                    // Modules whose key_type number is 30 or more get a not-supported alert; for
                    // example key_type "34" lands here.
                    if ( moduleVersion >= 30 ) {
                        DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.admin_feature_not_support);
                    }
                    else {
                        // Verification needs a live BLE connection to this exact module, with
                        // addresses compared case-insensitively; otherwise an alert is shown.
                        if (!app.connected || !keyModel.module_bdaddr.equalsIgnoreCase(app.connectedModuleAddr)) {
                            DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.script_12_31_2);
                        } else {
                            // The verification screen reports nothing back through this call;
                            // mWriteRequestReceiver sets master_verified when a verify-master
                            // frame with status 00 arrives.
                            Intent intent = new Intent(getApplicationContext(), MasterVerificationActivity.class);
                            intent.putExtra("EXTRA_KEYMODEL", keyModel);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            private Dialog okCancelDialog;

            @Override
            public void onClick(View view) {

                //pop-up message
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is removed from the local database first and the helper is
                        // closed straight after.
                        okCancelDialog.dismiss();
                        showProgress(self);
                        // remove key from DB

                        DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                        dh.deleteKey(self.keyModel);
                        dh.close();

                        // delete region
                        Intent i = new Intent("DELETE_REGION");
                        i.putExtra("Addr", keyModel.module_bdaddr);
                        i.putExtra("name", keyModel.lock_name);
                        sendBroadcast(i);

                        // The server is told about the removal with mode 3004, the phone address
                        // and the upper-case module address; both the success and failure
                        // callbacks finish the screen, so it closes only once this request
                        // returns.
                        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        BasicNameValuePair mode = new BasicNameValuePair("mode", "3004");
                        BasicNameValuePair phoneAddr = new BasicNameValuePair("blenPhoneAddr", "" + sm.getBDAddress());
                        BasicNameValuePair moduleAddr = new BasicNameValuePair("blenModuleAddr", "" + keyModel.module_bdaddr.toUpperCase());

                        params.add(mode);
                        params.add(phoneAddr);
                        params.add(moduleAddr);

                        ServerUtils.requestServer(params, new ServerCallback() {
                            @Override
                            public void handleServerRequestFail(int code) {
                                ILog.d("Send BLEN_ADD_USER fail");
                                // finish is used rather than onBackPressed, so doneEditting does
                                // not run and does not write the deleted key back through
                                // updateKeyModel.
                                finish();
                            }

                            @Override
                            public void handleServerRequestCompleted(JsonObject response) {
                                ILog.d("Send BLEN_ADD_USER successfully");
                                finish();
                            }

                            @Override
                            public void handleHuraRequestCompleted(HuraResponseObject response) {
                            }
                        });
                        // For a normal-user bridge the alarm push is switched off and a
                        // share-delete (API_8) is sent; for any other state only the alarm push is
                        // switched off, and only when a bridge user is logged in.
                        if ( self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value ) {
                            updateAlarmPush(false, self.keyModel);
                            sendShareDeleteByUser(self, self.keyModel, self.callback);
                        } else if( BridgeUtil.isUserRegistered() ){
                            updateAlarmPush(false, self.keyModel);
                        }
                    }
                };

                // The confirmation is built on app.getCurrentActivity() rather than on self.
                okCancelDialog = DialogManager.getOKCancelDialog(app.getCurrentActivity(), R.string.script_alert_71, R.string.script_11_21, R.string.script_12_30, okListener, R.string.script_12_31, null);
                okCancelDialog.show();
            }
        });

        detailsRightButton = (Button) findViewById(R.id.detailsRightButton);
        detailsLeftButton = (Button) findViewById(R.id.detailsLeftButton);
        detailsLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        detailsRightButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {

                    // key_type is shown with a dot after its first character, so "34" reads "3.4";
                    // an empty key_type throws, and the catch below only logs it.
                    String info = "Module version : " + self.keyModel.key_type.substring(0, 1) + "." + self.keyModel.key_type.substring(1);
                    // A stored pre-FOTA version of "0" means none was kept; otherwise it is
                    // formatted the same way as the current version.
                    if ( !self.sm.getModuleVersionBeforeFOTA(keyModel.moduleAddress).equalsIgnoreCase("0")) {
                        String moduleVersion = self.sm.getModuleVersionBeforeFOTA(keyModel.moduleAddress);
                        moduleVersion = moduleVersion.substring(0, 1) + "." + moduleVersion.substring(1);
                        info += "\nBefore FOTA : " + moduleVersion;
                    }
                    if ( self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value ) {
                        info += "\nBridge ID : " + self.keyModel.module_bdaddr.toUpperCase();
                        info += "\nType : Normal User";
                    } else if ( self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value ) {
                        // A stored bridge version of 0 is shown as Unknown.
                        int bridgeVersion = self.sm.getBridgeVersionForModule(keyModel.moduleAddress);
                        String sBridgeVersion = "" + bridgeVersion;
                        info += "\nBridge Version : " + ( bridgeVersion == 0 ? "Unknown" : sBridgeVersion);
                        info += "\nBridge ID : " + self.keyModel.module_bdaddr.toUpperCase();
                        info += "\nType : Master User";
                    } else {
                        info += "\nType : No Bridge";
                    }

                    DialogManager.showOKDialog(self, R.string.alert_title_alert, info);
                } catch (Exception e) {
                    ILog.e(e.getMessage());
                }
                return false;
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("onCharacteristicWriteRequest");
        // Registered with Define.WRITE_REQUEST_PERMISSION, so only senders holding that permission
        // reach this receiver.
        registerReceiver(mWriteRequestReceiver, filter, Define.WRITE_REQUEST_PERMISSION, null);
        // Needs keyModel already set, because it reads key_type.
        initBridgeUI();

        // Listeners installed above run only after onCreate returns, so they already see this
        // callback assigned.
        callback = new ServerCallback() {

            @Override
            public void handleServerRequestFail(int code) {
                ILog.e("Server request Error " + code);
            }

            @Override
            public void handleServerRequestCompleted(JsonObject response) {
                ILog.d("Server request done");
            }

            @Override
            public void handleHuraRequestCompleted(HuraResponseObject response) {
                // A JSONException, for example a reply missing a key that getString requires, is
                // printed and stops the handler at that point.
                try {
                    handleHuraServerResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenteno.china.RELOGIN_RECEIVER");
        registerReceiver(reLoginReceiver, intentFilter);

        IntentFilter bridgeFilter = new IntentFilter("BRIDGE_DELETED_FILTER");
        registerReceiver(bridgeDeleteReceiver, bridgeFilter);

        // A token refresh is considered only for a logged-in user whose key has a completed owner
        // or normal bridge registration.
        if (BridgeUtil.isUserRegistered()) {
            if( keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value ||
                keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value ) {

                // With no refresh time stored, the token is refreshed at once.
                if (sm.getLastRefreshTime() == null) {
                    refreshTokenToHuraServer(callback);
                } else {
                    Date dateNow = new Date();
                    Date dateSaved = getLastRefreshDate();
                    // The difference is divided by 24 with integer division, so 71 becomes 2; a
                    // refresh runs only when the result is strictly greater than
                    // Define.TOKEN_REFRESH_CHECK_TIME.
                    long daysBetween = CommonUtils.getDateDiff(dateNow, dateSaved, false) / 24;
                    if (daysBetween > Define.TOKEN_REFRESH_CHECK_TIME) {
                        // refresh
                        refreshTokenToHuraServer(callback);
                    }
                }
            }
        }

        IntentFilter moduleFWUpdatedFilter = new IntentFilter("MODULE_FW_UPDATED_FILTER");
        registerReceiver(moduleFWUpdatedReceiver, moduleFWUpdatedFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ILog.i("KeyDails onResume before reset : " + keyModel.toString());
        // Reloads the stored copy by moduleAddress so changes made on other screens are shown;
        // when none is found the current model is kept.
        KeyModel keyModelWithModuleAddress = getKeyModelWithModuleAddress(keyModel.moduleAddress);
        if ( keyModelWithModuleAddress != null ) {
            keyModel = keyModelWithModuleAddress;   //UPDATE if there is same moduleAddress
        } else {
            ILog.e("getKeyModel is null");
        }

        ILog.i("KeyDails onResume : " + keyModel.toString());

        // A verified key gets the set-rights images and shows the bridge ID built by
        // getBridgeIDText.
        if ( keyModel != null && keyModel.master_verified) {
            permisisonButton.setNormalImg(R.drawable._17_rights_set_btn);
            permisisonButton.setPressedImg(R.drawable._17_rights_set_btn_down);
            permisisonButton.resetImage();
            self.textBridgeID.setVisibility(View.VISIBLE);
            self.textBridgeID.setText(getBridgeIDText());
        } else {
            self.textBridgeID.setVisibility(View.GONE);
        }
        // Also refreshes the cached bridgeRegType that the arrow listener switches on.
        self.updateBridgeUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In any of these three modes the main key list's start process is rerun; an exception
        // from that call is ignored.
        if ( sm.isDisableMode() || sm.isLongConnectionEnable() || sm.isRegistrationMode() ) {
            try {
                app.mainKeyListActivity.onStartProcess();
            } catch (Exception e) {
            }
        }
        // Runs the firmware check on every start while the app-wide flag asks for it.
        self.checkFirmwareUpdate();
    }

    /**
     * Parses the stored refresh time as twelve digits of year, month, day, hour and minute; on a
     * ParseException it prints the trace and returns null.
     */
    private Date getLastRefreshDate() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
            Date dateNow = formatter.parse(sm.getLastRefreshTime());
            System.out.println("Today = " + formatter.format(dateNow));
            return  dateNow;

        } catch (ParseException e) {
            e.printStackTrace();

            return  null;
        }
    }

    @Override
    public void onBackPressed() {
        // Saves first, so the model update and the FINISHED_EDITING broadcast happen before the
        // screen closes.
        doneEditting();
        super.onBackPressed();
    }

    protected void doneEditting() {
        // Saving happens only when the trimmed name is not empty; a blank name restores the old
        // one and returns without saving or broadcasting anything, this bitmap included.
        if (selectedBitmap != null) {
            keyModel.setBytesFromBitmap(selectedBitmap);
        }

        // if door name is empty, make it original name
        if (textDoorName.getText().toString().trim().length() < 1) {
            textDoorName.setText(keyModel.lock_name);
            return;
        }

        // Surrounding spaces are trimmed from the stored name.
        keyModel.lock_name = textDoorName.getText().toString().trim();

        ILog.d("Calling update KeyModel KeyDetails 491 " + keyModel.toString());
        updateKeyModel(keyModel);

        // The profile is pushed to the server only for a logged-in bridge user; the local save
        // above happens regardless.
        if (BridgeUtil.isUserRegistered()) {
            updateProfile(keyModel, callback);
        }

        // notify that the local DB has changed
        sendBroadcast(new Intent("FINISHED_EDITING"));
    }

    /**
     * The flag is cleared by a 200 API_24 reply, so later starts skip the automatic check.
     */
    private void checkFirmwareUpdate() {
        if ( BLENApplication.getApp().needFirmwareUpdateCheck ) {
            self.getBridgeFirmwareVersion(self.keyModel, callback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // notifyStop is inherited.
        notifyStop(self);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is removed in its own try, so one failure does not keep the others
        // registered.
        try {
            unregisterReceiver(mWriteRequestReceiver);
        } catch (Exception e) {}
        try {
            unregisterReceiver(reLoginReceiver);
        } catch (Exception e) {}
        try {
            unregisterReceiver(bridgeDeleteReceiver);
        } catch (Exception e) {}
        try {
            unregisterReceiver(moduleFWUpdatedReceiver);
        } catch (Exception e) {}
    }

    private void selectImageOption() {
        // Choices are matched by their text, not their position; the first is the camera, the
        // second the gallery and the third cancel.
        final CharSequence[] items = {getString(R.string.script_7_8), getString(R.string.script_7_7), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any choice other than cancel needs both camera and storage permission; without
                // them the permissions are requested, the dialog closes and the user has to choose
                // again.
                if ( !items[which].equals(getString(R.string.cancel))
                        && ( !checkCameraPermission() || !checkExternalStoragePermission() )) {
                    requestCameraAndSDCardPermissions();
                    dialog.dismiss();           //Make dialog cancelled and return
                    return;
                }

                // create the crop output file
                try {
                    // If the temporary crop target cannot be created, the choice silently does
                    // nothing.
                    outPutFile = createImageFile("output");
                } catch (IOException e) {
                    return;
                }

                if (items[which].equals(getString(R.string.script_7_8))) {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to temp.jpg in the external storage root; above
                        // Android M a FileProvider content URI is handed over, because file URIs
                        // passed to other apps are rejected from Android 7 on.
                        final File file = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                        Log.d("MainActivity", "File Saved in:\t" + file.getAbsolutePath().toString());
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            mImageCaptureUri = FileProvider.getUriForFile(self, getString(R.string.camera_provider), file);
                        } else {
                            mImageCaptureUri = Uri.fromFile(file);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        intent.putExtra("return-data", "true");
                        startActivityForResult(intent, CAMERA_CODE);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (items[which].equals(getString(R.string.script_7_7))) {

                    // For the gallery, the crop output goes to temp.jpg instead of the file just
                    // created.
                    outPutFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, GALLERY_CODE);
                } else if (items[which].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Creates the image file to which the image must be saved.
     * @return The image file.
     * @throws IOException Thrown if there is an error creating the file.
     */
    private File createImageFile(String prefix) throws IOException {
        // File.createTempFile inserts a generated part between the prefix and .jpg, and throws
        // IOException when the DCIM Camera directory does not exist.
        final File imageFile = File.createTempFile(prefix, ".jpg", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
        mCurrentPhotoPath = "file:" + imageFile.getAbsolutePath();
        return imageFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick takes its URI from the result and goes to CropingIMG, which can offer a
        // choice of crop apps.
        if (requestCode == GALLERY_CODE && resultCode == Activity.RESULT_OK && data != null) {
            mImageCaptureUri = data.getData();
            ILog.d("Gallery Image URI : " + mImageCaptureUri);
            CropingIMG();
        } else if (requestCode == CAMERA_CODE && resultCode == Activity.RESULT_OK) {
            ILog.d("Camera Image URI : " + mImageCaptureUri);
            cropImageNew();

        } else if (requestCode == CROPING_CODE) {
            try {
                if (outPutFile.exists()) {
                    Bitmap bitmap = decodeFile(outPutFile);
                    detailsProfileImage.setImageBitmap(bitmap);

                    // save bitmap of course. We will apply when closing this screen
                    selectedBitmap = bitmap;
                } else {
                    Toast.makeText(self, "Error while save image", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cropImageNew() {
        try {
            // The crop intent asks for a square 512 by 512 result written to outPutFile; if no
            // activity handles it, the error is only logged.
            Intent intent = new Intent("com.android.camera.action.CROP");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // On newer systems the content URI is explicitly granted to the camera package for
                // reading and writing, in addition to the grant flags on the intent.
                getApplicationContext().grantUriPermission("com.android.camera", mImageCaptureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.setDataAndType(mImageCaptureUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 512);
            intent.putExtra("outputY", 512);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outPutFile));
            startActivityForResult(intent, CROPING_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e("Activity Not Found", "" + e.toString());
        }
    }

    private void CropingIMG() {
        // Looks up crop activities: with none a toast is shown, with one it is launched directly,
        // and with several the user picks from a list.
        final ArrayList<CropingOption> cropOptions = new ArrayList<>();
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        // The lookup uses the intent with only its type set; the data and extras are added after.
        final List<ResolveInfo> list = self.getPackageManager().queryIntentActivities(intent, 0);
        final int size = list.size();
        if (size == 0) {

            Toast.makeText(self, "Cann't find image croping app", Toast.LENGTH_SHORT).show();
            return;
        } else {
            intent.setData(mImageCaptureUri);
            intent.putExtra("outputX", 512);
            intent.putExtra("outputY", 512);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outPutFile));
            if (size == 1) {
                // Each launch uses a copy, so every option keeps its own component while sharing
                // the same data and extras.
                final Intent i = new Intent(intent);
                final ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, CROPING_CODE);
            } else {
                for (ResolveInfo res : list) {
                    final CropingOption co = new CropingOption();
                    co.title = self.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = self.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }

                final CropingOptionAdapter adapter = new CropingOptionAdapter(self, cropOptions);
                final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                builder.setTitle("Choose Croping App");
                builder.setCancelable(false);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        startActivityForResult(cropOptions.get(item).appIntent, CROPING_CODE);
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the chooser deletes the picked item through the
                        // ContentResolver and clears the stored URI.
                        if (mImageCaptureUri != null) {
                            self.getContentResolver().delete(mImageCaptureUri, null, null);
                            mImageCaptureUri = null;
                        }
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private Bitmap decodeFile(File f) {
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            //The new size we want to scale to
            final int REQUIRED_SIZE = 512;
            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 2;

            // Halves both sides until either half would drop below 512, doubling scale each time
            // from 2; for 4000 by 3000 it stops at 1000 by 750 with scale 8, giving about 500 by
            // 375, and for 1024 by 1024 it gives scale 4.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A missing file ends in null, which onActivityResult then passes to setImageBitmap.
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    private final BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The deleted extra is checked before the frame, so a broadcast naming this module,
            // compared case-insensitively, closes the screen even without a frame.
            frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");

            if (intent.hasExtra("deleted") && intent.getStringExtra("deleted").equalsIgnoreCase(keyModel.module_bdaddr)) {
                finish();
                return;
            }

            if (frameModel == null)
                return;

            // Only the verify-master-pincode event is handled; status "00" marks the key verified,
            // stores the master code from sm, saves it and switches the button to its set images.
            switch (frameModel.event) {
                case _B3_SUB_VERIFY_MASTER_PINCODE:
                    if ( frameModel.data.stringVal.equalsIgnoreCase("00") ) {
                        keyModel.master_verified = true;
                        keyModel.master_code = sm.getMasterCode();
                        ILog.d("Calling update KeyModel KeyDetails 603 " + keyModel.toString());
                        updateKeyModel(keyModel);
                        ILog.d("Master varification done");

                        permisisonButton.setNormalImg(R.drawable._17_rights_set_btn);
                        permisisonButton.setPressedImg(R.drawable._17_rights_set_btn_down);
                        permisisonButton.resetImage();
                    }
                    break;
            }
        }
    };

    private final BroadcastReceiver reLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean bResult = intent.getBooleanExtra("com.fenteno.china.EXTRA_RELOGIN_STATUS", false);
        }
    };

    private final BroadcastReceiver bridgeDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            KeyModel keyModel = intent.getParcelableExtra("EXTRA_KEYMODEL");
            // close the pending bridge delete dialog
            if (self.willDeleteDialog != null) {
                self.willDeleteDialog.dismiss();
                showServerProgress(false);
            }
        }
    };

    private final BroadcastReceiver moduleFWUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            KeyModel keyModel = intent.getParcelableExtra("EXTRA_KEYMODEL");
            // take over the updated key of the same module
            if ( keyModel != null && self.keyModel.module_bdaddr.equalsIgnoreCase(keyModel.module_bdaddr) == true ) {
                self.keyModel = keyModel;
            }
        }
    };

    private void initBridgeUI() {
        self.keyDetailsEntrance = (BLENTextView) findViewById(R.id.keyDetailsEntrance);
        self.textBridgeSetup = (BLENTextView) findViewById(R.id.textBridgeSetup);
        //Disable feature
        if ( BridgeUtil.getModuleVersion( keyModel.key_type ) < 34 ) {
            self.keyDetailsEntrance.setEnabled(false);
            self.textBridgeSetup.setEnabled(false);
        }
    }

    private void updateBridgeUI() {
        if ( self.keyModel == null ) ILog.e("KeyModel is null after updateBridgeUI");
        if ( self.keyModel != null ) {
            // Maps bridgeRegInfo to its enum and picks the label and image: delete plus the update
            // image for an owner, disconnect for a normal user, connect when a share can be
            // fetched, and setup otherwise.
            self.bridgeRegType = BridgeUtil.BridgeRegType.getBridgeRegType(self.keyModel.bridgeRegInfo);
            switch (self.bridgeRegType) {
                case BridgeRegTypeOwnerDone:
                    self.textBridgeSetup.setText(R.string.delete_bridge);
                    self.bridgeRegArrow.setBackgroundResource(R.drawable._26_update_btn);
                    break;
                case BridgeRegTypeNormalDone:
                    self.textBridgeSetup.setText(R.string.disconnect_from_bridge);
                    self.bridgeRegArrow.setBackgroundResource(R.drawable._003_arrow);
                    break;
                case BridgeRegTypeNormalGet:
                    self.textBridgeSetup.setText(R.string.connect_to_bridge);
                    self.bridgeRegArrow.setBackgroundResource(R.drawable._003_arrow);
                    break;
                default:
                    self.textBridgeSetup.setText(R.string.bridge_setup);
                    self.bridgeRegArrow.setBackgroundResource(R.drawable._003_arrow);
                    break;
            }
        }
    }

    private void gotoBridgeRegistration() {
        // Drops the server progress and sends LONG_CONNECTION_FILTER before opening registration
        // for the current key.
        showServerProgress(false);
        sendBroadcast(new Intent("LONG_CONNECTION_FILTER"));
        Intent intent = new Intent(getApplicationContext(), BridgeRegistrationActivity.class);
        intent.putExtra("EXTRA_KEYMODEL", self.keyModel);
        startActivity(intent);
    }

    /**
     * Has the public View-taking signature an XML onClick handler needs.
     */
    public void onClickedPushAlarmSettings(final View view) {
        // A true flag stored under the upper-case module address marks the key as deleted, and
        // blocks opening the settings.
        if (sm.getBooleanForKey(self.keyModel.module_bdaddr.toUpperCase()) == true ) {
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.already_deleted_key_alert);
            return;
        }

        Intent intent = new Intent(getApplicationContext(), DeviceSetting.class);
        intent.putExtra("EXTRA_KEYMODEL", self.keyModel);
        startActivity(intent);
    }

    public void onClickedBridgeRegistration(final View view) {
        // LONG_CONNECTION_FILTER is broadcast before any check, and again below for logged-in
        // users.
        Intent intent = new Intent("LONG_CONNECTION_FILTER");
        sendBroadcast(intent);

        if (sm.getBooleanForKey(self.keyModel.module_bdaddr.toUpperCase()) == true ) {
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.already_deleted_key_alert);
            return;
        }

        if ( BridgeUtil.getModuleVersion( keyModel.key_type ) < 34 ) {
            ILog.e("Module version is less than Bridge :" + moduleVersion + ", 34");
            return;
        }

        if (sm.getBooleanForKey(self.keyModel.module_bdaddr.toUpperCase()) == true ) {
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.already_deleted_key_alert);
            return;
        }

        // Without internet, an alert is shown and a finish_activity broadcast follows one second
        // later.
        if (CommonUtils.isConnectToInternet(self) == false) {
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.no_internet_alert);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent iFinish = new Intent("finish_activity");
                    self.sendBroadcast(iFinish);
                }
            }, 1000);
            return;
        }

        if (BridgeUtil.isUserRegistered()) {
            // Stops scanning, sets the retry count to 1 and sends a disconnect for this key; any
            // exception is printed and the flow goes on.
            final KeyModel currentKM = keyModel;
            try {
                BLENApplication.getApp().mainKeyListActivity.scanLeDevice(false, 1, 0);
                BLENApplication.getApp().mainKeyListActivity.retryCount = 1;
                BLENApplication.getApp().mainKeyListActivity.sendDisconnectEvent(currentKM);

                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BridgeUtil.BridgeRegType bridgeRegType = BridgeUtil.BridgeRegType.getBridgeRegType(self.keyModel.bridgeRegInfo);
            // The action depends on the stored state: an owner confirms and then deletes by
            // operation (API_11), a normal user confirms and then share-deletes (API_8), a pending
            // share is fetched at once (API_7), and an ongoing or absent registration needs
            // Bluetooth on before checking status (API_6).
            switch (bridgeRegType) {
                case BridgeRegTypeOwnerDone:
                    //Delete bridge
                    View.OnClickListener deleteListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            self.deleteDialog.dismiss();
                            deleteBridgeByOperation(self, self.keyModel, self.callback);
                        }
                    };

                    self.deleteDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.bridge_delete_confirm_alert,
                            R.string.script_12_30, deleteListener, R.string.script_12_31, null);
                    self.deleteDialog.show();
                    break;
                case BridgeRegTypeNormalDone:
                    //Disconnect
                    View.OnClickListener disconnectListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            self.discDialog.dismiss();
                            sendShareDeleteByUser(self, self.keyModel, self.callback);
                        }
                    };

                    self.discDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.bridge_disconnect_confirm_alert,
                            R.string.script_12_30, disconnectListener, R.string.script_12_31, null);
                    self.discDialog.show();
                    break;
                case BridgeRegTypeNormalGet:
                    //Reconnect
                    ILog.d("Sending Share Bridge");
                    sendShareByUser(self, self.keyModel, self.callback);
                    break;
                // The ongoing-owner case falls through to the same status check as no
                // registration.
                case BridgeRegTypeOwnerOngoing:
                    //Ongoing operation user
                case BridgeRegTypeNone:
                    //Register
                    BleUtil mBleUtil = new BleUtil(self);
                    if ( !mBleUtil.isBluetoothOn() ) {
                        DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bluetooth_off_for_forground);
                        break;
                    }

                    getRegistrationStatus(self, self.keyModel, self.callback);
                    break;
            }
        } else {
            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.login_first);
        }
    }



    public void handleHuraServerResponse(HuraResponseObject response) throws JSONException {
        // Progress is hidden first for every reply, whatever its API.
        showServerProgress(false);

        switch (response.api) {
            case API_6_BRIDGE_REGISTRATION_STATUS:
                if (response.exception != null) {
                    self.handleForUnauthorized(HuraServerAPI.API_6_BRIDGE_REGISTRATION_STATUS, self, response, false);
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    // REGISTERED fetches the device list to learn the role, updates offline push
                    // and checks firmware; any other status with an ongoing owner registration
                    // deletes the bridge; REGISTERING deletes only when is_owner is 1; otherwise
                    // an alert asks to register again.
                    String status = response.jsonObject.getString("status");

                    if (status.equalsIgnoreCase("REGISTERED")) {
                        self.getDeviceList(callback, self.keyModel);

                        self.updateOfflinePush(callback, self.moduleAddress, false);     //nothing related on value of bridgeRegInfo

                        self.checkFirmwareUpdate();
                    } else if( self.keyModel.bridgeRegInfo == BridgeUtil.BridgeRegType.BridgeRegTypeOwnerOngoing.value ){
                        self.deleteBridge(self, self.keyModel, self.callback);
                    } else if (status.equalsIgnoreCase("REGISTERING")) {
                        // A missing or unreadable is_owner is treated like a non-owner and only
                        // shows the alert.
                        try {
                            if (response.jsonObject.getInt("is_owner") == 1) {
                                self.deleteBridge(self, self.keyModel, self.callback);
                            } else {
                                DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.registering_device_found);
                            }
                        } catch (Exception e) {
                            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.registering_device_found);
                        }
                    } else {
                        showServerProgress(false);
                        DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.device_not_found_register_again);
                    }
                } else if (response.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    //Not found then
                    if (app.connected) {
                        app.mainKeyListActivity.disconnectAndCloseBleService(0);//fast stop
                        hideProgress(self);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                gotoBridgeRegistration();
                            }
                        }, 1000);
                    } else {
                        self.gotoBridgeRegistration();
                    }
                } else if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 whose reason is SUBSCRIBER NOT ALLOWED sets subscriberNotAllowed and
                    // tries a share as a normal user; any other 401, or one without a body, goes
                    // to handleForUnauthorized.
                    if ( response.jsonObject != null ) {
                        String reason = response.jsonObject.getString("reason");
                        ILog.d("reason : " + reason);
                        if ( reason != null && reason.equalsIgnoreCase("SUBSCRIBER NOT ALLOWED") ) {
                            subscriberNotAllowed = true;
                            self.sendShareByUser(self, self.keyModel, self.callback);
                        } else {
                            self.handleForUnauthorized(HuraServerAPI.API_6_BRIDGE_REGISTRATION_STATUS, self, response, false);
                        }
                    } else {
                        self.handleForUnauthorized(HuraServerAPI.API_6_BRIDGE_REGISTRATION_STATUS, self, response, false);
                    }
                } else {
                    self.showServerFailAlert(self);
                }
                break;
            case API_11_DELETE_BRIDGE_BY_OPERATION:
                // An exception, or any code other than 200, 404 and 401, offers a forced delete
                // (API_10) after confirmation.
                if (response.exception != null) {
                    View.OnClickListener forceDeleteListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            self.forceDeleteDialog.dismiss();
                            self.deleteBridge(self, self.keyModel, self.callback);
                        }
                    };

                    self.forceDeleteDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.force_delete_alert,
                            R.string.script_12_30, forceDeleteListener, R.string.script_12_31, null);
                    self.forceDeleteDialog.show();
                } else if ( response.responseCode != HttpURLConnection.HTTP_OK && response.responseCode != HttpURLConnection.HTTP_NOT_FOUND ) {
                    if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if ( response.jsonObject != null ) {
                            String reason = response.jsonObject.getString("reason");
                            ILog.d("reason : " + reason);
                            if ( reason != null && reason.equalsIgnoreCase("SUBSCRIBER NOT ALLOWED") ) {
                                self.sendShareByUser(self, self.keyModel, self.callback);
                            } else {
                                self.handleForUnauthorized(HuraServerAPI.API_11_DELETE_BRIDGE_BY_OPERATION, self, response, false);
                            }
                        } else {
                            self.handleForUnauthorized(HuraServerAPI.API_11_DELETE_BRIDGE_BY_OPERATION, self, response, false);
                        }
                    } else {
                        View.OnClickListener forceDeleteListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                self.forceDeleteDialog.dismiss();
                                self.deleteBridge(self, self.keyModel, self.callback);
                            }
                        };

                        self.forceDeleteDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.force_delete_alert,
                                R.string.script_12_30, forceDeleteListener, R.string.script_12_31, null);
                        self.forceDeleteDialog.show();
                    }
                } else {
                    // A 200 or a 404 counts as success: the will-be-deleted notice stays open
                    // until the user or bridgeDeleteReceiver closes it, and the bridge fields are
                    // cleared and saved.
                    showServerProgress(false);
                    self.willDeleteDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_will_be_delete);
                    self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
                    self.keyModel.bridge_bdaddr = "";
                    ILog.d("Calling update KeyModel KeyDetails 1163 " + self.keyModel.toString());
                    self.updateKeyModel(self.keyModel);

                    self.updateBridgeUI();
                }
                break;
            case API_8_SHARE_DELETE_BY_USER:
                if (response.exception != null) {
                    showServerFailAlert(self);
                } else if (response.responseCode == HttpURLConnection.HTTP_OK || response.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    showServerProgress(false);
                    DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.share_delete_done);
                    if (isNeedUpdateToSecureMode(keyModel.key_type)) {
                        self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
                        self.keyModel.bridge_bdaddr = "";
                    } else {
                        self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNormalGet.value;
                    }

                    ILog.d("Calling update KeyModel KeyDetails 1207 " + self.keyModel.toString());
                    updateKeyModel(self.keyModel);
                    updateBridgeUI();
                    self.updateOfflinePush(callback, self.moduleAddress, true);
                } else if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if ( response.jsonObject != null ) {
                        String reason = response.jsonObject.getString("reason");
                        ILog.d("reason : " + reason);
                        if ( reason != null && reason.equalsIgnoreCase("SUBSCRIBER NOT ALLOWED") ) {
                            self.sendShareByUser(self, self.keyModel, self.callback);
                        } else {
                            self.handleForUnauthorized(HuraServerAPI.API_8_SHARE_DELETE_BY_USER, self, response, true);
                        }
                    } else {
                        self.handleForUnauthorized(HuraServerAPI.API_8_SHARE_DELETE_BY_USER, self, response, true);
                    }
                } else {
                    showServerFailAlert(self);
                }
                break;
            case API_7_SHARE_BRIDGE_BY_USER:
                if (response.exception != null) {
                    showServerFailAlert(self);
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    // A successful share turns the alarm push on, marks a normal-user
                    // registration, sets pushReceiving to 1, updates the profile and saves the
                    // model before the completion dialog.
                    self.updateAlarmPush(true, self.keyModel);
                    self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value;
                    ILog.d("bridgeRegInfo set to : BridgeRegTypeNormalDone");

                    self.keyModel.pushReceiving = 1;
                    updateProfile(self.keyModel, callback);

                    ILog.d("Calling update KeyModel KeyDetails 1244 " + self.keyModel.toString());
                    updateKeyModel(self.keyModel);

                    updateBridgeUI();
                    updateOfflinePush(callback, self.moduleAddress, false);

                    showServerProgress(false);
                    DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_registration_completed);
                } else if (response.responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    // On a 409, the reason DEVICE ALREADY REGISTERED completes registration as
                    // owner and any other reason as a normal user.
                    String reason = response.jsonObject.getString("reason");
                    if (reason.equalsIgnoreCase("DEVICE ALREADY REGISTERED")) {
                        doneBridgeRegistration(true);
                    } else {
                        doneBridgeRegistration(false);
                    }
                } else if (response.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // On a 404 the message depends on the earlier subscriber flag, which is
                    // cleared here, and the bridge fields are reset and saved.
                    int alertMsg = R.string.device_not_found_register_again;
                    if ( self.subscriberNotAllowed ) {
                        alertMsg = R.string.registering_device_found;
                    }
                    self.subscriberNotAllowed = false;
                    DialogManager.showOKDialog(self, R.string.alert_title_alert, alertMsg);

                    self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
                    self.keyModel.bridge_bdaddr = "";
                    ILog.d("bridgeRegInfo set to : BridgeRegTypeNone");

                    ILog.d("Calling update KeyModel KeyDetails 1270 " + self.keyModel.toString());
                    updateKeyModel(self.keyModel);

                    updateBridgeUI();
                    updateOfflinePush(callback, self.moduleAddress, true);
                } else if (response.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if ( response.jsonObject != null ) {
                        String reason = response.jsonObject.getString("reason");
                        ILog.d("reason : " + reason);
                        if ( reason != null && reason.equalsIgnoreCase("SUBSCRIBER NOT ALLOWED") ) {
                            self.sendShareByUser(self, self.keyModel, self.callback);
                        } else {
                            self.handleForUnauthorized(HuraServerAPI.API_7_SHARE_BRIDGE_BY_USER, self, response, false);
                        }
                    } else {
                        self.handleForUnauthorized(HuraServerAPI.API_7_SHARE_BRIDGE_BY_USER, self, response, false);
                    }
                } else {
                    showServerFailAlert(self);
                }
                break;
            case API_10_DELETE_BRIDGE:
                // Only a 200 or a 404 without exception is handled; both reset the bridge fields,
                // but only the 404 shows a dialog, and any other outcome changes nothing beyond
                // the hidden progress.
                if ((response.responseCode == HttpURLConnection.HTTP_OK || response.responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                        && response.exception == null) {
                    if (response.responseCode != HttpURLConnection.HTTP_OK) {
                        showServerProgress(false);
                        if (!self.deleteCallAfterBridgeUpdate3) {
                            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_delete_done);
                        } else {
                            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bridge_updated_use_sl3_alert);
                        }
                    }
                    ILog.d("Setting  bridge_bdaddr to empty");
                    self.keyModel.bridge_bdaddr = "";
                    self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNone.value;
                    self.keyModel.bridge_bdaddr = "";

                    ILog.d("Calling update KeyModel KeyDetails 1310 " + self.keyModel.toString());
                    self.updateKeyModel(self.keyModel);
                    self.updateBridgeUI();
                    self.updateOfflinePush(callback, self.moduleAddress, true);
                }
                break;
            case API_18_GET_DEVICE_LIST:
                if (response.exception == null) {
                    if (response.responseCode == HttpURLConnection.HTTP_OK) {
                        ArrayList<BridgeDevice> devices = BridgeDevice.makeBridgeDevices(response.jsonObject);
                        if (devices != null) {
                            // find the my device in the device list
                            for (BridgeDevice device : devices) {
                                // Only the first entry whose deviceID matches the one generated
                                // from this key counts; its owner flag picks the role, and with no
                                // match nothing happens.
                                if (!device.deviceID.equals(BridgeJsonParser.generateDeviceID(self.keyModel))) {
                                    continue;
                                }
                                if (device.isOwner) {
                                    doneBridgeRegistration(true);
                                } else {
                                    doneBridgeRegistration(false);
                                }
                                break;
                            }

                        }
                    } else if (response.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        // A 404 for the device list tries a share as a normal user.
                        self.sendShareByUser(self, self.keyModel, self.callback);
                    }
                }
                break;
            case API_22_PUT_DEVICE_PROFILE:
                showServerProgress(false);//STOP CALL PROGRESS
                if (response.exception != null) {
                    ILog.d("Profile Updated Fail");
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    ILog.d("Profile Updated");
                } else {
                    ILog.d("Profile Updated Fail");
                }
                break;
            case API_23_GET_BRIDGE_FIRMWARE_VERSION_DIRECTLY:
                ILog.e("Received API_23_GET_BRIDGE_FIRMWARE_VERSION_DIRECTLY");
                showServerProgress(false);
                if (response.exception != null) {
                    ILog.e("Get Bridge firmware Fail");
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    ILog.d("Get Bridge firmware Done");
                    // The bridge version is stored per module as an integer; a non-numeric value
                    // makes parseInt throw here.
                    bridgeVersion = BridgeJsonParser.getBridgeFirmwareVersion(response.jsonObject);

                    Integer intVersion = Integer.parseInt(bridgeVersion);
                    sm.setBridgeVersionForModule(keyModel.moduleAddress, intVersion);

                    // Odd versions always go on to fetch the latest firmware, while even ones do
                    // so only when they equal Define.SECURE_BRIDGE_SERVER_VERSION; for example 37
                    // continues, and an even value other than that constant stops after logging.
                    if (intVersion % 2 == 0) {
                        //even
                        if ( intVersion == Define.SECURE_BRIDGE_SERVER_VERSION) {
                            self.getFirmwareLatest(self.keyModel, callback);
                        } else {
                            ILog.d("Bridge in Debugging mode");
                        }
                    } else {
                        self.getFirmwareLatest(self.keyModel, callback);
                    }
                } else {
                    ILog.e("Get Bridge firmware Fail");
                }
                break;
            case API_24_FIRMWARE_LATEST:
                showServerProgress(false);//STOP CALL PROGRESS
                ILog.e("Received API_24_FIRMWARE_LATEST");
                if (response.exception != null) {
                    ILog.e("API_24_FIRMWARE_LATEST Exception " + response.exception.toString());
                } else {
                    ILog.d("Response code API_24_FIRMWARE_LATEST " + response.responseCode);
                    if (response.responseCode == HttpURLConnection.HTTP_OK) {
                        FirmwareGetResponseObject firmware = BridgeJsonParser.getFirmwareResponse(response.jsonObject);
                        ILog.d("firmware.bridgeFirmware " + firmware.bridgeFirmware + "firmware.isOwner " + firmware.isOwner);

                        // The comparison runs only for an owner reply that includes bridge
                        // firmware, and only once an API_23 reply has set bridgeVersion.
                        if (firmware.bridgeFirmware != null && firmware.isOwner) {
                            latestVersion = firmware.bridgeFirmware.version;

                            if (bridgeVersion != null && !bridgeVersion.isEmpty()) {
                                if (latestVersion != null && !latestVersion.isEmpty()) {
                                    ILog.d("Latest : " + latestVersion + ", Bridge : " + bridgeVersion);
                                    int intBridge = Integer.parseInt(bridgeVersion);
                                    int intLatest = Integer.parseInt(latestVersion);
                                    // When the latest version is newer and the bridge is at the
                                    // secure version, the update is announced; otherwise it is
                                    // announced only for an odd latest version or the secure one,
                                    // so a bridge at 35 is offered 37 but not an even non-secure
                                    // release.
                                    if ( intLatest > intBridge ) {
                                        if ( intBridge == Define.SECURE_BRIDGE_SERVER_VERSION) {
                                            briadcastBridgeUpdate(firmware);
                                        } else {
                                            if ((intLatest % 2 == 1) || intLatest == Define.SECURE_BRIDGE_SERVER_VERSION) {
                                                //Bridge Update is needed
                                                briadcastBridgeUpdate(firmware);
                                            }
                                        }
                                    } else {
                                        if ( self.manualCheckFirmware ) {
                                            DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.latest_firmware_alert_bridge);
                                        }
                                    }
                                }
                            } else {
                                ILog.e("Either fail if (bridgeVersion != null && !bridgeVersion.isEmpty())");
                            }
                        } else {
                            ILog.e("Either false firmware.bridgeFirmware != null && firmware.isOwner == true");
                        }
                        // Any 200 reply clears the app-wide flag, even when the comparison above
                        // was skipped.
                        BLENApplication.getApp().needFirmwareUpdateCheck = false;
                    } else {
                        ILog.e("Response code error ");
                    }
                }
                break;
            case API_16_REFRESH_TOKEN:
                // A successful refresh marks the login, stores the new access_token, broadcasts
                // the login and records the refresh time; any failure asks the user to log in
                // again.
                if (response.exception != null) {
                    reLoginPopup();
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    BridgeUtil.setServerLogin(true);
                    BridgeUtil.setServerSSOToken(response.jsonObject.getString("access_token"));
                    sendLoginBroadcast(true);
                    updateRefreshTime();
                } else {
                    reLoginPopup();
                }
                break;
            case API_21_FIRMWARE_UPDATE:
                if (response.exception != null) {
                    // An exception or any code other than 200 shows the server failure alert.
                    showServerFailAlert(self);
                } else if (response.responseCode == HttpURLConnection.HTTP_OK) {
                    isNeedUpdateToSecureMode(keyModel.key_type);
                } else {
                    showServerFailAlert(self);
                }
                break;
            default:
                break;
        }
    }

    private void briadcastBridgeUpdate(FirmwareGetResponseObject firmware) {
        // An update to the secure bridge version is announced only for keys whose key_type number
        // is at least 24; any other version is announced without that check.
        if ( Integer.parseInt(firmware.bridgeFirmware.version) == Define.SECURE_BRIDGE_SERVER_VERSION) {
            if (Integer.parseInt(self.keyModel.key_type) >= 24) {
                Intent intent = new Intent("BRIDGE_UPDATE_INTENT");
                intent.putExtra("key", self.keyModel);
                intent.putExtra("version", firmware.bridgeFirmware.version);
                intent.putExtra("delay", 1);
                sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent("BRIDGE_UPDATE_INTENT");
            intent.putExtra("key", self.keyModel);
            intent.putExtra("version", firmware.bridgeFirmware.version);
            intent.putExtra("delay", 1);
            sendBroadcast(intent);
        }
    }

    private void doneBridgeRegistration(boolean isMaster) {
        // Turns the alarm push on, records the owner or normal role, sends the profile, sets
        // pushReceiving to 1 and saves, then redraws the bridge row before the completion dialog.
        self.updateAlarmPush(true, self.keyModel);
        if (isMaster) {
            self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeOwnerDone.value;
            ILog.d("bridgeRegInfo set to : BridgeRegTypeOwnerDone");
        } else {
            self.keyModel.bridgeRegInfo = BridgeUtil.BridgeRegType.BridgeRegTypeNormalDone.value;
            ILog.d("bridgeRegInfo set to : BridgeRegTypeNormalDone");
        }

        self.updateProfile(self.keyModel, callback);

        self.keyModel.pushReceiving = 1;
        ILog.d("Calling update KeyModel KeyDetails 1495 " + self.keyModel.toString());
        self.updateKeyModel(self.keyModel);

        self.updateBridgeUI();
        self.updateOfflinePush(callback, self.moduleAddress, false);     //nothing related on value of bridgeRegInfo

        showServerProgress(false);
        //Show bridge registraion finish message dialog
        showOKDialogActivity(self, R.string.bridge_registration_completed, 1);
    }

    public String getBridgeIDText() {
        // Takes the first six characters and the rest of the module address, converts each from
        // hex text through HexInt, and joins their intVal with a dash; an address shorter than six
        // characters throws.
        String moduleAddr = self.moduleAddress;
        HexInt hexId1 = HexInt.initHexIntFromHexString(moduleAddr.substring(0,6));
        HexInt hexId2 = HexInt.initHexIntFromHexString(moduleAddr.substring(6));

        String bridgeId = String.format("%s-%s", hexId1.intVal + "", hexId2.intVal + "");

        return bridgeId;
    }

    public String getModuleAddr(String bridgeId) {
        // Reverses getBridgeIDText: both dash-separated parts are parsed as decimal numbers and
        // their hex forms are joined and upper-cased; fewer than two parts or non-numeric text
        // throws, and any parts after the second are ignored.
        String[] array = bridgeId.split("-");

        HexInt hexId1 = HexInt.initHexIntFromInt(Integer.parseInt(array[0]));
        HexInt hexId2 = HexInt.initHexIntFromInt(Integer.parseInt(array[1]));

        String moduleAddr = String.format("%s%s", hexId1.hexVal, hexId2.hexVal);
        moduleAddr = moduleAddr.toUpperCase();

        return moduleAddr;
    }

    /**
     * Takes only the flag and differs from the inherited three-argument updateOfflinePush called
     * elsewhere in this class.
     */
    private void updateOfflinePush(boolean isDeleted) {
        String languageCode = BridgeUtil.getLanguageCodeForServerPush();

        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        BasicNameValuePair mode = new BasicNameValuePair("mode", "3002");
        BasicNameValuePair phoneAddr = new BasicNameValuePair("blenPhoneAddr", "" + sm.getBDAddress());
        // blenAcceptPush is sent as Y when isDeleted is true and as N otherwise, along with the
        // language code for server pushes.
        String passDelete = isDeleted ? "Y" : "N";
        BasicNameValuePair useFCM = new BasicNameValuePair("blenAcceptPush", "" + passDelete);
        BasicNameValuePair useLang = new BasicNameValuePair("blenLang", "" + languageCode);

        params.add(mode);
        params.add(phoneAddr);
        params.add(useFCM);
        params.add(useLang);

        ServerUtils.requestServer(params, new ServerCallback() {
            @Override
            public void handleServerRequestFail(int code) {
                // A failed request shows a server timeout alert; success is only logged.
                DialogManager.showOKDialog(self, R.string.script_alert_72, R.string.server_time_out);
            }

            @Override
            public void handleServerRequestCompleted(JsonObject response) {
                ILog.d("Send BLEN_UPDATE_USE_PUSH successfully");
            }

            @Override
            public void handleHuraRequestCompleted(HuraResponseObject response) {
            }
        });
    }
}
