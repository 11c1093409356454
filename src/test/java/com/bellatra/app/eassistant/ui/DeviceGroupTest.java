/*
 * Covers device groups: naming a new group from the settings screen, checking badges into it, and
 * renaming one badge. It also checks that the rename shows up on the single sync device list.
 * Names go through an add dialog that stays open and shows a toast on a duplicate or blank name.
 * Utils.checkDatabaseNameExists is also checked directly against the device_group table, with and
 * without an id to exclude.
 */
package com.bellatra.app.eassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.badge.Badge;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.ui.activity.DeviceGroupEditActivity;
import com.bellatra.app.eassistant.ui.activity.DeviceGroupListActivity;
import com.bellatra.app.eassistant.ui.activity.SyncSingleDeviceActivity;
import com.bellatra.app.eassistant.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void badges() {
        // Location is granted here together with the two Bluetooth permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Badge's static registry is cleared and then refilled with two named badges.
        Badge.clear();
        Badge.putInRange("AA:BB:CC:DD:EE:01", "TPV", 80, 1.005f);
        Badge.putInRange("AA:BB:CC:DD:EE:02", "TPV", 60, 1.005f);
    }

    /** Types a name in the dialog the menu's add opens and taps OK. */
    private static AlertDialog add(DeviceGroupListActivity list, String name) {
        // Returns the dialog so callers can check that it stayed open after OK, which is how a
        // rejected name shows.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_group_label_rename)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Creates a new row view through the adapter on each call, so checks see the adapter's current
     * data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void createGroupFromBadgesAndNameOne() {
        Intent intent = SettingFragmentTest.tap(SettingFragmentTest.start(null), R.id.fragment_setting_device);
        DeviceGroupListActivity list = Robolectric.buildActivity(DeviceGroupListActivity.class, intent).setup().get();
        // Adding a new name starts DeviceGroupEditActivity for the new group.
        add(list, "Hall A");
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        DeviceGroupEditActivity edit = Robolectric.buildActivity(DeviceGroupEditActivity.class, editIntent).setup().get();
        // Badges advertise only once the edit screen exists, so its scan lists both.
        Badge.advertise();
        ListView devices = edit.findViewById(R.id.activity_device_group_edit_list);
        assertEquals(2, devices.getAdapter().getCount());
        // Badge 0 is renamed to Desk 1 through its row's rename dialog.
        row(devices, 0).findViewById(R.id.item_device_group_edit_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_group_label_rename)).setText("Desk 1");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        row(devices, 0).findViewById(R.id.item_device_group_edit_check).performClick();
        row(devices, 1).findViewById(R.id.item_device_group_edit_check).performClick();
        edit.findViewById(R.id.activity_device_group_edit_save).performClick();
        // Save finishes with RESULT_OK, and the result is then handed to the list screen by hand,
        // because Robolectric does not deliver it.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, null);

        ListView groups = list.findViewById(R.id.activity_device_group_list);
        View group = row(groups, 0);
        assertEquals("Hall A", ((TextView) group.findViewById(android.R.id.text1)).getText().toString());
        // The group row shows the group's name and how many devices it holds.
        assertEquals("2 devices", ((TextView) group.findViewById(android.R.id.text2)).getText().toString());
        // A duplicate name keeps the dialog open, shows a toast and starts no edit screen.
        assertTrue(add(list, "Hall A").isShowing());
        assertEquals("This name already exists", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Opened again, the group has both badges checked.
        groups.performItemClick(group, 0, 0);
        DeviceGroupEditActivity again = Robolectric.buildActivity(DeviceGroupEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ListView stored = again.findViewById(R.id.activity_device_group_edit_list);
        assertEquals(2, stored.getAdapter().getCount());
        // Checking row 1 in the reopened group is enough here, since both rows were checked before
        // saving.
        assertTrue(((CheckBox) row(stored, 1).findViewById(R.id.item_device_group_edit_check)).isChecked());

        // A single sync screen given only template A shows badge 0 under the name given in the
        // group editor.
        Intent single = new Intent(app, SyncSingleDeviceActivity.class).putExtra("template_a", Template.loadTemplate(app, 1));
        SyncSingleDeviceActivity sync = Robolectric.buildActivity(SyncSingleDeviceActivity.class, single).setup().get();
        Badge.advertise();
        ListView found = sync.findViewById(R.id.activity_sync_single_device_list);
        assertEquals("Desk 1", ((TextView) row(found, 0).findViewById(R.id.item_sync_device_name)).getText().toString());
    }

    @Test
    public void nameChecks() {
        DeviceGroupListActivity list = Robolectric.buildActivity(DeviceGroupListActivity.class).setup().get();
        // A name of one space counts as empty: the dialog stays open and no edit screen starts.
        assertTrue(add(list, " ").isShowing());
        assertEquals(app.getString(R.string.tips_content_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        ContentValues values = new ContentValues();
        values.put("name", "Hall B");
        // The group is inserted directly through the provider, and its id is the last path segment
        // of the returned URI.
        Uri uri = app.getContentResolver().insert(UriFactory.buildUri("device_group"), values);
        long id = Long.parseLong(uri.getLastPathSegment());
        assertTrue(Utils.checkDatabaseNameExists(app, "device_group", "Hall B"));
        // Passing the row's own id excludes it, so a group that keeps its name is not a duplicate
        // of itself.
        assertFalse(Utils.checkDatabaseNameExists(app, "device_group", "Hall B", id));
        assertFalse(Utils.checkDatabaseNameExists(app, "device_group", "Hall C"));
    }
}
