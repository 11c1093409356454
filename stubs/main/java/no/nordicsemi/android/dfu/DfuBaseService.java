/*
 * STAND-IN: a small replacement of the DFU library's DfuBaseService. The app was written against a
 * modified DFU library (zip types, EXTRA_TPV_ZIP_TYPE) that can't be had, and the published one
 * lacks them. It holds what DeviceFirmwareUpdateActivity and DfuServiceInitiator use: it sends the
 * firmware zip of the given type to the badge over GATT and broadcasts what the activity reads.
 */
package no.nordicsemi.android.dfu;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Updates one badge per start: reads assets/firmware/bootloader.zip (zip type 1) or app.zip
 * (type 2), connects to the address, writes OP_START (type, size) to the control point, the zip in
 * PACKET_SIZE packets to the packet characteristic, each after the previous write was confirmed,
 * then OP_VALIDATE (CRC32). A command the badge rejects is a remote error (ERROR_REMOTE_MASK |
 * its status). Progress goes out as percentages, then PROGRESS_COMPLETED; an abort request ends
 * the update with PROGRESS_ABORTED.
 */
public abstract class DfuBaseService extends Service {
    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    public static final String BROADCAST_ACTION = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION";
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
    public static final String EXTRA_ERROR_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE";
    public static final String EXTRA_ACTION = "no.nordicsemi.android.dfu.extra.EXTRA_ACTION";
    public static final String EXTRA_TPV_ZIP_TYPE = "com.bellatra.dfu.extra.EXTRA_TPV_ZIP_TYPE";

    public static final int ACTION_ABORT = 2;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_COMPLETED = -6;
    public static final int PROGRESS_ABORTED = -7;

    public static final int ERROR_TYPE_OTHER = 0;
    public static final int ERROR_TYPE_COMMUNICATION_STATE = 1;
    public static final int ERROR_TYPE_COMMUNICATION = 2;
    public static final int ERROR_TYPE_DFU_REMOTE = 3;
    /** The zip could not be read (ERROR_TYPE_OTHER). */
    public static final int ERROR_FILE = 1;
    /** Not connected or connection lost (ERROR_TYPE_COMMUNICATION_STATE). */
    public static final int ERROR_DEVICE_DISCONNECTED = 2;
    /** The badge has no DFU service (ERROR_TYPE_COMMUNICATION). */
    public static final int ERROR_SERVICE_NOT_FOUND = 3;
    /** A write could not be started (ERROR_TYPE_COMMUNICATION); a failed packet gives its status. */
    public static final int ERROR_WRITE = 4;
    /** Added to the status with which the badge rejected a command (ERROR_TYPE_DFU_REMOTE). */
    public static final int ERROR_REMOTE_MASK = 1024;

    public static final UUID DFU_SERVICE_UUID = UUID.fromString("0000d0f0-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("0000d0f1-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_PACKET_UUID = UUID.fromString("0000d0f2-0000-1000-8000-00805f9b34fb");
    /** Control point commands: {OP_START, zip type, size (4 bytes LE)}, {OP_VALIDATE, CRC32 (4 bytes LE)}. */
    public static final int OP_START = 1;
    public static final int OP_VALIDATE = 2;
    public static final int PACKET_SIZE = 20;

    private String mAddress;
    private int mType;
    private int mStartId;
    private byte[] mZip;
    private int mOffset;
    private int mPercent;
    private boolean mDone;
    private BluetoothGatt mGatt;

    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_ABORT) {
                abort();
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED
                    || !gatt.discoverServices()) {
                fail(gatt, ERROR_TYPE_COMMUNICATION_STATE, ERROR_DEVICE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(DFU_SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(DFU_CONTROL_POINT_UUID) == null
                    || service.getCharacteristic(DFU_PACKET_UUID) == null) {
                fail(gatt, ERROR_TYPE_COMMUNICATION, ERROR_SERVICE_NOT_FOUND);
                return;
            }
            write(gatt, DFU_CONTROL_POINT_UUID, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) OP_START).put((byte) mType).putInt(mZip.length).array());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWritten(gatt, DFU_CONTROL_POINT_UUID.equals(characteristic.getUuid()), status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        mAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        mType = intent.getIntExtra(EXTRA_TPV_ZIP_TYPE, 2);
        mOffset = 0;
        mPercent = -1;
        mDone = false;
        mGatt = null;
        broadcastProgress(PROGRESS_STARTING);
        try (InputStream in = getAssets().open(mType == 1 ? "firmware/bootloader.zip" : "firmware/app.zip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            mZip = out.toByteArray();
        } catch (IOException e) {
            fail(null, ERROR_TYPE_OTHER, ERROR_FILE);
            return START_NOT_STICKY;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionReceiver, new IntentFilter(BROADCAST_ACTION));
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress).connectGatt(this, false, mGattCallback);
        if (mGatt == null) {
            fail(null, ERROR_TYPE_COMMUNICATION_STATE, ERROR_DEVICE_DISCONNECTED);
        }
        return START_NOT_STICKY;
    }

    /**
     * After a confirmed write: the next packet, the CRC once all are sent, or the end once the
     * badge has accepted the CRC.
     */
    private synchronized void onWritten(BluetoothGatt gatt, boolean controlPoint, int status) {
        if (mDone) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (controlPoint) {
                fail(gatt, ERROR_TYPE_DFU_REMOTE, ERROR_REMOTE_MASK | status);
            } else {
                fail(gatt, ERROR_TYPE_COMMUNICATION, status);
            }
            return;
        }
        if (controlPoint && mOffset == mZip.length) {
            finish(gatt);
            broadcastProgress(PROGRESS_COMPLETED);
            return;
        }
        int percent = (int) (100L * mOffset / mZip.length);
        if (percent != mPercent) {
            mPercent = percent;
            broadcastProgress(percent);
        }
        if (mOffset < mZip.length) {
            int end = Math.min(mOffset + PACKET_SIZE, mZip.length);
            byte[] packet = Arrays.copyOfRange(mZip, mOffset, end);
            mOffset = end;
            write(gatt, DFU_PACKET_UUID, packet);
        } else {
            CRC32 crc = new CRC32();
            crc.update(mZip);
            write(gatt, DFU_CONTROL_POINT_UUID, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) OP_VALIDATE).putInt((int) crc.getValue()).array());
        }
    }

    @SuppressWarnings("deprecation")
    private void write(BluetoothGatt gatt, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(DFU_SERVICE_UUID).getCharacteristic(uuid);
        characteristic.setValue(value);
        if (!gatt.writeCharacteristic(characteristic)) {
            fail(gatt, ERROR_TYPE_COMMUNICATION, ERROR_WRITE);
        }
    }

    private synchronized void abort() {
        if (!mDone) {
            finish(mGatt);
            broadcastProgress(PROGRESS_ABORTED);
        }
    }

    private synchronized void fail(BluetoothGatt gatt, int errorType, int error) {
        if (mDone) {
            return;
        }
        finish(gatt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_DATA, error)
                .putExtra(EXTRA_ERROR_TYPE, errorType)
                .putExtra(EXTRA_DEVICE_ADDRESS, mAddress)
                .putExtra(EXTRA_TPV_ZIP_TYPE, mType));
    }

    private void finish(BluetoothGatt gatt) {
        mDone = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionReceiver);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        stopSelf(mStartId);
    }

    private void broadcastProgress(int progress) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PROGRESS)
                .putExtra(EXTRA_DATA, progress)
                .putExtra(EXTRA_DEVICE_ADDRESS, mAddress)
                .putExtra(EXTRA_TPV_ZIP_TYPE, mType));
    }
}
