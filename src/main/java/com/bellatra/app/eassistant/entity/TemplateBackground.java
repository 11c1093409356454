/*
 * Stores a background image record for templates and removes it through the content provider,
 * keeping a soft-delete flag for images still in use. delete first queries the image's usage
 * count, then either removes the row or marks it deleted and writes it back through save.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bellatra.app.eassistant.db.utils.UriFactory;

/**
 * {@link Template} 使用的背景图对象，会被保存到数据库中
 */

public class TemplateBackground implements Parcelable {
	public long id;
	public int type;
	public boolean deleted = false;

	public TemplateBackground(int type) {
		this.type = type;
	}

	/**
	 * Reads columns by position, and any nonzero deleted value counts as true.
	 */
	public TemplateBackground(Cursor cursor) {
		int index = 0;
		id = cursor.getLong(index++);
		type = cursor.getInt(index++);
		deleted = cursor.getInt(index) != 0;
	}

	protected TemplateBackground(Parcel in) {
		id = in.readLong();
		type = in.readInt();
		deleted = in.readByte() != 0;
	}

	public static final Creator<TemplateBackground> CREATOR = new Creator<TemplateBackground>() {
		@Override
		public TemplateBackground createFromParcel(Parcel in) {
			return new TemplateBackground(in);
		}

		@Override
		public TemplateBackground[] newArray(int size) {
			return new TemplateBackground[size];
		}
	};

	public TemplateBackground setId(long id) {
		this.id = id;
		return this;
	}

	/**
	 * id is included only once assigned, so save sends an existing key along with the insert.
	 */
	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("deleted", deleted);
		if(id > 0)
			values.put("id", id);
		return values;
	}

	/**
	 * Always inserts, even for a record that already has an id. The id is taken from the returned
	 * uri only while it is still 0, so later saves keep the first id.
	 */
	public void save(ContentResolver resolver) {
		Uri uri = resolver.insert(UriFactory.buildUri("template_background"), buildContentValues());
		Log.d("TemplateBackground", "save background, uri="+ uri);
		if (id == 0 && uri != null) {
			id = ContentUris.parseId(uri);
		}
	}

	/**
	 * 删除一个背景图
	 * @param resolver ContentResolver
	 * @param keepRecord 为 true 时只标记为已删除；为 false 时，不再被引用的图片从数据库中删除，仍被引用的图片标记为已删除
	 * @return 是否删除记录
	 */
	public boolean delete(ContentResolver resolver, boolean keepRecord) {
		boolean result = false;
		//检查该图片的使用次数
		Cursor cursor = resolver.query(UriFactory.buildUri("template_background/usage", id), null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			Log.d("TemplateBackground", "check background usage: "+ count);
			if (count <= 0 && !keepRecord) {
				resolver.delete(UriFactory.buildUri("template_background", id), null, null);
				result = true;
			} else {
				deleted = true;
				save(resolver);
			}
			cursor.close();
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(type);
		dest.writeByte((byte) (deleted ? 1 : 0));
	}
}
