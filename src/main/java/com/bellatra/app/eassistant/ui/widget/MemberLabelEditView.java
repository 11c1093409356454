/*
 * Looks its child views up by id on each call, so it works only once inflated with
 * item_member_add_label's children. init fills the label name and any existing value, getValue
 * returns the trimmed text, and cleanValue empties the field.
 */
package com.bellatra.app.eassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.MemberLabel;

/**
 * The root of item_member_add_label: a group label's name and a field for the member's value.
 */
public class MemberLabelEditView extends LinearLayout {

    public MemberLabelEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private EditText valueView() {
        return findViewById(R.id.item_member_add_label_value);
    }

    public void init(GroupLabel label, MemberLabel result) {
        TextView name = findViewById(R.id.item_member_add_label_name);
        name.setText(label.getName(getContext()));
        // With no existing result the value field keeps whatever text it already holds.
        if (result != null) {
            valueView().setText(result.value);
        }
    }

    public String getValue() {
        // Trimmed, so "  42 " gives "42" and an all-space entry gives "".
        return valueView().getText().toString().trim();
    }

    public void cleanValue() {
        valueView().setText("");
    }
}
