package com.bellatra.app.eassistant.badge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * STAND-IN for the firmware-update (DFU) side of the stand-in badge: through Robolectric's GATT
 * shadows it offers the DFU service, takes the zip the DFU replacement sends (start, packets, CRC),
 * checks that the image's manifest.json names that zip type, keeps each complete image per type
 * and, after an application image (type 2), advertises the version its manifest names. It can be
 * told to reject the update or to stop answering halfway.
 */
public class BadgeDfu {
    public final Badge badge;
    /** Complete images by zip type, and the types in the order they completed. */
    public final Map<Integer, byte[]> images = new HashMap<>();
    public final List<Integer> completed = new ArrayList<>();
    /** Non-zero: the status with which the badge rejects the start command. */
    public int rejectStatus;
    /** After this many packets the badge stops answering, as one going out of range. */
    public int answerPackets = Integer.MAX_VALUE;

    private ByteArrayOutputStream mImage;
    private int mType;
    private int mSize;
    private int mPackets;

    private BadgeDfu(Badge badge) {
        this.badge = badge;
    }

    /**
     * Gives the badge its DFU side: each GATT connection to it gets the DFU service and is
     * connected shortly after.
     */
    public static BadgeDfu of(Badge badge) {
        BadgeDfu dfu = new BadgeDfu(badge);
        shadowOf(badge.device()).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(DfuBaseService.DFU_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : new UUID[]{DfuBaseService.DFU_CONTROL_POINT_UUID, DfuBaseService.DFU_PACKET_UUID}) {
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            shadow.addDiscoverableService(service);
            BluetoothGattCallback app = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    int answer = dfu.take(c.getUuid().equals(DfuBaseService.DFU_PACKET_UUID), c.getValue());
                    if (answer >= 0) {
                        app.onCharacteristicWrite(g, c, answer);
                    }
                }
            });
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(badge.mac));
        });
        return dfu;
    }

    /**
     * The status the badge answers a write with, or -1 for no answer.
     */
    private int take(boolean packet, byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (packet) {
            if (mImage == null) {
                return 0x80;
            }
            if (++mPackets > answerPackets) {
                return -1;
            }
            mImage.write(value, 0, value.length);
            return 0;
        }
        if (buffer.get() == DfuBaseService.OP_START) {
            if (rejectStatus != 0) {
                return rejectStatus;
            }
            mType = buffer.get();
            mSize = buffer.getInt();
            mImage = new ByteArrayOutputStream();
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(mImage.toByteArray());
        if (mImage.size() != mSize || buffer.getInt() != (int) crc.getValue()) {
            return 0x81;
        }
        JSONObject manifest = manifest(mImage.toByteArray());
        if (manifest.optInt("type") != mType) {
            return 0x82;
        }
        images.put(mType, mImage.toByteArray());
        completed.add(mType);
        if (mType == 2) {
            badge.version = (float) manifest.optDouble("version");
        }
        mImage = null;
        return 0;
    }

    /**
     * The image's manifest.json, which names its zip type and version.
     */
    private static JSONObject manifest(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("manifest.json")) {
                    return new JSONObject(new Scanner(in).useDelimiter("\\A").next());
                }
            }
        } catch (Exception e) {
            // not a zip with a manifest: an empty one, which matches no type
        }
        return new JSONObject();
    }

    /**
     * Runs the next service the app started (Robolectric only records startService), then idles
     * the main looper so that its GATT exchange and broadcasts take place. False when none was
     * started.
     */
    @SuppressWarnings("unchecked")
    public static boolean runNextService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return true;
    }
}
