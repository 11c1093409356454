/*
 * Pairs a group's devices with the group's members by list position and sends rendered templates
 * to each paired device through SyncManager. The launching intent supplies the devices, the group
 * and per-position template A and B previews; members come from the content provider for that
 * group. The user can drag rows to swap members and their templates between positions while
 * devices stay in place. The action button then collects every position holding both a device and
 * a member into a mac-keyed list and starts a worker thread that sends to one device at a time.
 * SyncManager reports back through this activity's handler, which drives a progress dialog and
 * tallies results, and a finished run ends with a summary toast and RESULT_OK.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ble.manager.SyncManager;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Device;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.entity.MemberLabel;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.ui.dialog.TpvProgressDialog;
import com.bellatra.app.eassistant.ui.widget.MemberLabelTableRow;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SyncTransmitActivityOpt extends BaseActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Members keyed by row position, from 0 in query order; onMove swaps entries, so a key can be
     * absent when one side of a swap had no member.
     */
    private final SparseArray<Member> mMemberList = new SparseArray<>();
    /**
     * Devices in intent order; this order is never changed, so each device stays on its row while
     * members and templates move past it.
     */
    private final List<Device> mDeviceList = new ArrayList<>();
    /**
     * A LinkedHashMap, so the worker thread sends to devices in list order. Keyed by mac, so a
     * repeated mac replaces the earlier entry and is counted once.
     */
    private final HashMap<String, SyncInfo> mSyncList = new LinkedHashMap<>();

    /**
     * Side A template per row position, keyed by the intent list index and kept aligned with
     * mMemberList by onMove; the B list works the same way.
     */
    private SparseArray<Template> mTemplateAPreviewList = new SparseArray<>();
    private SparseArray<Template> mTemplateBPreviewList = new SparseArray<>();
    private Group mGroup;

    private RecyclerView mDeviceView;
    private RecyclerView.Adapter mDeviceAdapter;

    private TpvProgressDialog mProgressDialog;
    private SyncTransmitThread mSyncTransmitThread;

    /**
     * Built with the activity, so its callback runs on the looper of the thread that constructs
     * it; the worker passes it to each SyncManager for reports.
     */
    private final Handler mHandler = new Handler(this);

    /**
     * Pairs in the current run, finished reports for macs in mSyncList, and how many of those
     * succeeded; all three are reset on each start.
     */
    private int mSyncCount;
    private int mSyncFinishCount;
    private int mSyncSucceedCount;
    //上一次刷新时间
    private Long refreshTime = 0L;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set so that the adapter and the count text see the filled
        // lists.
        initData();

        setContentView(R.layout.activity_sync_transmit);
        setToolbar(R.id.activity_sync_transmit_title, true);

        mDeviceView = findViewById(R.id.activity_sync_transmit_list);
        mDeviceView.setLayoutManager(new LinearLayoutManager(this));
        mDeviceAdapter = new DeviceAdapter();
        mDeviceView.setAdapter(mDeviceAdapter);

        // Rows can only be dragged; the callback swaps members and templates between rows.
        ItemTouchCallBack itemTouchCallBack = new ItemTouchCallBack();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallBack);
        itemTouchHelper.attachToRecyclerView(mDeviceView);


        findViewById(R.id.activity_sync_transmit_action).setOnClickListener(this);

        findViewById(R.id.activity_sync_transmit_test).setOnClickListener(this);


        TextView deviceCount = findViewById(R.id.activity_sync_transmit_count);
        // Counts devices only, which can differ from the number of rows shown.
        deviceCount.setText(getString(R.string.sync_device_count, mDeviceList.size()));
    }

    /**
     * Template extras may be absent, which leaves their lists empty and sends no image for that
     * side.
     */
    private void initData() {
        Intent intent = getIntent();

        //获取预览的智卡列表
        ArrayList<Device> previewList = intent.getParcelableArrayListExtra("devices");
        mDeviceList.addAll(previewList);

        mGroup = intent.getParcelableExtra("group");


        List<Template> templateAList = intent.getParcelableArrayListExtra("template_a_preview_list");
        if (templateAList != null) {
            for (int i = 0; i < templateAList.size(); ++i) {
                mTemplateAPreviewList.put(i, templateAList.get(i));
            }
        }

        List<Template> templateBList = intent.getParcelableArrayListExtra("template_b_preview_list");
        if (templateBList != null) {
            for (int i = 0; i < templateBList.size(); ++i) {
                mTemplateBPreviewList.put(i, templateBList.get(i));
            }
        }

        // Member i is row i of this group's query result and loads its labels before it is stored
        // at key i, so members pair with devices by result order.
        Cursor cursor = getContentResolver().query(UriFactory.buildUri("member"),
                null, "group_id=?", new String[]{String.valueOf(mGroup.id)}, null);
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); ++i) {
                cursor.moveToNext();
                Member member = new Member(cursor);
                member.loadLabels(this);
                mMemberList.put(i, member);
            }
            cursor.close();
        }
    }


    @Override
    public void onClick(View v) {
        if (isClickTooFast()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.activity_sync_transmit_action) {
            // Whole seconds since the epoch; a press less than 3 seconds after the last accepted
            // one is refused. E.g. last 100 and now 102 gives 2 and a toast, while 103 is accepted
            // and stored.
            Long now = System.currentTimeMillis() / 1000;
            Long timeD = now - refreshTime;
            if (timeD < 3) {
                showToast(getString(R.string.operation_too_fast));
                return;
            } else {
                refreshTime = System.currentTimeMillis() / 1000;
            }
            // Walks every row, as getItemCount does, keeping only rows with both a member and a
            // device; e.g. 3 devices and 2 members give pairs at rows 0 and 1.
            int maxCount = Math.max(mDeviceList.size(), mMemberList.size());

            mSyncCount = 0;
            mSyncFinishCount = 0;
            mSyncSucceedCount = 0;
            mSyncList.clear();
            for (int i = 0; i < maxCount; ++i) {
                Member member = mMemberList.get(i);
                Device device = i < mDeviceList.size() ? mDeviceList.get(i) : null;
                if (member != null && device != null) {
                    Template templateA = mTemplateAPreviewList != null ? mTemplateAPreviewList.get(i) : null;
                    Template templateB = mTemplateBPreviewList != null ? mTemplateBPreviewList.get(i) : null;
                    mSyncList.put(device.mac, new SyncInfo(templateA, templateB, device));
                }
            }
            mSyncCount = mSyncList.size();
            // With no pair to send, nothing would report back to close the dialog.
            if (mSyncCount == 0) {
                showToast(R.string.tips_group_member_empty);
                return;
            }

            showProgressDialog();
            // A new thread per run; this reference is what the cancel listener and onDestroy use
            // to stop it.
            mSyncTransmitThread = new SyncTransmitThread();
            mSyncTransmitThread.start();

            // Keeps the screen on during the transfer. It is cleared when every pair has reported
            // back or the run is cancelled.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        // A run still going stops with the screen, as with the abort button.
        if (mSyncTransmitThread != null) {
            mSyncTransmitThread.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds the dialog only when none exists and reuses it until it is dismissed.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new TpvProgressDialog(this);
            mProgressDialog.setTitle(R.string.tips);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Any dismissal clears the field, so the next run builds a fresh dialog.
            mProgressDialog.setOnDismissListener(dialog -> mProgressDialog = null);
            // Cancel stops the running manager and nulls the thread, so the toast shows only once
            // per run. The devices left never report, so the screen-on flag is cleared here.
            mProgressDialog.setOnCancelListener(dialog -> {
                if (mSyncTransmitThread != null) {
                    mSyncTransmitThread.cancel();
                    mSyncTransmitThread = null;
                    showToast(R.string.tips_sync_canceled);
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });

            // Abort goes through cancel, so it ends in the same cancel listener as a back press.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.abort_sync), (dialog, which) -> {
                dialog.cancel();
            });
        }

        // A single pair shows its upload percent from message 2, so the bar runs to 100; several
        // pairs show how many have finished out of mSyncCount.
        if (mSyncCount == 1) {
            mProgressDialog.setMax(100);
        } else {
            mProgressDialog.setMax(mSyncCount);
        }
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            // sync of one device finished
            case 0:
                boolean success = msg.arg1 == SyncManager.RESULT_SUCCESS;
                String mac = (String) msg.obj;
                Log.d("jdoe", "sync finish, mac=" + mac + ", success= " + success);
                // Reports for a mac outside the current run list do not count toward progress or
                // completion.
                if (mSyncList.containsKey(mac)) {
                    mSyncFinishCount++;
                    if (msg.arg1 == SyncManager.RESULT_SUCCESS) {
                        mSyncSucceedCount++;
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(mSyncFinishCount);
                    }
                }

                // The run ends when the finished count reaches mSyncCount. With 4 pairs, the
                // fourth report dismisses the dialog, refreshes the rows so that failed ones show
                // their error icon, and clears the screen-on flag.
                if (mSyncList.containsKey(mac) && mSyncFinishCount == mSyncCount) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    mDeviceAdapter.notifyDataSetChanged();


                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // With one pair only success is announced; a failure shows only through that
                    // row's error icon.
                    if (mSyncCount == 1) {
                        if (mSyncSucceedCount == 1) {
                            Toast.makeText(this, R.string.tips_sync_successful, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // All succeeded picks the success format with the count, none succeeded
                        // picks the failure format, and otherwise succeeded and failed counts are
                        // shown; e.g. 3 of 4 gives 3 and 1.
                        String text = mSyncSucceedCount == mSyncCount ? getString(R.string.tips_sync_successful_format, mSyncCount) : (mSyncSucceedCount == 0 ? getString(R.string.tips_sync_failed_format, mSyncCount) : getString(R.string.tips_sync_finish_format, mSyncSucceedCount, mSyncCount - mSyncSucceedCount));
                        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                    }

                    // Set on every completed run, whatever the results.
                    setResult(Activity.RESULT_OK);
                }
                break;

            // upload progress of a single device
            case 2:
                // Percent of one device's upload by integer division, e.g. 300 of 1200 gives 25;
                // it is applied only when the run has one pair, where the dialog max is 100.
                int progress = msg.arg1 * 100 / msg.arg2;
                if (mSyncCount == 1 && mProgressDialog != null) {
                    mProgressDialog.setProgress(progress);
                }
                break;
        }

        // Every message is reported as handled, including codes not listed.
        return true;
    }

    /**
     * Sends to each pair in mSyncList in map order, creating one SyncManager per device; the next
     * device starts only after transmit returns for the previous one.
     */
    private class SyncTransmitThread extends Thread {
        /**
         * Guards mSyncManager, which run replaces for each device while cancel may read it from
         * the main thread.
         */
        private final Object mLock = new Object();
        private SyncManager mSyncManager;
        private boolean mCancel = false;

        @Override
        public void run() {
            // One 800x480 RGB_565 bitmap and canvas are reused for every device and both sides.
            Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            for (String mac : mSyncList.keySet()) {
                // A side without a template is sent as no image, never the previous device's.
                Bitmap front = null;
                Bitmap back = null;

                SyncInfo syncInfo = mSyncList.get(mac);
                Log.d("jdoe", "start transmit, device= " + mac);
                synchronized (mLock) {
                    // Built from the device's version, mac and Bluetooth name, with the activity
                    // handler for its reports.
                    mSyncManager = SyncManager.newInstance(SyncTransmitActivityOpt.this, syncInfo.device.version, syncInfo.device.mac, syncInfo.device.bluetoothName, mHandler);
                }

                if (syncInfo.templateA != null) {
                    Utils.drawTemplate(SyncTransmitActivityOpt.this, syncInfo.templateA, canvas, 800, 480, -1, true);
                    // front is taken from the shared bitmap before template B is drawn onto the
                    // same canvas, while back is the shared bitmap itself.
                    front = Bitmap.createBitmap(bitmap);
                }

                if (syncInfo.templateB != null) {
                    Utils.drawTemplate(SyncTransmitActivityOpt.this, syncInfo.templateB, canvas, 800, 480, -1, true);
                    back = bitmap;
                }
                // A mirrored group sends side A on both sides, so template B is drawn but not
                // sent; the last argument is true only when the run has a single pair.
                if (mGroup.mirror) {
                    syncInfo.result = mSyncManager.transmit(front, front, mSyncCount == 1);
                } else {
                    syncInfo.result = mSyncManager.transmit(front, back, mSyncCount == 1);
                }
                Log.d("jdoe", "sync result: " + syncInfo.result + " " + mCancel);
                // Checked only after transmit returns: cancel ends the current device through its
                // manager, and this check stops the loop before the next device.
                if (mCancel) {
                    break;
                }
            }
        }

        /**
         * Called from the main thread; the flag ends the loop, and under the lock the current
         * manager, if one exists, is cancelled and its BLE link dropped.
         */
        private void cancel() {
            mCancel = true;
            synchronized (mLock) {
                if (mSyncManager != null) {
                    mSyncManager.cancel();
                    mSyncManager.disconnectBle();
                }
            }
        }
    }

    /**
     * One pair to send: the device and its row's templates at start time, plus the code transmit
     * returned, which the adapter reads to mark errors. result stays 0 until transmit sets it.
     */
    private static class SyncInfo {
        private final Template templateB;
        private final Template templateA;
        private final Device device;
        private int result = 0;

        private SyncInfo(Template templateA, Template templateB, Device device) {
            this.templateA = templateA;
            this.templateB = templateB;
            this.device = device;
        }
    }

    private static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final TextView mac;
        private final TextView deviceName;

        private final ImageView error;
        private final TableLayout table;
        private final View content;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            mac = itemView.findViewById(R.id.item_sync_transmit_mac);
            deviceName = itemView.findViewById(R.id.item_sync_transmit_device_name);
            error = itemView.findViewById(R.id.item_sync_transmit_error);
            table = itemView.findViewById(R.id.item_sync_transmit_table);
            content = itemView.findViewById(R.id.item_sync_transmit_content);
        }

        /**
         * device or member may be null for rows beyond either list; a missing device shows no mac
         * and a numbered default name, the position plus one.
         */
        private void bind(Member member, Device device, boolean isError) {
            if (device != null) {
                mac.setText("Mac " + device.mac);
                if (device.name != null) {
                    deviceName.setText(device.name);
                } else {
                    deviceName.setText(deviceName.getContext().getString(R.string.smart_device_format, getAdapterPosition() + 1));
                }
            } else {
                mac.setText(null);
                deviceName.setText(deviceName.getContext().getString(R.string.smart_device_format, getAdapterPosition() + 1));
            }

            List<MemberLabel> labels = new ArrayList<>();
            if (member != null) {
                if (member.frontLabels != null) {
                    labels.addAll(member.frontLabels);
                }

                if (member.backLabels != null) {
                    labels.addAll(member.backLabels);
                }
            }

            // Shows the first three labels, front ones before back ones; the table must hold at
            // least three MemberLabelTableRow children, and rows past the label count get null.
            for (int i = 0; i < 3; ++i) {
                MemberLabel label = i < labels.size() ? labels.get(i) : null;
                MemberLabelTableRow row = (MemberLabelTableRow) table.getChildAt(i);
                row.setMemberLabel(label);
            }

            error.setVisibility(isError ? View.VISIBLE : View.GONE);

            // Selected marks a row that a run would send, one with both a device and a member.
            content.setSelected(device != null && member != null);
        }
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_sync_transmit, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            // An error shows only for a device in the last run list whose result is not success;
            // before any run the list is empty and no row shows an error.
            Device device = position < mDeviceList.size() ? mDeviceList.get(position) : null;
            boolean isError = false;
            if (device != null) {
                SyncInfo syncInfo = mSyncList.get(device.mac);
                if (syncInfo != null && syncInfo.result != SyncManager.RESULT_SUCCESS) {
                    isError = true;
                }
            }
            holder.bind(mMemberList.get(position), device, isError);
        }

        @Override
        public int getItemCount() {
            // Rows cover the longer of the two lists, so unpaired devices or members still appear.
            return Math.max(mDeviceList.size(), mMemberList.size());
        }
    }

    public class ItemTouchCallBack extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Up and down drags only, with no swipe directions, so onSwiped does nothing.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            Log.d(TAG, String.format("move item from %d to %d", fromPosition, toPosition));
            Member sourceMember = mMemberList.get(fromPosition);
            Member targetMember = mMemberList.get(toPosition);

            DeviceViewHolder sourceViewHolder = (DeviceViewHolder) source;
            DeviceViewHolder targetViewHolder = (DeviceViewHolder) target;

            // Nothing is swapped when neither row has a member. Otherwise both keys are deleted
            // first and each non-null value is put at the other key, so a member moving into an
            // empty row leaves its old key absent rather than holding null.
            if (sourceMember != null || targetMember != null) {
                mMemberList.delete(fromPosition);
                mMemberList.delete(toPosition);

                if (sourceMember != null) {
                    mMemberList.put(toPosition, sourceMember);
                }

                if (targetMember != null) {
                    mMemberList.put(fromPosition, targetMember);
                }
                //template A
                if (mTemplateAPreviewList.size() > 0) {
                    // Template A entries follow their member with the same delete-then-put swap;
                    // this is skipped while the list is empty.
                    Template sourceTemplate = mTemplateAPreviewList.get(fromPosition);
                    Template targetTemplate = mTemplateAPreviewList.get(toPosition);

                    if (sourceTemplate != null || targetTemplate != null) {
                        mTemplateAPreviewList.delete(fromPosition);
                        mTemplateAPreviewList.delete(toPosition);

                        if (sourceTemplate != null) {
                            mTemplateAPreviewList.put(toPosition, sourceTemplate);
                        }

                        if (targetTemplate != null) {
                            mTemplateAPreviewList.put(fromPosition, targetTemplate);
                        }

                    }
                }

                //template B
                //模板B非空列表时移动
                if (mTemplateBPreviewList.size() > 0) {
                    // Same swap for side B, so both template lists stay aligned with the members.
                    Template sourceTemplate = mTemplateBPreviewList.get(fromPosition);
                    Template targetTemplate = mTemplateBPreviewList.get(toPosition);

                    if (sourceTemplate != null || targetTemplate != null) {
                        mTemplateBPreviewList.delete(fromPosition);
                        mTemplateBPreviewList.delete(toPosition);

                        if (sourceTemplate != null) {
                            mTemplateBPreviewList.put(toPosition, sourceTemplate);
                        }

                        if (targetTemplate != null) {
                            mTemplateBPreviewList.put(fromPosition, targetTemplate);
                        }

                    }
                }
            }

            // Devices are read but never moved: each holder is rebound with its swapped member
            // against the device of its new position. Dragging row 0 onto row 1, the holder that
            // was row 0 now sits at row 1 and shows member 0 with device 1. Error icons are
            // cleared on both rows.
            Device sourceDevice = fromPosition < mDeviceList.size() ? mDeviceList.get(fromPosition) : null;
            Device targetDevice = toPosition < mDeviceList.size() ? mDeviceList.get(toPosition) : null;
            mDeviceAdapter.notifyItemMoved(fromPosition, toPosition);
            sourceViewHolder.bind(sourceMember, targetDevice, false);
            targetViewHolder.bind(targetMember, sourceDevice, false);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

    }
}
