package com.bellatra.app.eassistant.ui.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Device;

import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * The devices of the device group "name" ("device_group_id" when it is stored): its stored devices
 * checked, then the scanned ones. Each can be renamed; save stores the group, the checked devices
 * with their names and the links between them.
 */
public class DeviceGroupEditActivity extends BaseDeviceActivity implements View.OnClickListener {
    private long mGroupId;
    private String mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupId = getIntent().getLongExtra("device_group_id", 0);
        mName = getIntent().getStringExtra("name");
        setContentView(R.layout.activity_device_group_edit);
        setToolbar(R.id.activity_device_group_edit_toolbar, true);
        setTitle(mName);

        mDeviceListView = findViewById(R.id.activity_device_group_edit_list);
        mDeviceListView.setEmptyView(findViewById(R.id.activity_device_group_edit_list_empty_view));
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnItemClickListener((parent, view, position, id) ->
                ((ViewHolder) view.getTag()).check.toggle());
        findViewById(R.id.activity_device_group_edit_refresh).setOnClickListener(this);
        findViewById(R.id.activity_device_group_edit_save).setOnClickListener(this);
        loadDevices();
        tryStartScan();
    }

    private void loadDevices() {
        Cursor links = getContentResolver().query(UriFactory.buildUri("link_device_group"), new String[]{"device_id"},
                "device_group_id=?", new String[]{String.valueOf(mGroupId)}, null);
        if (links == null) {
            return;
        }
        while (links.moveToNext()) {
            Cursor cursor = getContentResolver().query(UriFactory.buildUri("device", links.getLong(0)),
                    new String[]{"name", "mac", "bluetooth_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Device device = new Device();
                device.name = cursor.getString(0);
                device.mac = cursor.getString(1);
                device.bluetoothName = cursor.getString(2);
                device.checked = true;
                mList.add(device);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        links.close();
    }

    /**
     * A stored device that shows in the scan gets its battery and version.
     */
    @Override
    public void updateDevices(List<ScanResult> scanResults) {
        for (ScanResult result : scanResults) {
            Device known = findDevice(result);
            Device scanned = known == null || result.getScanRecord() == null ? null : readDevice(result);
            if (scanned != null) {
                known.battery = scanned.battery;
                known.version = scanned.version;
            }
        }
        super.updateDevices(scanResults);
        mDeviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (isClickTooFast()) return;

        if (v.getId() == R.id.activity_device_group_edit_refresh) {
            tryStartScan();
        } else if (v.getId() == R.id.activity_device_group_edit_save) {
            save();
        }
    }

    private void save() {
        int count = 0;
        for (Device device : mList) {
            count += device.checked ? 1 : 0;
        }
        if (count == 0) {
            showToast(R.string.tips_device_empty);
            return;
        }
        ContentResolver resolver = getContentResolver();
        if (mGroupId > 0) {
            resolver.delete(UriFactory.buildUri("link_device_group"), "device_group_id=?",
                    new String[]{String.valueOf(mGroupId)});
        } else {
            ContentValues values = new ContentValues();
            values.put("name", mName);
            values.put("create_datetime", System.currentTimeMillis());
            mGroupId = ContentUris.parseId(resolver.insert(UriFactory.buildUri("device_group"), values));
        }
        for (Device device : mList) {
            if (!device.checked) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("name", device.name);
            values.put("mac", device.mac);
            values.put("bluetooth_name", device.bluetoothName);
            long deviceId;
            Cursor cursor = resolver.query(UriFactory.buildUri("device"), new String[]{"id"}, "mac=?",
                    new String[]{device.mac}, "id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                deviceId = cursor.getLong(0);
                resolver.update(UriFactory.buildUri("device", deviceId), values, null, null);
            } else {
                deviceId = ContentUris.parseId(resolver.insert(UriFactory.buildUri("device"), values));
            }
            if (cursor != null) {
                cursor.close();
            }
            ContentValues link = new ContentValues();
            link.put("device_id", deviceId);
            link.put("device_group_id", mGroupId);
            resolver.insert(UriFactory.buildUri("link_device_group"), link);
        }
        setResult(RESULT_OK);
        finish();
    }

    private void showRenameDialog(Device device) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.rename)
                .setView(R.layout.dialog_group_label_rename)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), (d, which) -> {
            EditText nameEdit = dialog.findViewById(R.id.dialog_group_label_rename);
            String name = nameEdit.getText().toString().trim();
            device.name = TextUtils.isEmpty(name) ? null : name;
            mDeviceAdapter.notifyDataSetChanged();
        });
        dialog.show();
        EditText nameEdit = dialog.findViewById(R.id.dialog_group_label_rename);
        nameEdit.setHint(R.string.hint_device_name);
        nameEdit.setText(device.name);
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
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_device_group_edit, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Device device = mList.get(position);
            holder.name.setText(TextUtils.isEmpty(device.name)
                    ? getString(R.string.smart_device_format, position + 1) : device.name);
            holder.version.setText(device.version > 0
                    ? String.format(Locale.getDefault(), "V%.3f", device.version) : "");
            holder.mac.setText(device.mac);
            holder.battery.setText(getString(R.string.sync_device_battery_format, device.battery));
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(device.checked);
            holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> device.checked = isChecked);
            holder.rename.setOnClickListener(v -> showRenameDialog(device));
            return convertView;
        }
    }

    private static class ViewHolder {
        private final TextView name;
        private final TextView version;
        private final TextView battery;
        private final TextView mac;
        private final CheckBox check;
        private final View rename;

        private ViewHolder(View view) {
            name = view.findViewById(R.id.item_device_group_edit_name);
            version = view.findViewById(R.id.item_device_group_edit_version);
            battery = view.findViewById(R.id.item_device_group_edit_battery);
            mac = view.findViewById(R.id.item_device_group_edit_mac);
            check = view.findViewById(R.id.item_device_group_edit_check);
            rename = view.findViewById(R.id.item_device_group_edit_rename);
            view.setTag(this);
        }
    }
}
