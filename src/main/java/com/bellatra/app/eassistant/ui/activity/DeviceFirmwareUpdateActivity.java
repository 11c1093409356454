/*
 * Lists devices found by a Bluetooth LE scan in two sections, those whose firmware is older than
 * the bundled firmware descriptor and those already up to date, and flashes the checked ones one
 * after another through the DFU service. onCreate reads the descriptor from assets, builds the
 * list, starts scanning and registers a local receiver for DFU progress and error broadcasts.
 * updateDevices decodes version, size and battery from each advert's service data and files the
 * device into mList or mLatestDevices, and DeviceAdapter shows both lists with a title row above
 * each. Pressing update copies the checked devices into mDfuDevices and starts the first one. The
 * receiver then moves through the rest, using the size of mDfuResults as the index of the current
 * device, until every device has a result.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Device;
import com.bellatra.app.eassistant.entity.DeviceFirmware;
import com.bellatra.app.eassistant.service.DfuService;
import com.bellatra.app.eassistant.ui.dialog.TpvProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceFirmwareUpdateActivity extends BaseDeviceActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Devices chosen for the current run, in list order; the receiver picks the next device from
     * here by index.
     */
    private final List<Device> mDfuDevices = new ArrayList<>();
    /**
     * Devices already at or above the bundled app version; they are shown without a usable
     * checkbox and are never added to a run.
     */
    private final List<Device> mLatestDevices = new ArrayList<>();
    private TpvProgressDialog mProgressDialog;
    private TextView mDeviceCount;
    /**
     * Supplies appVersion and bootloaderSupportVersion, which every version comparison in this
     * activity reads.
     */
    private DeviceFirmware mFirmware;
    /**
     * Counts only devices whose app stage completed; errors add to mDfuResults but not to this
     * count.
     */
    private int mDfuSuccessCount = 0;
    /**
     * Maps a device MAC to its result, 0 on success or the DFU error code on failure; its size is
     * the number of finished devices and so the index of the next one in mDfuDevices.
     */
    private final HashMap<String, Integer> mDfuResults = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // try-with-resources closes the asset stream; a read failure is only printed.
        try (InputStream stream = getAssets().open("firmware/update.json")) {
            Gson gson = new Gson();
            mFirmware = gson.fromJson(new InputStreamReader(stream), DeviceFirmware.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_device_firmware_update);
        setToolbar(R.id.activity_device_firmware_update_toolbar, true);
        //list view
        mDeviceListView = findViewById(R.id.activity_device_firmware_update_list);
        TextView listEmptyView = findViewById(R.id.activity_device_firmware_update_list_empty_view);
        listEmptyView.setText(R.string.device_list_empty);
        mDeviceListView.setEmptyView(listEmptyView);
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);
        mSelectAllView = findViewById(R.id.activity_device_firmware_update_select_all);
        mSelectAllView.setOnCheckedChangeListener(this);
        mDeviceCount = findViewById(R.id.activity_device_firmware_update_count);
        findViewById(R.id.activity_device_firmware_update_refresh).setOnClickListener(this);
        findViewById(R.id.activity_device_firmware_update).setOnClickListener(this);
        tryStartScan();
        //添加广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS);
        intentFilter.addAction(DfuBaseService.BROADCAST_ERROR);
        // Unregistered in onDestroy, so progress keeps arriving for the activity's whole lifetime,
        // including while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mProgressBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeated taps so a second update run cannot start on top of the first.
        if (isClickTooFast()) return;

        int vid = v.getId();
        if (vid == R.id.activity_device_firmware_update) {
            // The screen stays on until the last device reports a result or the update is
            // aborted, where the flag is cleared again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startDfuProcess();
        } else if (vid == R.id.activity_device_firmware_update_refresh) {
            clearListAndScan();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.activity_device_firmware_update_select_all) {
            // Packages containing "yf" toggle every listed device; other packages only toggle
            // devices older than the bundled app version.
            if (mList.size() > 0) {
                for (Device device : mList) {
                    String appName = getApplicationContext().getPackageName();
                    if(!TextUtils.isEmpty(appName) && appName.contains("yf")){
                        device.checked = isChecked;
                        continue;
                    }
                    // With a bundled version of 2.005, a device at 2.005 or higher keeps its
                    // current checked state.
                    if (mFirmware.appVersion <= device.version) {
                        continue;
                    }
                    device.checked = isChecked;
                }
                mDeviceAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void updateDevices(List<ScanResult> scanResults) {
        if (scanResults == null) {
            return;
        }
        Log.d("kevin", "update device: " + getClass().getSimpleName());
        boolean needUpdate = false;
        for (ScanResult result : scanResults) {
            byte[] batteryData = result.getScanRecord().getServiceData(BATTERY_UUID);
            byte[] deviceInfoData = result.getScanRecord().getServiceData(DEVICE_INFO_UUID);
            String deviceName = result.getScanRecord().getDeviceName();
            // Only adverts that carry both battery and device-info service data are processed; all
            // others are ignored, even if their name matches.
            if (batteryData != null && deviceInfoData != null) {
                // Reusing the Device found by MAC means repeated adverts update the same object in
                // place instead of adding duplicates.
                Device device = findDevice(result);
                boolean newDevice = device == null;
                if (device == null) {
                    device = createDevice(result);
                }
                // bytes: height/10, width/10, minor version, major version (low 6 bits)
                if(deviceInfoData.length == 4) {
                    // Example: bytes [2] = 5 and [3] = 0x42 give 5 / 1000 + (0x42 & 0x3F) = 0.005
                    // + 2 = 2.005.
                    device.version = (deviceInfoData[2] & 0xFF) / 1000f + (deviceInfoData[3] & 0x3F);
                    device.width = (deviceInfoData[1] & 0xFF) * 10;
                    device.height = (deviceInfoData[0] & 0xFF) * 10;
                }
                else{
                    // When the payload is not 4 bytes, version is left as it was and only a fixed
                    // size is set.
                    device.width = 800;
                    device.height = 480;
                }
                // The first battery byte is read unsigned, giving 0 to 255.
                device.battery = batteryData[0] & 0xFF;
                String appName = getApplicationContext().getPackageName();
                // A device is listed only when its advertised name equals the tag from
                // getAppVersionName(); packages containing "yf" also accept devices named "AOC". A
                // device without a name is not listed.
                if (getAppVersionName().equals(deviceName)) {
                    // Only first sightings are filed; known devices were already updated above and
                    // stay in whichever list holds them.
                    if (newDevice) {
                        if (!TextUtils.isEmpty(appName) && appName.contains("yf")) {
                            mList.add(device);
                        } else if (device.version >= mFirmware.appVersion) {
                            mLatestDevices.add(device);
                        } else {
                            mList.add(device);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(appName) && appName.contains("yf") && newDevice && "AOC".equals(deviceName)) {
                        mList.add(device);
                    }
                }
                // Set for every processed advert, including devices that were not listed, so the
                // view refreshes anyway.
                needUpdate = true;
            }
        }
        if (needUpdate) {
            mDeviceAdapter.notifyDataSetChanged();
            // The select-all listener is detached while its enabled state changes and is
            // reattached afterwards.
            mSelectAllView.setOnCheckedChangeListener(null);
            mSelectAllView.setEnabled(mList.size() > 0);
            mSelectAllView.setOnCheckedChangeListener(this);
            // The count covers both sections, not only the devices that can be updated.
            mDeviceCount.setText(getString(R.string.format_device_count, mList.size() + mLatestDevices.size()));
        }
    }

    @Override
    protected CompoundButton.OnCheckedChangeListener getSelectAllChangedListener() {
        return this;
    }

    @Override
    protected Device findDevice(ScanResult result) {
        // When the base lookup returns null, the search continues in mLatestDevices, matching the
        // MAC case-insensitively.
        Device device = super.findDevice(result);
        if (device != null) {
            return device;
        }
        if (mLatestDevices.size() > 0) {
            for (int i = 0; i < mLatestDevices.size(); i++) {
                Device latestDevice = mLatestDevices.get(i);
                if (latestDevice.mac.equalsIgnoreCase(result.getDevice().getAddress())) {
                    return latestDevice;
                }
            }
        }
        return null;
    }

    private void startDfuProcess() {
        // Each run starts from empty results so the index derived from mDfuResults begins at 0.
        mDfuDevices.clear();
        mDfuResults.clear();
        mDfuSuccessCount = 0;
        if (mList.size() > 0) {
            for (Device device : mList) {
                if (device.checked) {
                    mDfuDevices.add(device);
                }
            }
        }
        Log.d("kevin", "now try start dfu: " + mDfuDevices);
        if (mDfuDevices.size() == 0) {
            return;
        }
        showDfuProgressDialog();
        // Only the first device is started here; each later one is started from the receiver when
        // the previous one finishes.
        startDfuProcess(mDfuDevices.get(0));
    }

    // zip type 1 updates the bootloader first, zip type 2 updates the application
    private void startDfuProcess(Device device) {
        Log.d("kevin", "check dfu version : " + device.version + " " + mFirmware.bootloaderSupportVersion);
        // Example: a device at 1.500 with bootloaderSupportVersion 2.000 gets zip type 1 first,
        // and the receiver then runs zip type 2 on the same device.
        if (device.version < mFirmware.bootloaderSupportVersion) {
            startDfuProcess(device, 1);
        } else {
            startDfuProcess(device, 2);
        }
    }

    private void startDfuProcess(Device device, int zipType) {
        Log.d("kevin", "start dfu: " + device.mac + " " + zipType);
        // The receiver reads the stage from EXTRA_TPV_ZIP_TYPE and treats 1 as the bootloader
        // stage; the device name is set to the MAC.
        new DfuServiceInitiator(device.mac)
                .setDeviceName(device.mac)
                .setKeepBond(false)
                .setForceDfu(false)
                .setForeground(false)
                .setZipType(zipType)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsEnabled(false)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .start(this, DfuService.class);
    }

    private void showDfuProgressDialog() {
        // The dialog is reused until it is dismissed; the dismiss listener clears the field so the
        // next run builds a new one.
        if (mProgressDialog == null) {
            String appName = getApplicationContext().getPackageName();
            // Packages containing "php" use the two-argument dialog constructor.
            if(!TextUtils.isEmpty(appName) && appName.contains("php")) {
                mProgressDialog = new TpvProgressDialog(this,true);
            } else  {
                mProgressDialog = new TpvProgressDialog(this);
            }
            mProgressDialog.setTitle(R.string.tips);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(dialog -> {
                // ask the DFU service to abort
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        new Intent(DfuBaseService.BROADCAST_ACTION)
                                .putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT));
            });
            mProgressDialog.setOnDismissListener(dialog -> mProgressDialog = null);
        }
        // With one device the bar shows the percentage from the receiver's default branch. With
        // several it advances one step per finished device, for example 0 to 3 for three devices.
        if (mDfuDevices.size() == 1) {
            mProgressDialog.setMax(100);
        } else {
            mProgressDialog.setMax(mDfuDevices.size());
        }
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    private void showDfuFinishMessage() {
        // Example: 3 devices with 2 successes shows the finish message with 2 succeeded and 1
        // failed.
        if (mDfuDevices.size() > 1) {
            if (mDfuSuccessCount == mDfuDevices.size()) {
                showToast(getString(R.string.tips_dfu_successful_format, mDfuSuccessCount));
            } else if (mDfuSuccessCount == 0) {
                showToast(getString(R.string.tips_dfu_failed_format, mDfuDevices.size()));
            } else {
                showToast(getString(R.string.tips_dfu_finish_format, mDfuSuccessCount, mDfuDevices.size() - mDfuSuccessCount));
            }
        } else {
            // A single-device run reports only success or failure.
            if (mDfuSuccessCount == 1) {
                showToast(R.string.tips_dfu_successful);
            } else {
                showToast(R.string.tips_dfu_failed);
            }
        }
    }

    private void clearListAndScan() {
        // Both lists are emptied so that rescanned devices are filed again using their new
        // versions; mDfuDevices is reset at the next run instead.
        mList.clear();
        mLatestDevices.clear();
        mSelectAllView.setChecked(false);
        mDeviceAdapter.notifyDataSetChanged();
        tryStartScan();
    }

    /**
     * Returns the tag that a device's advertised name must equal. The checks run in order, so the
     * first substring that matches wins, and a package that matches none gets an empty string.
     */
    private String getAppVersionName() {
        String appName = getApplicationContext().getPackageName();
        if (!TextUtils.isEmpty(appName) && appName.contains("ots")) {
            return "TPV";
        } else if (!TextUtils.isEmpty(appName) && appName.equals("com.bellatra.app.eassistant")) {
            return "TPV";
        } else if (!TextUtils.isEmpty(appName) && appName.contains("gw")) {
            return "GW";
        } else if (!TextUtils.isEmpty(appName) && appName.contains("aoc")) {
            return "AOC";
        } else if (!TextUtils.isEmpty(appName) && appName.contains("php")) {
            return "PHP";
        } else if (!TextUtils.isEmpty(appName) && appName.contains("cnp")) {
            return "CNP";
        } else if (!TextUtils.isEmpty(appName) && appName.contains("shp")) {
            return "SHP";
        }else if (!TextUtils.isEmpty(appName) && appName.contains("yf")) {
            return "TPV";
        }else if (!TextUtils.isEmpty(appName) && appName.contains("acr")) {
            return "ACR";
        }
        return "";
    }

    private final BroadcastReceiver mProgressBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String deviceAddress = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
            // Broadcasts without a device address are ignored.
            if (deviceAddress == null) {
                return;
            }
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            Log.d("kevin", "on receive action: " + action);
            switch (action) {
                case DfuBaseService.BROADCAST_PROGRESS: {
                    final int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                    final int type = intent.getIntExtra(DfuBaseService.EXTRA_TPV_ZIP_TYPE, -1);
                    Log.d("kevin", "on progress update: " + progress + " " + type);
                    // negative values are DFU states, others are percentages
                    switch (progress) {
                        // After an abort the list is rebuilt, since the devices' versions may have
                        // changed.
                        case DfuBaseService.PROGRESS_ABORTED:
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearListAndScan();
                            break;
                        // These intermediate DFU states need no UI change.
                        case -5:
                        case -4:
                        case -3:
                        case -1:
                            break;
                        case DfuBaseService.PROGRESS_COMPLETED:
                            // A finished bootloader stage starts the app stage on the same device.
                            // No result is recorded, so the index from mDfuResults still points at
                            // it.
                            if (type == 1) {
                                Log.d(TAG, "bootloader updated, now update app");
                                startDfuProcess(mDfuDevices.get(mDfuResults.size()), 2);
                                return;
                            }
                            // Example with 3 devices: after the second success the map size is 2,
                            // which sets the bar to 2 and starts mDfuDevices.get(2).
                            mDfuResults.put(deviceAddress, 0);
                            mDfuSuccessCount++;
                            // The dialog is gone once the user cancelled it.
                            if (mDfuDevices.size() > 0 && mProgressDialog != null) {
                                mProgressDialog.setProgress(mDfuResults.size());
                            }
                            // Once every device has a result, the run ends: the screen flag is
                            // cleared, the dialog is closed, a summary toast is shown and the list
                            // is rebuilt.
                            if (mDfuResults.size() == mDfuDevices.size()) {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                showDfuFinishMessage();
                                clearListAndScan();
                            } else {
                                startDfuProcess(mDfuDevices.get(mDfuResults.size()));
                            }
                            break;
                        case DfuBaseService.PROGRESS_STARTING:
                            Log.d(TAG,"PROGRESS_STARTING");
                            break;
                        default:
                            //显示进度
                            if (mDfuDevices.size() == 1 && mProgressDialog != null) {
                                mProgressDialog.setProgress(progress);
                            }
                            break;
                    }
                    break;
                }
                case DfuBaseService.BROADCAST_ERROR: {
                    final int error = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                    final int errorType = intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0);
                    final int type = intent.getIntExtra(DfuBaseService.EXTRA_TPV_ZIP_TYPE, -1);
                    Log.d(TAG, "on dfu error: " + error + " " + errorType);
                    // A remote error with code 1029 during the bootloader stage is not recorded as
                    // a failure; the app stage is started on the same device instead.
                    if (type == 1 &&
                            errorType == DfuBaseService.ERROR_TYPE_DFU_REMOTE &&
                            1029 == error) {
                        Log.d(TAG, "dfu dfu version has been upgrade.now update app directly.");
                        startDfuProcess(mDfuDevices.get(mDfuResults.size()), 2);
                        return;
                    }
                    // Any other error becomes this device's result, which is not counted as a
                    // success, and the run moves on to the next device.
                    mDfuResults.put(deviceAddress, error);
                    if (mDfuResults.size() == mDfuDevices.size()) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        showDfuFinishMessage();
                        clearListAndScan();
                    } else {
                        if (mProgressDialog != null) {
                            mProgressDialog.setProgress(mDfuResults.size());
                        }
                        startDfuProcess(mDfuDevices.get(mDfuResults.size()));
                    }
                    break;
                }
            }
        }
    };

    private class DeviceAdapter extends BaseAdapter {
        /**
         * Row view types: a section title or a device row.
         */
        private static final int ITEM_TYPE_TITLE = 0;
        private static final int ITEM_TYPE_DEVICE = 1;

        @Override
        public int getCount() {
            int count = 0;
            if (mList.size() > 0) {
                count += mList.size() + 1;
            }
            if (mLatestDevices.size() > 0) {
                count += mLatestDevices.size() + 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Row 0 is always a title, and when mList is non-empty, row mList.size() + 1 is the
            // second title.
            if (position == 0 || (mList.size() > 0 && position == mList.size() + 1)) {
                return null;
            } else if (position <= mList.size()) {
                return mList.get(position - 1);
            } else if (mList.size() == 0) {
                // With mList empty, the only title is row 0, so row n maps to mLatestDevices index
                // n - 1.
                return mLatestDevices.get(position - 1);
            } else {
                // Example with mList of 2: row 4 maps to 4 - 2 - 1 - 1 = 0, the first up-to-date
                // device.
                return mLatestDevices.get(position - mList.size() - 1 - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the list recycle title and device rows separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || (mList.size() > 0 && position == mList.size() + 1)) {
                return ITEM_TYPE_TITLE;
            }
            return ITEM_TYPE_DEVICE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);
            if (convertView == null) {
                if (type == ITEM_TYPE_TITLE) {
                    convertView = getLayoutInflater().inflate(R.layout.item_device_firmware_update_title, parent, false);
                    holder = null;
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.item_device_group_edit, parent, false);
                    holder = new ViewHolder(convertView);
                }
            } else {
                // A recycled title view carries no holder tag. Title rows return before the holder
                // is used, so the null holder is never read.
                holder = (ViewHolder) convertView.getTag();
            }
            if (type == ITEM_TYPE_TITLE) {
                TextView tvTitle = (TextView) convertView;
                // The first title reads "to be updated" only when mList has devices; otherwise the
                // single title is the latest-version heading.
                if (position == 0 && mList.size() > 0) {
                    tvTitle.setText(R.string.title_dfu_to_be_update);
                } else {
                    tvTitle.setText(R.string.title_dfu_latest_version);
                }
                return convertView;
            }
            final Device item = (Device) getItem(position);
            if (TextUtils.isEmpty(item.name)) {
                // Unnamed devices are numbered by row. In the second section one is subtracted for
                // the extra title, so with mList of 2, row 4 shows number 3.
                int pos = position;
                if (mList.size() > 0 && position > mList.size()) {
                    pos -= 1;
                }
                holder.name.setText(getString(R.string.smart_device_format, pos));
            } else {
                holder.name.setText(item.name);
            }
            if (item.version > 0) {
                // The version is shown with three decimals, for example V2.005.
                holder.version.setText(String.format(Locale.getDefault(), "V%.3f", item.version));
            } else {
                holder.version.setText("Unknown");
            }
            holder.mac.setText(item.mac);
            holder.battery.setText(getString(R.string.sync_device_battery_format, item.battery));
            String appName = getApplicationContext().getPackageName();
            // Packages containing "yf" show the checkbox for every device. Elsewhere it is shown
            // only for devices older than the bundled app version, and in both cases it is
            // disabled when the battery reads 0.
            if(!TextUtils.isEmpty(appName) && appName.contains("yf")){
                holder.check.setEnabled(item.battery > 0);
                holder.check.setVisibility(View.VISIBLE);
            }
            else if (mFirmware.appVersion > item.version) {
                holder.check.setEnabled(item.battery > 0);
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setEnabled(false);
                holder.check.setVisibility(View.GONE);
            }
            holder.battery.setSelected(item.battery == 0);
            // The listener is detached before setChecked, so binding a recycled row does not write
            // into the Device previously shown there.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(item.checked);
            holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                item.checked = isChecked;
                // Select-all is ticked only when every device in mList is checked.
                boolean all = true;
                for (Device device : mList) {
                    if (!device.checked) {
                        all = false;
                        break;
                    }
                }
                // The listener is detached so that setting select-all does not run
                // onCheckedChanged and toggle every device again.
                mSelectAllView.setOnCheckedChangeListener(null);
                mSelectAllView.setChecked(all);
                mSelectAllView.setOnCheckedChangeListener(DeviceFirmwareUpdateActivity.this);
            });
            return convertView;
        }
    }

    /**
     * Views of a device row are looked up once and cached in the row's tag, which getView reads
     * back for recycled rows.
     */
    private static class ViewHolder {
        private final TextView name;
        private final TextView version;
        private final TextView battery;
        private final TextView mac;
        private final CheckBox check;

        private ViewHolder(View convertView) {
            name = convertView.findViewById(R.id.item_device_group_edit_name);
            version = convertView.findViewById(R.id.item_device_group_edit_version);
            battery = convertView.findViewById(R.id.item_device_group_edit_battery);
            mac = convertView.findViewById(R.id.item_device_group_edit_mac);
            check = convertView.findViewById(R.id.item_device_group_edit_check);
            // The rename control of the shared row layout is hidden on this screen.
            convertView.findViewById(R.id.item_device_group_edit_rename).setVisibility(View.GONE);
            convertView.setTag(this);
            check.setTag(this);
        }
    }
}
