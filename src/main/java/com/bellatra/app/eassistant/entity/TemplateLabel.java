/*
 * Describes one text field of a template: its name, text style and box position, plus alias, type
 * and checked fields that are not written to the database. Rows are read from template_label by
 * column position, with an alias column appended when the query binds one, and save inserts or
 * updates by id. Parceling and the database each carry a different subset of the fields.
 */
package com.bellatra.app.eassistant.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellatra.app.eassistant.db.utils.UriFactory;

public class TemplateLabel implements Parcelable{
	public long id;
	public long templateId;
	public String nameResId;
	public String name;
	public int textSize;
	public int textColor;
	public int textFont;
	public int textAlign;
	/**
	 * The offsets are neither parceled, copied nor stored, so they reset to 0 on any of those
	 * round trips.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public int offsetSize = 0;
	public int x;
	public int y;
	public int width;
	public int height;

	public String alias; //别名
	public boolean hasAlias; //是否带有别名字段
	public int type = 0; //类型，不入数据库
	public boolean checked; //是否选中

	/**
	 * Reads in writeToParcel order. hasAlias travels as an int where 1 means true, and type and
	 * checked come back as their defaults.
	 */
	protected TemplateLabel(Parcel in) {
		id = in.readLong();
		templateId = in.readLong();
		nameResId = in.readString();
		name = in.readString();
		textSize = in.readInt();
		textColor = in.readInt();
		textFont = in.readInt();
		textAlign = in.readInt();
		x = in.readInt();
		y = in.readInt();
		width = in.readInt();
		height = in.readInt();
		alias = in.readString();
		hasAlias = in.readInt()==1;
	}

	public static final Creator<TemplateLabel> CREATOR = new Creator<TemplateLabel>() {
		@Override
		public TemplateLabel createFromParcel(Parcel in) {
			return new TemplateLabel(in);
		}

		@Override
		public TemplateLabel[] newArray(int size) {
			return new TemplateLabel[size];
		}
	};

	public TemplateLabel(){

	}

	public TemplateLabel(String nameResId){
		this.nameResId = nameResId;
	}

	public TemplateLabel(long templateId, String nameResId, int textSize, int textColor, int textFont, int textAlign, int x, int y, int width, int height) {
		this.templateId = templateId;
		this.nameResId = nameResId;
		this.textSize = textSize;
		this.textColor = textColor;
		this.textFont = textFont;
		this.textAlign = textAlign;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public TemplateLabel( Cursor cursor) {
		this(cursor, false);
	}

	/**
	 * isBind tells whether the query adds an alias column after the twelve label columns. When it
	 * is false, alias stays null, and hasAlias records the same flag.
	 */
	public TemplateLabel( Cursor cursor, boolean isBind) {
		this.hasAlias = isBind;
		int columnIndex = 0;
		id = cursor.getLong(columnIndex++);
		templateId = cursor.getLong(columnIndex++);
		nameResId = cursor.getString(columnIndex++);
		name = cursor.getString(columnIndex++);
		textSize = cursor.getInt(columnIndex++);
		textColor = cursor.getInt(columnIndex++);
		textFont = cursor.getInt(columnIndex++);
		textAlign = cursor.getInt(columnIndex++);
		x = cursor.getInt(columnIndex++);
		y = cursor.getInt(columnIndex++);
		width = cursor.getInt(columnIndex++);
		height = cursor.getInt(columnIndex++);
		if(isBind) {
			alias = cursor.getString(columnIndex++);
		}
	}

	/**
	 * id is not copied, so the copy starts at 0 and its first save inserts a new row rather than
	 * updating the source.
	 */
	public TemplateLabel(TemplateLabel label) {
		this.templateId = label.templateId;
		this.name = label.name;
		this.nameResId = label.nameResId;
		this.textSize = label.textSize;
		this.textColor = label.textColor;
		this.textFont = label.textFont;
		this.textAlign = label.textAlign;
		this.x = label.x;
		this.y = label.y;
		this.width = label.width;
		this.height = label.height;
	}

	public TemplateLabel setAlias(String alias) {
		this.alias = alias;
		return this;
	}

	/**
	 * Copies style and box from a LabelDef but leaves id, template id, names and alias unchanged.
	 */
	public void setValue(LabelDef labelDef){
		textSize = labelDef.textSize;
		textColor = labelDef.textColor;
		textFont = labelDef.textFont;
		textAlign = labelDef.textAlign;
		x = labelDef.x;
		y = labelDef.y;
		width = labelDef.width;
		height = labelDef.height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(templateId);
		dest.writeString(nameResId);
		dest.writeString(name);
		dest.writeInt(textSize);
		dest.writeInt(textColor);
		dest.writeInt(textFont);
		dest.writeInt(textAlign);
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(alias);
		dest.writeInt(hasAlias?1:0);
	}

	/**
	 * alias, hasAlias, type, checked and the offsets are left out, so a label read back through
	 * the plain cursor constructor has no alias.
	 */
	public ContentValues buildContentValues() {
		ContentValues values = new ContentValues();
		values.put("template_id", templateId);
		values.put("label_name_res_id", nameResId);
		values.put("label_name", name);
		values.put("text_size", textSize);
		values.put("text_color", textColor);
		values.put("text_font", textFont);
		values.put("text_align", textAlign);
		values.put("x", x);
		values.put("y", y);
		values.put("width", width);
		values.put("height", height);
		return values;
	}

	/**
	 * An id of 0 inserts and takes the new id from the returned uri, and otherwise the row with
	 * this id is updated. A templateId still at 0 is stored as is; Template.save sets it before
	 * calling this.
	 */
	public void save(ContentResolver resolver) {
		if (id == 0) {
			this.id = ContentUris.parseId(resolver.insert(UriFactory.buildUri("template_label"), buildContentValues()));
		} else {
			resolver.update(UriFactory.buildUri("template_label"), buildContentValues(), "id=?", new String[]{String.valueOf(id)});
		}
	}
}
