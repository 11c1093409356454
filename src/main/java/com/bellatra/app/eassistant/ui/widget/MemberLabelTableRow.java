package com.bellatra.app.eassistant.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import com.bellatra.app.eassistant.entity.MemberLabel;

/**
 * A table row showing one member label: its name and its value. A row without a label is hidden.
 */
public class MemberLabelTableRow extends TableRow {
    private final TextView mName;
    private final TextView mValue;

    public MemberLabelTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mName = new TextView(context);
        mValue = new TextView(context);
        mValue.setPadding(16, 0, 0, 0);
        addView(mName);
        addView(mValue);
    }

    public void setMemberLabel(MemberLabel label) {
        if (label == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        mName.setText(label.groupLabelName);
        mValue.setText(label.value);
    }
}
