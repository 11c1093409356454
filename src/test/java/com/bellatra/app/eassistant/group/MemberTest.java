/*
 * Robolectric tests of adding, editing and listing group members through the member list and
 * member edit screens. They also cover the 100-member limit and check that stored values reach the
 * right fields. field and save drive the edit form by row position, and row renders one list entry
 * through the list's adapter. Results go from the edit screen back to the list by hand, with
 * receiveResult.
 */
package com.bellatra.app.eassistant.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.entity.MemberLabel;
import com.bellatra.app.eassistant.ui.activity.MemberEditActivity;
import com.bellatra.app.eassistant.ui.activity.MemberListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberTest extends GroupScreens {

    /** The value field of row i of the front (back=false) or back side. */
    static EditText field(Activity a, boolean front, int i) {
        ViewGroup side = a.findViewById(front ? R.id.fragment_member_edit_front_layout : R.id.fragment_member_edit_back_layout);
        return side.getChildAt(i).findViewById(R.id.item_member_add_label_value);
    }

    /**
     * Fills front rows 0 and 1, which the tests use as name and company, and presses save; the
     * back side is left as it is.
     */
    static void save(Activity a, String name, String company) {
        field(a, true, 0).setText(name);
        field(a, true, 1).setText(company);
        a.findViewById(R.id.fragment_member_edit_save).performClick();
    }

    private static String row(ListView list, int i) {
        // getView with a null convertView builds a fresh row view; the cast relies on each row
        // being a single TextView.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void addsByFormEditsAndLists() {
        seed(RuntimeEnvironment.getApplication());
        MemberListActivity list = members();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        MemberEditActivity add = follow(list, MemberEditActivity.class);
        // An empty name and company are refused with a toast, and nothing is stored; the list
        // later holds only Ann and Bob.
        save(add, "", "");
        assertEquals(add.getString(R.string.tips_content_empty), ShadowToast.getTextOfLatestToast());
        save(add, "Ann", "Acme");
        press(AlertDialog.BUTTON_POSITIVE); // Continue
        // Choosing Continue keeps the screen open and clears the form for the next member.
        assertEquals("", field(add, true, 0).getText().toString());
        save(add, "Bob", "");
        press(AlertDialog.BUTTON_NEGATIVE); // Exit
        // Exit finishes the edit screen; its result is then handed to the list as the system would
        // do.
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        ListView listView = list.findViewById(R.id.activity_member_list);
        // Rows follow insertion order, so Ann is row 0 and Bob row 1; Bob has no company, so his
        // row shows only the name.
        assertEquals("Bob", row(listView, 1));
        // Tapping row 0 opens Ann's stored values in the edit screen.
        listView.performItemClick(null, 0, 0);
        MemberEditActivity edit = follow(list, MemberEditActivity.class);
        assertEquals("Ann", field(edit, true, 0).getText().toString());
        save(edit, "Ann", "Beta");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // With a company set, a row reads name and company joined by ", ".
        assertEquals("Ann, Beta", row(listView, 0));
        assertEquals("2 members", list.getSupportActionBar().getSubtitle().toString());

        // Leaving the list returns RESULT_OK and the group with its updated count, here 2.
        list.onBackPressed();
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(2, ((Group) result.getParcelableExtra("group")).numberOfMembers);
    }

    @Test
    public void hundredthMemberOffersOnlyExit() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        Group group = seed(app);
        // 99 stored members plus Zoe make 100, the limit.
        for (int i = 0; i < 99; i++) {
            new Member(group.id).save(app.getContentResolver());
        }
        MemberEditActivity add = memberScreen(group.load(app), 0);
        save(add, "Zoe", "");
        // At the hundredth member the dialog hides the negative button and turns the positive one
        // into Exit, where earlier it offered Continue.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(add.getString(R.string.exit), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, ((Group) shadowOf(add).getResultIntent().getParcelableExtra("group")).numberOfMembers);

        MemberListActivity list = members();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        // At the limit the add menu only shows a toast and starts no screen.
        assertEquals("A group holds at most 100 members", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void editShowsEachValueAgainstItsLabel() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        Group group = seed(app);
        Member member = new Member(group.id);
        member.save(app.getContentResolver());
        // stored back to front: Topic, Company, Name
        String[] values = {"Q3", "Acme", "Ann"};
        // The back label Topic, then the front Company, then the front Name, stored in that order.
        // The form must place each value by its label id, not by storage order.
        long[] labelIds = {group.backLabels.get(0).id, group.frontLabels.get(1).id, group.frontLabels.get(0).id};
        for (int i = 0; i < 3; i++) {
            MemberLabel label = new MemberLabel(labelIds[i]);
            label.memberId = member.id;
            label.value = values[i];
            label.save(app.getContentResolver());
        }
        MemberEditActivity edit = memberScreen(group, member.id);
        assertEquals("Ann", field(edit, true, 0).getText().toString());
        assertEquals("Acme", field(edit, true, 1).getText().toString());
        assertEquals("Q3", field(edit, false, 0).getText().toString());
    }
}
