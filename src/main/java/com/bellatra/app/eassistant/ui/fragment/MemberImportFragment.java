/*
 * Lets the user get a header-only spreadsheet template for the current group and import the
 * group's members from a spreadsheet they pick. The example button writes an .xls whose first row
 * holds the group's front label aliases, then its back label aliases, and offers to share it
 * through a FileProvider URI. The pick button opens a document picker. The chosen file's resolved
 * path is checked for a spreadsheet extension, and the URI is then handed to MemberImportTask.
 * That task runs the import off the UI thread. It checks the first sheet's header against the same
 * label order, deletes the group's existing members and saves one member per data row. It reports
 * a positive count to mEditListener. setGroup must be called before either button is used, since
 * both paths dereference mGroup.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.entity.MemberLabel;
import com.bellatra.app.eassistant.listener.EditListener;
import com.bellatra.app.eassistant.utils.FileUtils;
import com.bellatra.app.eassistant.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class MemberImportFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MemberImport";

    /**
     * Request code for the document picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_CODE_PICK_EXCEL_FILE = 0;

    private EditListener mEditListener;

    private AlertDialog mSampleDialog;

    private AlertDialog mPermissionDeniedDialog;

    /**
     * Its labels set the column order of both the template and the import, and the import
     * overwrites its numberOfMembers.
     */
    private Group mGroup;

    public void setEditListener(EditListener editListener) {
        mEditListener = editListener;
    }

    public void setGroup(Group group) {
        mGroup = group;
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_member_import, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // 获取示例excel文件
        view.findViewById(R.id.fragment_member_import_example).setOnClickListener(this);

        // 选择excel文件导入
        view.findViewById(R.id.fragment_member_import_pick).setOnClickListener(this);
    }

    /**
     * On Android 13 and above this asks for READ_MEDIA_IMAGES if it is missing. Below that it asks
     * for WRITE_EXTERNAL_STORAGE, but when the system says a rationale should be shown it opens
     * the exit dialog instead of asking again. Both requests use request code 0, and
     * onRequestPermissionsResult does not look at the code.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 0);
            }
        } else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single permission each request asks
        // for; an empty result array shows nothing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showPermissionDeniedDialog();
        }
    }

    private void showPermissionDeniedDialog() {
        // An already built dialog is reused; the dismiss listener clears the field so the next
        // call builds a new one. Its only button finishes the host activity.
        if (mPermissionDeniedDialog == null) {
            mPermissionDeniedDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tips)
                    .setMessage(R.string.permission_denied_tips)
                    .setPositiveButton(R.string.exit, (dialog, which) ->
                            getActivity().finish())
                    .setOnDismissListener(dialog ->
                            mPermissionDeniedDialog = null)
                    .create();
        }

        mPermissionDeniedDialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fragment_member_import_example) {
            File result = createSampleExcel();
            // createSampleExcel returns null when writing fails, and then no dialog is shown.
            if (result != null) {
                showSampleDialog(result);
            }
        } else if (id == R.id.fragment_member_import_pick) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is accepted here; the file is filtered afterwards by its path in
            // onActivityResult.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, REQUEST_CODE_PICK_EXCEL_FILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_EXCEL_FILE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                // The URI is turned into a file path only to test the extension; the import itself
                // reads through the URI.
                String realPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        FileUtils.getPathOnAndroidQ(getActivity(), uri) : FileUtils.getPath(getActivity(), uri);
                if (!FileUtils.isExcelFile(realPath)) {
                    showToast(R.string.tips_invalid_excel_file);
                    return;
                }
                importMember(uri);
            }
        }
    }

    private void showSampleDialog(File file) {
        // Because the builder captures file, a dialog that is still open when this is called again
        // shows and sends the file it was first built with.
        if (mSampleDialog == null) {
            Activity activity = getActivity();
            mSampleDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_template_obtained_successfully)
                    .setMessage(getString(R.string.format_sample_path, file.getAbsolutePath()))
                    .setPositiveButton(R.string.send, (dialog, which) -> {
                        // FileProvider.getUriForFile throws unless a provider with this authority
                        // is declared and set up to cover the public Documents directory.
                        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The read grant lets the receiving app open the content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.setDataAndType(fileUri, "application/vnd.ms-excel");
                        startActivity(intent);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {

                    })
                    .setOnDismissListener(dialog -> mSampleDialog = null)
                    .create();
        }

        mSampleDialog.show();
    }

    @SuppressLint("SimpleDateFormat")
    private File createSampleExcel() {
        // The template goes into the public Documents directory. The result of mkdirs is ignored,
        // so a failure to create the directory only shows up as an IOException when the file is
        // created.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        file.mkdirs();
        // hh is the 12-hour clock with no AM/PM marker, so an hour of 14 is written as 02, the
        // same as a file made at 02 with the same minutes and seconds.
        DateFormat format = new SimpleDateFormat("yyMMdd_hhmmss");
        String fileName = String.format(Locale.getDefault(), "eAssistant_sample_%s.xls", format.format(new Date()));
        file = new File(file, fileName);

        // 创建excel
        Workbook workbook = new HSSFWorkbook();
        try {
            // 创建sheet页
            Sheet sheet = workbook.createSheet("sample");
            // 创建表头
            Row row = sheet.createRow(0);
            // Front labels come before back labels, the same order onPreExecute uses for
            // labelList, so template columns line up with the header check.
            ArrayList<GroupLabel> labelsList = new ArrayList<GroupLabel>();
            if (mGroup.frontLabels != null) {
                labelsList.addAll(mGroup.frontLabels);
            }
            if (mGroup.backLabels != null) {
                labelsList.addAll(mGroup.backLabels);
            }
            for (int i = 0; i < labelsList.size(); i++) {
                GroupLabel label = labelsList.get(i);
                Cell cell = row.createCell(i);
                // isLabelMatch compares the header cell to this alias with equals, so a header
                // that is edited even in case fails the import.
                cell.setCellValue(label.alias);
            }

            // deleteOnExit only registers the file for deletion at normal JVM exit. createNewFile
            // returns false for an existing file, which is ignored, and the stream then overwrites
            // it.
            file.deleteOnExit();
            file.createNewFile();
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                workbook.write(out);
            }
            workbook.close();

            return file;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after an IOException has been caught and logged.
        return null;
    }

    private void importMember(Uri uri) {
        MemberImportTask importTask = new MemberImportTask();
        importTask.execute(uri);
    }

    /**
     * onPreExecute runs on the UI thread, takes a snapshot of the labels and shows a dialog with a
     * cancel button. doInBackground returns -1 for a header mismatch, or otherwise the number of
     * members saved. onPostExecute or onCancelled then applies that count to mGroup. As an inner
     * class it reads mGroup and the fragment's getContext() from the background thread.
     */
    private class MemberImportTask extends AsyncTask<Uri, Integer, Integer> {
        /**
         * The index of each label in this list is the column read for it in every row.
         */
        final List<GroupLabel> labelList = new ArrayList<>();
        private long when;
        private AlertDialog mAlertDialog;

        @Override
        protected Integer doInBackground(Uri... uris) {
            int count = 0;
            ContentResolver resolver = getContext().getContentResolver();
            Workbook workbook = null;
            Sheet sheet;
            // Either caught exception is only logged before count is returned. An unreadable file
            // therefore yields 0 and the failure toast, while a failure after clearGroupMember
            // leaves the old members already deleted.
            try (InputStream stream = getContext().getContentResolver().openInputStream(uris[0])) {
                workbook = WorkbookFactory.create(stream);
                sheet = workbook.getSheetAt(0);
                // -1 is returned before anything is deleted, so a mismatched header leaves the
                // group as it was.
                if (!isLabelMatch(sheet)) {
                    return -1;
                }
                clearGroupMember();
                // getPhysicalNumberOfRows counts only rows that exist. With rows 0, 1, 2 and 5
                // present, rows is 4, j runs 1 to 3, and the import stops at j = 3 because that
                // row is null.
                int rows = sheet.getPhysicalNumberOfRows();
                Log.d(TAG, "check row count: " + rows);
                for (int j = 1; j < rows; j++) {
                    Row row = sheet.getRow(j);
                    // Cancellation and the member cap are checked before each row. cancel(false)
                    // only sets a flag, so a row that is being saved still finishes.
                    if (isCancelled() || count >= Utils.GROUP_MEMBER_NUMBER_MAX) {
                        break;
                    }
                    if (row != null) {
                        Member member = new Member(mGroup.id);
                        List<MemberLabel> memberLabelList = new ArrayList<>();
                        boolean done = true;
                        Log.d(TAG, "read row: " + j);
                        for (int k = 0; k < labelList.size(); k++) {
                            GroupLabel groupLabel = labelList.get(k);
                            MemberLabel memberLabel = new MemberLabel(groupLabel.id);
                            // Each label gets a MemberLabel even when its cell is empty, so a
                            // saved member has one label entry per group label.
                            memberLabel.side = groupLabel.side;

                            Cell cell = row.getCell(k);
                            if (cell != null) {
                                // Forcing the string type lets getStringCellValue read a numeric
                                // cell, which would otherwise throw.
                                cell.setCellType(CellType.STRING);
                                String value = cell.getStringCellValue();
                                if (!TextUtils.isEmpty(value)) {
                                    memberLabel.value = value;
                                    done = false;
                                    Log.d(TAG, "read cell: " + k + " " + value);
                                }
                            }
                            memberLabelList.add(memberLabel);
                        }
                        // A row whose cells are all empty ends the import, as a missing row does,
                        // so the data must run without gaps from row 1.
                        if (!done) {
                            // The labels are saved after the member and copy member.id as read
                            // after that save.
                            member.save(resolver);
                            for (MemberLabel memberLabel : memberLabelList) {
                                memberLabel.memberId = member.id;
                                memberLabel.save(resolver);
                            }
                            count++;
                        } else {
                            Log.d(TAG, "read empty row, finish import");
                            break;
                        }
                    } else {
                        Log.d(TAG, "read null row, finish import");
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvalidFormatException e) {
                e.printStackTrace();
            } finally {
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return count;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mGroup.frontLabels != null) {
                labelList.addAll(mGroup.frontLabels);
            }
            if (mGroup.backLabels != null) {
                labelList.addAll(mGroup.backLabels);
            }

            when = System.currentTimeMillis();
            // The positive button is labelled cancel and calls cancel(false) without interrupting
            // the thread. Outside touches are ignored, but the back key can still dismiss the
            // dialog, and that does not cancel the task.
            mAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.tips)
                    .setMessage(R.string.dialog_save_member_content)
                    .setPositiveButton(R.string.cancel, (dialog, which) ->
                            cancel(false))
                    .setOnDismissListener(dialog ->
                            mAlertDialog = null)
                    .create();
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();
        }

        /**
         * After cancel(), the framework calls this instead of onPostExecute, with whatever
         * doInBackground returned.
         */
        @Override
        protected void onCancelled(Integer count) {
            super.onCancelled(count);
            Log.d(TAG, "cancel import");
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            // Rows saved before the cancel have replaced the old members.
            if (count != null && count > 0) {
                mGroup.numberOfMembers = count;
                mEditListener.onImportDone();
            }
        }

        @Override
        protected void onPostExecute(Integer count) {
            // -1 means the header did not match. 0 means no row was saved. Both show the format
            // failure toast, and only a positive count is taken as the member count and notifies
            // mEditListener.
            super.onPostExecute(count);
            // Logs the time in milliseconds since onPreExecute along with the result.
            Log.d(TAG, "on post execute: " + (System.currentTimeMillis() - when) + " " + count);
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            if (count != null) {
                if(count>0){
                    mGroup.numberOfMembers = count;
                    showToast(getString(R.string.multi_add_success_toast, count));
                    mEditListener.onImportDone();
                }else{
                    showToast(R.string.multi_add_failure_file_format_incorrect);
                }
            }
        }

        private boolean isLabelMatch(Sheet sheet) {
            // An empty sheet fails at once. Otherwise the header needs at least as many physical
            // cells as there are labels, and each leading cell must equal its label alias. Extra
            // columns are allowed and the row loop never reads them.
            int rowsCount = sheet.getPhysicalNumberOfRows();
            if (rowsCount <= 0) {
                Log.e(TAG, "SaveMemberFile Failure rowsCount : " + rowsCount);
                return false;
            }
            Row row = sheet.getRow(0);
            // A missing header row counts as zero cells and fails whenever there is any label.
            // With an empty label list every non-empty sheet passes, and the row loop then stops
            // at its first row because no cell is read.
            int cellCount = row == null ? 0 : row.getPhysicalNumberOfCells();
            if (cellCount < labelList.size()) {
                Log.w(TAG, "excel title it too few");
                return false;
            }
            // The count check alone is not enough. With three labels and header cells only at
            // columns 0, 1 and 3, the physical count is 3 and passes, but getCell(2) is null and
            // the match fails.
            for (int i = 0; i < labelList.size(); i++) {
                GroupLabel label = labelList.get(i);
                // A missing cell fails the match; a number is read as text, as in the rows.
                Cell cell = row.getCell(i);
                if (cell == null) {
                    return false;
                }
                cell.setCellType(CellType.STRING);
                if (!label.alias.equals(cell.getStringCellValue())) {
                    return false;
                }
            }
            return true;
        }

        private void clearGroupMember() {
            // Members are collected and the cursor closed before any delete runs, so no delete
            // happens while the cursor is open; numberOfMembers ends at 0 whatever it held before.
            List<Member> members = new ArrayList<>();
            // group_id is bound as a selection argument; a null cursor counts as no members.
            Cursor cursor = getContext().getContentResolver().query(UriFactory.buildUri("member"), null, "group_id=?",
                    new String[]{String.valueOf(mGroup.id)}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    members.add(new Member(cursor));
                }
                cursor.close();
            }
            for (Member member : members) {
                member.delete(getContext().getContentResolver());
                mGroup.numberOfMembers--;
            }
            mGroup.numberOfMembers = 0;
        }
    }
}
