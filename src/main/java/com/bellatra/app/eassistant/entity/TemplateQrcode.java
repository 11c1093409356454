/*
 * Holds the QR code placed on a template, with its text, type and box, saved to template_qrcode by
 * insert or by update on id. Template.loadTemplate reads it by column position, and Template.save
 * stamps templateId on it before saving it.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellatra.app.eassistant.db.utils.UriFactory;

public class TemplateQrcode implements Parcelable{
	public long id;
	public long templateId;
	public int type;
	public String text;
	public int offsetX = 0;
	public int offsetY = 0;
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * bitmap and the offsets stay in memory only: they are not parceled, copied or written to the
	 * database.
	 */
	public Bitmap bitmap;

	protected TemplateQrcode(Parcel in) {
		id = in.readLong();
		templateId = in.readLong();
		type = in.readInt();
		text = in.readString();
		x = in.readInt();
		y = in.readInt();
		width = in.readInt();
		height = in.readInt();
	}

	public static final Creator<TemplateQrcode> CREATOR = new Creator<TemplateQrcode>() {
		@Override
		public TemplateQrcode createFromParcel(Parcel in) {
			return new TemplateQrcode(in);
		}

		@Override
		public TemplateQrcode[] newArray(int size) {
			return new TemplateQrcode[size];
		}
	};

	/**
	 * New QR codes start with type 1, while cursor and parcel reads take type from their source
	 * instead.
	 */
	public TemplateQrcode(){
		type = 1;
	}

	public TemplateQrcode(Cursor cursor){
		int index = 0;
		id = cursor.getLong(index++);
		templateId = cursor.getLong(index++);
		type = cursor.getInt(index++);
		text = cursor.getString(index++);
		x = cursor.getInt(index++);
		y = cursor.getInt(index++);
		width = cursor.getInt(index++);
		height = cursor.getInt(index++);
	}

	/**
	 * Copies id as well, so saving the copy updates the source's row instead of inserting a new
	 * one when that id is nonzero.
	 */
	public TemplateQrcode(TemplateQrcode qrcode){
		id = qrcode.id;
		templateId = qrcode.templateId;
		type = qrcode.type;
		text = qrcode.text;
		x = qrcode.x;
		y = qrcode.y;
		width = qrcode.width;
		height = qrcode.height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(templateId);
		dest.writeInt(type);
		dest.writeString(text);
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	/**
	 * An id of 0 inserts and keeps the id from the returned uri, so a later call updates that same
	 * row by id.
	 */
	public void save(ContentResolver resolver) {
		if (id == 0) {
			this.id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("template_qrcode"), buildContentValues()));
		} else {
			resolver.update(UriFactory.buildUri("template_qrcode"), buildContentValues(), "id=?", new String[]{String.valueOf(id)});
		}
	}

	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("template_id", templateId);
		values.put("type", type);
		values.put("text", text);
		values.put("x", x);
		values.put("y", y);
		values.put("width", width);
		values.put("height", height);
		return values;
	}
}
