/*
 * Robolectric tests of the group sync flow, from the main screen's group tab through template
 * picking, previews, member info and device selection to sending to simulated badges. Groups and
 * members are written directly through the content resolver. Screens are reached by building each
 * started activity from its intent after a trip through a Parcel, and back returns results to the
 * screen that started them. Badge keeps the simulated badges in range and what each received, with
 * DrawnText installed as a shadow. Each test clears the badges first and shuts the data provider
 * down afterwards.
 */
package com.bellatra.app.eassistant.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.badge.Badge;
import com.bellatra.app.eassistant.badge.DrawnText;
import com.bellatra.app.eassistant.db.DataProvider;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.entity.MemberLabel;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.MemberListActivity;
import com.bellatra.app.eassistant.ui.activity.SyncDeviceActivity;
import com.bellatra.app.eassistant.ui.activity.SyncPreviewActivity;
import com.bellatra.app.eassistant.ui.activity.SyncTemplateActivity;
import com.bellatra.app.eassistant.ui.activity.SyncTransmitActivityOpt;
import com.bellatra.app.eassistant.ui.activity.TemplateEditActivity;
import com.bellatra.app.eassistant.ui.activity.TemplateListActivity;
import com.bellatra.app.eassistant.ui.fragment.GroupLabelFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnText.class)
public class GroupSyncTest {
    /**
     * All tests share the application context, and with it the content provider the screens read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SyncDeviceActivity devices;

    @Before
    public void start() {
        // Badge.IN_RANGE and the badge state live in static fields, so they are cleared before
        // each test.
        Badge.clear();
        // Granted up front, so the device screen can scan and connect without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void closeDatabase() {
        // Shuts down the DataProvider behind the authority after each test; try-with-resources
        // closes the client.
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(UriFactory.AUTHORITY)) {
            ((DataProvider) client.getLocalContentProvider()).shutdown();
        }
    }

    private static final String[] FRONT = {"Name", "Company"};

    /** A group with these front labels and back label Motto, and one member per name. */
    private Group group(boolean mirror, String[] front, String... names) {
        // The group is saved before its members, since each member needs group.id.
        Group group = new Group();
        group.name = "Team";
        group.mirror = mirror;
        for (String alias : front) {
            group.frontLabels.add(new GroupLabel(alias));
        }
        group.backLabels.add(new GroupLabel("Motto"));
        // Only the back label is given a side, and it is set to BACK_SIDE; the front labels keep
        // their defaults.
        group.backLabels.get(0).side = GroupLabelFragment.BACK_SIDE;
        group.save(context.getContentResolver());
        for (String name : names) {
            // Each member gets its name, "Co " plus the name and "M " plus the name, for example
            // Ann, Co Ann, M Ann.
            addMember(group, name, "Co " + name, "M " + name);
        }
        return group;
    }

    private void addMember(Group group, String... values) {
        Member member = new Member(group.id);
        // The member is saved first so loadLabels can find its label rows; loadLabels then fills
        // the front and back lists.
        member.save(context.getContentResolver());
        member.loadLabels(context);
        List<MemberLabel> labels = new ArrayList<>(member.frontLabels);
        labels.addAll(member.backLabels);
        // Values go to the front labels and then the back ones, one per label, so values needs at
        // least one entry per label.
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).value = values[i];
            labels.get(i).save(context.getContentResolver());
        }
    }

    /** From the app's start: the Group sync tab, a tap on the (only) group. */
    private static SyncTemplateActivity open() {
        // Pager page 2 is the group sync tab; idling the looper lets it load the list, and
        // advancing the clock spaces the tap out from setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((ListView) main.findViewById(R.id.fragment_group_list)).performItemClick(null, 0, 0);
        return next(main, SyncTemplateActivity.class);
    }

    private static void click(Activity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * peek leaves the intent queued, so back can later take it with getNextStartedActivity and use
     * it as the request of the returned result.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, parcelled(intent)).setup().get();
    }

    /** The intent as another screen gets it on a phone: through a parcel. */
    private static Intent parcelled(Intent intent) {
        // The write position has to be reset to 0 before reading, or createFromParcel would start
        // at the end; the trip checks that extras such as Template and Group survive parcelling.
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /**
     * Finishes the screen and delivers its result code and parcelled result to from, using the
     * request that next left queued.
     */
    private static void back(Activity from, Activity screen) {
        screen.finish();
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(),
                shadowOf(screen).getResultCode(), parcelled(shadowOf(screen).getResultIntent()));
        ShadowLooper.idleMainLooper();
    }

    /** Picks the template the picker offers first for side A or B; returns its id. */
    private static long pick(Activity screen, int side) {
        // A tap on side A or B opens the template list, whose first grid item is picked; the
        // list's result carries the chosen Template.
        click(screen, side);
        TemplateListActivity list = next(screen, TemplateListActivity.class);
        ((GridView) list.findViewById(R.id.activity_template_list_grid)).performItemClick(null, 0, 0);
        back(screen, list);
        return ((Template) shadowOf(list).getResultIntent().getParcelableExtra("template")).id;
    }

    /** Preview i of one side as "label=value, ...", from the intent a tap on the button starts. */
    private static String preview(Activity screen, int button, String side, int i) {
        click(screen, button);
        // Reads the Template list extra that the started intent carries for the side, taking entry
        // i, which is member i's preview.
        Template template = (Template) shadowOf(screen).peekNextStartedActivity().getParcelableArrayListExtra(side).get(i);
        StringBuilder text = new StringBuilder(String.valueOf(template.id));
        for (TemplateLabel label : template.labels) {
            // text starts with the template id, so it is never empty and every label is preceded
            // by ", ", for example "1, Name=Bob, Company=Co Bob".
            text.append(text.length() > 0 ? ", " : "").append(label.name).append('=').append(label.alias);
        }
        return text.toString();
    }

    private static String text(Object screen, int id) {
        // Lets the same helper read a TextView from an activity or from a list row's view.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @Test
    public void templatesPerGroup() {
        Group group = group(false, FRONT, "Ann", "Bob", "Cid");
        SyncTemplateActivity screen = open();
        // Three members; the labels are listed front first, then the back label Motto.
        assertEquals("3", text(screen, R.id.activity_sync_template_group_member_count));
        assertEquals("Name, Company, Motto", text(screen, R.id.activity_sync_template_group_labels));
        long a = pick(screen, R.id.activity_sync_template_a);
        long b = pick(screen, R.id.activity_sync_template_b);
        // Going on to the next step lets the screen keep the picks before a fresh main screen
        // opens it again.
        click(screen, R.id.activity_sync_template_next_step);
        // Left and opened again: the picks are back.
        SyncTemplateActivity again = open();
        assertEquals(a + ", Name=Ann, Company=Co Ann", preview(again, R.id.activity_sync_template_next_step, "template_a_preview_list", 0));
        // For the third member, Cid, the B preview puts the back value M Cid under the B
        // template's Name label.
        assertEquals(b + ", Name=M Cid", preview(again, R.id.activity_sync_template_next_step, "template_b_preview_list", 2));
    }

    @Test
    public void previewsPagedAndEditedReachTheBadges() throws Exception {
        group(false, FRONT, "Ann", "Bob", "Cid");
        SyncTemplateActivity screen = open();
        pick(screen, R.id.activity_sync_template_a);
        // The template picked first has id 1, and preview index 1 is Bob.
        assertEquals("1, Name=Bob, Company=Co Bob", preview(screen, R.id.activity_sync_template_preview, "template_a_preview_list", 1));
        SyncPreviewActivity preview = next(screen, SyncPreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.activity_sync_preview_pager);
        // One preview page per member; the next button moves to page 1 and shows the previous
        // button.
        assertEquals(3, pager.getAdapter().getCount());
        click(preview, R.id.activity_sync_preview_next);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.activity_sync_preview_previous).getVisibility());

        pager.getChildAt(1).findViewById(R.id.item_sync_preview_template_a).performClick();
        TemplateEditActivity editor = next(preview, TemplateEditActivity.class);
        View picture = editor.findViewById(R.id.activity_template_edit_preview);
        // A press (action 0, ACTION_DOWN) at point (100, 200) of an 800 by 480 picture, scaled to
        // the preview view's size, picks the text at that spot for editing.
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 100f * picture.getWidth() / 800, 200f * picture.getHeight() / 480, 0));
        ((EditText) editor.findViewById(R.id.activity_template_edit_text)).setText("Bob II");
        click(editor, R.id.activity_template_edit_save);
        // The edited template goes from the editor back to the preview and then to the sync
        // screen, each step through back.
        back(preview, editor);
        back(screen, preview);
        send(transmitScreen(screen, 3));
        // Each badge shows texts in IN_RANGE order; only Bob's edited picture differs, and no B
        // side was picked, so there is no motto.
        assertEquals("[[Ann, Co Ann], [Bob II, Co Bob], [Cid, Co Cid]]", texts());
    }

    @Test
    public void memberInfo() {
        Group group = group(false, FRONT, "Ann", "Bob", "Cid");
        SyncTemplateActivity screen = open();
        pick(screen, R.id.activity_sync_template_a);
        click(screen, R.id.activity_sync_template_group_info);
        // The member is added while the member list is open; returning from it makes the sync
        // screen show the new count and preview.
        addMember(group, "Dan", "Co Dan", "M Dan");
        back(screen, next(screen, MemberListActivity.class));
        assertEquals("4", text(screen, R.id.activity_sync_template_group_member_count));
        assertEquals("1, Name=Dan, Company=Co Dan", preview(screen, R.id.activity_sync_template_preview, "template_a_preview_list", 3));

        // A group left with no members closes the screen.
        context.getContentResolver().delete(UriFactory.buildUri("member"), null, null);
        click(screen, R.id.activity_sync_template_group_info);
        back(screen, next(screen, MemberListActivity.class));
        assertTrue(screen.isFinishing());
        assertEquals(context.getString(R.string.tips_group_member_empty), ShadowToast.getTextOfLatestToast());
    }

    /** Next, next with none checked, select all, next: the transmit screen. */
    private SyncTransmitActivityOpt transmitScreen(SyncTemplateActivity screen, int badges) {
        // Puts the given number of simulated badges in range before the device screen opens;
        // advertise then lets the scan list them all.
        Badge.putInRange(badges);
        click(screen, R.id.activity_sync_template_next_step);
        devices = next(screen, SyncDeviceActivity.class);
        Badge.advertise();
        assertEquals(badges, ((ListView) devices.findViewById(R.id.activity_sync_device_list)).getCount());
        click(devices, R.id.activity_sync_device_next_step);
        // Going on with no device checked only shows a toast, so the select-all step is needed.
        assertEquals(devices.getString(R.string.tips_device_empty), ShadowToast.getTextOfLatestToast());
        click(devices, R.id.activity_sync_device_select_all);
        assertEquals(badges + " devices", text(devices, R.id.activity_sync_device_count));
        // The devices screen is kept in a field, so sendToAllAfterADrag can later pass results
        // back through it.
        click(devices, R.id.activity_sync_device_next_step);
        return next(devices, SyncTransmitActivityOpt.class);
    }

    /** Taps send, then again at once (refused); returns the toast the run ends with. */
    private static String send(SyncTransmitActivityOpt transmit) throws InterruptedException {
        View action = transmit.findViewById(R.id.activity_sync_transmit_action);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The first tap starts sending; a second tap one clock second later is refused with the
        // too-fast toast.
        action.performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        action.performClick();
        assertEquals(transmit.getString(R.string.operation_too_fast), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // Waits up to 3000 × 10 ms, which is 30 seconds of real time, for the next toast, idling
        // the main looper each time so posted callbacks run. If no toast comes, the too-fast text
        // is returned.
        for (int i = 0; i < 3000 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** What each badge in range got: the texts drawn into its pictures. */
    private static String texts() {
        List<List<String>> texts = new ArrayList<>();
        for (Badge badge : Badge.IN_RANGE) {
            texts.add(badge.texts);
        }
        return texts.toString();
    }

    /** A row of the transmit screen: its badge, its member's first value and "!" for the error mark. */
    private static String row(RecyclerView rows, int position) {
        // Binding a fresh holder renders position even if it is not laid out; the first table
        // row's second child holds the member's first value.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(holder, position);
        View item = holder.itemView;
        ViewGroup label = (ViewGroup) ((ViewGroup) item.findViewById(R.id.item_sync_transmit_table)).getChildAt(0);
        return text(item, R.id.item_sync_transmit_mac) + " " + ((TextView) label.getChildAt(1)).getText()
                + (item.findViewById(R.id.item_sync_transmit_error).getVisibility() == View.VISIBLE ? " !" : "");
    }

    @Test
    public void sendToAllAfterADrag() throws Exception {
        group(false, FRONT, "Ann", "Bob", "Cid");
        SyncTemplateActivity screen = open();
        pick(screen, R.id.activity_sync_template_a);
        pick(screen, R.id.activity_sync_template_b);
        SyncTransmitActivityOpt transmit = transmitScreen(screen, 3);
        RecyclerView rows = transmit.findViewById(R.id.activity_sync_transmit_list);
        assertEquals("Mac AA:BB:CC:DD:EE:02 Bob", row(rows, 1));
        // Moving row 0 onto row 1 swaps the members, so badge 01 now gets Bob and badge 02 gets
        // Ann.
        transmit.new ItemTouchCallBack().onMove(rows, rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1));
        assertEquals("Mac AA:BB:CC:DD:EE:01 Bob", row(rows, 0));
        assertEquals("Mac AA:BB:CC:DD:EE:02 Ann", row(rows, 1));

        assertEquals("All 3 devices updated", send(transmit));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog ends at 3 of 3 and is closed.
        assertEquals(Arrays.asList(3, 3, false), Arrays.asList(dialog.getMax(), dialog.getProgress(), dialog.isShowing()));
        // With templates A and B both picked, each badge also shows the motto, and the order
        // follows the drag.
        assertEquals("[[Bob, Co Bob, M Bob], [Ann, Co Ann, M Ann], [Cid, Co Cid, M Cid]]", texts());
        // The third badge received a second side because template B was picked.
        assertNotNull(Badge.IN_RANGE.get(2).sides[1]);

        // The transmit screen's RESULT_OK closes the device and template screens.
        back(devices, transmit);
        assertTrue(devices.isFinishing());
        back(screen, devices);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void oneBadgeFailingIsCountedAndMarked() throws Exception {
        group(false, FRONT, "Ann", "Bob", "Cid");
        SyncTemplateActivity screen = open();
        pick(screen, R.id.activity_sync_template_a);
        SyncTransmitActivityOpt transmit = transmitScreen(screen, 3);
        // The second badge, 02, stops answering, so only Bob's send fails; the summary counts both
        // outcomes.
        Badge.IN_RANGE.get(1).answers = false;
        assertEquals("2 succeeded, 1 failed", send(transmit));
        RecyclerView rows = transmit.findViewById(R.id.activity_sync_transmit_list);
        assertEquals("Mac AA:BB:CC:DD:EE:01 Ann", row(rows, 0));
        assertEquals("Mac AA:BB:CC:DD:EE:02 Bob !", row(rows, 1));
        // The transmit screen still returns RESULT_OK when one badge fails.
        assertEquals(Activity.RESULT_OK, shadowOf(transmit).getResultCode());
    }

    @Test
    public void mirroredGroupSendsSideATwice() throws Exception {
        group(true, FRONT, "Ann");
        SyncTemplateActivity screen = open();
        // A mirrored group hides side B, and the badge gets side A's picture on both sides.
        assertEquals(View.GONE, screen.findViewById(R.id.activity_sync_template_b_layout).getVisibility());
        pick(screen, R.id.activity_sync_template_a);
        assertEquals(screen.getString(R.string.tips_sync_successful), send(transmitScreen(screen, 1)));
        Badge badge = Badge.IN_RANGE.get(0);
        assertEquals("[Ann, Co Ann]", badge.texts.toString());
        assertArrayEquals(badge.sides[0], badge.sides[1]);
    }

    @Test
    public void groupWithoutMembers() throws Exception {
        // No names are passed, so the group has no members.
        group(false, FRONT);
        SyncTemplateActivity screen = open();
        pick(screen, R.id.activity_sync_template_a);
        click(screen, R.id.activity_sync_template_preview);
        // Building the preview screen with no members must get through setup; the transmit tap is
        // then refused with the empty-group toast.
        Robolectric.buildActivity(SyncPreviewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        click(transmitScreen(screen, 1), R.id.activity_sync_transmit_action);
        assertEquals(screen.getString(R.string.tips_group_member_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void labelsMatchByNameThenByPosition() {
        Group group = group(false, new String[]{"Company", "Foo", "Bar"}, new String[0]);
        // Company is ACME, Foo is empty, Bar is Z and the back Motto is empty.
        addMember(group, "ACME", "", "Z", "");
        SyncTemplateActivity screen = open();
        pick(screen, R.id.activity_sync_template_a);
        // Company by name; then by position Name takes Foo (empty: left out) and Position takes Bar.
        assertEquals("1, Position=Z, Company=ACME", preview(screen, R.id.activity_sync_template_preview, "template_a_preview_list", 0));
    }
}
