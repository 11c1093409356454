/*
 * Robolectric tests for the template screens: the grid on MainActivity, the label picker, the
 * editor with its background strip, the template slots on the sync tab, and the template list's
 * pick mode. Each test starts a new MainActivity with AsyncTasks run inline, and shuts down the
 * DataProvider afterwards. `next` builds the screen named by the last started intent, and `back`
 * feeds that screen's result to the screen that launched it, so each step pairs `next` with a
 * later `back`. The 26 templates present at start get ids 1 to 26 at grid positions 0 to 25, and a
 * newly saved template is stored as id 27.
 */
package com.bellatra.app.eassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.DataProvider;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.entity.TemplateQrcode;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.TemplateEditActivity;
import com.bellatra.app.eassistant.ui.activity.TemplateLabelActivity;
import com.bellatra.app.eassistant.ui.activity.TemplateListActivity;
import com.bellatra.app.eassistant.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    private Context context;
    private MainActivity main;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        // Runs each AsyncTask on the calling thread, so loads and saves have finished before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeDatabase() {
        // Gets the app's DataProvider through a provider client that try-with-resources closes,
        // and shuts the provider down after every test.
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(UriFactory.AUTHORITY)) {
            ((DataProvider) client.getLocalContentProvider()).shutdown();
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peeks rather than takes the intent, so `back` can still take it from the queue as the
        // request it answers.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void back(Activity from, Activity screen) {
        // Delivers the screen's result code and result intent to `from` as if that screen had
        // returned. It consumes the queued intent, so `back` must follow the matching `next`.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** A drag on the editor's picture, in the template's 800 x 480. */
    private static void drag(Activity editor, float x, float y, float dx, float dy) {
        View v = editor.findViewById(R.id.activity_template_edit_preview);
        // Converts template units to view pixels. For example, a 400 x 240 view gives sx 0.5 and
        // sy 0.5, so drag(20, 200, 100, 50) goes down at (10, 100) and ends at (60, 125).
        float sx = v.getWidth() / 800f, sy = v.getHeight() / 480f;
        // Down, move and up all carry time 0, so the gesture has no duration.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * sx, y * sy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, (x + dx) * sx, (y + dy) * sy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (x + dx) * sx, (y + dy) * sy, 0));
    }

    private static void save(Activity editor, String name) {
        ((EditText) editor.findViewById(R.id.activity_template_edit_name)).setText(name);
        editor.findViewById(R.id.activity_template_edit_save).performClick();
    }

    private GridView grid() {
        return main.findViewById(R.id.fragment_template_grid);
    }

    private TemplateEditActivity open(int position) {
        // A one-second clock step before each grid click keeps repeated opens apart in simulated
        // time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Clicks with a null view and id 0; only the position matters.
        grid().performItemClick(null, position, 0);
        return next(main, TemplateEditActivity.class);
    }

    private String shownName(int position) {
        // With no view to reuse, the adapter inflates a new item. Idling the looper lets
        // main-thread work finish before the thumbnail is checked.
        View item = grid().getAdapter().getView(position, null, grid());
        ShadowLooper.idleMainLooper();
        assertNotNull(((ImageView) item.findViewById(R.id.item_template_list_thumbnail)).getDrawable());
        return ((TextView) item.findViewById(R.id.item_template_list_name)).getText().toString();
    }

    @Test
    public void addTemplate() {
        Toolbar toolbar = main.findViewById(R.id.fragment_template_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_add, 0);
        TemplateLabelActivity picker = next(main, TemplateLabelActivity.class);
        LinearLayout list = picker.findViewById(R.id.activity_template_label_list);
        // The picker offers five label checkboxes; child 2 is unchecked and the QR code option is
        // turned on.
        assertEquals(5, list.getChildCount());
        ((CheckBox) list.getChildAt(2)).setChecked(false);
        ((CheckBox) picker.findViewById(R.id.activity_template_label_qrcode)).setChecked(true);
        picker.findViewById(R.id.activity_template_label_ok).performClick();
        // Returning the picker's result makes MainActivity start the editor that `next` then
        // builds.
        back(main, picker);

        TemplateEditActivity editor = next(main, TemplateEditActivity.class);
        // Moves the item under (20, 200) by 100 right and 50 down; the stored first label later
        // reads x 110 and y 230.
        drag(editor, 20, 200, 100, 50);
        // One click each on font and color; the stored label later shows textFont 1 and textColor
        // 2.
        editor.findViewById(R.id.activity_template_edit_font).performClick();
        editor.findViewById(R.id.activity_template_edit_color).performClick();
        save(editor, "Mine");
        back(main, editor);
        // 26 starting templates plus the new one; it appears last, at position 26.
        assertEquals(27, grid().getAdapter().getCount());
        assertEquals("Mine", shownName(26));

        // Builds a new MainActivity to show that the count comes back from storage, not from the
        // old screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(27, grid().getAdapter().getCount());
        Template template = Template.loadTemplate(context, 27);
        TemplateLabel label = template.labels.get(0);
        // With child 2 unchecked, the first two stored labels are Name and Company.
        assertEquals(Arrays.asList("Name", "Company"), Arrays.asList(label.name, template.labels.get(1).name));
        assertEquals(Arrays.asList(110, 230, 1, 2), Arrays.asList(label.x, label.y, label.textFont, label.textColor));
        assertEquals(640, template.qrcode.x);
    }

    @Test
    public void editTemplateAndCheckItsName() {
        TemplateEditActivity editor = open(0);
        // Moves the item at (100, 200) 10 left; template 1's first label is then stored at x 20.
        drag(editor, 100, 200, -10, 0);
        // An empty name is refused with a toast, and the editor stays open for the next save.
        save(editor, "");
        assertEquals(context.getString(R.string.tips_content_empty), ShadowToast.getTextOfLatestToast());
        save(editor, "First");
        back(main, editor);
        assertEquals("First", shownName(0));
        // Grid position 0 is template id 1.
        assertEquals(20, Template.loadTemplate(context, 1).labels.get(0).x);

        editor = open(1);
        save(editor, "First");
        // A name already used by another template is refused, and the editor does not finish.
        assertEquals(context.getString(R.string.tips_template_name_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        editor = open(0);
        save(editor, "First");
        // Saving position 0 under its own name succeeds, so the name check does not count the
        // template itself.
        assertTrue(editor.isFinishing());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void ownPicture(TemplateEditActivity editor) throws Exception {
        File picture = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The chosen picture is a file of 64 zero bytes in the cache directory.
            out.write(new byte[64]);
        }
        editor.findViewById(R.id.activity_template_edit_own_picture).performClick();
        Intent get = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // Answers the GET_CONTENT request with the file's Uri, as a picker app would.
        shadowOf(editor).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The deleted column of a stored background, null without its row. */
    private Integer deleted(long id) {
        try (Cursor cursor = context.getContentResolver().query(UriFactory.buildUri("template_background", id), null, null, null, null)) {
            // Reads column index 2 of the row; an empty cursor gives null, meaning the row is
            // gone.
            return cursor.moveToFirst() ? cursor.getInt(2) : null;
        }
    }

    @Test
    public void changeAndDeleteBackgrounds() throws Exception {
        TemplateEditActivity editor = open(0);
        LinearLayout strip = editor.findViewById(R.id.activity_template_edit_backgrounds);
        // Template 1's editor lists 26 backgrounds; a chosen own picture adds a 27th, saved as
        // bg/bg27.jpg.
        assertEquals(26, strip.getChildCount());
        strip.getChildAt(1).performClick();
        ownPicture(editor);
        assertEquals(27, strip.getChildCount());
        File file27 = new File(context.getFilesDir(), "bg/bg27.jpg");
        assertTrue(file27.exists());
        save(editor, "Own");
        back(main, editor);
        Template template = Template.loadTemplate(context, 1);
        // Template 1 is stored with background 27 and background type 2.
        assertEquals(Arrays.asList(27L, 2), Arrays.asList(template.backgroundId, template.backgroundType));

        editor = open(0);
        strip = editor.findViewById(R.id.activity_template_edit_backgrounds);
        // A second own picture becomes background 28, so the strip holds 28 entries and index 26
        // is background 27.
        ownPicture(editor);
        strip.getChildAt(26).performLongClick();
        confirm();
        // Deleting background 27, which template 1 was saved with, keeps its row with deleted 1
        // and keeps its file.
        assertEquals(1, (int) deleted(27));
        assertTrue(file27.exists());
        // Index 26 is now background 28. Deleting it, since no saved template uses it, removes
        // both its row and its file and leaves 26 entries.
        strip.getChildAt(26).performLongClick();
        confirm();
        assertNull(deleted(28));
        assertFalse(new File(context.getFilesDir(), "bg/bg28.jpg").exists());
        assertEquals(26, strip.getChildCount());
    }

    @Test
    public void pickTemplatesOnSingleSyncTab() {
        int[] slots = {R.id.fragment_sync_template_a, R.id.fragment_sync_template_b};
        for (int slot : slots) {
            // Each slot click gets its own clock step.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            main.findViewById(slot).performClick();
            TemplateListActivity list = next(main, TemplateListActivity.class);
            GridView grid = list.findViewById(R.id.activity_template_list_grid);
            assertEquals(26, grid.getAdapter().getCount());
            View item = grid.getAdapter().getView(2, null, grid);
            assertNotNull(((ImageView) item.findViewById(R.id.item_template_list_thumbnail)).getDrawable());
            // Slot A picks position 2 and slot B picks position 4; the stored ids 3 and 5 are the
            // positions plus one.
            grid.performItemClick(item, slot == slots[0] ? 2 : 4, 0);
            back(main, list);
            assertNotNull(((ImageView) main.findViewById(slot)).getDrawable());
        }
        assertEquals(3, SpUtils.getSingleTemplateA(main));
        assertEquals(5, SpUtils.getSingleTemplateB(main));
    }

    @Test
    public void dragKeepsTheSelectionInside() {
        Template template = new Template();
        template.type = 2;
        // The label starts at 100, 100 and is 200 by 80 in the template's 800 x 480 area.
        template.labels = new ArrayList<>(Arrays.asList(new TemplateLabel(0, "label_name", 3, 1, 0, 0, 100, 100, 200, 80)));
        template.qrcode = new TemplateQrcode();
        template.qrcode.x = 600;
        template.qrcode.y = 300;
        template.qrcode.width = template.qrcode.height = 150;
        Activity editor = Robolectric.buildActivity(TemplateEditActivity.class,
                new Intent(context, TemplateEditActivity.class).putExtra("template", template)).setup().get();
        // Drags the label far past the left and bottom edges; it stops at x 0 and y 400, which is
        // 480 − 80.
        drag(editor, 150, 120, -500, 900);
        // Drags the QR code, 150 square at 600, 300, past the right and top edges; it stops at x
        // 650, which is 800 − 150, and y 0.
        drag(editor, 700, 400, 500, -900);
        save(editor, "Dragged");
        // The editor was given no stored template, so the save creates template 27.
        template = Template.loadTemplate(context, 27);
        assertEquals(Arrays.asList(0, 400), Arrays.asList(template.labels.get(0).x, template.labels.get(0).y));
        assertEquals(Arrays.asList(650, 0), Arrays.asList(template.qrcode.x, template.qrcode.y));
    }

    @Test
    public void previewEditsTextsAndSavesNothing() {
        Template template = Template.loadTemplate(context, 1);
        for (TemplateLabel label : template.labels) {
            // Every label is set to take an alias before the editor opens.
            label.hasAlias = true;
        }
        Activity editor = Robolectric.buildActivity(TemplateEditActivity.class,
                new Intent(context, TemplateEditActivity.class).setAction("Action.template.Preview.Edit")
                        .putExtra("template", template).putExtra("position", 3).putExtra("which", 1)).setup().get();
        // In this mode the name field is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.activity_template_edit_name).getVisibility());
        // A zero-length drag at (100, 200) selects what lies there; the result shows that the
        // first label took the text.
        drag(editor, 100, 200, 0, 0);
        ((EditText) editor.findViewById(R.id.activity_template_edit_text)).setText("Ann");
        editor.findViewById(R.id.activity_template_edit_save).performClick();

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(3, result.getIntExtra("position", -1));
        assertEquals(1, result.getIntExtra("which", -1));
        // The typed text comes back as the alias of the first label in the returned template.
        assertEquals("Ann", ((Template) result.getParcelableExtra("template")).labels.get(0).alias);
        // Nothing is stored: template 1's name stays empty and no template 27 appears.
        assertEquals("", Template.loadTemplate(context, 1).name);
        assertNull(Template.loadTemplate(context, 27));
    }

    @Test
    public void groupLabelsPutBestMatchesFirst() {
        ArrayList<GroupLabel> labels = new ArrayList<>(Arrays.asList(
                new GroupLabel("Meeting topic 1"), new GroupLabel("Meeting topic 2"), new GroupLabel("Name")));
        Activity list = Robolectric.buildActivity(TemplateListActivity.class, new Intent(context, TemplateListActivity.class)
                .setAction("Action.PICK").putParcelableArrayListExtra("group_label_list", labels)).setup().get();
        GridView grid = list.findViewById(R.id.activity_template_list_grid);
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = ((Template) grid.getAdapter().getItem(i)).id;
        }
        // With these three labels, the first three entries shown are templates 25, 26 and then 1.
        assertEquals("[25, 26, 1]", Arrays.toString(ids));
    }
}
