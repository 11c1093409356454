/*
 * Pages through pairs of template previews sent by the caller, one page per index, each page
 * showing side A and side B in separate frames, and lets the user open either side in the editor.
 * Each accepted edit replaces the list entry, raises mViewReference and calls
 * notifyDataSetChanged. PreviewAdapter compares each page's tag with that counter, so every page
 * built before the edit is rebuilt. On finish, if at least one edit came back, both lists are
 * returned to the caller as the result.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;

public class SyncPreviewActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private ViewPager mPreviewPager;
    private ImageButton mPreviousView;
    private ImageButton mNextView;

    /**
     * Number of pages, fixed by initData; it is 0 when neither list has entries, which leaves the
     * pager empty.
     */
    private int mTemplateCount = 0;
    /**
     * Edit generation counter: each page is tagged with the value current when it was built, and
     * the counter rises once per accepted edit, so a nonzero value also tells finish that
     * something changed.
     */
    private long mViewReference = 0;

    private PreviewAdapter mPreviewAdapter;

    private ArrayList<Template> mTemplateAPreviewList;
    private ArrayList<Template> mTemplateBPreviewList;

    private static final int REQUEST_TEMPLATE_PREVIEW_EDIT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData runs before the views are built because the adapter and the button visibility
        // below both read mTemplateCount.
        initData();

        setContentView(R.layout.activity_sync_preview);
        setToolbar(R.id.activity_sync_preview_title, true);

        mPreviewPager = findViewById(R.id.activity_sync_preview_pager);
        mPreviewAdapter = new PreviewAdapter();
        mPreviewPager.setAdapter(mPreviewAdapter);
        mPreviewPager.addOnPageChangeListener(this);

        mPreviousView = findViewById(R.id.activity_sync_preview_previous);
        mPreviousView.setOnClickListener(this);
        mNextView = findViewById(R.id.activity_sync_preview_next);
        mNextView.setOnClickListener(this);

        // With a single page there is nowhere to go forward; onPageSelected keeps both arrows in
        // step once the page changes.
        if (mTemplateCount == 1) mNextView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_sync_preview_next) {
            int position = mPreviewPager.getCurrentItem();
            // The bounds keep the pager index within 0..mTemplateCount-1; for example, with 3
            // pages a tap on next at index 2 does nothing.
            if (position < mTemplateCount - 1)
                mPreviewPager.setCurrentItem(position + 1);
        } else if (id == R.id.activity_sync_preview_previous) {
            int position = mPreviewPager.getCurrentItem();
            if (position > 0)
                mPreviewPager.setCurrentItem(position - 1);
        }
    }

    private void initData() {
        final Intent intent = getIntent();

        // Without an intent both lists stay null and the count stays 0.
        if (intent == null) return;

        mTemplateAPreviewList = intent.getParcelableArrayListExtra("template_a_preview_list");
        mTemplateBPreviewList = intent.getParcelableArrayListExtra("template_b_preview_list");
        // The page count follows list A when it has entries, otherwise list B (none without
        // either). Both lists are read at the same position; a list with no entry there has its
        // frame hidden on that page.
        if (mTemplateAPreviewList != null && mTemplateAPreviewList.size() > 0) {
            mTemplateCount = mTemplateAPreviewList.size();
        } else {
            mTemplateCount = mTemplateBPreviewList != null ? mTemplateBPreviewList.size() : 0;
        }
    }

    /**
     * Builds a fresh bitmap on every call and hands it to the ImageView, so each instantiated page
     * owns its own thumbnail.
     */
    private void updateTemplateThumbnail(Template template, ImageView thumbnail) {
        // Same 800x480 RGB_565 canvas the transmit path draws on. -1 selects no label. This runs on
        // the main thread, so unlike the transmit path it need not draw thread-safe.
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        Utils.drawTemplate(this, template, canvas, bitmap.getWidth(), bitmap.getHeight(), -1, false);

        thumbnail.setImageBitmap(bitmap);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mPreviousView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // On the last page next is hidden; with one page both arrows disappear once that page is
        // selected.
        mNextView.setVisibility(position == mTemplateCount - 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mTemplateCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page key returned by instantiateItem is the inflated view itself, so view and
            // key must be the same object.
            return view.equals(o);
        }

        @Override
        public int getItemPosition(Object view) {
            Log.d("sync_debug", "check view position : " + view);
            // Pages tagged with an outdated reference are rebuilt after an edit
            long viewReference = (Long) ((View) view).getTag();
            if (mViewReference == viewReference) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.item_sync_preview, container, false);

            ImageView templateA = view.findViewById(R.id.item_sync_preview_template_a);
            ImageView templateB = view.findViewById(R.id.item_sync_preview_template_b);
            View frameA = view.findViewById(R.id.item_sync_preview_template_a_frame);
            View frameB = view.findViewById(R.id.item_sync_preview_template_b_frame);

            // A list shorter than the page count leaves that side empty; for example, A with 3
            // entries and B with 2 shows only frame A on page index 2.
            if (mTemplateAPreviewList != null && position < mTemplateAPreviewList.size()) {
                updateTemplateThumbnail(mTemplateAPreviewList.get(position), templateA);
                // The lambda captures position so the edit result can name which entry to replace.
                templateA.setOnClickListener(v -> editTemplate(position, 0));
            } else {
                frameA.setVisibility(View.GONE);
            }

            if (mTemplateBPreviewList != null && position < mTemplateBPreviewList.size()) {
                updateTemplateThumbnail(mTemplateBPreviewList.get(position), templateB);
                templateB.setOnClickListener(v -> editTemplate(position, 1));
            } else {
                frameB.setVisibility(View.GONE);
            }

            // The tag records the edit generation this page was drawn from; getItemPosition casts
            // it back to Long, so it is set before the page is returned.
            view.setTag(mViewReference);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TEMPLATE_PREVIEW_EDIT:
                    // The -1 defaults mark a result missing the position or side that editTemplate
                    // sent; such results are ignored below.
                    int position = data.getIntExtra("position", -1);
                    int which = data.getIntExtra("which", -1);
                    Template template = data.getParcelableExtra("template");

                    if (position < 0 || which < 0) return;

                    // Raising the counter before notifyDataSetChanged makes every existing page's
                    // tag stale, so the pager destroys those pages and builds them again with the
                    // updated template.
                    mViewReference++;

                    // Any side other than 0 is treated as B, which matches the 0 and 1 values that
                    // editTemplate sends.
                    if (which == 0) {
                        mTemplateAPreviewList.set(position, template);
                    } else {
                        mTemplateBPreviewList.set(position, template);
                    }

                    mPreviewAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // A result is set only when at least one edit was applied; otherwise nothing is set here
        // before finishing.
        if (mViewReference > 0) {
            Intent intent = new Intent();
            if (mTemplateAPreviewList != null) {
                intent.putParcelableArrayListExtra("template_a_preview_list", mTemplateAPreviewList);
            }

            if (mTemplateBPreviewList != null) {
                intent.putParcelableArrayListExtra("template_b_preview_list", mTemplateBPreviewList);
            }

            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    /**
     * Launches the editor in preview-edit mode with the template plus its position and side;
     * onActivityResult expects those same extras back to know which list entry to replace.
     */
    private void editTemplate(int position, int which) {
        final Template template = which == 0 ? mTemplateAPreviewList.get(position) : mTemplateBPreviewList.get(position);
        final Intent intent = new Intent(this, TemplateEditActivity.class);
        intent.setAction("Action.template.Preview.Edit");
        intent.putExtra("template", template);
        intent.putExtra("position", position);
        intent.putExtra("which", which);
        startActivityForResult(intent, REQUEST_TEMPLATE_PREVIEW_EDIT);
    }
}
