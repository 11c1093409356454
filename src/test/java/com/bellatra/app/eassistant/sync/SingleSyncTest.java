/*
 * Drives the single-device sync flow through Robolectric activities and checks what the in-range
 * badges receive. The flow runs from template picking in MainActivity, through label typing in
 * SyncLabelActivity, to badge selection and sending in SyncSingleDeviceActivity. The helpers chain
 * screens by taking the next started intent and building the target activity from it, so each step
 * needs the previous click to have launched something. Badge keeps static state that setUp clears
 * and refills with two badges. DrawnText is installed as a shadow, and the tests compare its SENT
 * list with the typed label texts. Sending finishes asynchronously, so sendAndWait polls the main
 * looper until a new toast appears.
 */
package com.bellatra.app.eassistant.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.badge.Badge;
import com.bellatra.app.eassistant.badge.DrawnText;
import com.bellatra.app.eassistant.db.DataProvider;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.SyncLabelActivity;
import com.bellatra.app.eassistant.ui.activity.SyncSingleDeviceActivity;
import com.bellatra.app.eassistant.utils.SpUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Single sync from the app's start: Single sync tab -> label texts -> device screen -> a stand-in badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrawnText.class)
public class SingleSyncTest {
    /**
     * The two badges from Badge.putTwoInRange, in the same order as the device list rows. Tests
     * change their battery or answers fields and read the sides they received.
     */
    private List<Badge> badges;

    @Before
    public void setUp() {
        // Badge keeps static state across tests, so it is cleared before the new pair is put in
        // range.
        Badge.clear();
        badges = Badge.putTwoInRange();
        // Both Bluetooth permissions are granted before any activity is built, because the sync
        // screens scan for badges and connect to them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void closeDatabase() {
        // Reaches the DataProvider behind the template URI through a local client and shuts it
        // down after each test; SyncRulesTest reuses this method for its own cleanup.
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(UriFactory.buildUri("template"));
        ((DataProvider) client.getLocalContentProvider()).shutdown();
        // The client is released only after the provider it exposed has been shut down.
        client.close();
    }

    /**
     * Clicks a view the way a user would, with the looper clock moved forward first so that
     * back-to-back clicks in a test are not rejected.
     */
    static void click(View view) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past isClickTooFast
        view.performClick();
        // Runs the messages the click posted, so started activities, dialogs and visibility
        // changes are in place for the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Consumes the activity that from started, checks that it targets cls, and builds cls from
     * that same intent so its extras carry over. If no activity was started, intent is null and
     * the getComponent call throws.
     */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Answers a template slot the way the chooser would: it clicks the slot, takes the activity
     * started for result, and replies RESULT_OK with the template loaded by templateId.
     */
    private static void pick(MainActivity main, int slot, long templateId) {
        click(main.findViewById(slot));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("template", Template.loadTemplate(main, templateId)));
        // Lets the result handling finish before the next step reads the slot state.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the EditText for the index-th label of a label layout. Label 0 is child 2 and label
     * 1 is child 3, because the edit fields come after two other children in the layout.
     */
    private static EditText field(Activity screen, int layout, int index) {
        return (EditText) ((ViewGroup) screen.findViewById(layout)).getChildAt(2 + index);
    }

    /** Picks template 1 (and 2 unless mirror), types texts into their first labels, goes on to the device screen. */
    private static SyncSingleDeviceActivity deviceScreen(boolean mirror) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(main, R.id.fragment_sync_template_a, 1);
        // Template 2 is picked even for mirror runs; with mirror on, only side A's first label
        // gets a text.
        pick(main, R.id.fragment_sync_template_b, 2);
        ((CompoundButton) main.findViewById(R.id.sync_mirror)).setChecked(mirror);
        // Next step opens SyncLabelActivity, which follow consumes and builds.
        click(main.findViewById(R.id.fragment_sync_next_step));
        SyncLabelActivity labels = follow(main, SyncLabelActivity.class);
        field(labels, R.id.activity_sync_label_layout_a, 0).setText("Ann Lee");
        if (!mirror) {
            field(labels, R.id.activity_sync_label_layout_b, 0).setText("ACME");
        }
        click(labels.findViewById(R.id.activity_sync_label_next));
        SyncSingleDeviceActivity screen = follow(labels, SyncSingleDeviceActivity.class);
        // Advertising starts only after the device screen is up and scanning. The second round
        // lets tests rely on each badge being listed once, not once per advertisement.
        Badge.advertise();
        Badge.advertise();
        return screen;
    }

    /**
     * Selects a row through performItemClick with a freshly made row view, the same path as a tap.
     * A row the screen refuses, such as one at 0% battery, leaves no badge selected.
     */
    private static void pickBadge(SyncSingleDeviceActivity screen, int position) {
        ListView list = screen.findViewById(R.id.activity_sync_single_device_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * Taps transmit, runs whileSending on the main thread (for example to press the progress
     * dialog's abort button), then waits for a new toast and returns its text. The loop sleeps 10
     * ms and idles the looper up to 2000 times, about 20 seconds. On timeout it returns the latest
     * earlier toast, or null if there is none, so the caller's assertion fails.
     */
    private static String sendAndWait(SyncSingleDeviceActivity screen, Runnable whileSending) throws InterruptedException {
        // A new toast is detected by the count growing past this snapshot, not by its text,
        // because the same message can appear again in one test.
        int toasts = ShadowToast.shownToastCount();
        // SENT is emptied so that it holds only the texts drawn for this transmission.
        DrawnText.SENT.clear();
        click(screen.findViewById(R.id.activity_sync_single_device_bt_transmit));
        whileSending.run();
        for (int i = 0; i < 2000 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void picksTemplatesAndTypesLabelTexts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(main, R.id.fragment_sync_template_a, 1);
        pick(main, R.id.fragment_sync_template_b, 2);
        // Resetting slot B stores -1 as its saved template id.
        click(main.findViewById(R.id.fragment_sync_template_b_reset));
        assertEquals(-1, SpUtils.getSingleTemplateB(main));
        pick(main, R.id.fragment_sync_template_b, 3);

        // A fresh MainActivity reads the saved choices back, so both reset buttons show and slot B
        // still holds template 3.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_sync_template_a_reset).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_sync_template_b_reset).getVisibility());
        CompoundButton mirror = main.findViewById(R.id.sync_mirror);
        // Mirror hides slot B's layout but keeps its saved template, as the later check for 3
        // shows.
        mirror.setChecked(true);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_sync_template_layout_b).getVisibility());
        mirror.setChecked(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_sync_template_layout_b).getVisibility());
        assertEquals(3, SpUtils.getSingleTemplateB(main));

        click(main.findViewById(R.id.fragment_sync_next_step));
        // The label screen's intent is only peeked, so it can rebuild SyncLabelActivity later
        // while follow still consumes it.
        Intent labelsIntent = shadowOf(main).peekNextStartedActivity();
        SyncLabelActivity labels = follow(main, SyncLabelActivity.class);
        field(labels, R.id.activity_sync_label_layout_a, 0).setText("Ann Lee");
        // On side B only the second label, index 1, is typed, and its first label stays empty.
        field(labels, R.id.activity_sync_label_layout_b, 1).setText("Room 3");
        click(labels.findViewById(R.id.activity_sync_label_next));
        Intent next = shadowOf(labels).getNextStartedActivity();
        assertEquals(SyncSingleDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The typed texts reach the device screen as label aliases of the templates parcelled into
        // its intent.
        Template a = next.getParcelableExtra("template_a");
        Template b = next.getParcelableExtra("template_b");
        assertEquals(1, a.id);
        assertEquals(3, b.id);
        assertEquals("Ann Lee", a.labels.get(0).alias);
        assertEquals("Room 3", b.labels.get(1).alias);

        // This intent was captured before any typing, so seeing the texts again shows they are
        // kept outside the intent extras.
        labels = Robolectric.buildActivity(SyncLabelActivity.class, labelsIntent).setup().get();
        assertEquals("Ann Lee", field(labels, R.id.activity_sync_label_layout_a, 0).getText().toString());
        assertEquals("Room 3", field(labels, R.id.activity_sync_label_layout_b, 1).getText().toString());

        // B kept under mirror: A reset hides next, mirror off shows it again
        mirror.setChecked(true);
        click(main.findViewById(R.id.fragment_sync_template_a_reset));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_sync_next_step).getVisibility());
        mirror.setChecked(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_sync_next_step).getVisibility());
    }

    @Test
    public void sendsBothSidesToThePickedBadge() throws InterruptedException {
        // Badge 0 at 0% battery is still listed but cannot be selected.
        badges.get(0).battery = 0;
        SyncSingleDeviceActivity screen = deviceScreen(false);
        ListView list = screen.findViewById(R.id.activity_sync_single_device_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 shows badge 1's name, address and battery as formatted strings.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Device 2", ((TextView) row.findViewById(R.id.item_sync_device_name)).getText().toString());
        assertEquals("Mac AA:BB:CC:DD:EE:02", ((TextView) row.findViewById(R.id.item_sync_device_mac)).getText().toString());
        assertEquals("Battery 60%", ((TextView) row.findViewById(R.id.item_sync_device_battery)).getText().toString());

        // Sending with no badge selected gives the empty-device tip.
        assertEquals(text(R.string.tips_device_empty), sendAndWait(screen, () -> { }));
        pickBadge(screen, 0); // 0%: can't be picked
        assertEquals(text(R.string.tips_device_empty), sendAndWait(screen, () -> { }));
        pickBadge(screen, 1);
        // Picking badge 1 at 60% is accepted, and the send succeeds.
        assertEquals(text(R.string.tips_sync_successful), sendAndWait(screen, () -> { }));
        // The progress dialog is left at 100 after a successful send.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        // Both sides reach badge 1, each with 800 * 480 = 384000 entries, while badge 0 receives
        // nothing.
        assertEquals(800 * 480, badges.get(1).sides[0].length);
        assertEquals(800 * 480, badges.get(1).sides[1].length);
        assertNull(badges.get(0).sides[0]);
        // Side A's first label is drawn before side B's first label.
        assertEquals(Arrays.asList("Ann Lee", "ACME"), DrawnText.SENT);
    }

    @Test
    public void mirrorSendsSideATwice() throws InterruptedException {
        SyncSingleDeviceActivity screen = deviceScreen(true);
        pickBadge(screen, 0);
        assertEquals(text(R.string.tips_sync_successful), sendAndWait(screen, () -> { }));
        // With mirror on, side B receives exactly side A's data, and A's text is drawn twice.
        assertArrayEquals(badges.get(0).sides[0], badges.get(0).sides[1]);
        assertEquals(Arrays.asList("Ann Lee", "Ann Lee"), DrawnText.SENT);
    }

    @Test
    public void badgeNotAnsweringFailsAndAbortCancels() throws InterruptedException {
        SyncSingleDeviceActivity screen = deviceScreen(false);
        pickBadge(screen, 0);
        // answers is switched off only after the badge has been listed and selected; the send then
        // fails.
        badges.get(0).answers = false;
        assertEquals(text(R.string.tips_sync_failed), sendAndWait(screen, () -> { }));

        shadowOf(badges.get(0).device()).setGattConnectionInterceptor(gatt -> { }); // silent: the connect hangs
        // The abort button is pressed while the connect hangs, so the toast comes from the abort
        // and not from a timeout or failure.
        assertEquals(text(R.string.tips_sync_canceled), sendAndWait(screen, () ->
                ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // After the abort, nothing has been written to the badge.
        assertNull(badges.get(0).sides[0]);
    }

    @Test
    public void editedPreviewIsSent() throws InterruptedException {
        SyncSingleDeviceActivity screen = deviceScreen(false);
        // Tapping preview A starts an editor for result, with an edit action and the current side
        // A template.
        click(screen.findViewById(R.id.activity_sync_single_device_preview_a));
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("Action.template.Preview.Edit", edit.getAction());
        Template template = edit.getParcelableExtra("template");
        // The edited alias replaces the typed one, and the result is delivered before any badge is
        // picked.
        template.labels.get(0).alias = "Bob";
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("template", template));
        pickBadge(screen, 0);
        assertEquals(text(R.string.tips_sync_successful), sendAndWait(screen, () -> { }));
        assertNotNull(badges.get(0).sides[1]);
        // The sent texts show the edit on side A, while side B keeps its typed text.
        assertEquals(Arrays.asList("Bob", "ACME"), DrawnText.SENT);
    }
}
