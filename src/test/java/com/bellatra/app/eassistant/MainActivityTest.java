/*
 * Robolectric tests of the main screen's template tab against the app's content provider. They
 * cover the tab titles, the seeded row counts, grid items and thumbnails, a thumbnail load that
 * finishes late, and deleting templates. start runs AsyncTask work inline and drains the main
 * looper, so the grid is filled before any assertion. The late-load test queues the loads instead,
 * so it controls when each one runs.
 */
package com.bellatra.app.eassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A query with no projection, selection or order returns every row of the table; the count is
     * read before the cursor closes.
     */
    private static int count(ContentResolver resolver, String table) {
        Cursor cursor = resolver.query(UriFactory.buildUri(table), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static MainActivity start() {
        // Each AsyncTask runs on the calling thread as soon as it is submitted, so loads finish
        // during setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View itemView(GridView grid, int position) {
        // A null convertView makes the adapter build a fresh view, so the test checks adapter
        // output rather than an on-screen child.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void startsOnFourTabsAndShowsBuiltInTemplates() {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.activity_main_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Templates", tabs.getTabAt(0).getText().toString());
        assertEquals("Single sync", tabs.getTabAt(1).getText().toString());
        assertEquals("Group sync", tabs.getTabAt(2).getText().toString());
        assertEquals("Settings", tabs.getTabAt(3).getText().toString());

        ContentResolver resolver = activity.getContentResolver();
        // The app's built-in data as seeded by the provider: 8 label definitions, 26 backgrounds
        // and 26 templates.
        assertEquals(8, count(resolver, "label_def"));
        assertEquals(26, count(resolver, "template_background"));
        assertEquals(26, count(resolver, "template"));

        GridView grid = activity.findViewById(R.id.fragment_template_grid);
        assertEquals(26, grid.getAdapter().getCount());
        View item = itemView(grid, 2);
        // The item at position 2 is named with the tab title plus its 1-based number, so it ends
        // in " 3".
        assertEquals(activity.getString(R.string.tab_template) + " 3",
                ((TextView) item.findViewById(R.id.item_template_list_name)).getText().toString());
        // Runs the thumbnail work this view posted, so its drawable is set before it is read.
        ShadowLooper.idleMainLooper();
        ImageView thumbnail = item.findViewById(R.id.item_template_list_thumbnail);
        String drawn = shadowOf(((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap()).getDescription();
        // The thumbnail holds the background, under the labels loaded for it.
        assertEquals(true, drawn.contains("taken from Rect(0, 0 - 80, 48)"));
        assertEquals(3, ((Template) grid.getAdapter().getItem(2)).labels.size());
    }

    @Test
    public void aLateThumbnailLoadKeepsToItsTemplate() {
        List<Runnable> loads = new ArrayList<>();
        // Loads are collected instead of run, so the test decides their order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.fragment_template_grid);
        // Building the view for position 25 queues its thumbnail load last.
        View row = itemView(grid, 25);
        // The load for position 25 is held back; all the others run now.
        Runnable late = loads.remove(loads.size() - 1);
        loads.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        grid.getAdapter().getView(0, row, grid); // the row now shows template 1, drawn already
        controller.destroy(); // the screen is left before the late load runs
        late.run();
        ShadowLooper.idleMainLooper();
        ImageView thumbnail = row.findViewById(R.id.item_template_list_thumbnail);
        // The late load must not overwrite the row's picture. The row still shows the very Bitmap
        // held by template 1.
        assertSame(((Template) grid.getAdapter().getItem(0)).thumbnail, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void deleteRefusesBuiltInAndRemovesCustomTemplate() {
        MainActivity activity = start();
        Template custom = new Template();
        custom.type = 2;
        custom.name = "Mine";
        custom.backgroundId = 1;
        custom.labels = new ArrayList<>();
        custom.labels.add(new TemplateLabel(0, "label_name", 3, 3, 0, 0, 10, 10, 200, 60));
        custom.save(activity.getContentResolver());
        // Saving alone doesn't refresh the grid. A freshly started activity reloads it: 26
        // built-in plus the custom one makes 27.
        activity.recreate();
        activity = start();
        GridView grid = activity.findViewById(R.id.fragment_template_grid);
        assertEquals(27, grid.getAdapter().getCount());

        // A long click on position 0 reveals that item's options; the delete option is then
        // clicked on a fresh view of the same item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        itemView(grid, 0).findViewById(R.id.item_template_list_option_delete).performClick();
        // Position 0 is built in, so deletion is refused with a toast and the count stays 27.
        assertEquals(activity.getString(R.string.tips_delete_build_in_template), ShadowToast.getTextOfLatestToast());
        assertEquals(27, grid.getAdapter().getCount());

        // The custom template sorts last, at position 26.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 26, 0);
        itemView(grid, 26).findViewById(R.id.item_template_list_option_delete).performClick();
        assertEquals(activity.getString(R.string.tips_delete_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(26, grid.getAdapter().getCount());
        // The custom template is gone from storage, while built-in template 1 still loads.
        assertNull(Template.loadTemplate(activity, custom.id));
        assertNotNull(Template.loadTemplate(activity, 1));
    }
}
