/*
 * Robolectric tests of saving and loading templates and backgrounds through the content provider.
 * customTemplate stores a template with one label and a QR code, and the save fills in their ids.
 * The tests load it back and compare fields. They also check that a second save updates rows
 * instead of adding them. The last test checks that deleting a background depends on whether a
 * template still uses it.
 */
package com.bellatra.app.eassistant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateBackground;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.entity.TemplateQrcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * After save, template.id, the label's id and qrcode.id hold the stored ids that the tests
     * compare against.
     */
    private Template customTemplate(long backgroundId) {
        Template template = new Template();
        template.type = 2;
        template.name = "Custom";
        template.backgroundId = backgroundId;
        template.labels = new ArrayList<>();
        // Stored with the key "label_company"; the first test expects it to load with the name
        // "Company".
        template.labels.add(new TemplateLabel(0, "label_company", 1, 2, 3, 1, 20, 30, 300, 60));
        template.qrcode = new TemplateQrcode();
        template.qrcode.text = "https://example.org";
        template.qrcode.x = 640;
        template.save(resolver);
        return template;
    }

    /**
     * Counts rows with this id: 0 after a real removal, 1 while the row remains.
     */
    private int backgroundRows(long id) {
        Cursor cursor = resolver.query(UriFactory.buildUri("template_background"), null, "id=?",
                new String[]{String.valueOf(id)}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void templateRowsCarryTheirBackgroundTypeAndQrcodeByTemplateId() {
        // A background of type 2; the loaded template reports this value as backgroundType.
        TemplateBackground own = new TemplateBackground(2);
        own.save(resolver);
        Template saved = customTemplate(own.id);

        Template loaded = Template.loadTemplate(context, saved.id);
        assertEquals(saved.id, loaded.id);
        assertEquals(own.id, loaded.backgroundId);
        assertEquals(2, loaded.backgroundType);
        assertEquals("Custom", loaded.name);
        assertEquals(2, loaded.type);
        assertEquals("Company", loaded.labels.get(0).name);
        assertEquals(saved.qrcode.id, loaded.qrcode.id);
        assertEquals("https://example.org", loaded.qrcode.text);
        // A built-in template has a stored (type 1) background and no QR code.
        Template builtIn = Template.loadTemplate(context, 1);
        assertEquals(1, builtIn.backgroundType);
        assertEquals(null, builtIn.qrcode);
    }

    @Test
    public void saveInsertsThenUpdatesTheSameRows() {
        Template template = customTemplate(1);
        // Kept to prove the second save reuses the label's row rather than inserting a new one.
        long labelId = template.labels.get(0).id;
        template.name = "Renamed";
        template.labels.get(0).x = 99;
        template.save(resolver);

        Template loaded = Template.loadTemplate(context, template.id);
        assertEquals("Renamed", loaded.name);
        assertEquals(1, loaded.labels.size());
        assertEquals(labelId, loaded.labels.get(0).id);
        assertEquals(99, loaded.labels.get(0).x);
        // 26 built-in templates plus this one: the second save added no template row.
        assertEquals(27, resolver.query(UriFactory.buildUri("template"), null, null, null, null).getCount());
    }

    @Test
    public void backgroundInUseIsMarkedDeletedAndUnusedOneIsRemoved() {
        TemplateBackground used = new TemplateBackground(2);
        used.save(resolver);
        customTemplate(used.id);
        TemplateBackground unused = new TemplateBackground(2);
        unused.save(resolver);

        // A background still used by a template is not removed, so delete returns false and only
        // flags it.
        assertFalse(used.delete(resolver, false));
        // Re-inserting the stored id replaced the row instead of adding one.
        assertEquals(1, backgroundRows(used.id));
        Cursor cursor = resolver.query(UriFactory.buildUri("template_background"), null, "id=?",
                new String[]{String.valueOf(used.id)}, null);
        cursor.moveToFirst();
        assertTrue(new TemplateBackground(cursor).deleted);
        cursor.close();

        // Nothing uses this background, so delete returns true and its row is gone.
        assertTrue(unused.delete(resolver, false));
        assertEquals(0, backgroundRows(unused.id));
    }
}
