package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.ui.fragment.GroupLabelFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A member of a group. frontLabels and backLabels hold one value per group label, index for index
 * with the group's frontLabels and backLabels.
 */
public class Member {
    public long id;
    public long groupId;
    public long modifiedDt;
    public List<MemberLabel> frontLabels;
    public List<MemberLabel> backLabels;

    public Member(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Reads a member row by position: id, group id, modified date.
     */
    public Member(Cursor cursor) {
        id = cursor.getLong(0);
        groupId = cursor.getLong(1);
        modifiedDt = cursor.getLong(2);
    }

    /**
     * Fills frontLabels and backLabels in the order of the group's labels, each with the stored
     * value (null where none is stored) and the group label's shown name.
     */
    public void loadLabels(Context context) {
        ContentResolver resolver = context.getContentResolver();
        HashMap<Long, MemberLabel> stored = new HashMap<>();
        Cursor cursor = resolver.query(UriFactory.buildUri("member_label"), new String[]{"id", "group_label_id", "value"},
                "member_id=?", new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MemberLabel label = new MemberLabel(cursor.getLong(1));
                label.id = cursor.getLong(0);
                label.value = cursor.getString(2);
                stored.put(label.groupLabelId, label);
            }
            cursor.close();
        }
        frontLabels = new ArrayList<>();
        backLabels = new ArrayList<>();
        cursor = resolver.query(UriFactory.buildUri("group_label"), null, "group_id=?",
                new String[]{String.valueOf(groupId)}, "id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupLabel groupLabel = new GroupLabel(context, cursor);
                MemberLabel label = stored.get(groupLabel.id);
                if (label == null) {
                    label = new MemberLabel(groupLabel.id);
                }
                label.memberId = id;
                label.side = groupLabel.side;
                label.groupLabelName = groupLabel.alias;
                (groupLabel.side == GroupLabelFragment.BACK_SIDE ? backLabels : frontLabels).add(label);
            }
            cursor.close();
        }
    }

    public void save(ContentResolver resolver) {
        modifiedDt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("modified_dt", modifiedDt);
        if (id == 0) {
            id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("member"), values));
        } else {
            resolver.update(UriFactory.buildUri("member"), values, "id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Removes the member and its label values; the database has no cascades.
     */
    public void delete(ContentResolver resolver) {
        resolver.delete(UriFactory.buildUri("member_label"), "member_id=?", new String[]{String.valueOf(id)});
        resolver.delete(UriFactory.buildUri("member", id), null, null);
    }
}
