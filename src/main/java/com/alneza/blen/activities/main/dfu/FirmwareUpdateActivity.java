/*
 * Runs an over-the-air firmware update of a Bluetooth LE module from a package bundled with the
 * app. onCreate copies the package from a raw resource into the cache and shows its details,
 * onStart scans for up to five seconds for a device advertising a fixed DFU name, and the upload
 * button hands that address and the package to DfuService through DfuServiceInitiator. Progress,
 * completion, abort and error events arrive through a registered listener that updates the labels
 * and the mIsProcessing, mDfuCompleted and mDfuError flags, which updateUploadStatus turns into
 * button state. Results that arrive while paused are kept in those flags and replayed from
 * onResume. Success finishes with RESULT_OK, errors with code 1001 and cancellation with
 * RESULT_CANCELED.
 */
package com.alneza.blen.activities.main.dfu;

import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvimex.helper.DefineHelper;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.views.BLENTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class FirmwareUpdateActivity extends BLENActivity {

    private static final String TAG = "FU";
    private static final boolean mShowLog = false;

    /**
     * Read from the EXTRA_KEYMODEL intent extra; onUploadCompleted parses its key_type and may
     * rewrite and save it, so the caller must supply this extra.
     */
    private KeyModel keyModel;

    private ProgressBar mUploadProgressBar;
    private BLENTextView mUploadStatusText;
    private BLENTextView mUploadPercentageText;
    private ImageView mUploadGuide;
    private BLENTextView mDeviceName;
    private BLENTextView mFirmwareName;
    private BLENTextView mFirmwareSize;
    private BLENTextView mFirmwareType;

    private ImageButton mUploadButton;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mSelectedDevice;
    private ParcelUuid mDfuUuid;
    /**
     * Created on the main thread with the activity; carries the scan timeout and the delayed
     * actions behind each dialog's OK button.
     */
    private final Handler mHandler = new Handler();

    /**
     * Absolute path of the cached package, set by saveAndSelectFirmwarePkg and passed to setZip
     * together with mFileStreamUri, which stays null after that method.
     */
    private String mFilePath;
    private Uri mFileStreamUri;

    /**
     * Set to TYPE_AUTO by saveAndSelectFirmwarePkg; the upload listener refuses to start with any
     * other value.
     */
    private int mFileType;
    /**
     * True only when mFilePath ends in ".zip"; the upload button is enabled only when this holds
     * and a device was found.
     */
    private boolean mStatusOk;
    /**
     * Tracks onResume and onPause so onError shows its dialog only in the foreground and otherwise
     * stores the message in mDfuError.
     */
    private boolean mResumed;
    /**
     * Results delivered while paused or before a recreation; both are saved in onSaveInstanceState
     * and consumed once by onResume.
     */
    private boolean mDfuCompleted;
    private String mDfuError;

    /**
     * True from the upload tap until a completion, abort or error handler clears it;
     * updateUploadStatus reads it first.
     */
    private boolean mIsProcessing = false;
    /**
     * Guards stopScan so the scanner is stopped and the progress hidden once per startScan,
     * whichever of the device match, the timeout or onStop comes first.
     */
    private boolean mIsScanning = false;

    private Dialog okDialog;

    /**
     * Null means no scope is set on the initiator; onUpdatedFirmwareInfo resets it and this class
     * assigns no other value.
     */
    private Integer mScope;

    private static final String DFU_FILE_TYPE_APPLICATION = "Application";
    private static final String DFU_FILE_TYPE_BOOTLOADER = "Bootloader";
    private static final String DFU_FILE_TYPE_SOFT_DEVICE = "Soft Device";
    private static final String DFU_FILE_TYPE_ZIP = " (ZIP)";
    private static final String DFU_FILE_SCOPE_ALL = "All";
    private static final String DFU_FILE_SCOPE_APPLICATION_ONLY = "Application only";
    private static final String DFU_FILE_SCOPE_SYSTEM_ONLY = "System components only";

    private static final String DFU_DEFUALT_DEVICE = "DEFAULT DFU";
    private static final String DATA_DFU_COMPLETED = "dfu_completed";
    private static final String DATA_DFU_ERROR = "dfu_error";

    /**
     * Milliseconds the scan may run before the timeout posted in startScan stops it.
     */
    private static final long SCAN_DURATION = 5000;


    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_firmware_update);
        // Keeps the screen on while this activity is shown so the display does not time out during
        // an upload.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* View */
        mUploadProgressBar  = findViewById(R.id.upload_progressbar);
        mUploadStatusText   = findViewById(R.id.upload_status_text);
        mUploadPercentageText = findViewById(R.id.upload_percentage_text);
        mUploadGuide        = findViewById(R.id.upload_status_guide);

        mDeviceName         = findViewById(R.id.device_name);
        mDeviceName.setText(DFU_DEFUALT_DEVICE);

        mFirmwareName       = findViewById(R.id.firmware_name_text);
        mFirmwareSize       = findViewById(R.id.firmware_size_text);
        mFirmwareType       = findViewById(R.id.firmware_type_text);

        mUploadButton       = findViewById(R.id.update_button);
        mUploadButton.setOnClickListener(mClickedUpload);

        /* Bluetooth */
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mDfuUuid = new ParcelUuid(null);

         // Runs before the saved-state block so the button state restored below sees mStatusOk
         // already computed; mSelectedDevice is still null here because scanning starts in
         // onStart, so that restored state is disabled.
         saveAndSelectFirmwarePkg();


        /*
         * The activity may have been recreated while the DFU service was running,
         * so restore the UI state.
         */
        if(savedInstance != null) {
            mUploadButton.setEnabled(mSelectedDevice != null && mStatusOk);

            // restore the file status
            mDfuCompleted = savedInstance.getBoolean(DATA_DFU_COMPLETED);
            mDfuError = savedInstance.getString(DATA_DFU_ERROR);
        }
        // Read after the package is selected; nothing before onUploadCompleted uses it.
        keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

        // Notification channels exist from Android 8.0, and the service's progress notification
        // needs its channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        // Registered here and unregistered in onDestroy, so events keep setting the flags while
        // the activity is stopped but not destroyed.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_DFU_COMPLETED, mDfuCompleted);
        outState.putString(DATA_DFU_ERROR, mDfuError);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start begins a fresh search, and onStop ends it, so returning to this screen
        // repeats the device scan.
        startScan();
    }

    @Override
    protected void onStop() {
        stopScan();

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume so listener errors arriving from now on show their dialog
        // directly.
        mResumed = true;

        // Check if the DFU service was finished when move to home screen
        if(mDfuCompleted){
            // If the service finished when the activity was in background onDfuComplete is not called.
            // We must simulate completing as it would be called.
            onUploadCompleted();
        }
        // If unrecoverable error occur (exception during DFU)
        if(mDfuError != null){
            onUploadError(mDfuError);
        }
        // Reset also the latest values to initial state
        if(mDfuCompleted || mDfuError != null){
            mDfuCompleted = false;
            mDfuError = null;
        }

        // Runs after the flags are cleared, so the button ends in its idle state unless an upload
        // is still processing.
        updateUploadStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Status callbacks only swap the status text; completion, abort and error also clear
     * mIsProcessing through the upload handlers below.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mUploadStatusText.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mUploadStatusText.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mUploadStatusText.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mUploadStatusText.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mUploadStatusText.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Lets updateUploadStatus disable the button, and lets onResume replay completion if
            // the activity resumes before the handling below runs or is recreated.
            mDfuCompleted = true;

            // With mIsProcessing false and mDfuCompleted true, updateUploadStatus disables the
            // button while the completion dialog is pending.
            mIsProcessing = false;
            updateUploadStatus();

            mUploadStatusText.setText(R.string.dfu_status_completed);

            // Completion handling runs 200 ms after the status text changes, unless onResume
            // replayed it already; handled once, the flag is cleared so no resume replays it.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    if (mDfuCompleted) {
                        onUploadCompleted();
                        mDfuCompleted = false;
                    }
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mUploadStatusText.setText(R.string.dfu_status_aborted);

            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    onUploadCanceled();
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            printLog(">> onProgressChanged() "+ percent);
            mUploadProgressBar.setProgress(percent);
            // Example: percent 42 shows "42%".
            mUploadPercentageText.setText(String.format("%d%%", percent));

            // Multi-part packages report each part, e.g. currentPart 1 and partsTotal 2 fill the
            // part string with 1 and 2; single-part uploads use the plain uploading text.
            if(partsTotal > 1) {
                mUploadStatusText.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            }else {
                mUploadStatusText.setText(R.string.dfu_status_uploading);
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            printLog(">> onError() "+ error +", "+ message);

            // When paused, only the message is kept; onResume then calls onUploadError with it and
            // clears it.
            if (mResumed) {
                onUploadError(message);
            } else {
                // Save the result for later when activity is resumed
                mDfuError = message;
            }
        }
    };



    // Set Button Action
    private View.OnClickListener mClickedUpload = new View.OnClickListener() {
        public void onClick(View v) {
            // A tap while DfuService runs goes to showUploadCancelDialog, which aborts and leaves,
            // instead of starting a second upload.
            if (isDfuServiceRunning()) {
                showUploadCancelDialog();
                return;
            }

            // The connection state is only logged; it does not decide whether the upload starts.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            int connectionState = BluetoothProfile.STATE_DISCONNECTED;
            if (bluetoothManager != null && mSelectedDevice != null) {
                connectionState = bluetoothManager.getConnectionState(mSelectedDevice, BluetoothProfile.GATT_SERVER);
            }
            printLog(">> Selected device status: " + connectionState);

            // No DFU device was seen during the scan: show the connection error, which finishes
            // with code 1001 once dismissed.
            if (mSelectedDevice == null) {
                String msg = getString(R.string.bridge_fail_connection);
                onError(msg);
                return;
            }

            // Set before the initiator starts so the button shows its processing state at once.
            mIsProcessing = true;
            updateUploadStatus();

            // Packet receipt notifications are turned on only below Android 6.0.
            final boolean packetReceiptNotificationEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            // The value always parses, so numberOfPackets is 12 on every path.
            final String value = String.valueOf(12);
            int numberOfPackets = 12;
            try {
                numberOfPackets = Integer.parseInt(value);
            } catch (final NumberFormatException e) {
                numberOfPackets = 12;
            }

            final String address = mSelectedDevice.getAddress();
            final String name = mSelectedDevice.getName();
            // Keep-bond and force-DFU are off, and the library's experimental buttonless service
            // for secure DFU is enabled.
            final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                    .setDeviceName(name)
                    .setKeepBond(false)
                    .setForceDfu(false)
                    .setPacketsReceiptNotificationsEnabled(packetReceiptNotificationEnabled)
                    .setPacketsReceiptNotificationsValue(numberOfPackets)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // Only the ZIP package type is uploaded; any other type ends in the same error dialog
            // as a missing device.
            if (mFileType == DfuService.TYPE_AUTO) {
                starter.setZip(mFileStreamUri, mFilePath);
            } else {
                String msg = getString(R.string.bridge_fail_connection);
                onError(msg);
                return;
            }

            if (mScope != null) {
                starter.setScope(mScope);
            }

            // Starts DfuService in the background; from here the listener above reports progress
            // and the outcome.
            starter.start(FirmwareUpdateActivity.this, DfuService.class);
        }
    };


    // Function for bluetooth device
    private void onSelectedDevice(BluetoothDevice device, String name) {
        // Called from the batch scan when the DFU name matches; the button then follows mStatusOk
        // alone since the device is known.
        mSelectedDevice = device;
        mUploadButton.setEnabled(mStatusOk);
        mDeviceName.setText(name);
    }

    /**
     * mStatusOk is derived from mFilePath, so mFilePath must be set before this runs. Each call
     * from this class passes TYPE_AUTO, which labels the type with the distribution-package
     * string.
     */
    private void onUpdatedFirmwareInfo(String fileName, long fileLength, int fileType) {

        mStatusOk = mFilePath.endsWith(".zip");
        mScope = null;

        mFirmwareName.setText(fileName);
        switch (fileType) {
            case DfuService.TYPE_APPLICATION:
                mFirmwareType.setText(DFU_FILE_TYPE_APPLICATION);
                break;
            case DfuService.TYPE_BOOTLOADER:
                mFirmwareType.setText(DFU_FILE_TYPE_BOOTLOADER);
                break;
            case DfuService.TYPE_SOFT_DEVICE:
                mFirmwareType.setText(DFU_FILE_TYPE_SOFT_DEVICE);
                break;
            case DfuService.TYPE_AUTO:
                mFirmwareType.setText(getString(R.string.distribution_packet));
                break;
        }
        // Example: a 123456-byte package shows "123456 bytes".
        mFirmwareSize.setText(String.format("%d bytes", fileLength));

        mUploadButton.setEnabled(mSelectedDevice != null && mStatusOk);
    }

    /**
     * Reached from the delayed runnable in onDfuCompleted or from onResume; the mDfuCompleted
     * check and clear in each path make it run once per completion. Key model changes happen
     * before the dialog, and only the dialog's OK finishes the activity.
     */
    private void onUploadCompleted() {
        mIsProcessing = false;
        updateUploadStatus();


        /* DFU Update Complete*/
        final int keyType = Integer.parseInt(keyModel.key_type);

        if (keyType < 24) { // none secure module
            ILog.e("Module updated but need to register again");
        } else if(isNeedUpdateToSecureMode(keyModel.key_type)) {
            // do nothing
        } else {

            sm.setModuleVersionBeforeFOTA(keyModel.moduleAddress, keyModel.key_type);

            keyModel.key_type = "28";
            updateKeyModel(keyModel);

            BridgeUtil.setUsingNewPack(true);
        }

        ILog.e("Finished DFU, stop scan");
        app.mainKeyListActivity.scanLeDevice(false, 1, 10305);

        sm.setDFUStarted(false);

        okDialog = DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.pack_update_complete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mHandler == null)
                    return;
                // Result, dismissal and return run 500 ms after the tap, on the main handler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent result = new Intent();
                        setResult(RESULT_OK, result);
                        okDialog.dismiss();

                        // Checked against key_type as it stands after the rewrite above, not the
                        // value read at completion time.
                        if(!isNeedUpdateToSecureMode(keyModel.key_type))
                        {
                            app.mainKeyListActivity.scanLeDevice(true, 2, 10319);
                        }
                        onBackPressed();
                    }
                }, 500);
            }
        });
    }

    /**
     * An abort only resets the button; the aborted text stays and the activity remains open.
     */
    private void onUploadCanceled() {
        mIsProcessing = false;
        updateUploadStatus();
    }

    /**
     * Keeps the dialog in okDialog so its OK handler can dismiss it; after OK the activity
     * finishes with result code 1001 after 200 ms.
     */
    private void onUploadError(String msg) {
        mIsProcessing = false;
        mUploadStatusText.setText(R.string.dfu_status_error);
        updateUploadStatus();

        okDialog = DialogManager.showOKDialog(FirmwareUpdateActivity.this, R.string.alert_title_alert, "" + getString(R.string.script_19_59), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okDialog.dismiss();

                if(mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent result = new Intent();
                            setResult(1001, result);
                            onBackPressed();
                        }
                    }, 200);
                }
            }
        });

    }

    /**
     * Used for failures before an upload starts, such as no device or a non-ZIP type; shows msg
     * itself and finishes with code 1001 after OK.
     */
    private void onError(final String msg) {
        mIsProcessing = false;
        mUploadStatusText.setText(R.string.dfu_status_error);
        updateUploadStatus();

        DialogManager.showOKDialog(FirmwareUpdateActivity.this, R.string.alert_title_alert, "" + msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent result = new Intent();
                            setResult(1001, result);
                            onBackPressed();
                        }
                    }, 200);
                }
            }
        });

    }



    /**
     * Maps flags to the button: processing gives enabled and selected, completed without error
     * gives disabled and selected, anything else enabled and unselected. Example: onDfuCompleted
     * sets mDfuCompleted with mDfuError null, which disables the button.
     */
    private void updateUploadStatus() {
        if(mIsProcessing) {
            mUploadGuide.setVisibility(View.GONE);

            mUploadButton.setEnabled(true);
            mUploadButton.setSelected(true);
        }
        else {
            if (mDfuCompleted) {
                if (mDfuError == null) {
                    mUploadButton.setEnabled(false);
                    mUploadButton.setSelected(true);
                } else {
                    mUploadButton.setEnabled(true);
                    mUploadButton.setSelected(false);
                }
            }
            else {
                mUploadButton.setEnabled(true);
                mUploadButton.setSelected(false);
            }
        }
    }

    private void clearUI() {
        mUploadGuide.setVisibility(View.VISIBLE);
        mUploadProgressBar.setProgress(0);
        mUploadPercentageText.setText(null);
        mUploadStatusText.setText(null);

        mUploadButton.setEnabled(false);

        mDeviceName.setText(DFU_DEFUALT_DEVICE);
    }


    /**
     * Checks whether the DFU service is running
     *
     * @return <code>true</code> if service is running, <code>false</code>
     * otherwise
     */
    private boolean isDfuServiceRunning() {
        // Since Android 8.0 getRunningServices reports only the caller's own services, which still
        // covers DfuService because it belongs to this app.
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public void onClickedLeftButton(View v) {
        showUploadCancelDialog();
    }
    /**
     * Sends the abort broadcast only if the service runs, then always leaves with RESULT_CANCELED
     * without waiting for onDfuAborted.
     */
    private void showUploadCancelDialog() {
        if(isDfuServiceRunning()) {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(FirmwareUpdateActivity.this);
            final Intent pauseAction = new Intent(DfuBaseService.BROADCAST_ACTION);
            pauseAction.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT);
            manager.sendBroadcast(pauseAction);
        }

        setResult(RESULT_CANCELED, new Intent());
        onBackPressed();
    }

    /**
     * Copies the bundled package into cache/firmware once; later starts reuse the cached copy as
     * long as that file exists.
     */
    private void saveAndSelectFirmwarePkg() {

        final File privateRootDir = new File(getCacheDir(), "firmware");
        // mkdir creates only this last directory level; getCacheDir itself already exists.
        if(!privateRootDir.exists())
            privateRootDir.mkdir();

        final File privateFile = new File(privateRootDir, "module_fw_2_8_20191226.zip");
        if (!privateFile.exists()) {
            int resID = DefineHelper.getDfuFirmwarePkgReesourceId();
            copyRawResource(this, resID, privateFile);
        }

        // Set before onUpdatedFirmwareInfo reads it below and before the upload listener checks
        // it.
        mFileType = DfuService.TYPE_AUTO;

        // Clear the file path.
        mFilePath = null;
        mFileStreamUri = null;

        // Create the Uri of private file to be selected.

        final Uri uri = Uri.fromFile(privateFile);

        // Check the URI that we got
        if (uri.getScheme().equals("file")) {
            // Uri.fromFile always yields the file scheme, so this branch runs and fills mFilePath
            // before onUpdatedFirmwareInfo reads it.
            final String path = uri.getPath();
            mFilePath = path;
            final String fileName = privateFile.getName();

            onUpdatedFirmwareInfo(fileName, privateFile.length(), mFileType);
        }
    }

    /**
     * Copies in 1 KB chunks. On an IOException the partial file is deleted, so the next start
     * copies it again.
     */
    private static void copyRawResource(Context context, int resourceId, File file) {
        try {
            final InputStream is = context.getResources().openRawResource(resourceId);
            final FileOutputStream os = new FileOutputStream(file);
            final byte[] buffer = new byte[1024];
            try {
                int bytesRead;
                // read returns -1 at end of stream, which the > 0 test stops on.
                while ((bytesRead = is.read(buffer)) > 0) {
                    os.write(buffer, 0, bytesRead);
                }
            } finally {
                is.close();
                os.close();
            }
        } catch (IOException e) {
            file.delete();
        }
    }

    private static void printLog(final String msg) {
        Log.i(TAG, "" + msg);
    }

    private static void printError(final String msg) {
        Log.e(TAG, "" + msg);
    }


    /**
     * Shows the progress indicator, starts an unfiltered low-latency scan with batched reports,
     * and schedules a stop after SCAN_DURATION.
     */
    private void startScan() {
        showProgress(this);

        // Scanning settings
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        // With a 1000 ms report delay, results arrive in onBatchScanResults about once a second,
        // which is where the device match happens.
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(null, settings, scanCallback);

        mIsScanning = true;

        // Stop scanning after some time
        mHandler.postDelayed(new Runnable() {
            // Does nothing if the device match or onStop already stopped the scan.
            @Override
            public void run() {
                if (mIsScanning == true) {
                    stopScan();
                }
            }
        }, SCAN_DURATION);
    }

    /**
     * Safe to call repeatedly: without an active scan it neither touches the scanner nor hides the
     * progress.
     */
    private void stopScan() {
        if (mIsScanning) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);

            hideProgress(this);

            mIsScanning = false;
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {

        // Only hides the progress; the device match happens in onBatchScanResults.
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            hideProgress(FirmwareUpdateActivity.this);
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Picks the first result whose advertised name equals the DFU name exactly; devices
            // with no name are skipped.
            if (results.size() > 0) {
                for (final ScanResult result : results) {
                    final BluetoothDevice device = result.getDevice();
                    final String name = device.getName();
                    final String address = device.getAddress();

                    if (name != null) {
                        if (name.equals("iRe_PK_DFU")) {
                            onSelectedDevice(device, name);
                            // stopScan clears mIsScanning, so the pending timeout finds nothing to
                            // stop; break ignores the rest of the batch.
                            stopScan();
                            break;
                        }
                    }

                }
            }
        }

        // A failed scan only hides the progress; mSelectedDevice stays null, so a later upload tap
        // shows the connection error.
        @Override
        public void onScanFailed(final int errorCode) {
            hideProgress(FirmwareUpdateActivity.this);
        }
    };
}
