/*
 * Builds one check box per named label definition read from the label_def provider, each box
 * keeping its LabelDef as its tag. On OK it walks those boxes in layout order and turns each
 * checked one into a TemplateLabel with its resolved display name. It then finishes with that list
 * and the QR code box's state. The tags are the only link between the building step and the OK
 * step.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.LabelDef;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;

/**
 * Picks the labels of a new template: a check box per label definition, checked as
 * checked_by_default says, and one for a QR code. OK returns "labels" and "qrcode_checked".
 */
public class TemplateLabelActivity extends BaseActivity {

    /**
     * Holds only the check boxes added in onCreate, since onOk casts every child to CheckBox.
     */
    private LinearLayout mListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_label);
        setToolbar(R.id.activity_template_label_title, true);

        mListLayout = findViewById(R.id.activity_template_label_list);
        // A null projection returns every column, which the LabelDef constructor reads from the
        // current row.
        Cursor cursor = getContentResolver().query(UriFactory.buildUri("label_def"), null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LabelDef labelDef = new LabelDef(cursor);
                // A definition without a name resource has no name to draw, so it is not offered.
                if (TextUtils.isEmpty(labelDef.nameResId)) {
                    continue;
                }
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(Utils.getResourceString(this, labelDef.nameResId));
                checkBox.setChecked(labelDef.checkedByDefault);
                // The tag carries the definition to onOk, so the box itself needs no index or
                // lookup.
                checkBox.setTag(labelDef);
                mListLayout.addView(checkBox);
            }
            cursor.close();
        }

        findViewById(R.id.activity_template_label_ok).setOnClickListener(this::onOk);
    }

    private void onOk(View view) {
        ArrayList<TemplateLabel> labels = new ArrayList<>();
        // Children are in cursor order, so the result keeps that order; with no box checked the
        // list is empty but still returned.
        for (int i = 0; i < mListLayout.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) mListLayout.getChildAt(i);
            if (checkBox.isChecked()) {
                LabelDef labelDef = (LabelDef) checkBox.getTag();
                TemplateLabel label = new TemplateLabel(labelDef.nameResId);
                label.setValue(labelDef);
                // The name is resolved here from the same resource id that labelled the box, so
                // the returned label holds display text.
                label.name = Utils.getResourceString(this, labelDef.nameResId);
                labels.add(label);
            }
        }
        // The QR code box comes from the layout, not mListLayout, so the loop above never sees it.
        CheckBox qrcode = findViewById(R.id.activity_template_label_qrcode);
        setResult(RESULT_OK, new Intent()
                .putParcelableArrayListExtra("labels", labels)
                .putExtra("qrcode_checked", qrcode.isChecked()));
        finish();
    }
}
