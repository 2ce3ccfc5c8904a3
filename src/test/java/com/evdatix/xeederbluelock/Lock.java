package com.evdatix.xeederbluelock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.cyrazo.mobilekey.ble.BLELock;
import com.evdatix.obj.ByteUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for a BLE door lock or lift reader, a device that is not here. It advertises as its name
 * (XL<room>, XL or XD<door>, XE<n>), serves service ffe0 with characteristic ffe1 on
 * Robolectric's Bluetooth, notifies its 18-byte frame after the app's "BB" handshake, and checks the
 * 52-byte key that follows against the key it holds: 029000, 029A01 for a key or system number it
 * does not hold, 026A82 for a key that is not laid out as keys are. Like a real radio, it reports
 * each connect, discovery and write from its own thread, after the app's call has returned.
 */
class Lock {
    final BluetoothDevice device;
    private final int id;
    private final byte[] systemNo;
    private final String prefix;
    private final byte[] key;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The last 52 bytes that the app wrote after the handshake. */
    volatile byte[] lastKey;

    /** A lock named name (id: its room or door, or a lift reader's number), of system systemNo (8 hex), holding key (64 hex). */
    Lock(String address, String name, int id, String systemNo, String key) {
        this.id = id;
        this.systemNo = ByteUtil.hexStr2ByteArrs(systemNo);
        this.prefix = name.startsWith("XE") ? "02A0D60010" : "02A0D60001";
        this.key = ByteUtil.hexStr2ByteArrs(key);
        device = Phone.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Shows up in the phone's running LE scans; the system reports these on the main thread. */
    void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(Phone.adapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BLELock.UUID_Server),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(BLELock.UUID_KEY_DATA),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(gatt, () -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(gatt, () -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                later(gatt, () -> {
                    app.onCharacteristicWrite(g, c, status);
                    byte[] reply = receive(value);
                    if (reply != null) {
                        later(gatt, () -> {
                            c.setValue(reply);
                            app.onCharacteristicChanged(g, c, reply);
                        });
                    }
                });
            }
        });
        later(gatt, () -> shadow.notifyConnection(device.getAddress()));
    }

    /**
     * Runs on the lock's radio thread once the app's thread that caused it has come to rest, as a radio answers a
     * connection interval later, when the app's call has long returned; unless the app has closed the link by then.
     */
    private void later(BluetoothGatt gatt, Runnable event) {
        Thread app = Thread.currentThread();
        radio.execute(() -> {
            while (app != Thread.currentThread()
                    && (app.getState() == Thread.State.RUNNABLE || app.getState() == Thread.State.BLOCKED)) {
                LockSupport.parkNanos(100_000);
            }
            if (!shadowOf(gatt).isClosed()) {
                event.run();
            }
        });
    }

    /** What the lock answers to bytes the app wrote, or null while a key is still arriving. */
    private byte[] receive(byte[] value) {
        if (Arrays.equals(value, new byte[] {(byte) 0xBB})) {
            received.reset();
            return frame();
        }
        received.write(value, 0, value.length);
        if (received.size() < 52) {
            return null;
        }
        lastKey = received.toByteArray();
        received.reset();
        return ByteUtil.hexStr2ByteArrs(check(lastKey));
    }

    private byte[] frame() {
        byte[] frame = new byte[18];
        frame[0] = 0x02;
        frame[1] = 0x12;
        frame[2] = 0x11;
        frame[4] = 0x01;
        frame[5] = (byte) (id >> 8);
        frame[6] = (byte) id;
        System.arraycopy(systemNo, 0, frame, 7, 4);
        System.arraycopy(new byte[] {0x5A, 0x3C, 0x7E, 0x01}, 0, frame, 11, 4);
        frame[15] = 0x02;
        for (int i = 1; i <= 16; i++) {
            frame[17] ^= frame[i];
        }
        return frame;
    }

    private String check(byte[] got) {
        byte xor = 0;
        for (int i = 6; i < 51; i++) {
            xor ^= got[i];
        }
        if (got.length != 52 || !ByteUtil.bytes2HexStr(Arrays.copyOf(got, 5)).equals(prefix)
                || got[5] != 46 || got[6] != 31 || got[18] != 32 || got[51] != xor) {
            return "026A82";
        }
        if (!Arrays.equals(Arrays.copyOfRange(got, 13, 17), systemNo)
                || !Arrays.equals(Arrays.copyOfRange(got, 19, 51), key)) {
            return "029A01";
        }
        return "029000";
    }
}
