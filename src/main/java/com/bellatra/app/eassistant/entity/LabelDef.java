/*
 * Holds one label definition as read from or written to label_def: the Cursor constructor reads a
 * full row by position and buildContentValues gives the columns to store.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of label_def: a label that a template or a group can be given, with its default layout.
 */
public class LabelDef {
    public long id;
    public String nameResId;
    public int textSize;
    public int textColor;
    public int textFont;
    public int textAlign;
    public boolean checkedByDefault;
    public int x;
    public int y;
    public int width;
    public int height;
    public int side;

    /**
     * Builds a definition with no id, which stays 0 on this object.
     */
    public LabelDef(String nameResId, int textSize, int textColor, int textFont, int textAlign, boolean checkedByDefault,
                    int x, int y, int width, int height, int side) {
        this.nameResId = nameResId;
        this.textSize = textSize;
        this.textColor = textColor;
        this.textFont = textFont;
        this.textAlign = textAlign;
        this.checkedByDefault = checkedByDefault;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.side = side;
    }

    /**
     * Reads columns by position, in the label_def column order.
     */
    public LabelDef(Cursor cursor) {
        // Twelve columns, id first and side last; a projection in another order or with fewer
        // columns shifts or breaks every field after the change.
        int index = 0;
        id = cursor.getLong(index++);
        nameResId = cursor.getString(index++);
        textSize = cursor.getInt(index++);
        textColor = cursor.getInt(index++);
        textFont = cursor.getInt(index++);
        textAlign = cursor.getInt(index++);
        checkedByDefault = cursor.getInt(index++) != 0;
        x = cursor.getInt(index++);
        y = cursor.getInt(index++);
        width = cursor.getInt(index++);
        height = cursor.getInt(index++);
        side = cursor.getInt(index);
    }

    public ContentValues buildContentValues() {
        // id is left out, so these values never carry a row id; checkedByDefault is stored as a
        // boolean, which SQLite keeps as 1 or 0, and the Cursor constructor reads any non-zero
        // value back as true.
        ContentValues values = new ContentValues();
        values.put("name_res_id", nameResId);
        values.put("text_size", textSize);
        values.put("text_color", textColor);
        values.put("text_font", textFont);
        values.put("text_align", textAlign);
        values.put("checked_by_default", checkedByDefault);
        values.put("x", x);
        values.put("y", y);
        values.put("width", width);
        values.put("height", height);
        values.put("side", side);
        return values;
    }
}
