package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Device;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Group sync, second step: the scanned badges with a check box each. Next starts
 * SyncTransmitActivityOpt with the checked ones ("devices") and this screen's "group",
 * "template_a_preview_list" and "template_b_preview_list" as given; its RESULT_OK is passed back.
 */
public class SyncDeviceActivity extends BaseDeviceActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final int REQUEST_CODE_TRANSMIT = 0;

    private TextView mDeviceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_device);
        setToolbar(R.id.activity_sync_device_title, true);

        mDeviceListView = findViewById(R.id.activity_sync_device_list);
        mDeviceListView.setEmptyView(findViewById(R.id.activity_sync_device_list_empty_view));
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnItemClickListener((parent, view, position, id) -> {
            CheckBox check = view.findViewById(R.id.item_sync_device_check);
            if (check.isEnabled()) check.toggle();
        });
        mSelectAllView = findViewById(R.id.activity_sync_device_select_all);
        mSelectAllView.setOnCheckedChangeListener(getSelectAllChangedListener());
        mDeviceCount = findViewById(R.id.activity_sync_device_count);
        findViewById(R.id.activity_sync_device_refresh).setOnClickListener(this);
        findViewById(R.id.activity_sync_device_next_step).setOnClickListener(this);
        updateCount();
        tryStartScan();
    }

    @Override
    public void updateDevices(List<ScanResult> scanResults) {
        super.updateDevices(scanResults);
        updateCount();
    }

    @Override
    protected CompoundButton.OnCheckedChangeListener getSelectAllChangedListener() {
        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Select all checks every badge that has battery left; unchecking it clears them all.
        for (Device device : mList) {
            device.checked = isChecked && device.battery > 0;
        }
        mDeviceAdapter.notifyDataSetChanged();
        updateCount();
    }

    @Override
    public void onClick(View v) {
        if (isClickTooFast()) return;

        if (v.getId() == R.id.activity_sync_device_refresh) {
            mList.clear();
            mDeviceAdapter.notifyDataSetChanged();
            updateCount();
            tryStartScan();
        } else if (v.getId() == R.id.activity_sync_device_next_step) {
            ArrayList<Device> devices = checkedDevices();
            if (devices.isEmpty()) {
                showToast(R.string.tips_device_empty);
                return;
            }
            stopScan();
            Intent intent = new Intent(this, SyncTransmitActivityOpt.class);
            intent.putExtras(getIntent());
            intent.putParcelableArrayListExtra("devices", devices);
            startActivityForResult(intent, REQUEST_CODE_TRANSMIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_TRANSMIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private ArrayList<Device> checkedDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Device device : mList) {
            if (device.checked) devices.add(device);
        }
        return devices;
    }

    /**
     * Shows how many badges are checked and keeps select all in step with them.
     */
    private void updateCount() {
        int checked = checkedDevices().size();
        mDeviceCount.setText(getString(R.string.sync_device_count, checked));
        mSelectAllView.setOnCheckedChangeListener(null);
        mSelectAllView.setEnabled(mList.size() > 0);
        mSelectAllView.setChecked(checked > 0 && checked == mList.size());
        mSelectAllView.setOnCheckedChangeListener(this);
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sync_device, parent, false);
            }
            Device device = mList.get(position);
            TextView name = convertView.findViewById(R.id.item_sync_device_name);
            name.setText(TextUtils.isEmpty(device.name) ? getString(R.string.smart_device_format, position + 1) : device.name);
            ((TextView) convertView.findViewById(R.id.item_sync_device_mac)).setText("Mac " + device.mac);
            TextView battery = convertView.findViewById(R.id.item_sync_device_battery);
            battery.setText(getString(R.string.sync_device_battery_format, device.battery));
            battery.setSelected(device.battery == 0);
            CheckBox check = convertView.findViewById(R.id.item_sync_device_check);
            check.setEnabled(device.battery > 0);
            // Detached while set, so a recycled row does not write into the device it showed before.
            check.setOnCheckedChangeListener(null);
            check.setChecked(device.checked);
            check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                device.checked = isChecked;
                updateCount();
            });
            return convertView;
        }
    }
}
