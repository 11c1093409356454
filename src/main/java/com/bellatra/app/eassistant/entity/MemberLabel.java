/*
 * Stores one member's value for one group label in member_label, inserting it when id is 0 and
 * updating the row with that id otherwise.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.bellatra.app.eassistant.db.utils.UriFactory;

/**
 * A member's value for one group label. groupLabelName is that label's shown name, set when the
 * member's labels are loaded.
 */
public class MemberLabel {
    public long id;
    public long memberId;
    public long groupLabelId;
    public String value;
    public int side;
    public String groupLabelName;

    public MemberLabel(long groupLabelId) {
        this.groupLabelId = groupLabelId;
    }

    public void save(ContentResolver resolver) {
        // Only member_id, group_label_id and value are written; side and groupLabelName live only
        // in memory.
        ContentValues values = new ContentValues();
        values.put("member_id", memberId);
        values.put("group_label_id", groupLabelId);
        values.put("value", value);
        if (id == 0) {
            id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("member_label"), values));
        } else {
            resolver.update(UriFactory.buildUri("member_label"), values, "id=?", new String[]{String.valueOf(id)});
        }
    }
}
