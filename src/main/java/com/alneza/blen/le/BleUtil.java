/*
 * Runs the device as a connectable Bluetooth LE peripheral, advertising one service UUID plus the
 * device name and hosting a GATT server with the services queued through addService. Callers set
 * the advertise and GATT server callbacks, queue services, then call startAdvertise, which asks
 * the user to switch Bluetooth on if it is off, opens the server and starts advertising. The
 * advertising flag guards start and stop against repeats; stopAdvertise also tears down the server
 * and the queue, while onlyStopAdvertise leaves both in place.
 */
package com.alneza.blen.le;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.ParcelUuid;

import com.alneza.blen.utils.ILog;

import java.util.ArrayList;
import java.util.List;

public class BleUtil {
	/**
	 * Request code passed to startActivityForResult, so the activity can recognise the
	 * enable-Bluetooth result.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	private boolean advertising;
	private AdvertiseCallback advertiseCallback;
	private BluetoothGattServerCallback gattServerCallback;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeAdvertiser bluetoothLeAdvertiser;

	private List<ParcelUuid> serviceUuids;
	private BluetoothGattServer gattServer;

	public String realName;

	private ArrayList<BluetoothGattService> advertisingServices;

	Activity activity;

	/**
	 * The service lists are only created when the device has an adapter, so addService needs one.
	 */
	public BleUtil(Activity activity) {

		this.activity = activity;
		advertising = false;

		bluetoothManager = (BluetoothManager) this.activity.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter != null) {
			// Keeps the adapter name from before any setName call.
			realName = bluetoothAdapter.getName();
			bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
			advertisingServices = new ArrayList<BluetoothGattService>();
			serviceUuids = new ArrayList<ParcelUuid>();
		}
	}

	/**
	 * The adapter name is what advertising carries, since the device name is included in the
	 * advertise data.
	 */
	public void setName(String name) {
        bluetoothAdapter.setName(name);
	}


    public static boolean isBLESupported(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBLEPeriSupport(final Context context) {

        // Reports the adapter's multiple-advertisement support; the context argument is not used.
        if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
            return true;
        } else {
            return false;
        }
    }



	public String getBluetoothBDAddress() {
		return bluetoothAdapter.getAddress();
	}

	public boolean isBluetoothOn() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public static BluetoothManager getManager(Context context) {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public void cleanUp() {
		if (isAdvertising()) {
			stopAdvertise();
		}

		if (gattServer != null) {
			gattServer.close();
		}
	}

	/**
	 * Only shows the system request and does not wait for the user, so startAdvertise goes on at
	 * once and the answer arrives through the activity's onActivityResult with code 1.
	 */
	private void enableBluetooth() {
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	public boolean isAdvertising() {
		return advertising;
	}

	public void setAdvertiseCallback(AdvertiseCallback advertiseCallback) {
		this.advertiseCallback = advertiseCallback;
	}

	public void setGattServerCallback(BluetoothGattServerCallback gattServerCallback) {
		this.gattServerCallback = gattServerCallback;
	}

	/**
	 * Callbacks must be set beforehand, because they are handed to the server and advertiser here.
	 */
	public void startAdvertise(Context context, String uuid) {
		if (isAdvertising()) {
			return;
		}
		enableBluetooth();
		startGattServer();
		startAdvertiseAfterInit(uuid);
	}

	public void startAdvertiseAfterInit(String uuid) {
		if (isAdvertising()) {
			return;
		}
		
		ILog.i("serviceUUID custom ID : " + uuid);

		// Low latency and high power favour fast discovery; connectable lets centrals reach the
		// GATT server.
		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		settingsBuilder.setConnectable(true);

		AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
		dataBuilder.setIncludeTxPowerLevel(false);
		// ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID string.
		dataBuilder.addServiceUuid(ParcelUuid.fromString(uuid));
		dataBuilder.setIncludeDeviceName(true);
		// The advertiser is null while Bluetooth is off, so it is fetched again here; with none,
		// nothing is advertised and the flag stays false.
		bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
		if (bluetoothLeAdvertiser == null) {
			return;
		}
		bluetoothLeAdvertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback);
		// Set once the request is made; success or failure is reported later through
		// advertiseCallback.
		advertising = true;
	}

	public void stopAdvertise() {
		if (!isAdvertising()) {
			return;
		}

		bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);

		// Removes the server and empties the queue, so services must be added again before the
		// next start.
		gattServer.clearServices();
		gattServer.close();
		advertisingServices.clear();

		advertising = false;
	}

    /**
     * Keeps the GATT server and queued services, so startAdvertiseAfterInit can resume advertising
     * with them.
     */
    public void onlyStopAdvertise() {
        if (!isAdvertising()) {
    		 return;
    	}
        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        advertising = false;
    }

	public BluetoothGattServer getGattServer() {
		return gattServer;
	}

	private void startGattServer() {
		// Opens a new server on every call, closing the one left open by onlyStopAdvertise. Null
		// results when Bluetooth is off, and advertising then proceeds without a server.
		if (gattServer != null) {
			gattServer.close();
		}
		gattServer = bluetoothManager.openGattServer(activity, gattServerCallback);

		if (gattServer == null) {
			return;
		}

		// Registers every queued service on the fresh server; services added later reach only the
		// next server opened.
		for (int i = 0; i < advertisingServices.size(); i++) {
			gattServer.addService(advertisingServices.get(i));
		}
	}

	public void addService(BluetoothGattService service) {
		advertisingServices.add(service);
		serviceUuids.add(new ParcelUuid(service.getUuid()));
	}

    /**
     * Returns true if the GPS location provider is on
     */
    public boolean isGPSEnable(Context context) {
        // Any exception, including a missing location service, is reported as false.
        try {
            final LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
            return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        } catch(Exception e) {
            return false;
        }
    }

}
