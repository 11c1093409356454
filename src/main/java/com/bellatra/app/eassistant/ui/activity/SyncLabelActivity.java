/*
 * Collects the text for every label of one or two templates before a sync and passes the templates
 * on. onCreate reads the templates and the mirror flag from the intent. addTextFields then builds
 * the fields for each side, seeded from the texts SpUtils stored for that side, and draws that
 * side's preview. Every edit is written straight into the label's alias on the Template object, so
 * the templates put into the next intent already carry the new texts. onClick stores each present
 * side's texts in field order and starts SyncSingleDeviceActivity.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.utils.SpUtils;
import com.bellatra.app.eassistant.utils.Utils;

/**
 * Takes the texts of the labels of template A and B (only A in mirror mode), restored from the
 * texts stored for each slot, with a live preview. Each text is its label's alias; next stores
 * the texts and opens SyncSingleDeviceActivity with the same extras.
 */
public class SyncLabelActivity extends BaseActivity implements View.OnClickListener {

    private Template mTemplateA;
    private Template mTemplateB;
    private boolean mMirror;
    /**
     * Empty rather than null; addTextFields also returns an empty array for a side that has no
     * template or no labels.
     */
    private EditText[] mTextsA = new EditText[0];
    private EditText[] mTextsB = new EditText[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mMirror = intent.getBooleanExtra("mirror", false);
        mTemplateA = intent.getParcelableExtra("template_a");
        // In mirror mode any template_b extra is ignored, so side B's section is hidden and
        // nothing for B is stored or forwarded.
        mTemplateB = mMirror ? null : intent.getParcelableExtra("template_b");

        setContentView(R.layout.activity_sync_label);
        setToolbar(R.id.activity_sync_label_title, true);
        setTitle(R.string.title_sync_label);

        if (mMirror) {
            TextView title = findViewById(R.id.activity_sync_label_title_a);
            title.setText(R.string.both_sides);
        }
        // Stored texts are matched to labels by index, the same order texts() writes them in.
        mTextsA = addTextFields(mTemplateA, SpUtils.getSingleTemplateAContent(this),
                findViewById(R.id.activity_sync_label_layout_a), findViewById(R.id.activity_sync_label_preview_a));
        mTextsB = addTextFields(mTemplateB, SpUtils.getSingleTemplateBContent(this),
                findViewById(R.id.activity_sync_label_layout_b), findViewById(R.id.activity_sync_label_preview_b));

        findViewById(R.id.activity_sync_label_next).setOnClickListener(this);
    }

    /**
     * One field per label, hinted with the label's name and filled with the stored text of the same
     * index; each change goes into the label's alias and redraws the preview.
     */
    private EditText[] addTextFields(Template template, String[] texts, LinearLayout layout, ImageView preview) {
        // Hides the whole section, so an absent side shows neither fields nor preview.
        if (template == null || template.labels == null) {
            layout.setVisibility(View.GONE);
            return new EditText[0];
        }
        EditText[] fields = new EditText[template.labels.size()];
        for (int i = 0; i < fields.length; i++) {
            TemplateLabel label = template.labels.get(i);
            fields[i] = new EditText(this);
            fields[i].setSingleLine();
            fields[i].setHint(label.name);
            // With fewer stored texts than labels the extra fields stay empty and keep their
            // alias; for example, 3 labels and 2 stored texts leave the third field empty. Surplus
            // stored texts are ignored.
            if (i < texts.length) {
                fields[i].setText(texts[i]);
                // The alias is set by hand because the watcher is attached only afterwards, so
                // this setText does not reach it.
                label.alias = texts[i];
            }
            fields[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    label.alias = s.toString();
                    // Each watcher captures its own label, template and preview, so an edit
                    // redraws only its own side.
                    Utils.updateTemplateThumbnail(SyncLabelActivity.this, template, preview);
                }
            });
            layout.addView(fields[i]);
        }
        // The first preview is drawn once, after every alias has been restored.
        Utils.updateTemplateThumbnail(this, template, preview);
        return fields;
    }

    /**
     * Keeps the field order, which is the label order, so the next visit restores each text to the
     * same label.
     */
    private static String[] texts(EditText[] fields) {
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            texts[i] = fields[i].getText().toString();
        }
        return texts;
    }

    @Override
    public void onClick(View v) {
        if (isClickTooFast()) {
            return;
        }
        Intent intent = new Intent(this, SyncSingleDeviceActivity.class);
        if (mTemplateA != null) {
            // Only present sides are stored; in mirror mode the stored B texts are left as they
            // were.
            SpUtils.setSingleTemplateAContent(this, texts(mTextsA));
            // The template already holds the edited aliases, so the next screen receives the texts
            // through it.
            intent.putExtra("template_a", mTemplateA);
        }
        if (mTemplateB != null) {
            SpUtils.setSingleTemplateBContent(this, texts(mTextsB));
            intent.putExtra("template_b", mTemplateB);
        }
        // The mirror flag is forwarded even when false, so the next screen knows whether to use
        // template A for both sides.
        intent.putExtra("mirror", mMirror);
        startActivity(intent);
    }
}
