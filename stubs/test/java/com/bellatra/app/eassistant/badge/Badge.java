package com.bellatra.app.eassistant.badge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for an e-paper name badge, a device these machines lack. Put in range through
 * Robolectric's Bluetooth shadows, it advertises its name, battery level (service data 0x180F)
 * and size and firmware version (service data 0x180A) as a badge does.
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
        IN_RANGE.add(badge);
        return badge;
    }

    public static void clear() {
        IN_RANGE.clear();
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * The advertising record: flags, the complete name, then the battery and device-info service
     * data (height/10, width/10, minor version, major version).
     */
    public ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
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
}
