package com.alneza.blen.stubs.lock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alneza.blen.utils.secure.FrameModelSecure;
import com.alneza.blen.utils.secure.FrameModelSecure.NACKType;
import com.alneza.blen.utils.secure.FrameModelSecure.PacketType;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.SecurityModel;
import com.quavirex.nprotocol.CommonUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the lock stand-in (see LockStandIn): the lock's radio under Robolectric's Bluetooth
 * shadows. It advertises to the phone's active scans (name, a service UUID carrying address, mode,
 * source, alarm field and module version, and manufacturer data 0x004C), accepts one GATT
 * connection at a time (service 687AFFE0, characteristic 687AFFE1 with its notification
 * descriptor), confirms each write of the app and answers with notifications, one per connection
 * interval. Over that link it speaks the lock side of the secure transport: pre-authentication,
 * the public-key exchange (registration mode: packet types 06/07 in the clear; normal mode: 01/02
 * under the key shared at registration), authentication (03) and application frames (05) under
 * the session key, which carry LockStandIn's inner frames.
 */
final class LockLink {

    static final UUID SERVICE = UUID.fromString("687affe0-ec41-482e-87d9-d05230c28f42");
    static final UUID CHARACTERISTIC = UUID.fromString("687affe1-ec41-482e-87d9-d05230c28f42");
    static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String LABEL = "0000000000000000";
    private static final long ADVERTISING_INTERVAL = 200;
    private static final long CONNECTION_INTERVAL = 30;

    private final LockStandIn lock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private boolean inRange = true;
    private BluetoothGatt gatt;
    private Relay relay;
    private long lastNotification;
    private boolean disconnecting;

    /* The session with the connected phone. */
    String phone;
    private boolean registering;
    private boolean authenticated;
    private SecurityModel keys;
    private final List<FrameModelSecure> received = new ArrayList<>();
    private List<String> lastSent = new ArrayList<>();

    LockLink(LockStandIn lock) {
        this.lock = lock;
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
    }

    void start() {
        // The app targets SDK 28, so a phone lets it use Bluetooth with its legacy permissions;
        // Robolectric's Bluetooth shadows ask for the Android 12 ones.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
        shadowOf(device).setName(LockStandIn.NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(advertiser);
    }

    void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            disconnect();
            disconnectWhenSent();
        }
    }

    boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Sends a frame the lock sends by itself, after what is being sent now; dropped without a session. */
    void sendEvent(final String frame) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (authenticated && isConnected()) {
                    send(frame, PacketType._05_PT_APPLICATION_EVENT);
                }
            }
        });
    }

    /** Ends the connection once the frames already queued have gone out. */
    void disconnect() {
        disconnecting = gatt != null;
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, ADVERTISING_INTERVAL);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!inRange || isConnected() || lock.inDfuMode() || adapter == null || !adapter.isEnabled()) {
                return;
            }
            advertise(adapter, advertisement(adapter));
        }
    };

    /** Hands one advertisement to each of the phone's active scans whose filters it matches. */
    static void advertise(BluetoothAdapter adapter, ScanResult result) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the complete 128-bit service UUID, the complete name and manufacturer data 0x004C. */
    private ScanResult advertisement(BluetoothAdapter adapter) {
        String uuid = "FFE0" + lock.bdAddress + (lock.registrationMode ? "12" : "10") + "00" + "00000000"
                + lock.moduleVersion + "00";
        byte[] uuidBytes = CommonUtils.hexStringToByteArray(uuid);
        byte[] name = LockStandIn.NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        record.write(17);
        record.write(0x07);
        for (int i = uuidBytes.length - 1; i >= 0; i--) {
            record.write(uuidBytes[i]);
        }
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        record.write(new byte[] {3, (byte) 0xFF, 0x4C, 0x00}, 0, 4);
        return new ScanResult(adapter.getRemoteDevice(lock.address), ScanRecord.parseFromBytes(record.toByteArray()),
                -55, SystemClock.elapsedRealtimeNanos());
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private void accept(BluetoothGatt newGatt) {
        if (!inRange || isConnected() || lock.inDfuMode()) {
            return;
        }
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inRange && !isConnected()) {
                    shadow.notifyConnection(lock.address);
                }
            }
        }, CONNECTION_INTERVAL);
    }

    /** Stands between the Bluetooth stack and the app's callback, to see the link and the writes. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                begin(g, this);
            } else if (g == gatt) {
                begin(null, null);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String written = CommonUtils.toHexString(c.getValue());
            app.onCharacteristicWrite(g, c, status);
            if (g == gatt) {
                receive(written);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }

    private void begin(BluetoothGatt newGatt, Relay newRelay) {
        if (newGatt == null) {
            lock.linkLost();
        }
        gatt = newGatt;
        relay = newRelay;
        phone = null;
        registering = false;
        authenticated = false;
        disconnecting = false;
        keys = null;
        received.clear();
    }

    private void receive(String hex) {
        hex = hex.toUpperCase();
        if (hex.startsWith("0000")) {
            preAuthentication(hex);
        } else {
            FrameModelSecure frame = FrameModelSecure.parseMessageData(hex, keys, false, false);
            received.add(frame);
            if (frame.currentPacketNumber >= frame.totalPacketCount) {
                List<FrameModelSecure> frames = new ArrayList<>(received);
                received.clear();
                handle(frames);
            }
        }
        disconnectWhenSent();
    }

    /** "0000" + mode + phone address: 12 asks for registration, 11 for a normal connection. */
    private void preAuthentication(String hex) {
        String mode = hex.substring(4, 6);
        phone = hex.length() >= 18 ? hex.substring(6, 18) : "";
        keys = new SecurityModel();
        keys.keyPair = SecureProtocolUtils.generateKeyPair(false);
        if (lock.registrationMode) {
            registering = mode.equals("12");
            notifyPhone("000012" + lock.bdAddress);
        } else if (mode.equals("11")) {
            LockStandIn.Phone known = lock.phones.get(phone);
            if (known == null) {
                // Not (or no longer) registered: the key is reported deleted for this phone.
                notifyPhone("000014" + lock.bdAddress + phone);
                return;
            }
            keys.skr = CommonUtils.hexStringToByteArray(known.sharedKey);
            keys.ekr = keys.calculateEKUsingPBKDF2(LABEL, true);
            notifyPhone("000011" + lock.bdAddress);
        }
    }

    private void handle(List<FrameModelSecure> frames) {
        PacketType type = frames.get(0).packetType;
        NACKType error = check(frames);
        if (error != NACKType._FF_NO_ERROR) {
            if (type != PacketType._02_PT_PUBLIC_KEY_ACK && type != PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE
                    && type != PacketType._10_PT_NACK) {
                send(error.type, PacketType._10_PT_NACK);
            }
            return;
        }
        StringBuilder joined = new StringBuilder();
        for (FrameModelSecure frame : frames) {
            joined.append(frame.userData.validData);
        }
        String data = joined.toString();
        switch (type) {
            case _06_PT_PUBLIC_KEY_REGMODE:
                if (registering) {
                    keys.calculateSKc_EKc(data, LABEL);
                    send("01", PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE);
                    send(publicKey(), PacketType._06_PT_PUBLIC_KEY_REGMODE);
                }
                break;
            case _07_PT_PUBLIC_KEY_ACK_REGMODE:
                if (registering && data.equals("01") && keys.ekc != null) {
                    authenticated = true;
                    send(lock.startRegistration(phone, CommonUtils.toHexString(keys.skc)),
                            PacketType._05_PT_APPLICATION_EVENT);
                }
                break;
            case _01_PT_PUBLIC_KEY:
                keys.calculateSKc_EKc(data, LABEL);
                send("01", PacketType._02_PT_PUBLIC_KEY_ACK);
                send(publicKey(), PacketType._01_PT_PUBLIC_KEY);
                break;
            case _03_PT_AUTHENTICATION:
                if (keys.skc != null && data.equalsIgnoreCase(SecureProtocolUtils.CRC32(keys.skc))) {
                    authenticated = true;
                    send("01", PacketType._03_PT_AUTHENTICATION);
                    send(lock.connectionEvent(), PacketType._05_PT_APPLICATION_EVENT);
                } else {
                    send("00", PacketType._03_PT_AUTHENTICATION);
                    disconnect();
                }
                break;
            case _05_PT_APPLICATION_EVENT:
                if (authenticated) {
                    String reply = lock.reply(data);
                    if (!reply.isEmpty()) {
                        send(reply, PacketType._05_PT_APPLICATION_EVENT);
                    }
                }
                break;
            case _10_PT_NACK:
                if (NACKType.getNACKType(data) == NACKType._03_NACK_MISSING_FRAME) {
                    for (String frame : lastSent) {
                        notifyPhone(frame);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static NACKType check(List<FrameModelSecure> frames) {
        if (frames.size() != frames.get(frames.size() - 1).totalPacketCount) {
            return NACKType._03_NACK_MISSING_FRAME;
        }
        for (int i = 0; i < frames.size(); i++) {
            FrameModelSecure frame = frames.get(i);
            if (frame.hasChecksumError) {
                return NACKType._01_NACK_CRC;
            } else if (frame.userData.validDataLenght > 15) {
                return key(frame.packetType) != null ? NACKType._04_NACK_DECRYPTION_FAIL
                        : NACKType._05_NACK_DATA_LEN_ERROR;
            } else if (frame.currentPacketNumber != i + 1) {
                return NACKType._06_NACK_FRAME_COUNT_ERROR;
            }
        }
        return NACKType._FF_NO_ERROR;
    }

    private String publicKey() {
        return CommonUtils.toHexString(keys.keyPair.getPublic().getEncoded());
    }

    /** Packet types 01-03 go under ekr, 05 under ekc, the others in the clear. */
    private static String key(PacketType type) {
        switch (type) {
            case _01_PT_PUBLIC_KEY:
            case _02_PT_PUBLIC_KEY_ACK:
            case _03_PT_AUTHENTICATION:
                return "ekr";
            case _05_PT_APPLICATION_EVENT:
                return "ekc";
            default:
                return null;
        }
    }

    private void send(String data, PacketType type) {
        lastSent = new ArrayList<>();
        String key = key(type);
        for (FrameModelSecure frame : FrameModelSecure.makeFrameModelSecureList(data, type)) {
            String hex;
            if (key == null) {
                hex = frame.getFrameDataWithoutChecksum();
            } else {
                hex = frame.getFrameDataOnly() + SecureProtocolUtils.encryptAES128(frame.userData.toString(),
                        key.equals("ekr") ? keys.ekr : keys.ekc);
            }
            hex += FrameModelSecure.calculateChecksum(hex);
            lastSent.add(hex);
            notifyPhone(hex);
        }
    }

    /** Queues one notification, a connection interval after the one before. */
    private void notifyPhone(String hex) {
        final BluetoothGatt g = gatt;
        final Relay r = relay;
        final byte[] value = CommonUtils.hexStringToByteArray(hex);
        lastNotification = Math.max(SystemClock.uptimeMillis(), lastNotification) + CONNECTION_INTERVAL;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (g == gatt && isConnected()) {
                    characteristic.setValue(value);
                    r.app.onCharacteristicChanged(g, characteristic);
                }
            }
        }, lastNotification);
    }

    private void disconnectWhenSent() {
        if (!disconnecting) {
            return;
        }
        disconnecting = false;
        final BluetoothGatt g = gatt;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (g == gatt && isConnected()) {
                    shadowOf(g).notifyDisconnection(lock.address);
                }
            }
        }, Math.max(SystemClock.uptimeMillis(), lastNotification) + CONNECTION_INTERVAL);
    }
}
