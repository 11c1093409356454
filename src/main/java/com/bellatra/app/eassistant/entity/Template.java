/*
 * Holds a template row and moves it between the content provider and memory together with its
 * child label and QR code rows. loadTemplate reads the template, then its labels by template_id,
 * then its QR code. save writes the template first so its id exists, then stamps that id onto each
 * label and the QR code before saving them. Parcel reads must follow the order of the writes.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Template implements Parcelable{
	public long id;
	public long backgroundId;
	public int backgroundType;
	public String name;
	public int matchCount;
	public int labelCount;
	public int type = 1; //1预置模版

	public List<TemplateLabel> labels;
	public TemplateQrcode qrcode;
	/**
	 * Held in memory only; it is neither parceled nor stored.
	 */
	public Bitmap thumbnail;

	public Template() {

	}

	public Template(int id, String name, int backgroundId) {
		this.id = id;
		this.name = name;
		this.backgroundId = backgroundId;
	}

	/**
	 * Copies only id, name, background and type. Labels, QR code, counts and thumbnail stay unset,
	 * and because the id is shared, saving the copy updates the source row when that id is
	 * nonzero.
	 */
	public Template(Template t) {
		this.id = t.id;
		this.name = t.name;
		this.backgroundId = t.backgroundId;
		this.backgroundType = t.backgroundType;
		this.type = t.type;
	}

	/**
	 * Reads the first five columns by position, so the template projection must start with id,
	 * background id, background type, name and type in that order.
	 */
	public Template(Cursor cursor) {
		int index = 0;
		id = cursor.getLong(index++);
		backgroundId = cursor.getLong(index++);
		backgroundType = cursor.getInt(index++);
		name = cursor.getString(index++);
		type = cursor.getInt(index++);
	}
	public Template(String name, int backgroundId, int labelCount) {
		this.name = name;
		this.backgroundId = backgroundId;
		this.labelCount = labelCount;
	}
	/**
	 * Field order mirrors writeToParcel, and changing one without the other corrupts every later
	 * read. matchCount, labelCount and thumbnail are not carried.
	 */
	protected Template(Parcel in) {
		id = in.readLong();
		backgroundId = in.readLong();
		backgroundType = in.readInt();
		name = in.readString();
		type = in.readInt();
		labels = in.createTypedArrayList(TemplateLabel.CREATOR);
		qrcode = in.readParcelable(TemplateQrcode.class.getClassLoader());
	}

	public static final Creator<Template> CREATOR = new Creator<Template>() {
		@Override
		public Template createFromParcel(Parcel in) {
			return new Template(in);
		}

		@Override
		public Template[] newArray(int size) {
			return new Template[size];
		}
	};

	/**
	 * Returns null when the template query gives no cursor or no row. A null label cursor leaves
	 * labels null, a cursor with no rows gives an empty list, and a missing QR code row leaves
	 * qrcode null.
	 */
	public static Template loadTemplate(Context context, long templateId) {
		Cursor cursor = context.getContentResolver().query(UriFactory.buildUri("template", templateId), null, null, null, null);
		if (cursor != null) {
			Template template = cursor.moveToFirst() ? new Template(cursor) : null;
			cursor.close();
			if (template != null) {
				cursor = context.getContentResolver().query(UriFactory.buildUri("template_label"), null,
						"template_id=?", new String[]{String.valueOf(template.id)}, null);
				if (cursor != null) {
					template.labels = new ArrayList<>();
					while (cursor.moveToNext()) {
						TemplateLabel label = new TemplateLabel(cursor);
						// Labels stored without a literal name fall back to the string resource
						// named by nameResId.
						if(TextUtils.isEmpty(label.name)){
							label.name = Utils.getResourceString(context, label.nameResId);
						}
						template.labels.add(label);
					}
					cursor.close();
				}
				cursor = context.getContentResolver().query(UriFactory.buildUri("template_qrcode", template.id), null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						template.qrcode = new TemplateQrcode(cursor);
					}
					cursor.close();
				}
				return template;
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(backgroundId);
		dest.writeInt(backgroundType);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeTypedList(labels);
		dest.writeParcelable(qrcode, 0);
	}

	public void save(ContentResolver resolver) {
		// An id of 0 means not yet stored, so the inserted uri supplies the new id, which the
		// child rows below need as their templateId.
		if (id == 0) {
			this.id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("template"), buildContentValues()));
		} else {
			resolver.update(UriFactory.buildUri("template"), buildContentValues(), "id=?", new String[]{String.valueOf(id)});
		}
		if (labels != null) {
			for (TemplateLabel label : labels) {
				label.templateId = this.id;
				label.save(resolver);
			}
		}
		if (qrcode != null) {
			qrcode.templateId = this.id;
			qrcode.save(resolver);
		}
	}

	public void delete(ContentResolver resolver) {
		if (id > 0) {
			resolver.delete(UriFactory.buildUri("template", id), null, null);
		}
	}

	public boolean isBuildIn() {
		return type == 1;
	}

	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("background_id", backgroundId);
		values.put("type", type);
		// An explicit labelCount wins over the list size. For example, labelCount 0 with three
		// labels stores 3, and when both are empty the column is left out. backgroundType is never
		// written here.
		if (labelCount > 0) {
			values.put("label_count", labelCount);
		} else if (labels != null && labels.size() > 0) {
			values.put("label_count", labels.size());
		}
		return values;
	}

	public Template setId(long id){
		this.id = id;
		return this;
	}
}
