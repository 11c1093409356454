/*
 * Shows thumbnails of one or two templates (sides A and B), lists devices found by the inherited
 * scan, and transmits the templates to the device chosen by radio button. A transmit opens a
 * progress dialog. SyncTransmitRunnable then draws the templates into bitmaps on a worker thread
 * and hands them to a SyncManager built with mHandler, and handleMessage turns its progress and
 * result messages into dialog updates and toasts. A device can also be reached by scanning a QR
 * code for its MAC, which runs scanDeviceAndTransmit and onDeviceScanned before the same
 * doTransmit. Otherwise the templates can be passed to the NFC screen.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ble.manager.SyncManager;
import com.bellatra.app.eassistant.entity.Device;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.ui.dialog.TpvProgressDialog;
import com.bellatra.app.eassistant.utils.Utils;
import com.bellatra.app.eassistant.zxing.activity.CaptureActivity;

public class SyncSingleDeviceActivity extends BaseDeviceActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ImageView mTemplatePreviewA;
    private ImageView mTemplatePreviewB;

    private Template mTemplateA;
    private Template mTemplateB;

    /**
     * When true, both sides are sent template A, and side A's title reads as both sides.
     */
    private boolean mMirror;

    private final static int REQUEST_CODE_EDIT_TEMPLATE_A = 0;
    private final static int REQUEST_CODE_EDIT_TEMPLATE_B = 1;
    private final static int REQUEST_CODE_SCAN_QRCODE = 2;
    private final static int REQUEST_CODE_NFC = 3;

    /**
     * Position in mList of the chosen device, or -1 for none; because it is a row position, it
     * must be cleared whenever mList is rebuilt.
     */
    private int mCheckedItemId = -1;
    private TpvProgressDialog mProgressDialog;
    /**
     * Non-null only while a transmit is running; the progress dialog's cancel path uses it to stop
     * the transfer.
     */
    private SyncTransmitRunnable mSyncTransmitRunnable;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();

        setContentView(R.layout.activity_sync_single_device);
        setToolbar(R.id.activity_sync_single_device_title, true);

        View templateAPreviewLayout = findViewById(R.id.activity_sync_single_device_preview_a_layout);
        mTemplatePreviewA = findViewById(R.id.activity_sync_single_device_preview_a);
        // A missing template hides its whole preview block and leaves its thumbnail without a
        // click listener, so onClick never opens the editor for a null side.
        if (mTemplateA != null) {
            mTemplatePreviewA.setOnClickListener(this);
            Utils.updateTemplateThumbnail(this, mTemplateA, mTemplatePreviewA);
        } else {
            templateAPreviewLayout.setVisibility(View.GONE);
        }

        View templateBPreviewLayout = findViewById(R.id.activity_sync_single_device_preview_b_layout);
        mTemplatePreviewB = findViewById(R.id.activity_sync_single_device_preview_b);
        if (mTemplateB != null) {
            mTemplatePreviewB.setOnClickListener(this);
            Utils.updateTemplateThumbnail(this, mTemplateB, mTemplatePreviewB);
        } else {
            templateBPreviewLayout.setVisibility(View.GONE);
        }

        mSelectAllView = findViewById(R.id.activity_sync_single_device_select_all);
        findViewById(R.id.activity_sync_single_device_refresh).setOnClickListener(this);
        findViewById(R.id.activity_sync_single_device_nfc).setOnClickListener(this);

        findViewById(R.id.activity_sync_single_device_bt_transmit).setOnClickListener(this);

        mDeviceListView = findViewById(R.id.activity_sync_single_device_list);
        mDeviceListView.setEmptyView(findViewById(R.id.activity_sync_single_device_list_empty_view));
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);
        mDeviceListView.setOnItemClickListener(this);

        if (mMirror) {
            TextView title = findViewById(R.id.activity_sync_single_device_preview_a_title);
            title.setText(R.string.both_sides);
        }

        // Triggers the refresh branch of onClick to clear the list and start the first scan; that
        // branch needs mDeviceAdapter, which is set above.
        findViewById(R.id.activity_sync_single_device_refresh).performClick();
    }

    private void initData() {
        Intent intent = getIntent();

        mTemplateA = intent.getParcelableExtra("template_a");
        mTemplateB = intent.getParcelableExtra("template_b");
        if (mTemplateA != null) {
            // Every label of each incoming template is flagged hasAlias before any thumbnail is
            // drawn from it.
            for (TemplateLabel label : mTemplateA.labels) {
                label.hasAlias = true;
            }
        }
        if (mTemplateB != null) {
            for (TemplateLabel label : mTemplateB.labels) {
                label.hasAlias = true;
            }
        }

        mMirror = intent.getBooleanExtra("mirror", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync_single_device, menu);

        return true;
    }

    @Override
    protected CompoundButton.OnCheckedChangeListener getSelectAllChangedListener() {
        // No select-all listener is supplied; this screen selects a single device through each
        // row's radio button.
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isClickTooFast()) return true;

        // The base class gets the first chance at the item, and anything it leaves unhandled is
        // still reported as consumed.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.menu_qrcode) {
            Intent intent = new Intent(SyncSingleDeviceActivity.this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SCAN_QRCODE);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (isClickTooFast()) return;

        int id = v.getId();
        if (id == R.id.activity_sync_single_device_refresh) {
            // The selection is a position in the old list, so it is dropped before the list is
            // cleared and rescanned.
            mCheckedItemId = -1;
            mList.clear();
            mDeviceAdapter.notifyDataSetChanged();
            tryStartScan();
        } else if (id == R.id.activity_sync_single_device_bt_transmit) {
            if (mCheckedItemId == -1) {
                showToast(R.string.tips_device_empty);
                return;
            }
            // The dialog is shown before the transfer starts so that its cancel and abort button
            // can reach the runnable created by doTransmit.
            showProgressDialog();
            final Device device = mList.get(mCheckedItemId);
            doTransmit(device);
        } else if (id == R.id.activity_sync_single_device_preview_a) {
            final Intent intent = new Intent(SyncSingleDeviceActivity.this, TemplateEditActivity.class);
            intent.setAction("Action.template.Preview.Edit");
            intent.putExtra("template", mTemplateA);
            startActivityForResult(intent, REQUEST_CODE_EDIT_TEMPLATE_A);
        } else if (id == R.id.activity_sync_single_device_preview_b) {
            final Intent intent = new Intent(SyncSingleDeviceActivity.this, TemplateEditActivity.class);
            intent.setAction("Action.template.Preview.Edit");
            intent.putExtra("template", mTemplateB);
            startActivityForResult(intent, REQUEST_CODE_EDIT_TEMPLATE_B);
        } else if (id == R.id.activity_sync_single_device_nfc) {
            // Devices without NFC get an explanatory dialog instead of the NFC screen.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                showNfcTipsDialog();
                return;
            }
            Intent intent = new Intent(SyncSingleDeviceActivity.this, SyncNfcActivity.class);
            intent.putExtra("template_a", mTemplateA);
            intent.putExtra("template_b", mTemplateB);
            intent.putExtra("mirror", mMirror);
            startActivityForResult(intent, REQUEST_CODE_NFC);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Transmission finished; arg1 holds the result code
                boolean success = (msg.arg1 == SyncManager.RESULT_SUCCESS);

                // Cleared first so that a later dialog cancel does not try to stop a transfer that
                // has already ended.
                mSyncTransmitRunnable = null;

                dismissProgressDialog();

                // Undoes the keep-screen-on flag set in doTransmit.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (success) {
                    Toast.makeText(this, R.string.tips_sync_successful, Toast.LENGTH_SHORT).show();
                } else {
                    // A cancelled transfer is reported as a user cancel rather than a failure.
                    if (msg.arg1 == SyncManager.RESULT_CANCELLED) {
                        Toast.makeText(this, R.string.tips_sync_canceled, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.tips_sync_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                // RESULT_OK is set whether the transfer succeeded, failed or was cancelled, so the
                // caller learns only that a transmit was attempted.
                setResult(RESULT_OK);
                return true;
            case 2:
                // Transmission progress: arg1 sent out of arg2
                int progress = msg.arg1 * 100 / msg.arg2;
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(progress);
                }
                return true;
            default:
                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    protected void onDeviceScanned(Device device) {
        // Reached on the QR path after scanDeviceAndTransmit. The progress dialog is already
        // showing, so a null device only needs the dialog closed and the failure reported.
        if (device != null) {
            doTransmit(device);
        } else {
            dismissProgressDialog();
            showToast(R.string.tips_connect_failed);
        }
    }

    protected void doTransmit(Device device) {
        Log.d("sync_debug", "start transmit : " + device.mac);
        if (mMirror) {
            // Mirror mode sends template A for both sides, and template B is ignored.
            mSyncTransmitRunnable = new SyncTransmitRunnable(mTemplateA, mTemplateA, device);
        } else {
            mSyncTransmitRunnable = new SyncTransmitRunnable(mTemplateA, mTemplateB, device);
        }
        // Drawing and transmitting run off the main thread, and the screen stays on until
        // handleMessage receives the result.
        new Thread(mSyncTransmitRunnable).start();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showProgressDialog() {
        // Built once and reused while it is showing; the dismiss listener clears the field, so the
        // next call builds a fresh dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new TpvProgressDialog(this);
            mProgressDialog.setTitle(R.string.tips);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setOnDismissListener(dialog -> mProgressDialog = null);
            // Cancelling stops whichever stage is active: the QR device scan or the running
            // transfer.
            mProgressDialog.setOnCancelListener(dialog -> {
                if (mScanTask != null) {
                    mScanTask.cancel(true);
                    mScanTask = null;
                }
                if (mSyncTransmitRunnable != null) {
                    mSyncTransmitRunnable.cancel();
                    mSyncTransmitRunnable = null;
                }
            });
            // The abort button cancels rather than dismisses, so it runs the cancel listener
            // above.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.abort_sync),
                    (dialog, which) -> dialog.cancel());
        }
        // Progress restarts at 0 each time a transmit begins, even when the dialog object is
        // reused.
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;

        Template template;
        switch (requestCode) {
            case REQUEST_CODE_EDIT_TEMPLATE_A:
                // The edited template replaces the one held for that side, so the next transmit
                // and the next NFC launch use it.
                template = data.getParcelableExtra("template");
                mTemplateA = template;
                Utils.updateTemplateThumbnail(this, template, mTemplatePreviewA);
                break;
            case REQUEST_CODE_EDIT_TEMPLATE_B:
                template = data.getParcelableExtra("template");
                mTemplateB = template;
                Utils.updateTemplateThumbnail(this, template, mTemplatePreviewB);
                break;
            case REQUEST_CODE_SCAN_QRCODE:
                String address = data.getStringExtra("mac");
                // A scan that returned no MAC is ignored without showing the dialog.
                if (TextUtils.isEmpty(address)) return;

                showProgressDialog();
                scanDeviceAndTransmit(address);
                break;
            case REQUEST_CODE_NFC:
                // A completed NFC flow is passed on to this screen's caller as RESULT_OK.
                setResult(RESULT_OK);
                break;
            default:
                break;
        }
    }

    private class SyncTransmitRunnable implements Runnable {
        private final SyncManager mSyncManager;
        private final Template mTemplateA;
        private final Template mTemplateB;

        public SyncTransmitRunnable(Template templateA, Template templateB, Device device) {
            mTemplateA = templateA;
            mTemplateB = templateB;
            // The SyncManager is created on the main thread when the runnable is built, from the
            // device's version, MAC and Bluetooth name, and it gets mHandler to report back.
            mSyncManager = SyncManager.newInstance(SyncSingleDeviceActivity.this, device.version, device.mac,
                    device.bluetoothName, mHandler);
        }

        @Override
        public void run() {
            Bitmap bitmapA = null;
            Bitmap bitmapB = null;
            // One 800x480 RGB_565 buffer serves both sides, drawn thread-safe with no label
            // selected.
            Bitmap bitmap = Bitmap.createBitmap(800, 480,
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            // Side A is copied before the shared canvas is reused for side B
            if (mTemplateA != null) {
                Utils.drawTemplate(SyncSingleDeviceActivity.this, mTemplateA, canvas, 800,
                        480, -1, true);
                bitmapA = Bitmap.createBitmap(bitmap);
            }

            if (mTemplateB != null) {
                Utils.drawTemplate(SyncSingleDeviceActivity.this, mTemplateB, canvas, 800,
                        480, -1, true);
                // Side B is drawn last, so it keeps the shared buffer itself rather than a copy; a
                // missing side goes to transmit as a null bitmap.
                bitmapB = bitmap;
            }

            mSyncManager.transmit(bitmapA, bitmapB, true);
        }

        public void cancel() {
            mSyncManager.cancel();
        }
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
            // Row ids are unused; the selection is tracked by position in mCheckedItemId.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sync_device, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Device device = (Device) getItem(position);
            if (TextUtils.isEmpty(device.name)) {
                // Unnamed devices get a numbered label from their 1-based row; for example, row 0
                // is formatted with the number 1.
                holder.name.setText(getString(R.string.smart_device_format, position + 1));
            } else {
                holder.name.setText(device.name);
            }
            holder.mac.setText("Mac " + device.mac);
            holder.battery.setText(getString(R.string.sync_device_battery_format, device.battery));
            // A device at 0 battery is marked through the selected state and its radio is
            // disabled, so it cannot be chosen.
            holder.battery.setSelected(device.battery == 0);
            holder.radio.setEnabled(device.battery > 0);
            // The old listener is removed first so that setChecked on a recycled row does not fire
            // a callback bound to another position.
            holder.radio.setOnCheckedChangeListener(null);
            holder.radio.setChecked(mCheckedItemId == position);
            holder.radio.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked && mCheckedItemId != position) {
                    mCheckedItemId = position;
                    // Each row has its own radio button, so redrawing the list is what unchecks
                    // the previously chosen row.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    private static class ViewHolder {
        private final TextView name;
        private final TextView battery;
        private final TextView mac;
        private final CheckBox check;
        private final RadioButton radio;

        private ViewHolder(View view) {
            name = view.findViewById(R.id.item_sync_device_name);
            battery = view.findViewById(R.id.item_sync_device_battery);
            mac = view.findViewById(R.id.item_sync_device_mac);
            check = view.findViewById(R.id.item_sync_device_check);
            // The shared row layout has both a checkbox and a radio, and this screen uses only the
            // radio.
            check.setVisibility(View.GONE);
            radio = view.findViewById(R.id.item_sync_device_radio);
            radio.setVisibility(View.VISIBLE);

            // The holder is stored on the row so that getView can reuse it and onItemClick can
            // reach the radio.
            view.setTag(this);
            check.setTag(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the already-chosen row does nothing, since toggling would uncheck it; nor does a
        // row at 0 battery, whose radio is disabled.
        if (position != mCheckedItemId && mList.get(position).battery > 0) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Toggling checks the radio, and its listener from getView records the position and
            // redraws the list.
            holder.radio.toggle();
        }
    }

    private void showNfcTipsDialog() {
        // Reused while it is showing and cleared on dismiss, so repeated taps do not stack
        // dialogs.
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.tips_nfc_not_supported)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    }).setOnDismissListener(dialog -> mAlertDialog = null)
                    .create();
        }

        mAlertDialog.show();
    }

}
