package com.bellatra.app.eassistant.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sends the two sides of a name card to one badge over GATT: for each side a header (the side, 0
 * front or 1 back, then the picture's length as 4 bytes, big endian) and then the picture in
 * chunks, written to the picture characteristic one after the other's answer.
 */
public class SyncManager {
    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;

    public static final UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID PICTURE_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NO_ADAPTER = 1;
    public static final int RESULT_CONNECT_FAILED = 2;
    public static final int RESULT_SERVICE_MISSING = 3;
    public static final int RESULT_WRITE_FAILED = 4;
    public static final int RESULT_CANCELLED = 5;

    private static final int MTU = 247;
    private static final long TIMEOUT_MS = 10000;

    private final Context mContext;
    private final String mMac;
    private final Handler mHandler;
    /**
     * One permit per answer of the badge (or per cancel).
     */
    private final Semaphore mAnswer = new Semaphore(0);
    private volatile BluetoothGatt mGatt;
    private volatile boolean mConnected;
    private volatile boolean mCancelled;
    private volatile int mStatus;
    private volatile int mChunkSize = 20;

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mConnected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            mAnswer.release();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mStatus = status;
            mAnswer.release();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mChunkSize = mtu - 3;
            }
            mAnswer.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mStatus = status;
            mAnswer.release();
        }
    };

    private SyncManager(Context context, String mac, Handler handler) {
        mContext = context.getApplicationContext();
        mMac = mac;
        mHandler = handler;
    }

    /**
     * The badge's four colours, in the order of their 2-bit codes.
     */
    private static final int[] COLORS = {Color.WHITE, Color.YELLOW, Color.RED, Color.BLACK};

    public static SyncManager newInstance(Context context, float version, String mac, String bluetoothName, Handler handler) {
        return new SyncManager(context, mac, handler);
    }

    /**
     * The badge's picture format: 800 x 480 pixels row by row, each the 2-bit code of the nearest of
     * white, yellow, red and black (0 to 3), four pixels a byte, the first in the high bits.
     */
    public static byte[] toBadgePicture(Bitmap bitmap) {
        byte[] data = new byte[WIDTH * HEIGHT / 4];
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < pixels.length; i++) {
            data[i / 4] |= nearestColor(pixels[i]) << (6 - 2 * (i % 4));
        }
        return data;
    }

    private static int nearestColor(int pixel) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            int dr = Color.red(pixel) - Color.red(COLORS[i]);
            int dg = Color.green(pixel) - Color.green(COLORS[i]);
            int db = Color.blue(pixel) - Color.blue(COLORS[i]);
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Blocks the calling (worker) thread until the sides are sent or it failed; a null side is not
     * sent. Posts what=2 (arg1 bytes sent, arg2 bytes in all) after each chunk when reportProgress,
     * then what=0 (arg1 the result, obj the MAC), and returns the result.
     */
    public int transmit(Bitmap front, Bitmap back, boolean reportProgress) {
        int result;
        try {
            result = send(front, back, reportProgress);
        } catch (InterruptedException e) {
            result = RESULT_CANCELLED;
        }
        if (mCancelled) {
            result = RESULT_CANCELLED;
        }
        disconnectBle();
        mHandler.obtainMessage(0, result, 0, mMac).sendToTarget();
        return result;
    }

    private int send(Bitmap front, Bitmap back, boolean reportProgress) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return RESULT_NO_ADAPTER;
        }
        mAnswer.drainPermits();
        BluetoothGatt gatt = adapter.getRemoteDevice(mMac).connectGatt(mContext, false, mCallback,
                BluetoothDevice.TRANSPORT_LE);
        mGatt = gatt;
        if (gatt == null || !await() || !mConnected) {
            return RESULT_CONNECT_FAILED;
        }
        mStatus = -1;
        if (!gatt.discoverServices() || !await() || mStatus != BluetoothGatt.GATT_SUCCESS) {
            return RESULT_SERVICE_MISSING;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic picture = service == null ? null : service.getCharacteristic(PICTURE_UUID);
        if (picture == null) {
            return RESULT_SERVICE_MISSING;
        }
        if (gatt.requestMtu(MTU)) {
            await();
        }

        byte[][] pictures = {front == null ? null : toBadgePicture(front), back == null ? null : toBadgePicture(back)};
        int total = 0;
        for (byte[] data : pictures) {
            total += data == null ? 0 : data.length;
        }
        int sent = 0;
        for (int side = 0; side < pictures.length; side++) {
            byte[] data = pictures[side];
            if (data == null) {
                continue;
            }
            if (!write(gatt, picture, ByteBuffer.allocate(5).put((byte) side).putInt(data.length).array())) {
                return RESULT_WRITE_FAILED;
            }
            for (int offset = 0; offset < data.length; offset += mChunkSize) {
                byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + mChunkSize));
                if (!write(gatt, picture, chunk)) {
                    return RESULT_WRITE_FAILED;
                }
                sent += chunk.length;
                if (reportProgress) {
                    mHandler.obtainMessage(2, sent, total).sendToTarget();
                }
            }
        }
        return RESULT_SUCCESS;
    }

    /**
     * Writes one value and waits for the badge's answer.
     */
    @SuppressWarnings("deprecation")
    private boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
            throws InterruptedException {
        if (mCancelled) {
            return false;
        }
        mStatus = -1;
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(characteristic) && await() && mConnected
                && mStatus == BluetoothGatt.GATT_SUCCESS;
    }

    private boolean await() throws InterruptedException {
        return !mCancelled && mAnswer.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS) && !mCancelled;
    }

    /**
     * Stops a running transmit from another thread; it then ends with RESULT_CANCELLED.
     */
    public void cancel() {
        mCancelled = true;
        mAnswer.release();
    }

    public void disconnectBle() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
