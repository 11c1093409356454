/*
 * Scans for badges over Bluetooth LE and turns each advertisement that carries battery and
 * device-info service data into a Device, kept once per MAC in mList for the subclasses' adapters.
 * tryStartScan runs an unfiltered scan that a delayed runnable on the main-thread handler stops
 * after SCAN_PERIOD, and a permission grant restarts it. scanDeviceAndTransmit instead runs a
 * MacScanTask filtered to one address, which polls on a worker thread until the badge shows, time
 * runs out or it is cancelled, then passes the result to onDeviceScanned on the main thread. The
 * base onDeviceScanned, handleMessage and getSelectAllChangedListener do nothing.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Base of the screens that list badges found by a Bluetooth LE scan. A badge advertises its battery
 * level (BATTERY_UUID) and its size and version (DEVICE_INFO_UUID) as service data.
 */
public class BaseDeviceActivity extends BaseActivity implements Handler.Callback {
    /**
     * The 16-bit Battery Service and Device Information Service UUIDs in the Bluetooth base UUID
     * form, used as keys of the advertised service data.
     */
    protected static final ParcelUuid BATTERY_UUID = ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    protected static final ParcelUuid DEVICE_INFO_UUID = ParcelUuid.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    /**
     * How long one scan runs.
     */
    protected static final long SCAN_PERIOD = 10000;

    private static final int REQUEST_CODE_PERMISSIONS = 100;

    protected final List<Device> mList = new ArrayList<>();
    protected ListView mDeviceListView;
    protected BaseAdapter mDeviceAdapter;
    protected CheckBox mSelectAllView;
    protected AsyncTask<String, Void, Device> mScanTask;
    /**
     * Runs on the main looper with this activity as callback, so its messages reach handleMessage;
     * the delayed scan stop is posted here too.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * True only between startScan and stopScan, so stopScan stops the scanner only when one of its
     * scans runs.
     */
    private boolean mScanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            updateDevices(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            updateDevices(results);
        }
    };

    /**
     * A single instance, so removeCallbacks in stopScan can drop the timeout that tryStartScan
     * posted.
     */
    private final Runnable mStopScan = this::stopScan;

    private String[] scanPermissions() {
        // From Android 12 scanning and connecting need the Bluetooth runtime permissions; before
        // that a LE scan needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Asks for the missing permissions (the scan starts once they are granted), turns Bluetooth on
     * and scans for SCAN_PERIOD.
     */
    protected void tryStartScan() {
        for (String permission : scanPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Requests the whole set even if one is missing; the scan resumes in
                // onRequestPermissionsResult once all are granted.
                requestPermissions(scanPermissions(), REQUEST_CODE_PERMISSIONS);
                return;
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        // Clears a running scan and its pending stop first, so repeated calls never leave two
        // scans or two timeouts.
        stopScan();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // No filters, so every advertisement reaches updateDevices, which does the sorting out.
        BluetoothLeScannerCompat.getScanner().startScan(null, settings, mScanCallback);
        mScanning = true;
        mHandler.postDelayed(mStopScan, SCAN_PERIOD);
    }

    protected void stopScan() {
        mHandler.removeCallbacks(mStopScan);
        if (mScanning) {
            mScanning = false;
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        // Any denial ends here without asking again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        tryStartScan();
    }

    @Override
    protected void onDestroy() {
        // Stops the scan and cancels the address scan, whose onCancelled then stops its scanner,
        // so neither reports to a destroyed screen.
        stopScan();
        if (mScanTask != null) {
            mScanTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Lists each badge that advertises battery and device-info service data, once.
     */
    public void updateDevices(List<ScanResult> scanResults) {
        boolean needUpdate = false;
        for (ScanResult result : scanResults) {
            // Skips results without a scan record and MACs already listed, so a badge seen many
            // times is added once and keeps its first battery reading.
            if (result.getScanRecord() == null || findDevice(result) != null) {
                continue;
            }
            Device device = readDevice(result);
            if (device != null) {
                mList.add(device);
                needUpdate = true;
            }
        }
        // Notifies the adapter once per batch, and only when a badge was added.
        if (needUpdate && mDeviceAdapter != null) {
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The badge of a scan result with its battery, version and size, or null when the result does
     * not carry both service data.
     */
    protected Device readDevice(ScanResult result) {
        byte[] batteryData = result.getScanRecord().getServiceData(BATTERY_UUID);
        byte[] deviceInfoData = result.getScanRecord().getServiceData(DEVICE_INFO_UUID);
        if (batteryData == null || deviceInfoData == null) {
            return null;
        }
        Device device = createDevice(result);
        // bytes: height/10, width/10, minor version, major version (low 6 bits)
        if (deviceInfoData.length == 4) {
            // Example: bytes {48, 80, 5, 1} give version 5/1000 + 1 = 1.005, width 80 × 10 = 800
            // and height 48 × 10 = 480; the 0x3F mask drops the top two bits of the major byte.
            device.version = (deviceInfoData[2] & 0xFF) / 1000f + (deviceInfoData[3] & 0x3F);
            device.width = (deviceInfoData[1] & 0xFF) * 10;
            device.height = (deviceInfoData[0] & 0xFF) * 10;
        } else {
            // Any other length keeps the version createDevice left and takes 800 x 480, the size
            // SyncManager sends.
            device.width = 800;
            device.height = 480;
        }
        // The first byte read unsigned, 0 to 255.
        device.battery = batteryData[0] & 0xFF;
        return device;
    }

    protected Device findDevice(ScanResult result) {
        for (Device device : mList) {
            // MACs match ignoring case.
            if (device.mac.equalsIgnoreCase(result.getDevice().getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * A device with the result's MAC and advertised name, named as stored in the device table.
     */
    protected Device createDevice(ScanResult result) {
        Device device = new Device();
        device.mac = result.getDevice().getAddress();
        if (result.getScanRecord() != null) {
            device.bluetoothName = result.getScanRecord().getDeviceName();
        }
        // Sorting by id descending makes the newest stored row with this MAC give the name; with
        // no row the name stays unset.
        Cursor cursor = getContentResolver().query(UriFactory.buildUri("device"), new String[]{"name"},
                "mac=?", new String[]{device.mac}, "id DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                device.name = cursor.getString(0);
            }
            cursor.close();
        }
        return device;
    }

    /**
     * No listener here; screens with a select-all box override this.
     */
    protected CompoundButton.OnCheckedChangeListener getSelectAllChangedListener() {
        return null;
    }

    /**
     * Scans for the badge with this MAC, then calls onDeviceScanned with it, or with null when it
     * did not show.
     */
    protected void scanDeviceAndTransmit(String mac) {
        if (mScanTask != null) {
            // Cancels an earlier address scan so only one runs; its onCancelled stops that scanner
            // without reporting.
            mScanTask.cancel(true);
        }
        MacScanTask task = new MacScanTask();
        mScanTask = task;
        // start runs on the calling thread before execute. The address is upper-cased because
        // checkBluetoothAddress accepts only upper-case hex. If start fails, mStarted stays false,
        // doInBackground returns null at once and onDeviceScanned gets null.
        task.start(mac.toUpperCase());
        task.execute(mac);
    }

    /**
     * Scans for one MAC for at most SCAN_PERIOD; the result is the badge, or null when it did not
     * show. Cancelling it stops the scan and reports nothing.
     */
    private class MacScanTask extends AsyncTask<String, Void, Device> {
        /**
         * Volatile because the scan callback sets it and the worker thread polls it.
         */
        private volatile Device mFound;

        private final ScanCallback mCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, @NonNull ScanResult result) {
                // Keeps the first readable badge; a result lacking either service data leaves
                // mFound null, so polling goes on.
                if (mFound == null && result.getScanRecord() != null) {
                    mFound = readDevice(result);
                }
            }
        };

        private volatile boolean mStarted;
        private long mDeadline;

        /**
         * Starts the scan on the main thread; false when it cannot run.
         */
        private boolean start(String mac) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
                return false;
            }
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            try {
                BluetoothLeScannerCompat.getScanner().startScan(Collections.singletonList(
                        new ScanFilter.Builder().setDeviceAddress(mac).build()), settings, mCallback);
            } catch (RuntimeException e) {
                return false;
            }
            mStarted = true;
            // Uses the same uptime clock that doInBackground compares against.
            mDeadline = SystemClock.uptimeMillis() + SCAN_PERIOD;
            return true;
        }

        @Override
        protected Device doInBackground(String... macs) {
            if (!mStarted) {
                return null;
            }
            try {
                // Polls every 50 ms and stops on a find, on cancel or at the deadline, so it waits
                // at most about SCAN_PERIOD.
                while (mFound == null && !isCancelled() && SystemClock.uptimeMillis() < mDeadline) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // cancelled
            }
            return mFound;
        }

        private void stop() {
            if (mStarted) {
                mStarted = false;
                BluetoothLeScannerCompat.getScanner().stopScan(mCallback);
            }
            // Clears the field only while it still points here, so a newer task started by
            // scanDeviceAndTransmit stays referenced.
            if (mScanTask == this) {
                mScanTask = null;
            }
        }

        @Override
        protected void onPostExecute(Device device) {
            stop();
            // The scanner is already stopped when the subclass reacts to the result.
            onDeviceScanned(device);
        }

        @Override
        protected void onCancelled(Device device) {
            stop();
        }
    }

    protected void onDeviceScanned(Device device) {
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Returns false: the base handles no message.
        return false;
    }
}
