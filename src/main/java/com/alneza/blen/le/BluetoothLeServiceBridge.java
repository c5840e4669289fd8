/*
 * Runs a bound service that owns one BluetoothGatt connection to a single LE device and relays its
 * GATT events to the app as broadcasts limited to this package. A client binds, gets the instance
 * through LocalBinder, calls initialize before connect, and then reads, enables notifications or
 * lists services on the live connection. Connection state, the current address and the GATT object
 * are fields shared between the caller's methods and the GATT callback thread. Results return only
 * by broadcast, carrying the device address under "addr" and, for data, a lowercase hex value plus
 * the UUID it came from. Unbinding closes the GATT.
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

import java.nio.charset.Charset;
import java.util.List;

public class BluetoothLeServiceBridge extends Service {
	
	private final static String TAG = "BLEN";
	private final static boolean mShowLog = false;

	/**
	 * Sent from onDescriptorWrite whatever the write status, with the descriptor's value as
	 * extras.
	 */
	public static final String ACTION_WRITE_DESCRIPTOR = "com.fenteno.china.bridge.ACTION_WRITE_DESCRIPTOR";
	
	/**
	 * Sent from onCharacteristicWrite whatever the write status, with the characteristic's value
	 * as extras.
	 */
	public static final String ACTION_WRITE_DATA = "com.fenteno.china.bridge.ACTION_WRITE_DATA";

	public final static String ACTION_GATT_CONNECTED = "com.fenteno.china.bridge.ACTION_GATT_CONNECTED";

	public final static String ACTION_GATT_DISCONNECTED = "com.fenteno.china.bridge.ACTION_GATT_DISCONNECTED";

	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.fenteno.china.bridge.ACTION_GATT_SERVICES_DISCOVERED";

	public final static String ACTION_DATA_AVAILABLE = "com.fenteno.china.bridge.ACTION_DATA_AVAILABLE";

	public final static String ACTION_GATT_CONNECTION_FAIL = "com.fenteno.china.bridge.ACTION_GATT_CONNECTION_FAIL";

	public final static String ACTION_READ_RSSI = "com.fenteno.china.bridge.ACTION_READ_RSSI";

	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Extra key whose value is the payload as lowercase hex, two characters per byte.
	 */
	public final static String EXTRA_DATA = "com.fenteno.china.bridge.EXTRA_DATA";

	/**
	 * Extra key holding the UUID of the characteristic or descriptor that produced EXTRA_DATA.
	 */
	public final static String DATA_AVAILABLE_CHAR = "com.fenteno.china.bridge.DATA_AVAILABLE_CHAR";

	private static final int STATE_DISCONNECTED = 0;

	private static final int STATE_CONNECTING = 1;

	private static final int STATE_CONNECTION_FAIL = 3;

	private static final int STATE_CONNECTED = 2;

	public BluetoothManager mBluetoothManager;

	private BluetoothAdapter mBluetoothAdapter;

	public BluetoothGatt mBluetoothGatt;

	/**
	 * Set to CONNECTING by connect, and to CONNECTED or DISCONNECTED by the GATT callback.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Compared in connect to decide whether to reuse the open GATT. close clears mBluetoothGatt
	 * but not this, so after close even the same address takes the new-connection path.
	 */
	private String mBluetoothDeviceAddress;

	@Override
	public IBinder onBind(final Intent intent) {
		return this.mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Closing here means a connection does not outlive the client that unbinds.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Gives clients in the same process a direct reference to this service instance.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeServiceBridge getService() {
			return BluetoothLeServiceBridge.this;
		}
	}

	/**
	 * The manager is looked up only once, but the adapter is fetched again on every call. If this
	 * returns false, mBluetoothAdapter stays null and connect refuses every address.
	 */
	public boolean initialize() {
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
	 * A true result means only that a connection request was issued. The outcome arrives later as
	 * ACTION_GATT_CONNECTED or ACTION_GATT_CONNECTION_FAIL.
	 */
	public boolean connect(final String address) {
		ILog.e(getClass().getSimpleName() + "  Connecting from BridgeReg to Addr : " + address);
		if ((this.mBluetoothAdapter == null) || (address == null)) {
			Log.w(TAG, getClass().getSimpleName()
					+ "  BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Reconnect path: same address and a GATT not yet closed, so gatt.connect() is retried
		// with no delay and no close.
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

		// On Android this throws IllegalArgumentException for a malformed address instead of
		// returning null.
		final BluetoothDevice device = this.mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, getClass().getSimpleName() + "  Device not found.  Unable to connect.");
			return false;
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Every new connection blocks the caller for one second first. An interrupt only prints
		// the trace, and the connection still goes ahead. A GATT object left from another address
		// is closed before it is replaced.
		close();
		// autoConnect false makes one direct attempt. Every event for this GATT goes to
		// mGattCallback.
		this.mBluetoothGatt = device.connectGatt(this, false, this.mGattCallback);
		Log.w(TAG, getClass().getSimpleName() + "  Trying to create a new connection.");
		this.mBluetoothDeviceAddress = address;
		this.mConnectionState = STATE_CONNECTING;
		return true;
	}

	private static byte[][] convertToBytes(final String[] parameters) {
		byte[][] result = new byte[parameters.length][];
		for (int i = 0; i < parameters.length; i++) {
			result[i] = (parameters[i]).getBytes(Charset.defaultCharset());
		}
		return result;
	}

	/**
	 * Asynchronous, and the GATT object is kept so a later connect to the same address can reuse
	 * it. The object is released only by close, on unbind, or on a connect to another address.
	 */
	public void disconnect() {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null)) {
			Log.w(TAG, getClass().getSimpleName() + "  BluetoothAdapter not initialized");
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Calling Disconnect : "
				+ this.mBluetoothGatt.getDevice().getAddress());
		this.mBluetoothGatt.disconnect();
	}

	/**
	 * Issues the same disconnect call as disconnect and differs only in its log line.
	 */
	public void disconnectWithoutClose() {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null)) {
			Log.w(TAG, getClass().getSimpleName() + "  BluetoothAdapter not initialized");
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Calling Disconnect");
		this.mBluetoothGatt.disconnect();
	}

	/**
	 * Nulling the field makes a second call do nothing and sends the next connect down the
	 * new-connection path.
	 */
	public void close() {
		if (this.mBluetoothGatt == null) {
			return;
		}
		ILog.e(getClass().getSimpleName() + "  Closing GATT");
		this.mBluetoothGatt.close();
		this.mBluetoothGatt = null;
	}

	/**
	 * The value arrives in onCharacteristicRead and is broadcast as ACTION_DATA_AVAILABLE only if
	 * the read succeeded.
	 */
	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null)) {
			Log.w(TAG, getClass().getSimpleName() + "  BluetoothAdapter not initialized");
			return;
		}
		this.mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Changes only the local Android registration for this characteristic; no descriptor is
	 * written here.
	 */
	public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		if ((this.mBluetoothAdapter == null) || (this.mBluetoothGatt == null)) {
			Log.w(TAG, getClass().getSimpleName() + "  BluetoothAdapter not initialized");
			return;
		}
		this.mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Null while no GATT exists. The list is filled only once ACTION_GATT_SERVICES_DISCOVERED has
	 * been sent.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (this.mBluetoothGatt == null) {
			return null;
		}
		return this.mBluetoothGatt.getServices();
	}

	private void broadcastUpdate(final String action, final String addr) {
		final Intent intent = new Intent(action);
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("addr", addr);
		sendBroadcast(intent);
	}

	/**
	 * If the value is null or empty, the intent carries only the action, with no addr, data or
	 * UUID extras, so receivers must handle missing extras.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic,
			final String addr) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());

		final byte[] data = characteristic.getValue();
		if ((data != null) && (data.length > 0)) {
			intent.putExtra(EXTRA_DATA, convertToHex(data));
			intent.putExtra("addr", addr);
			intent.putExtra(DATA_AVAILABLE_CHAR, characteristic.getUuid().toString());
		}
		sendBroadcast(intent);
	}

	/**
	 * Same rules as the characteristic variant, but it reads the descriptor's value and UUID.
	 */
	private void broadcastUpdateForDescriptor(final String action, final BluetoothGattDescriptor descriptor,
			final String addr) {
		final Intent intent = new Intent(action);
		intent.setPackage(getPackageName());

		final byte[] data = descriptor.getValue();
		if ((data != null) && (data.length > 0)) {
			intent.putExtra(EXTRA_DATA, convertToHex(data));
			intent.putExtra("addr", addr);
			intent.putExtra(DATA_AVAILABLE_CHAR, descriptor.getUuid().toString());
		}
		sendBroadcast(intent);
	}

	/**
	 * Runs on a Binder thread, not the main thread, and writes mConnectionState from there.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			ILog.d("onConnectionStateChange status : " + status + " new state : " + newState);

			// A success status with CONNECTED announces the link and starts discovery. A failure
			// status acts only when the new state is DISCONNECTED, reporting CONNECTION_FAIL
			// instead of DISCONNECTED.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					BluetoothLeServiceBridge.this.mConnectionState = STATE_CONNECTED;
					broadcastUpdate(ACTION_GATT_CONNECTED, gatt.getDevice().getAddress());

					ILog.i(getClass().getSimpleName() + "  Connected to GATT server to Device Addr : "
							+ gatt.getDevice().getAddress());
					ILog.e("Connected BluetoothDevice : " + gatt.getDevice().getBondState());
					// Blocks this callback thread for half a second after the connected broadcast
					// and before discovery starts. An interrupt only prints the trace.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Logs whether discovery could start; the result arrives in
					// onServicesDiscovered.
					ILog.i(getClass().getSimpleName() + "  Attempting to start service discovery:"
							+ gatt.discoverServices());
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					BluetoothLeServiceBridge.this.mConnectionState = STATE_DISCONNECTED;
					ILog.i(getClass().getSimpleName() + "  Disconnected1 from GATT server. " + gatt.getDevice().getAddress());
					broadcastUpdate(ACTION_GATT_DISCONNECTED, gatt.getDevice().getAddress());
				}
			} else {
				ILog.e("Fail with status : " + status + " newState : " + newState);
				if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					BluetoothLeServiceBridge.this.mConnectionState = STATE_DISCONNECTED;
					ILog.e("ACTION_GATT_CONNECTION_FAIL broadcasting");
					broadcastUpdate(ACTION_GATT_CONNECTION_FAIL, gatt.getDevice().getAddress());
				}
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			// On failure nothing is broadcast, so listeners waiting for discovery receive nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
			} else {
				ILog.e(getClass().getSimpleName() + "  onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				final int status) {
			// Failed reads are dropped without any broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// getValue() is concatenated as an array reference, so the log shows no byte contents.
			ILog.i(getClass().getSimpleName() + "  onCharacteristicChanged 1 : " + gatt.getDevice().getAddress()
					+ " : " + characteristic.getValue() + " at Char : " + characteristic.getUuid().toString());
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
				final int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			ILog.d("onDescriptorWrite Bridge : " + status);
			// The status is not put in the intent, so receivers cannot tell a failed write from a
			// successful one.
			broadcastUpdateForDescriptor(ACTION_WRITE_DESCRIPTOR, descriptor, gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
				final int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			broadcastUpdate(ACTION_WRITE_DATA, characteristic, gatt.getDevice().getAddress());
		}

		@Override
		public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
			// Passes through to the base class, which broadcasts nothing here.
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

	};

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. For {0x0F, (byte)0xA5}:
	 * 0x0F gives 0 and f, and 0xA5 gives a and 5, so the result is "0fa5".
	 */
	private String convertToHex(final byte[] data) {
		final StringBuffer buf = new StringBuffer();
		for (int j = 0; j < data.length; j++) {
			// A negative byte is sign-extended to an int before the shift, and the 0x0F mask keeps
			// only the high nibble. For (byte)0xA5 this gives 0xA.
			int halfbyte = (data[j] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The loop body runs twice because two_halfs is compared before it is incremented:
			// once for the high nibble, then for the low nibble loaded at the end of the first
			// pass.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				} else {
					// Values 10 to 15 map to 'a' to 'f'.
					buf.append((char) ('a' + (halfbyte - 10)));
				}
				halfbyte = data[j] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}
}
