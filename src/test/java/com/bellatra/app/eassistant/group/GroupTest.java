/*
 * A single Robolectric test that walks the whole group-creation flow. It opens the add screen from
 * the group tab's toolbar, edits the front and back label grids through the rename dialog, then
 * saves. It then checks the group passed to the member screen, the group's listing on the tab
 * after a resume, and the labels shown on the sync screen. Finally it checks that a second group
 * with the same name is refused, leaving one stored row.
 */
package com.bellatra.app.eassistant.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.ui.activity.GroupAddActivity;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.MemberEditActivity;
import com.bellatra.app.eassistant.ui.activity.SyncTemplateActivity;
import com.bellatra.app.eassistant.ui.fragment.GroupLabelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupTest extends GroupScreens {

    private static GroupAddActivity addGroup(MainActivity main, String name) {
        ((Toolbar) main.findViewById(R.id.fragment_group_list_toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0);
        GroupAddActivity add = follow(main, GroupAddActivity.class);
        ((EditText) add.findViewById(R.id.activity_group_add_name)).setText(name);
        return add;
    }

    @Test
    public void createsGroupWithCheckedAddedAndRenamedLabels() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = groupTab(controller);
        GroupAddActivity add = addGroup(main, "Team");
        // Both sides use the same label fragment layout, so each grid is looked up inside its own
        // side's container.
        GridView front = add.findViewById(R.id.activity_group_add_front).findViewById(R.id.fragment_group_label_grid);
        GridView back = add.findViewById(R.id.activity_group_add_back).findViewById(R.id.fragment_group_label_grid);
        // front: Name, Company, Position; uncheck Position, add Room
        front.getAdapter().getView(2, null, front).performClick();
        // Position 3 comes after the three labels and holds the add button, which opens the rename
        // dialog for a new label.
        front.getAdapter().getView(3, null, front).findViewById(R.id.item_group_add_btn).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_group_label_rename)).setText("Room");
        press(AlertDialog.BUTTON_POSITIVE);
        front.getAdapter().getView(3, null, front).performLongClick(); // an added label keeps a name
        ((EditText) dialog().findViewById(R.id.dialog_group_label_rename)).setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        // The empty name is refused, and Room still appears in the saved labels below.
        assertEquals(add.getString(R.string.tips_content_empty), ShadowToast.getTextOfLatestToast());
        // back: Meeting time, Meeting topic; rename the topic
        back.getAdapter().getView(1, null, back).performLongClick();
        ((EditText) dialog().findViewById(R.id.dialog_group_label_rename)).setText("Agenda");
        press(AlertDialog.BUTTON_POSITIVE);
        // Saving stores the group and opens the member edit screen with it.
        add.findViewById(R.id.activity_group_add_save).performClick();

        Intent members = shadowOf(add).getNextStartedActivity();
        assertEquals(MemberEditActivity.class.getName(), members.getComponent().getClassName());
        Group group = members.getParcelableExtra("group");
        assertEquals("Team", group.name);
        // Front labels come first, then back. Position is absent because it was unchecked, Room
        // was added, and the topic became Agenda.
        assertEquals("Name, Company, Room, Meeting time, Agenda", group.getLabels(add));
        assertEquals(GroupLabelFragment.BACK_SIDE, group.backLabels.get(1).side);

        // the tab lists it on return; a tap starts group sync with the loaded group
        ListView list = main.findViewById(R.id.fragment_group_list);
        // The list isn't refreshed while the add screen is open.
        assertEquals(0, list.getAdapter().getCount());
        // Pausing and resuming reloads the list, which now shows the group with no members.
        controller.pause().resume();
        TextView count = list.getAdapter().getView(0, null, list).findViewById(R.id.item_group_list_count);
        assertEquals("0 members", count.getText().toString());
        list.performItemClick(null, 0, 0);
        SyncTemplateActivity sync = follow(main, SyncTemplateActivity.class);
        assertEquals("Name, Company, Room, Meeting time, Agenda",
                ((TextView) sync.findViewById(R.id.activity_sync_template_group_labels)).getText().toString());

        // a second "Team" is refused
        add = addGroup(main, "Team");
        add.findViewById(R.id.activity_group_add_save).performClick();
        assertEquals(add.getString(R.string.tips_group_name_exists), ShadowToast.getTextOfLatestToast());
        // The "group_" table still holds only the first Team.
        Cursor cursor = add.getContentResolver().query(UriFactory.buildUri("group_"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
