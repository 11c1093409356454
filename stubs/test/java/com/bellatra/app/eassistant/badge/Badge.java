package com.bellatra.app.eassistant.badge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.bellatra.app.eassistant.ble.manager.SyncManager;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for an e-paper name badge, a device these machines lack. Put in range through
 * Robolectric's Bluetooth shadows, it advertises its name, battery level (service data 0x180F)
 * and size and firmware version (service data 0x180A) as a badge does. Connected to over GATT, it
 * offers the picture service of SyncManager, takes every write, and keeps each side it received
 * decoded as 800 x 480 colour codes (0 white, 1 yellow, 2 red, 3 black), row by row.
 */
public class Badge {
    /**
     * The badges in range, in the order they were put there.
     */
    public static final List<Badge> IN_RANGE = new ArrayList<>();

    public final String mac;
    public final String name;
    public int battery;
    public float version;
    /**
     * When false, a connection fails as with a badge out of reach (status 133).
     */
    public boolean answers = true;
    /**
     * The sides received: [0] front, [1] back; null until received.
     */
    public final int[][] sides = new int[2][];
    /**
     * With DrawnText: the texts drawn into the pictures it was sent (those the connecting thread drew
     * since it last connected to a badge).
     */
    public final List<String> texts = new ArrayList<>();

    private ByteArrayOutputStream mIncoming;
    private int mSide;
    private int mLength;

    public Badge(String mac, String name, int battery, float version) {
        this.mac = mac;
        this.name = name;
        this.battery = battery;
        this.version = version;
    }

    /**
     * Turns Bluetooth on and puts a badge in range.
     */
    public static Badge putInRange(String mac, String name, int battery, float version) {
        BluetoothAdapter.getDefaultAdapter().enable();
        Badge badge = new Badge(mac, name, battery, version);
        shadowOf(badge.device()).setName(name);
        shadowOf(badge.device()).setGattConnectionInterceptor(badge::answer);
        IN_RANGE.add(badge);
        return badge;
    }

    /**
     * Two badges in range: "AA:BB:CC:DD:EE:01" (battery 80) and "AA:BB:CC:DD:EE:02" (battery 60).
     */
    public static List<Badge> putTwoInRange() {
        putInRange("AA:BB:CC:DD:EE:01", "TPV", 80, 5.066f);
        putInRange("AA:BB:CC:DD:EE:02", "TPV", 60, 5.066f);
        return IN_RANGE;
    }

    /**
     * As many badges in range as asked for: "AA:BB:CC:DD:EE:01", "...:02" and on, battery 80.
     */
    public static List<Badge> putInRange(int count) {
        for (int i = 1; i <= count; i++) {
            putInRange(String.format("AA:BB:CC:DD:EE:%02X", i), "TPV", 80, 5.066f);
        }
        return IN_RANGE;
    }

    public static void clear() {
        IN_RANGE.clear();
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * The advertising record: flags, the complete name (if any), then the battery and device-info service
     * data (height/10, width/10, minor version, major version).
     */
    public ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        if (name != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            adv.write(nameBytes.length + 1);
            adv.write(0x09);
            adv.write(nameBytes, 0, nameBytes.length);
        }
        adv.write(4);
        adv.write(0x16);
        adv.write(0x0F);
        adv.write(0x18);
        adv.write(battery);
        int major = (int) version;
        int minor = Math.round((version - major) * 1000);
        adv.write(7);
        adv.write(0x16);
        adv.write(0x0A);
        adv.write(0x18);
        adv.write(48);
        adv.write(80);
        adv.write(minor);
        adv.write(major);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, adv.toByteArray()));
        return new ScanResult(device(), record, -60, System.nanoTime());
    }

    /**
     * Delivers every badge in range to every running scan, as their advertising would.
     */
    public static void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            for (Badge badge : IN_RANGE) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, badge.scanResult());
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Answers a new GATT connection of the app: connects, offers the picture service and takes
     * each write the app's callback is told of.
     */
    public void answer(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        texts.addAll(DrawnText.PENDING.get());
        DrawnText.PENDING.get().clear();
        if (!answers) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SyncManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SyncManager.PICTURE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(shadow.getLatestWrittenBytes().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        gatt.connect();
    }

    /**
     * A header (side, then the length as 4 bytes big endian) starts a side; its chunks follow.
     */
    private synchronized void receive(byte[] value) {
        if (mIncoming == null) {
            ByteBuffer header = ByteBuffer.wrap(value);
            mSide = header.get();
            mLength = header.getInt();
            mIncoming = new ByteArrayOutputStream();
            return;
        }
        mIncoming.write(value, 0, value.length);
        if (mIncoming.size() >= mLength) {
            byte[] data = mIncoming.toByteArray();
            int[] codes = new int[data.length * 4];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = (data[i / 4] >> (6 - 2 * (i % 4))) & 3;
            }
            sides[mSide] = codes;
            mIncoming = null;
        }
    }
}
