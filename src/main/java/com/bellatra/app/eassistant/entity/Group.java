/*
 * Holds a group row and its labels, and moves them between the content provider and Android
 * components. load fills the label lists and member count from group_label and member by the
 * group's id, save writes the group row and then each label under that id, and the Parcel
 * constructor and writeToParcel carry all of it, labels included, in one fixed order.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.ui.fragment.GroupLabelFragment;

import java.util.ArrayList;

/**
 * A group of members sharing the same front and back labels.
 */
public class Group implements Parcelable {
    public long id;
    public String name;
    public long modifiedDt;
    public boolean mirror;
    /**
     * Not a column of group_; only load and the parcel constructor set it.
     */
    public int numberOfMembers;
    public ArrayList<GroupLabel> frontLabels = new ArrayList<>();
    public ArrayList<GroupLabel> backLabels = new ArrayList<>();

    public Group() {
    }

    /**
     * Reads a group_ row by position: id, name, modified date, mirror.
     */
    public Group(Cursor cursor) {
        int index = 0;
        id = cursor.getLong(index++);
        name = cursor.getString(index++);
        modifiedDt = cursor.getLong(index++);
        mirror = cursor.getInt(index) != 0;
    }

    /**
     * Reads in the same order writeToParcel writes; both label lists are rebuilt with
     * GroupLabel.CREATOR.
     */
    protected Group(Parcel in) {
        id = in.readLong();
        name = in.readString();
        modifiedDt = in.readLong();
        mirror = in.readByte() != 0;
        numberOfMembers = in.readInt();
        frontLabels = in.createTypedArrayList(GroupLabel.CREATOR);
        backLabels = in.createTypedArrayList(GroupLabel.CREATOR);
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Loads the labels, in stored order and split by side, and the number of members.
     */
    public Group load(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Cleared first so that calling load again does not duplicate labels.
        frontLabels.clear();
        backLabels.clear();
        // Sorted by id; any side other than BACK_SIDE is filed as front.
        Cursor cursor = resolver.query(UriFactory.buildUri("group_label"), null, "group_id=?",
                new String[]{String.valueOf(id)}, "id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                GroupLabel label = new GroupLabel(context, cursor);
                (label.side == GroupLabelFragment.BACK_SIDE ? backLabels : frontLabels).add(label);
            }
            cursor.close();
        }
        // count(*) as the projection makes the plain table query return one row holding the number
        // of members; if no row comes back, numberOfMembers keeps its previous value.
        cursor = resolver.query(UriFactory.buildUri("member"), new String[]{"count(*)"}, "group_id=?",
                new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                numberOfMembers = cursor.getInt(0);
            }
            cursor.close();
        }
        return this;
    }

    /**
     * Stores the group row, then its labels with the group's id.
     */
    public void save(ContentResolver resolver) {
        modifiedDt = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("modified_dt", modifiedDt);
        values.put("mirror", mirror);
        values.put("front_label_count", frontLabels.size());
        values.put("back_label_count", backLabels.size());
        // An id of 0 marks a group never stored; the insert's URI ends in the new id, which
        // parseId reads back.
        if (id == 0) {
            id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("group_"), values));
        } else {
            resolver.update(UriFactory.buildUri("group_"), values, "id=?", new String[]{String.valueOf(id)});
        }
        // Labels are saved only after the group row, since a new group's id exists only after the
        // insert; each label takes that id before it is stored.
        for (GroupLabel label : frontLabels) {
            label.groupId = id;
            label.save(resolver);
        }
        for (GroupLabel label : backLabels) {
            label.groupId = id;
            label.save(resolver);
        }
    }

    /**
     * The label names, front then back, as one text.
     */
    public String getLabels(Context context) {
        ArrayList<String> names = new ArrayList<>();
        // A new list, so adding the back labels leaves frontLabels unchanged; e.g. front "Name"
        // and back "Title" give "Name, Title".
        ArrayList<GroupLabel> labels = new ArrayList<>(frontLabels);
        labels.addAll(backLabels);
        for (GroupLabel label : labels) {
            names.add(label.getName(context));
        }
        return TextUtils.join(", ", names);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(modifiedDt);
        dest.writeByte((byte) (mirror ? 1 : 0));
        dest.writeInt(numberOfMembers);
        dest.writeTypedList(frontLabels);
        dest.writeTypedList(backLabels);
    }
}
