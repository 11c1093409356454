/*
 * Robolectric tests of importing group members from a spreadsheet picked on the member edit
 * screen's import tab, and of writing and sharing the sample sheet. setUp seeds a group and adds
 * one member with no values, so a test can tell whether an import replaced the members or left
 * them alone. file writes .xls or .xlsx workbooks to the cache folder, and pick hands one back
 * through the activity-result path that a document picker would use. names then reads the group's
 * members back in id order as their first front values. AsyncTask work runs inline, so each import
 * has finished by the time the assertions run.
 */
package com.bellatra.app.eassistant.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.ui.activity.MemberEditActivity;
import com.bellatra.app.eassistant.ui.activity.MemberListActivity;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MemberImportTest extends GroupScreens {
    /**
     * The header an import accepts, in exactly this order; wrongHeaderLeavesMembers shows that
     * swapped columns are refused.
     */
    private static final String[] HEADER = {"Name", "Company", "Topic"};
    private Activity app;
    private Group group;

    @Before
    public void setUp() {
        // Every AsyncTask's background work runs on the calling thread, so the import that a
        // picked file starts has completed inside pick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = Robolectric.buildActivity(Activity.class).get();
        group = seed(app);
        // The member has no label values, so names() reports it as "null;"; the failure tests use
        // that string to show the members were left untouched.
        new Member(group.id).save(app.getContentResolver()); // an import replaces it
    }

    /** Writes rows (null: no row) to a workbook named name in the cache folder. */
    private File file(String name, String[]... rows) throws Exception {
        // The file name picks the format: a name ending in .xlsx gives an XSSF workbook, and any
        // other name gives HSSF.
        Workbook workbook = name.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        for (int i = 0; i < rows.length; i++) {
            // A null entry creates no row at index i, and later rows keep their index; in
            // importReplacesMembersUpToTheFirstEmptyRow this leaves row 4 missing, before Eve at
            // row 5.
            if (rows[i] != null) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    // Strings made only of digits are stored as numeric cells, so "7" in a header
                    // is a number, not text; "" does not match the pattern, so it becomes an empty
                    // text cell.
                    if (rows[i][j].matches("\\d+")) {
                        row.createCell(j).setCellValue(Double.parseDouble(rows[i][j]));
                    } else {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
        }
        File file = new File(app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    /** Picks file on the import tab, as the document picker would hand it back. */
    private static void pick(MemberEditActivity screen, File file) {
        // The pick button must start a GET_CONTENT request for a result; the test checks that,
        // then answers it with the file's URI.
        screen.findViewById(R.id.fragment_member_import_pick).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Runs what the import posted to the main thread, such as its toast and finish, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        // Ordering by id gives the members in the order they were inserted, which is the sheet's
        // row order.
        Cursor cursor = app.getContentResolver().query(UriFactory.buildUri("member"), null, "group_id=?",
                new String[]{String.valueOf(group.id)}, "id");
        while (cursor.moveToNext()) {
            Member member = new Member(cursor);
            // frontLabels is only filled by loadLabels; a member with no stored name gives a null
            // value, and StringBuilder appends that as "null".
            member.loadLabels(app);
            names.append(member.frontLabels.get(0).value).append(';');
        }
        cursor.close();
        return names.toString();
    }

    /**
     * Reaches the edit screen as a user would, through the add menu of the member list.
     */
    private MemberEditActivity fromStart() {
        MemberListActivity list = members();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        return follow(list, MemberEditActivity.class);
    }

    @Test
    public void makesAndSharesTheSample() throws Exception {
        // as on a phone, the public folders lie in the external storage (Robolectric keeps them apart)
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // With the storage root set to the parent of Documents, the sample is written to the same
        // folder that listFiles reads below.
        ShadowEnvironment.setExternalStorageDirectory(documents.getParentFile().toPath());
        MemberEditActivity screen = fromStart();
        screen.findViewById(R.id.fragment_member_import_example).performClick();
        File[] files = documents.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".xls"));
        Row header = WorkbookFactory.create(files[0]).getSheetAt(0).getRow(0);
        assertEquals(3, header.getPhysicalNumberOfCells());
        // The header cells print as their text, so this compares them with HEADER joined by
        // spaces.
        assertEquals("Name Company Topic", header.getCell(0) + " " + header.getCell(1) + " " + header.getCell(2));
        // Accepting the dialog that follows the sample's creation shares the file.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a FileProvider content URI under the "documents" root, followed by
        // the sample's file name.
        assertEquals("content://com.bellatra.app.eassistant.fileprovider/documents/" + files[0].getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void importReplacesMembersUpToTheFirstEmptyRow() throws Exception {
        MemberEditActivity screen = fromStart();
        // Rows are: header, Ann/Acme, Bob, a row with only a Topic, a missing row, then Eve.
        // Reading stops at the missing row, so Eve is dropped, and the blank-name row still counts
        // as a third member.
        pick(screen, file("team.xls", HEADER, new String[]{"Ann", "Acme"}, new String[]{"Bob"},
                new String[]{"", "", "Q3"}, null, new String[]{"Eve"}));
        // The seeded blank member is gone, and the third imported member has no Name value, hence
        // "null".
        assertEquals("Ann;Bob;null;", names());
        assertEquals(screen.getString(R.string.multi_add_success_toast, 3), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The finished screen returns the group with its new count of 3.
        assertEquals(3, ((Group) shadowOf(screen).getResultIntent().getParcelableExtra("group")).numberOfMembers);
    }

    @Test
    public void wrongHeaderLeavesMembers() throws Exception {
        // A header with Topic and Company swapped is refused with the wrong-format toast, and no
        // member is added or removed.
        pick(memberScreen(group, 0), file("team.xls", new String[]{"Name", "Topic", "Company"}, new String[]{"Ann"}));
        assertEquals("null;", names());
        assertEquals(app.getString(R.string.multi_add_failure_file_format_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, group.numberOfMembers); // the screen's count is kept
        // a number in the header, no header row
        pick(memberScreen(group, 0), file("a.xls", new String[]{"Name", "7", "Topic"}, new String[]{"Ann"}));
        // A null first row means the sheet has no header at all.
        pick(memberScreen(group, 0), file("b.xls", null, new String[]{"Ann"}));
        // Neither the numeric header cell nor the missing header changed the members.
        assertEquals("null;", names());
    }

    @Test
    public void textFileIsRefused() throws Exception {
        File text = new File(app.getCacheDir(), "team.txt");
        // The text file carries a valid header as CSV, yet it is refused as not being a
        // spreadsheet, with a different toast from the wrong-header case.
        Files.write(text.toPath(), "Name,Company,Topic\nAnn".getBytes());
        pick(memberScreen(group, 0), text);
        assertEquals(app.getString(R.string.tips_invalid_excel_file), ShadowToast.getTextOfLatestToast());
        assertEquals("null;", names());
    }

    @Test
    public void xlsxImportsAndAtMostHundred() throws Exception {
        // Row 0 is the header and rows 1 to 105 are M1 to M105, so 105 members are offered; only
        // the first 100 are kept, in order.
        String[][] rows = new String[106][];
        rows[0] = HEADER;
        for (int i = 1; i < rows.length; i++) {
            rows[i] = new String[]{"M" + i};
        }
        pick(memberScreen(group, 0), file("team.xlsx", rows));
        assertEquals(100, names().split(";").length);
        assertTrue(names().startsWith("M1;M2;"));
    }
}
