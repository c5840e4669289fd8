/*
 * Bound service that holds one GATT connection to a lock and republishes connection, discovery,
 * notification and write events as broadcasts kept inside this app. A client binds, gets the
 * service through LocalBinder.getService, calls initialize and then connect with a device address.
 * The GATT callbacks report back through broadcastUpdate, and each intent carries the device
 * address in "addr" and any characteristic value as lowercase hex in EXTRA_DATA. mBluetoothGatt
 * and mBluetoothDeviceAddress are the shared connection state: connect reuses the handle for the
 * same address, disconnect keeps it, and close (also run on unbind) releases it.
 */
package com.alneza.blen.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alneza.blen.utils.ILog;

import java.util.List;

/**
 * GATT service of lock registration (FragementReg8). Sibling of BluetoothLeServiceBridge, with the
 * "com.fenteno.china.reg." action prefix.
 */
public class BluetoothLeServiceReg extends Service {

	private final static String TAG = "BLEN";

	public static final String ACTION_WRITE_DESCRIPTOR = "com.fenteno.china.reg.ACTION_WRITE_DESCRIPTOR";

	public static final String ACTION_WRITE_DATA = "com.fenteno.china.reg.ACTION_WRITE_DATA";

	public final static String ACTION_GATT_CONNECTED = "com.fenteno.china.reg.ACTION_GATT_CONNECTED";

	public final static String ACTION_GATT_DISCONNECTED = "com.fenteno.china.reg.ACTION_GATT_DISCONNECTED";

	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.fenteno.china.reg.ACTION_GATT_SERVICES_DISCOVERED";

	public final static String ACTION_DATA_AVAILABLE = "com.fenteno.china.reg.ACTION_DATA_AVAILABLE";

	public final static String ACTION_GATT_CONNECTION_FAIL = "com.fenteno.china.reg.ACTION_GATT_CONNECTION_FAIL";

	/**
	 * This is the standard Client Characteristic Configuration descriptor.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public final static String EXTRA_DATA = "com.fenteno.china.reg.EXTRA_DATA";

	private BluetoothManager mBluetoothManager;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Null until connect creates it, and null again after close; disconnect, close and
	 * getSupportedGattServices return early while it is null.
	 */
	public BluetoothGatt mBluetoothGatt;

	/**
	 * Address of the last new connection; connect compares it with the requested address to decide
	 * whether to reuse mBluetoothGatt instead of calling connectGatt again.
	 */
	private String mBluetoothDeviceAddress;

	@Override
	public IBinder onBind(final Intent intent) {
		return this.mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Because the GATT handle is released here, the next connect opens a fresh connection,
		// even to the same address.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeServiceReg getService() {
			return BluetoothLeServiceReg.this;
		}
	}

	public boolean initialize() {
		if (this.mBluetoothManager == null) {
			this.mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (this.mBluetoothManager == null) {
				ILog.e(getClass().getSimpleName() + "  Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The adapter is fetched on every call, and connect refuses to work until this has
		// succeeded once.
		this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
		if (this.mBluetoothAdapter == null) {
			ILog.e(getClass().getSimpleName() + "  Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	public boolean connect(final String address) {
		ILog.e(getClass().getSimpleName() + "  Connecting to Addr : " + address);
		if ((this.mBluetoothAdapter == null) || (address == null)) {
			Log.w(TAG, getClass().getSimpleName()
					+ "  BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Same address with a live handle: BluetoothGatt.connect reconnects it and its result is
		// returned, while the outcome itself arrives later in the callback.
		if ((this.mBluetoothDeviceAddress != null) && address.equals(this.mBluetoothDeviceAddress)
				&& (this.mBluetoothGatt != null)) {
			ILog.d(getClass().getSimpleName() + "  Trying to use an existing mBluetoothGatt for connection.");
			return this.mBluetoothGatt.connect();
		}

		final BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, getClass().getSimpleName() + "  Device not found.  Unable to connect.");
			return false;
		}

		// autoConnect false asks for a direct connection attempt; returning true only means the
		// request was issued, and success or failure comes through mGattCallback.
		this.mBluetoothGatt = device.connectGatt(this, false, this.mGattCallback);
		Log.w(TAG, getClass().getSimpleName() + "  Trying to create a new connection.");
		this.mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null)) {
			Log.w(TAG, getClass().getSimpleName() + "  BluetoothAdapter not initialized");
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Calling Disconnect : "
				+ this.mBluetoothGatt.getDevice().getAddress());
		// Only disconnects; the handle stays so that connect to the same address can reuse it, and
		// close must still be called to release it.
		this.mBluetoothGatt.disconnect();
	}

	public void close() {
		if (this.mBluetoothGatt == null) {
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Closing GATT");
		this.mBluetoothGatt.close();
		this.mBluetoothGatt = null;
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (this.mBluetoothGatt == null) {
			return null;
		}
		return this.mBluetoothGatt.getServices();
	}

	private void broadcastUpdate(final String action, final String addr) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("addr", addr);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final byte[] data, final String addr) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("addr", addr);
		// Null or empty values send the intent without EXTRA_DATA, so receivers must allow that
		// extra to be absent.
		if ((data != null) && (data.length > 0)) {
			intent.putExtra(EXTRA_DATA, convertToHex(data));
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			ILog.d("onConnectionStateChange status : " + status + " new state : " + newState);

			// A non-success status ending in STATE_DISCONNECTED becomes
			// ACTION_GATT_CONNECTION_FAIL, and a non-success status with any other state is only
			// logged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					broadcastUpdate(ACTION_GATT_CONNECTED, gatt.getDevice().getAddress());
					// Service discovery starts right after the connected broadcast, and its result
					// comes back in onServicesDiscovered.
					ILog.i(getClass().getSimpleName() + "  Attempting to start service discovery:"
							+ gatt.discoverServices());
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt.getDevice().getAddress());
				}
			} else {
				ILog.e("Fail with status : " + status + " newState : " + newState);
				if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					broadcastUpdate(ACTION_GATT_CONNECTION_FAIL, gatt.getDevice().getAddress());
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
			} else {
				// A failed discovery sends no broadcast, so a listener waiting for
				// ACTION_GATT_SERVICES_DISCOVERED hears nothing.
				ILog.e(getClass().getSimpleName() + "  onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue(), gatt.getDevice().getAddress());
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
				final int status) {
			// The status is logged, but the broadcast is sent whatever its value.
			ILog.d("onDescriptorWrite : " + status);
			broadcastUpdate(ACTION_WRITE_DESCRIPTOR, descriptor.getValue(), gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				final int status) {
			// As in the Bridge service, a write is reported whatever its status.
			broadcastUpdate(ACTION_WRITE_DATA, characteristic.getValue(), gatt.getDevice().getAddress());
		}
	};

	/**
	 * Two lowercase hex digits per byte, high nibble first, leading zero kept.
	 */
	private String convertToHex(final byte[] data) {
		final StringBuffer buf = new StringBuffer();
		for (int j = 0; j < data.length; j++) {
			// The unsigned shift and mask take the high nibble even for negative bytes: 0xA5 (-91)
			// widens to 0xFFFFFFA5, >>> 4 gives 0x0FFFFFFA, and the mask leaves 0xA.
			int halfbyte = (data[j] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The body runs twice, first on the high nibble and then on the low one set at the end
			// of the first pass, so 0xA5 becomes "a5".
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[j] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
}
