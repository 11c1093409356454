/*
 * Maps content URIs to SQLite operations on the tables that DBHelper opens. The static matcher
 * sorts each URI into a whole table, one row by id, or the background usage count, and table()
 * rejects any other URI and takes the table name from the first path segment. For a row URI,
 * rowSelection and rowArgs put the row's id in front of the caller's selection and arguments, and
 * query, update and delete all take that same step. Queries on template run a raw join instead of
 * the plain table query.
 */
package com.bellatra.app.eassistant.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.bellatra.app.eassistant.db.utils.UriFactory;

/**
 * Serves the tables of {@link DBHelper}. "table" and "table/#" address a table and one of its rows
 * by id, with these exceptions: "template" rows carry their background's type (the column order
 * Template(Cursor) reads), "template_qrcode/#" is the QR code of template #, and
 * "template_background/usage/#" counts the templates that use background #.
 */
public class DataProvider extends ContentProvider {
    private static final String DATABASE_NAME = "eassistant.db";
    private static final int DATABASE_VERSION = 3;

    private static final int TABLE = 1;
    private static final int ROW = 2;
    private static final int BACKGROUND_USAGE = 3;

    private static final String[] TABLES = {"group_", "group_label", "member", "member_label", "template",
            "template_label", "label_def", "template_background", "template_qrcode", "device_group",
            "link_device_group", "device"};

    /**
     * Wrapped in an outer SELECT so a caller's selection and sort order can name the joined
     * columns, background_type included, without table prefixes; the LEFT JOIN keeps templates
     * with no matching background row, whose background_type is then null.
     */
    private static final String TEMPLATE_QUERY = "SELECT * FROM (SELECT t.id, t.background_id, b.type AS background_type,"
            + " t.name, t.type, t.label_count FROM template t LEFT JOIN template_background b ON b.id = t.background_id)";

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A usage URI has three segments, so it never collides with the two-segment
        // "template_background/#" row pattern added in the loop.
        sMatcher.addURI(UriFactory.AUTHORITY, "template_background/usage/#", BACKGROUND_USAGE);
        for (String table : TABLES) {
            sMatcher.addURI(UriFactory.AUTHORITY, table, TABLE);
            sMatcher.addURI(UriFactory.AUTHORITY, table + "/#", ROW);
        }
    }

    private DBHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DBHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return true;
    }

    /**
     * Closes the database, for tests that open the provider again.
     */
    public void shutdown() {
        mHelper.close();
    }

    /**
     * Throws IllegalArgumentException for any URI the matcher does not know; for known ones it
     * returns the first path segment, e.g. "group_label" for both ".../group_label" and
     * ".../group_label/12", and "template_background" for the usage URI.
     */
    private static String table(Uri uri) {
        if (sMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return uri.getPathSegments().get(0);
    }

    /**
     * The selection of a row uri: its id, or for "template_qrcode/#" its template id.
     */
    private static String rowSelection(String table, String selection) {
        String column = "template_qrcode".equals(table) ? "template_id=?" : "id=?";
        // The caller's selection is put in parentheses so an OR inside it cannot widen the match
        // beyond the id, e.g. "member/7" with "a=? OR b=?" becomes "id=? AND (a=? OR b=?)".
        return TextUtils.isEmpty(selection) ? column : column + " AND (" + selection + ")";
    }

    private static String[] rowArgs(Uri uri, String[] selectionArgs) {
        // The id goes first because its placeholder comes first in rowSelection; e.g. "member/7"
        // with ["x"] gives ["7", "x"].
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int match = sMatcher.match(uri);
        String table = table(uri);
        if (match == BACKGROUND_USAGE) {
            // The count ignores projection, selection and sort order.
            return db.rawQuery("SELECT count(*) FROM template WHERE background_id=?", new String[]{uri.getLastPathSegment()});
        }
        if (match == ROW) {
            selection = rowSelection(table, selection);
            selectionArgs = rowArgs(uri, selectionArgs);
        }
        if ("template".equals(table)) {
            // For template the projection is ignored and columns come in the subquery's order;
            // with no sortOrder the rows are sorted by id.
            String sql = TEMPLATE_QUERY + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                    + " ORDER BY " + (TextUtils.isEmpty(sortOrder) ? "id" : sortOrder);
            return db.rawQuery(sql, selectionArgs);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row given with a stored id replaces that row (TemplateBackground.save inserts again after
     * marking a background deleted).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE drops a row that clashes on a unique key and stores the new values in
        // its place; a failed insert yields -1, returned as a null URI.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (sMatcher.match(uri) == ROW) {
            selection = rowSelection(table, selection);
            selectionArgs = rowArgs(uri, selectionArgs);
        }
        return mHelper.getWritableDatabase().delete(table, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (sMatcher.match(uri) == ROW) {
            selection = rowSelection(table, selection);
            selectionArgs = rowArgs(uri, selectionArgs);
        }
        return mHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
    }
}
