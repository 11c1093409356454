/*
 * Lets the user rearrange and restyle one template on an 800 x 480 canvas and hand it back to the
 * caller. onCreate loads the template's labels from the content provider when the intent carries
 * none, lists every background not marked deleted, and calls select(-1). The index mSelected ties
 * the parts together. onTouch sets it by hit test and drag moves the chosen item. The style
 * buttons and the text field act on it. redraw renders the whole template into one reused bitmap
 * that the preview view shows. A picture picked in onActivityResult becomes a new background and
 * is applied to the template at once.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateBackground;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.entity.TemplateQrcode;
import com.bellatra.app.eassistant.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Edits "template". A tap on the picture selects a label or the QR code (index labels.size()), a
 * drag moves it inside 800 x 480; the buttons change the selected label's size, colour, font and
 * alignment; the strip changes the background (a long press deletes an own picture). Save checks
 * the name, stores the template and returns it with "position". With the action
 * "Action.template.Preview.Edit" the label texts can be changed too, nothing is stored, and
 * "position" and "which" are returned with it.
 */
public class TemplateEditActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String ACTION_PREVIEW_EDIT = "Action.template.Preview.Edit";

    private static final int REQUEST_CODE_PICK_IMAGE = 0;

    /**
     * The template's layout space: the preview bitmap, touch mapping, drag bounds and stored
     * pictures use it, and strip thumbnails are a fifth of it, 160 x 96.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 480;

    private Template mTemplate;
    /**
     * Decides whether save checks the name and stores the template, and whether label texts can be
     * edited.
     */
    private boolean mPreview;

    // -1: nothing selected; labels.size(): the QR code
    private int mSelected = -1;
    /**
     * Mapped point of the last ACTION_DOWN; every move is measured from it, not from the previous
     * move.
     */
    private float mDownX, mDownY;

    /**
     * Set once as the preview image and drawn over in place, so redraw only needs to invalidate
     * the view.
     */
    private final Bitmap mBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
    private ImageView mPreviewView;
    private EditText mNameEdit, mTextEdit;
    private TextView mSizeView, mColorButton, mFontButton, mAlignButton;
    private LinearLayout mBackgroundLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_edit);
        setToolbar(R.id.activity_template_edit_title, true);

        mTemplate = getIntent().getParcelableExtra("template");
        mPreview = ACTION_PREVIEW_EDIT.equals(getIntent().getAction());
        // A template from the grid carries no labels until its thumbnail has loaded them.
        if (mTemplate.labels == null) {
            mTemplate.labels = new ArrayList<>();
            // Rows are read in the provider's order, and that order becomes the label indices used
            // by mSelected and the hit test.
            Cursor cursor = getContentResolver().query(UriFactory.buildUri("template_label"), null,
                    "template_id=?", new String[]{String.valueOf(mTemplate.id)}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    mTemplate.labels.add(new TemplateLabel(cursor));
                }
                cursor.close();
            }
        }

        mPreviewView = findViewById(R.id.activity_template_edit_preview);
        mPreviewView.setImageBitmap(mBitmap);
        mPreviewView.setOnTouchListener(this);
        mNameEdit = findViewById(R.id.activity_template_edit_name);
        mNameEdit.setText(mTemplate.name);
        // Hidden in preview mode because save ignores the name there.
        mNameEdit.setVisibility(mPreview ? View.GONE : View.VISIBLE);
        mTextEdit = findViewById(R.id.activity_template_edit_text);
        mTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires when select puts the chosen item's current text into the field;
                // setSelectedText copes with that.
                setSelectedText(s.toString());
            }
        });
        mSizeView = findViewById(R.id.activity_template_edit_size);
        mColorButton = findViewById(R.id.activity_template_edit_color);
        mFontButton = findViewById(R.id.activity_template_edit_font);
        mAlignButton = findViewById(R.id.activity_template_edit_align);
        for (int id : new int[]{R.id.activity_template_edit_size_minus, R.id.activity_template_edit_size_plus,
                R.id.activity_template_edit_color, R.id.activity_template_edit_font, R.id.activity_template_edit_align,
                R.id.activity_template_edit_own_picture, R.id.activity_template_edit_save}) {
            findViewById(id).setOnClickListener(this);
        }

        mBackgroundLayout = findViewById(R.id.activity_template_edit_backgrounds);
        // Only rows whose deleted column is 0 are offered; rows marked deleted stay in the table
        // but leave the strip.
        Cursor cursor = getContentResolver().query(UriFactory.buildUri("template_background"), null,
                "deleted=?", new String[]{"0"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addBackgroundView(new TemplateBackground(cursor));
            }
            cursor.close();
        }

        // Starts with nothing selected: the style buttons are disabled, the text field is hidden
        // and the first picture is drawn.
        select(-1);
    }

    private void addBackgroundView(TemplateBackground background) {
        ImageView view = (ImageView) getLayoutInflater().inflate(R.layout.item_template_background, mBackgroundLayout, false);
        // If no picture loads, the view is still added and can be chosen, just without an image.
        Bitmap bitmap = Utils.loadTemplateBackground(this, background.id, background.type);
        if (bitmap != null) {
            view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, WIDTH / 5, HEIGHT / 5, true));
        }
        // The tag lets onClick tell background views from buttons, and gives deleteBackground its
        // row.
        view.setTag(background);
        view.setOnClickListener(this);
        // Only own pictures can be deleted.
        if (background.type != 1) {
            view.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.tips_delete_background)
                        .setPositiveButton(R.string.delete, (dialog, which) -> deleteBackground(v))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // Consuming the long press keeps a click from also selecting this background.
                return true;
            });
        }
        mBackgroundLayout.addView(view);
    }

    /**
     * A background still used by a stored template is only marked deleted; one used by none is
     * removed with its file, and this template falls back to the first built-in background.
     */
    private void deleteBackground(View view) {
        TemplateBackground background = (TemplateBackground) view.getTag();
        if (background.delete(getContentResolver(), false)) {
            new File(Utils.getBackgroundPath(this, background)).delete();
            if (mTemplate.backgroundId == background.id) {
                mTemplate.backgroundId = 1;
                mTemplate.backgroundType = 1;
            }
        }
        // The view leaves the strip whatever delete returned, since a row marked deleted is not
        // listed any more.
        mBackgroundLayout.removeView(view);
        showToast(R.string.tips_delete_succeed);
        redraw();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick and a result without a URI.
        if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            // Not decodable as an image: nothing is stored.
            if (picture == null) {
                return;
            }
            // Type 2 is an own picture, which addBackgroundView lets the user delete, unlike type
            // 1.
            TemplateBackground background = new TemplateBackground(2);
            // Saved before the file path is built and before its id is copied into the template.
            background.save(getContentResolver());
            File file = new File(Utils.getBackgroundPath(this, background));
            // Creates the folder for the first own picture.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // Scaled to exactly 800 x 480, ignoring the source's aspect ratio, and stored as
                // JPEG at quality 90.
                Bitmap.createScaledBitmap(picture, WIDTH, HEIGHT, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Applied to the template in memory only; the template itself is stored later, by
            // save.
            mTemplate.backgroundId = background.id;
            mTemplate.backgroundType = background.type;
            addBackgroundView(background);
            redraw();
        } catch (IOException e) {
            // Only logged; a failure before this point leaves the template's background unchanged.
            e.printStackTrace();
        }
    }

    private boolean isLabelSelected() {
        // False both for -1 (nothing selected) and for labels.size() (the QR code).
        return mSelected >= 0 && mSelected < mTemplate.labels.size();
    }

    private void select(int index) {
        // Set before the field's text changes below, so the watcher this fires writes to the newly
        // selected item.
        mSelected = index;
        // onTouch produces labels.size() only when a QR code exists.
        boolean qrcode = mTemplate.qrcode != null && index == mTemplate.labels.size();
        for (int id : new int[]{R.id.activity_template_edit_size_minus, R.id.activity_template_edit_size_plus,
                R.id.activity_template_edit_color, R.id.activity_template_edit_font, R.id.activity_template_edit_align}) {
            // The style buttons apply to labels only, never to the QR code.
            findViewById(id).setEnabled(isLabelSelected());
        }
        // The QR code's text can always be changed; a label's text only in a preview.
        boolean editable = qrcode || mPreview && isLabelSelected();
        mTextEdit.setVisibility(editable ? View.VISIBLE : View.GONE);
        if (editable) {
            mTextEdit.setText(qrcode ? mTemplate.qrcode.text : mTemplate.labels.get(index).alias);
        }
        updateControls();
        redraw();
    }

    private void setSelectedText(String text) {
        if (isLabelSelected()) {
            mTemplate.labels.get(mSelected).alias = text;
        } else if (mSelected >= 0 && !text.equals(mTemplate.qrcode.text)) {
            mTemplate.qrcode.text = text;
            // The drawn code is cached on the template until its text changes.
            mTemplate.qrcode.bitmap = null;
        }
        redraw();
    }

    private void updateControls() {
        if (!isLabelSelected()) {
            return;
        }
        TemplateLabel label = mTemplate.labels.get(mSelected);
        // textColor and textAlign index the string arrays directly, so they must stay within 0–3
        // and 0–2, the ranges onClick cycles them through. The font is shown one-based, so font 0
        // reads as 1.
        mSizeView.setText(String.valueOf(label.textSize));
        mColorButton.setText(getResources().getStringArray(R.array.template_colors)[label.textColor]);
        mFontButton.setText(getString(R.string.template_font_format, label.textFont + 1));
        mAlignButton.setText(getResources().getStringArray(R.array.template_aligns)[label.textAlign]);
    }

    private void redraw() {
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.WHITE);
        Utils.drawTemplate(this, mTemplate, canvas, WIDTH, HEIGHT, mSelected, false);
        // The bitmap object is unchanged, so the view must be told to redraw it.
        mPreviewView.invalidate();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Save and picture picking are checked first, then background views by their tag. Style
        // buttons act only with a label selected, so a click with nothing selected does nothing.
        if (id == R.id.activity_template_edit_save) {
            save();
        } else if (id == R.id.activity_template_edit_own_picture) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_PICK_IMAGE);
        } else if (v.getTag() instanceof TemplateBackground) {
            TemplateBackground background = (TemplateBackground) v.getTag();
            mTemplate.backgroundId = background.id;
            mTemplate.backgroundType = background.type;
            redraw();
        } else if (isLabelSelected()) {
            TemplateLabel label = mTemplate.labels.get(mSelected);
            if (id == R.id.activity_template_edit_size_minus) {
                // Size stays within 0–9: minus at 0 stays 0, plus at 9 stays 9.
                label.textSize = Math.max(0, label.textSize - 1);
            } else if (id == R.id.activity_template_edit_size_plus) {
                label.textSize = Math.min(9, label.textSize + 1);
            } else if (id == R.id.activity_template_edit_color) {
                // Colour, font and alignment cycle and wrap around; colour 3 goes to 0, font 9 to
                // 0 and alignment 2 to 0.
                label.textColor = (label.textColor + 1) % 4;
            } else if (id == R.id.activity_template_edit_font) {
                label.textFont = (label.textFont + 1) % 10;
            } else if (id == R.id.activity_template_edit_align) {
                label.textAlign = (label.textAlign + 1) % 3;
            }
            updateControls();
            redraw();
        }
    }

    private void save() {
        if (!mPreview) {
            String name = mNameEdit.getText().toString();
            if (TextUtils.isEmpty(name)) {
                showToast(R.string.tips_content_empty);
                return;
            }
            // A name already used by a template is refused and nothing is stored.
            if (Utils.checkDatabaseNameExists(this, "template", name, mTemplate.id)) {
                showToast(R.string.tips_template_name_exists);
                return;
            }
            mTemplate.name = name;
            // Stored before returning, so the caller receives the saved template.
            mTemplate.save(getContentResolver());
        }
        Intent data = new Intent()
                .putExtra("template", mTemplate)
                .putExtra("position", getIntent().getIntExtra("position", -1));
        if (mPreview) {
            data.putExtra("which", getIntent().getIntExtra("which", -1));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private static boolean contains(int x, int y, int width, int height, float px, float py) {
        // Tests each axis against the box's span from its corner over its width and height.
        return Utils.between(px, x, x + width) && Utils.between(py, y, y + height);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before layout the view has no size, and the mapping below would divide by zero.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        // Touches are mapped to the 800 x 480 the template is laid out in.
        float x = event.getX() * WIDTH / v.getWidth();
        float y = event.getY() * HEIGHT / v.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                // The topmost hit wins: later labels, then the QR code, are drawn over earlier ones.
                int hit = -1;
                // There is no break, so the last matching label wins.
                for (int i = 0; i < mTemplate.labels.size(); i++) {
                    TemplateLabel label = mTemplate.labels.get(i);
                    if (contains(label.x, label.y, label.width, label.height, x, y)) {
                        hit = i;
                    }
                }
                TemplateQrcode qrcode = mTemplate.qrcode;
                // Checked after the labels, so the QR code wins where it overlaps one.
                if (qrcode != null && contains(qrcode.x, qrcode.y, qrcode.width, qrcode.height, x, y)) {
                    hit = mTemplate.labels.size();
                }
                // A tap on empty space gives -1, which deselects.
                select(hit);
                break;
            case MotionEvent.ACTION_MOVE:
                // During the drag only the offset changes; x and y stay as they were at the down
                // event.
                drag(x - mDownX, y - mDownY, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the move like a normal release.
                drag(x - mDownX, y - mDownY, true);
                break;
        }
        // Claiming the down event is what keeps the move and up events coming.
        return true;
    }

    /**
     * Moves the selection by the offset, kept inside 800 x 480; at the end of the drag the offset
     * is folded into its position.
     */
    private void drag(float dx, float dy, boolean end) {
        if (isLabelSelected()) {
            TemplateLabel label = mTemplate.labels.get(mSelected);
            // The bounds passed are -x and WIDTH - width - x, the offsets that put the left edge
            // at 0 or the right edge at 800; x 700 with width 80 gives -700 to 20.
            label.offsetX = (int) Utils.middle(dx, -label.x, WIDTH - label.width - label.x);
            label.offsetY = (int) Utils.middle(dy, -label.y, HEIGHT - label.height - label.y);
            if (end) {
                // The offset is folded into the position and reset, so the next drag starts from
                // the new place.
                label.x += label.offsetX;
                label.y += label.offsetY;
                label.offsetX = label.offsetY = 0;
            }
        } else if (mSelected >= 0) {
            TemplateQrcode qrcode = mTemplate.qrcode;
            qrcode.offsetX = (int) Utils.middle(dx, -qrcode.x, WIDTH - qrcode.width - qrcode.x);
            qrcode.offsetY = (int) Utils.middle(dy, -qrcode.y, HEIGHT - qrcode.height - qrcode.y);
            if (end) {
                qrcode.x += qrcode.offsetX;
                qrcode.y += qrcode.offsetY;
                qrcode.offsetX = qrcode.offsetY = 0;
            }
        } else {
            // With nothing selected a drag changes nothing, so no redraw.
            return;
        }
        redraw();
    }
}
