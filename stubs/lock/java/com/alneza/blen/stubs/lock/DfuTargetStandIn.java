package com.alneza.blen.stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stands in for the lock's BLE module in DFU mode, a Nordic Secure DFU bootloader: it advertises
 * as "iRe_PK_DFU", accepts the GATT connection, offers the Secure DFU service and answers the
 * control point (select, create, checksum, execute) and packet writes as the bootloader does. Its
 * answers reach the phone over the main looper, as the Bluetooth stack's callbacks do, so the
 * upload advances while the main looper runs. After the last data object is executed it resets,
 * dropping the connection. The lock stand-in installs it when an update (BE) restarts its module;
 * its fields show what it received.
 */
public final class DfuTargetStandIn {

    public static final String NAME = "iRe_PK_DFU";
    private static final UUID SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    private static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MAX_OBJECT_SIZE = 4096;
    /** Advertising data: flags and the complete local name. */
    private static final byte[] RECORD = ByteBuffer.allocate(5 + NAME.length())
            .put(new byte[] {2, 0x01, 0x06, (byte) (1 + NAME.length()), 0x09})
            .put(NAME.getBytes(StandardCharsets.US_ASCII)).array();

    /** Executed init packet (command object) and firmware (data objects), as received. */
    public final ByteArrayOutputStream initPacket = new ByteArrayOutputStream();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** Type of the object last created: 1 command, 2 data; 0 before any. */
    public volatile int createdType;
    public volatile boolean reset;

    private final String address;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream object = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic controlPoint;
    private int objectSize;

    private DfuTargetStandIn(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Puts the module in DFU mode within the phone's range at the given address. */
    static DfuTargetStandIn install(String address) {
        DfuTargetStandIn target = new DfuTargetStandIn(address);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(target::connected);
        target.radio.post(target.advertiser);
        return target;
    }

    /** Advertises RECORD to the phone's active scans until it resets. */
    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (reset) {
                return;
            }
            radio.postDelayed(this, 200);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!isConnected() && adapter.isEnabled()) {
                LockLink.advertise(adapter, new ScanResult(adapter.getRemoteDevice(address),
                        ScanRecord.parseFromBytes(RECORD), -50, SystemClock.elapsedRealtimeNanos()));
            }
        }
    };

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(controlPoint);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        deliver(() -> shadow.notifyConnection(address));
    }

    /**
     * The air between the phone and the target: what the app writes reaches the target at once,
     * and every callback reaches the app later, on the main looper, as from the phone's stack.
     */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            deliver(() -> app.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            deliver(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            deliver(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (characteristic == controlPoint)
                request(value);
            else
                object.write(value, 0, value.length);
        }
    }

    private void request(byte[] op) {
        // Offsets and checksums cover the data objects received so far, or the command object.
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        if ((op[0] == 0x06 ? op[1] : createdType) == 2)
            received.write(firmware.toByteArray(), 0, firmware.size());
        received.write(object.toByteArray(), 0, object.size());
        CRC32 crc = new CRC32();
        crc.update(received.toByteArray());
        switch (op[0]) {
            case 0x06: // select: max size, offset and CRC32
                answer(op[0], MAX_OBJECT_SIZE, received.size(), (int) crc.getValue());
                break;
            case 0x01: // create
                createdType = op[1];
                objectSize = (op[2] & 0xff) | (op[3] & 0xff) << 8 | (op[4] & 0xff) << 16 | (op[5] & 0xff) << 24;
                object.reset();
                answer(op[0]);
                break;
            case 0x03: // calculate checksum
                answer(op[0], received.size(), (int) crc.getValue());
                break;
            case 0x04: // execute
                byte[] data = object.toByteArray();
                (createdType == 1 ? initPacket : firmware).write(data, 0, data.length);
                object.reset();
                answer(op[0]);
                // After the last object it activates the firmware and restarts a moment later.
                if (createdType == 2 && objectSize < MAX_OBJECT_SIZE)
                    radio.postDelayed(() -> {
                        reset = true;
                        shadowOf(gatt).notifyDisconnection(address);
                    }, 500);
                break;
            default: // e.g. set receipt notifications
                answer(op[0]);
        }
    }

    /**
     * Runs an event of the target on the main looper once the app's thread that caused it waits,
     * as it does during a real radio round trip.
     */
    private void deliver(Runnable event) {
        Thread cause = Thread.currentThread();
        radio.post(() -> {
            while (cause != Looper.getMainLooper().getThread() && cause.getState() == Thread.State.RUNNABLE)
                Thread.yield();
            event.run();
        });
    }

    /** Notifies 0x60, the request's op code, success and the little-endian values. */
    private void answer(byte op, int... values) {
        byte[] response = new byte[3 + 4 * values.length];
        response[0] = 0x60;
        response[1] = op;
        response[2] = 0x01;
        for (int i = 0; i < values.length; i++)
            for (int b = 0; b < 4; b++)
                response[3 + 4 * i + b] = (byte) (values[i] >> (8 * b));
        deliver(() -> {
            controlPoint.setValue(response);
            app.onCharacteristicChanged(gatt, controlPoint, response);
        });
    }
}
