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
import com.bellatra.app.eassistant.utils.Utils;

/**
 * A label of a group, on one side. alias is the name the user gave; once loaded from the database
 * it holds the shown name, which is the string of nameResId where the user gave none.
 */
public class GroupLabel implements Parcelable {
    public long id;
    public long groupId;
    public String nameResId;
    public String alias;
    public int side;
    public boolean checked;

    public GroupLabel(LabelDef labelDef) {
        nameResId = labelDef.nameResId;
        side = labelDef.side;
    }

    public GroupLabel(String alias) {
        this.alias = alias;
    }

    /**
     * Reads a group_label row by position: id, group id, name resource, name, side.
     */
    public GroupLabel(Context context, Cursor cursor) {
        int index = 0;
        id = cursor.getLong(index++);
        groupId = cursor.getLong(index++);
        nameResId = cursor.getString(index++);
        alias = cursor.getString(index++);
        side = cursor.getInt(index);
        checked = true;
        if (!TextUtils.isEmpty(nameResId)) {
            alias = getName(context);
        }
    }

    /**
     * The shown name: the alias, or the string of nameResId where the user gave none.
     */
    public String getName(Context context) {
        return TextUtils.isEmpty(alias) ? Utils.getResourceString(context, nameResId) : alias;
    }

    protected GroupLabel(Parcel in) {
        id = in.readLong();
        groupId = in.readLong();
        nameResId = in.readString();
        alias = in.readString();
        side = in.readInt();
        checked = in.readByte() != 0;
    }

    public static final Creator<GroupLabel> CREATOR = new Creator<GroupLabel>() {
        @Override
        public GroupLabel createFromParcel(Parcel in) {
            return new GroupLabel(in);
        }

        @Override
        public GroupLabel[] newArray(int size) {
            return new GroupLabel[size];
        }
    };

    public void save(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("label_name_res", nameResId);
        values.put("label_name", alias);
        values.put("side", side);
        if (id == 0) {
            id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("group_label"), values));
        } else {
            resolver.update(UriFactory.buildUri("group_label"), values, "id=?", new String[]{String.valueOf(id)});
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeString(nameResId);
        dest.writeString(alias);
        dest.writeInt(side);
        dest.writeByte((byte) (checked ? 1 : 0));
    }
}
