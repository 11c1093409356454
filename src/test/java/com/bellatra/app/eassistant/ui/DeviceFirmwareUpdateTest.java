/*
 * Exercises DeviceFirmwareUpdateActivity opened from the settings screen. Badges found by scanning
 * are grouped by firmware version, and the checked ones are updated one after another. BadgeDfu
 * runs the DFU service on demand, and progress and completion come back through
 * LocalBroadcastManager. Each BadgeDfu wraps a Badge and records the DFU stages it completed.
 * Tests step the queue with runNextService, then inspect completed, the progress dialog and the
 * final toast. After every test the activity is destroyed and the DataProvider shut down.
 */
package com.bellatra.app.eassistant.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.badge.Badge;
import com.bellatra.app.eassistant.badge.BadgeDfu;
import com.bellatra.app.eassistant.db.DataProvider;
import com.bellatra.app.eassistant.entity.Device;
import com.bellatra.app.eassistant.ui.activity.DeviceFirmwareUpdateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DeviceFirmwareUpdateTest {
    private ActivityController<DeviceFirmwareUpdateActivity> controller;
    private DeviceFirmwareUpdateActivity activity;
    private ListView list;
    private BadgeDfu old, mid, latest;

    /** Three badges: below bootloaderSupportVersion 1.5, below appVersion 2.005, at it. */
    @Before
    public void openFromSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Badge.clear();
        // Badge addresses, names, battery levels and versions are fixed per badge, so the list
        // order and grouping are predictable.
        old = BadgeDfu.of(Badge.putInRange("AA:BB:CC:DD:EE:01", "TPV", 80, 1.1f));
        mid = BadgeDfu.of(Badge.putInRange("AA:BB:CC:DD:EE:02", "TPV", 70, 2.001f));
        latest = BadgeDfu.of(Badge.putInRange("AA:BB:CC:DD:EE:03", "TPV", 60, 2.005f));
        // The intent comes from tapping the firmware update entry in the settings fragment, so the
        // activity starts as that entry would start it.
        controller = Robolectric.buildActivity(DeviceFirmwareUpdateActivity.class,
                SettingFragmentTest.tap(SettingFragmentTest.start(null), R.id.fragment_setting_device_update)).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.activity_device_firmware_update_list);
        // Advertising after setup lets the activity's scan find all three badges.
        Badge.advertise();
    }

    /** LocalBroadcastManager outlives the test: its receiver goes with the activity. */
    @After
    public void close() {
        controller.destroy();
        // The provider is reached by its authority name here, and try-with-resources closes the
        // client.
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.bellatra.app.eassistant.provider")) {
            ((DataProvider) client.getLocalContentProvider()).shutdown();
        }
    }

    /**
     * Badge rows follow their section header, so row(1) is the first badge under "To be updated".
     */
    private Device row(int position) {
        return (Device) list.getAdapter().getItem(position);
    }

    /**
     * Casts the row view to TextView, so it fits header positions only.
     */
    private String title(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Select-all checks only the badges in the update section, as the test asserts. The update
     * button then starts the queue and its progress dialog.
     */
    private void updateAll() {
        activity.findViewById(R.id.activity_device_firmware_update_select_all).performClick();
        activity.findViewById(R.id.activity_device_firmware_update).performClick();
    }

    @Test
    public void updatesCheckedBadgesBootloaderFirstThenScansAgain() throws Exception {
        // Five rows: a header, the two outdated badges, a second header and the current badge. The
        // count label counts only the three badges.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("To be updated", title(0));
        assertEquals(old.badge.mac, row(1).mac);
        assertEquals(mid.badge.mac, row(2).mac);
        assertEquals("Latest version", title(3));
        assertEquals(latest.badge.mac, row(4).mac);
        assertEquals("3 devices", ((TextView) activity.findViewById(R.id.activity_device_firmware_update_count)).getText().toString());

        updateAll();
        assertTrue(row(1).checked && row(2).checked);
        assertFalse(row(4).checked);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // old is below the bootloader threshold, so it takes two runs (stages 1 and 2) and mid
        // takes one (stage 2). That makes three runs, after which runNextService reports none
        // left.
        assertTrue(BadgeDfu.runNextService());
        assertTrue(BadgeDfu.runNextService());
        assertEquals(asList(1, 2), old.completed);
        // Progress counts finished badges out of the two checked, so after old's two runs it reads
        // 1 of 2.
        assertEquals(1, dialog.getProgress());
        assertEquals(2, dialog.getMax());
        assertTrue(BadgeDfu.runNextService());
        assertFalse(BadgeDfu.runNextService());
        assertEquals(asList(2), mid.completed);
        assertTrue(latest.completed.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals("All 2 devices updated", ShadowToast.getTextOfLatestToast());

        // After the updates the list is emptied; the rescan shows one header and the three badges,
        // all under "Latest version".
        assertEquals(0, list.getAdapter().getCount());
        Badge.advertise();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Latest version", title(0));
    }

    @Test
    public void aFailingBadgeIsCountedInTheFinishToast() throws Exception {
        // mid's run ends with rejectStatus 6, so the toast counts old as updated and mid as
        // failed.
        mid.rejectStatus = 6;
        updateAll();
        while (BadgeDfu.runNextService()) ;
        assertEquals(asList(1, 2), old.completed);
        assertTrue(mid.completed.isEmpty());
        assertEquals("1 updated, 1 failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAbortsTheUpdate() throws Exception {
        old.answerPackets = 3;
        updateAll();
        assertTrue(BadgeDfu.runNextService());
        // Cancelling the dialog after old's first run stops the queue: no more runs, no completed
        // stage, old's GATT closed and the list cleared.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(BadgeDfu.runNextService());
        assertTrue(old.completed.isEmpty());
        assertTrue(shadowOf(shadowOf(old.badge.device()).getBluetoothGatts().get(0)).isClosed());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void progressAfterCancelFindsNoDialog() throws Exception {
        mid.answerPackets = 3;
        // Only mid is checked, through its row's check box.
        list.getAdapter().getView(2, null, list).findViewById(R.id.item_device_group_edit_check).performClick();
        activity.findViewById(R.id.activity_device_firmware_update).performClick();
        assertTrue(BadgeDfu.runNextService());
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // A progress broadcast for mid arrives after the cancel has dismissed the dialog; the test
        // passes if handling it throws nothing.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mid.badge.mac).putExtra(DfuBaseService.EXTRA_DATA, 50));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refreshClearsAndScansAgain() {
        // old leaves range, a nameless badge appears and mid drops to 0%, so the rescan has to
        // reflect all three changes.
        Badge.IN_RANGE.remove(old.badge);
        Badge.putInRange("AA:BB:CC:DD:EE:04", null, 80, 1f); // no name: not listed
        mid.badge.battery = 0;
        activity.findViewById(R.id.activity_device_firmware_update_refresh).performClick();
        // Refresh empties the list until the next advertising round.
        assertEquals(0, list.getAdapter().getCount());
        Badge.advertise();
        // Four rows: two headers, plus mid and latest; the nameless badge is not shown.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(mid.badge.mac, row(1).mac);
        TextView battery = list.getAdapter().getView(1, null, list).findViewById(R.id.item_device_group_edit_battery);
        assertEquals(activity.getColor(R.color.colorAccent), battery.getCurrentTextColor()); // 0% in the selected colour
    }
}
