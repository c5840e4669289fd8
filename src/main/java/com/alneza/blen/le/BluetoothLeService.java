/*
 * Wraps a single BluetoothGatt connection and turns its callbacks into broadcasts limited to this
 * package, each with the device address as "addr". Clients bind through LocalBinder, call
 * initialize, then connect. Connection, service discovery, notifications and write completions
 * each return as an ACTION_* broadcast, with data hex-encoded in EXTRA_DATA. mConnectionState
 * records whether a link was ever up, so a failed status can be reported either as a dropped link
 * or as a failed attempt. Unbinding closes the GATT.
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

import com.alneza.blen.BLENApplication;
import com.alneza.blen.utils.ILog;

import java.util.List;

/**
 * GATT service of the main key list (MainKeyListActivity). Sibling of BluetoothLeServiceBridge,
 * with the "com.fenteno.china." action prefix, a connect that can force a fresh GATT object, and
 * the GATT status on ACTION_GATT_DISCONNECTED.
 */
public class BluetoothLeService extends Service {

	private final static String TAG = "BLEN";

	public static final String ACTION_WRITE_DESCRIPTOR = "com.fenteno.china.ACTION_WRITE_DESCRIPTOR";

	public static final String ACTION_WRITE_DATA = "com.fenteno.china.ACTION_WRITE_DATA";

	public final static String ACTION_GATT_CONNECTED = "com.fenteno.china.ACTION_GATT_CONNECTED";

	public final static String ACTION_GATT_DISCONNECTED = "com.fenteno.china.ACTION_GATT_DISCONNECTED";

	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.fenteno.china.ACTION_GATT_SERVICES_DISCOVERED";

	public final static String ACTION_DATA_AVAILABLE = "com.fenteno.china.ACTION_DATA_AVAILABLE";

	public final static String ACTION_GATT_CONNECTION_FAIL = "com.fenteno.china.ACTION_GATT_CONNECTION_FAIL";

	/**
	 * This is the standard Client Characteristic Configuration descriptor.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public final static String EXTRA_DATA = "com.fenteno.china.EXTRA_DATA";

	/**
	 * mConnectionState is read only in the callback's failure branch, to choose which broadcast to
	 * send.
	 */
	private static final int STATE_DISCONNECTED = 0;

	private static final int STATE_CONNECTING = 1;

	private static final int STATE_CONNECTED = 2;

	public BLENApplication app;

	private BluetoothManager mBluetoothManager;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Public, and null once close has run.
	 */
	public BluetoothGatt mBluetoothGatt;

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Not cleared by close. A later connect to the same address therefore still builds a new GATT,
	 * because mBluetoothGatt is null.
	 */
	private String mBluetoothDeviceAddress;

	@Override
	public IBinder onBind(final Intent intent) {
		return this.mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// onUnbind runs once all clients have unbound, so the GATT is released with the last
		// client.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	public boolean initialize() {
		// The manager is cached, but the adapter is fetched again on each call. connect refuses to
		// run while the adapter is null.
		if (this.mBluetoothManager == null) {
			this.mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (this.mBluetoothManager == null) {
				ILog.e(getClass().getSimpleName() + "  Unable to initialize BluetoothManager.");
				return false;
			}
		}

		this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();
		if (this.mBluetoothAdapter == null) {
			ILog.e(getClass().getSimpleName() + "  Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * After a GATT error (gattErrorOccured) the old GATT object is closed instead of reused, so
	 * the connection is made afresh through connectGatt.
	 */
	public boolean connect(final String address, final boolean gattErrorOccured) {
		ILog.e(getClass().getSimpleName() + "  Connecting to Addr : " + address
				+ " gattErrorOccured : " + gattErrorOccured);
		if ((this.mBluetoothAdapter == null) || (address == null)) {
			Log.w(TAG, getClass().getSimpleName()
					+ "  BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		if (gattErrorOccured) {
			close();
		}

		// Reuses the open GATT object for the same address. After close it is null, so the code
		// falls through to connectGatt.
		if ((this.mBluetoothDeviceAddress != null) && address.equals(this.mBluetoothDeviceAddress)
				&& (this.mBluetoothGatt != null)) {
			ILog.d(getClass().getSimpleName() + "  Trying to use an existing mBluetoothGatt for connection.");
			if (this.mBluetoothGatt.connect()) {
				this.mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		// getRemoteDevice throws IllegalArgumentException for an address that is not well formed.
		final BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, getClass().getSimpleName() + "  Device not found.  Unable to connect.");
			return false;
		}

		// autoConnect is false, so this makes a direct attempt. Returning true only means the
		// attempt started; the outcome arrives through mGattCallback.
		this.mBluetoothGatt = device.connectGatt(this, false, this.mGattCallback);
		Log.w(TAG, getClass().getSimpleName() + "  Trying to create a new connection.");
		this.mBluetoothDeviceAddress = address;
		this.mConnectionState = STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null)) {
			Log.w(TAG, getClass().getSimpleName() + "  BluetoothAdapter not initialized");
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Calling Disconnect : "
				+ this.mBluetoothGatt.getDevice().getAddress());
		// Keeps the GATT object so that connect can reuse it; the drop is reported through the
		// callback.
		this.mBluetoothGatt.disconnect();
	}

	public void close() {
		if (this.mBluetoothGatt == null) {
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Closing GATT");
		this.mBluetoothGatt.close();
		// Setting the field to null makes the next connect create a fresh GATT.
		this.mBluetoothGatt = null;
	}

	/**
	 * There is a single GATT connection, so the address is not needed to pick it.
	 */
	public List<BluetoothGattService> getSupportedGattServices(final String address) {
		if (this.mBluetoothGatt == null) {
			return null;
		}
		return this.mBluetoothGatt.getServices();
	}

	private void broadcastUpdate(final String action, final String addr) {
		final Intent intent = new Intent(action);
		// Restricts delivery to this app's own receivers.
		intent.setPackage(getPackageName());
		intent.putExtra("addr", addr);
		sendBroadcast(intent);
	}

	private void broadcastDisconnected(final String addr, final int status) {
		final Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
		intent.setPackage(getPackageName());
		intent.putExtra("addr", addr);
		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final byte[] data, final String addr) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("addr", addr);
		// Null or empty data produces a broadcast without EXTRA_DATA.
		if ((data != null) && (data.length > 0)) {
			intent.putExtra(EXTRA_DATA, convertToHex(data));
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			ILog.d("onConnectionStateChange status : " + status + " new state : " + newState);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					BluetoothLeService.this.mConnectionState = STATE_CONNECTED;
					broadcastUpdate(ACTION_GATT_CONNECTED, gatt.getDevice().getAddress());
					// Service discovery starts after the connected broadcast; its result arrives
					// in onServicesDiscovered.
					ILog.i(getClass().getSimpleName() + "  Attempting to start service discovery:"
							+ gatt.discoverServices());
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					BluetoothLeService.this.mConnectionState = STATE_DISCONNECTED;
					// In this branch the status is always GATT_SUCCESS.
					broadcastDisconnected(gatt.getDevice().getAddress(), status);
				}
			} else {
				ILog.e("Fail with status : " + status + " newState : " + newState);
				if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					// A link that was up is reported as a disconnect carrying the GATT status
					// (133, 257, ...); an attempt that never connected is a connection failure.
					if (BluetoothLeService.this.mConnectionState == STATE_CONNECTED) {
						broadcastDisconnected(gatt.getDevice().getAddress(), status);
					} else {
						broadcastUpdate(ACTION_GATT_CONNECTION_FAIL, gatt.getDevice().getAddress());
					}
					// The state is reset only after the broadcast is chosen, because that choice
					// depends on the previous state.
					BluetoothLeService.this.mConnectionState = STATE_DISCONNECTED;
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
			} else {
				// A failed discovery is only logged; clients get no broadcast.
				ILog.e(getClass().getSimpleName() + "  onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Each notified value is forwarded as hex.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue(), gatt.getDevice().getAddress());
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
				final int status) {
			ILog.d("onDescriptorWrite : " + status);
			// A descriptor write is reported whatever its status.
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
			// The mask is needed because the byte is widened to a sign-extended int. For example,
			// 0xA5 becomes -91, and (-91 >>> 4) & 0x0F = 10 gives 'a', then the low nibble 5 gives
			// "a5".
			int halfbyte = (data[j] >>> 4) & 0x0F;
			int two_halfs = 0;
			// Runs exactly twice, with two_halfs at 0 and then 1: the high nibble first, then the
			// low one.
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
