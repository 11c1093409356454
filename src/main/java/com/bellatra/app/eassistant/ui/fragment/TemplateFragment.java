/*
 * Shows every template from the "template" provider URI in a grid, attaching each template's
 * qrcode row, and draws thumbnails on a background thread with TemplateLoader, caching each bitmap
 * on its Template. A long press marks one cell for editing and shows its delete and cancel
 * options, and a plain tap opens TemplateEditActivity with the item's position so the result can
 * replace that entry. Adding runs in two steps: the toolbar action opens TemplateLabelActivity, a
 * new template is built from the labels it returns and sent to TemplateEditActivity, and that
 * result is appended to the list. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, only raises a flag, and the list is reloaded on the next onResume.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.entity.TemplateQrcode;
import com.bellatra.app.eassistant.ui.activity.TemplateEditActivity;
import com.bellatra.app.eassistant.ui.activity.TemplateLabelActivity;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TemplateFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * The three request codes separate the label pick, the new-template edit and the
     * existing-template edit in onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_LABEL = 0;

    private static final int REQUEST_CODE_ADD_TEMPLATE = 1;

    private static final int REQUEST_CODE_EDIT_TEMPLATE = 2;

    private GridView mTemplateGridView;
    private Toolbar mToolbar;

    private BaseAdapter mTemplateAdapter;

    /**
     * The adapter reads this list directly, and positions sent to the edit activity index into it,
     * so it must not be reordered while an edit is open.
     */
    private final List<Template> mTemplateList = new ArrayList<>();

    /**
     * Raised by mReceiver and cleared in onResume, so several broadcasts before a resume cause a
     * single reload.
     */
    private boolean mHasUpdate = false;

    /**
     * Each bind stamps a new number on its holder, and a thumbnail load carries its bind's number.
     * Starting at 1 keeps it apart from a new holder's default 0, so a load that finishes after its
     * holder was reused sees a mismatch.
     */
    private int mRefs = 1;

    // -1: not editing; otherwise the index of the item being edited
    private int mEditPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same mReceiver instance is unregistered in onDestroy, which keeps registration and
        // removal paired over the fragment's life.
        getContext().registerReceiver(mReceiver, new IntentFilter("Action.Group.List.Changed"));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a flag is set here, and the reload waits for onResume.
            mHasUpdate = true;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen drops any open delete or cancel prompt, and the redraw hides its
        // option layout.
        mEditPosition = -1;
        mTemplateAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a broadcast, resuming keeps the current list and its cached thumbnails.
        if (mHasUpdate) {
            mHasUpdate = false;
            initData();
            mTemplateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_template, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTemplateGridView = view.findViewById(R.id.fragment_template_grid);
        mTemplateGridView.setOnItemLongClickListener(this);
        mTemplateGridView.setOnItemClickListener(this);
        // The adapter is created here so it exists before onActivityCreated and onPause call
        // notifyDataSetChanged.
        mTemplateAdapter = new TemplateAdapter();
        mTemplateGridView.setAdapter(mTemplateAdapter);

        mToolbar = view.findViewById(R.id.fragment_template_toolbar);
        mToolbar.setOnMenuItemClickListener(this);
        // The add action is inflated into the toolbar's own menu, so its clicks arrive at
        // onMenuItemClick.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.menu_add, mToolbar.getMenu());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initData();

        mTemplateAdapter.notifyDataSetChanged();
    }

    private void initData() {
        Cursor cursor = getContext().getContentResolver().query(
                UriFactory.buildUri("template"),
                null,
                null,
                null,
                null);
        mTemplateList.clear();
        // Each row becomes a Template in cursor order; an empty cursor leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                mTemplateList.add(new Template(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // A second pass runs one query per template; only the first qrcode row is used, and a
        // template without one keeps its qrcode field unchanged.
        for (Template template : mTemplateList) {
            Cursor qrcodeCursor = getContext().getContentResolver().query(
                    UriFactory.buildUri("template_qrcode",
                            template.id),
                    null,
                    null,
                    null,
                    null);
            if (qrcodeCursor != null) {
                if (qrcodeCursor.moveToFirst()) {
                    template.qrcode = new TemplateQrcode(qrcodeCursor);
                }
                qrcodeCursor.close();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (isClickTooFast()) {
            return true;
        }

        if (item.getItemId() == R.id.menu_add) {
            startActivityForResult(
                    new Intent(getActivity(), TemplateLabelActivity.class)
                            .setAction("Action.PICK"),
                    REQUEST_CODE_SELECT_LABEL);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_LABEL) {
                boolean isQrcodeChecked = data.getBooleanExtra("qrcode_checked", false);
                ArrayList<TemplateLabel> labels = data.getParcelableArrayListExtra("labels");
                Template template = new Template();
                // Type 2 differs from 1, the built-in type that the delete handler refuses, so
                // templates made here can be deleted; the template is not saved yet.
                template.type = 2;
                template.backgroundId = 1;
                template.backgroundType = 1;
                template.labels = labels;
                if (isQrcodeChecked) {
                    template.qrcode = new TemplateQrcode();
                    // The default qrcode box ends at 640+150=790 and 320+150=470, inside the 800
                    // by 480 size TemplateLoader draws at.
                    template.qrcode.x = 640;
                    template.qrcode.y = 320;
                    template.qrcode.width = 150;
                    template.qrcode.height = 150;
                }
                Intent intent = new Intent(getActivity(), TemplateEditActivity.class);
                intent.putExtra("template", template);

                startActivityForResult(intent, REQUEST_CODE_ADD_TEMPLATE);
            } else if (requestCode == REQUEST_CODE_ADD_TEMPLATE) {
                Template template = data.getParcelableExtra("template");
                // The new entry has no thumbnail, so binding it starts a TemplateLoader.
                mTemplateList.add(template);

                mTemplateAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUEST_CODE_EDIT_TEMPLATE) {
                Template template = data.getParcelableExtra("template");
                // The position comes back from the extra that onItemClick sent; the -1 default
                // means nothing is replaced.
                int position = data.getIntExtra("position", -1);
                if (position >= 0) {
                    mTemplateList.set(position, template);

                    mTemplateAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the cell at this position shows its options after the redraw, so one cell is in
        // edit mode at a time.
        mEditPosition = position;

        mTemplateAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so onItemClick does not fire for it as well.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isClickTooFast()) {
            return;
        }

        // While a cell shows its options, taps do not open the editor until delete, cancel or
        // onPause sets mEditPosition back to -1.
        if (mEditPosition >= 0) {
            return;
        }

        Template template = mTemplateList.get(position);

        Intent intent = new Intent(getActivity(), TemplateEditActivity.class);
        intent.putExtra("template", template);
        intent.putExtra("position", position);
        startActivityForResult(intent, REQUEST_CODE_EDIT_TEMPLATE);
    }

    private class TemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTemplateList == null ? 0 : mTemplateList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTemplateList == null ? null : mTemplateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_template_list, parent, false);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Even and odd positions get the start and end paddings swapped, so neighbouring cells
            // are spaced as mirror images.
            if (position % 2 == 0) {
                convertView.setPadding(
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_start),
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_top),
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_end),
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_bottom));
            } else {
                convertView.setPadding(
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_end),
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_top),
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_start),
                        (int) getResources().getDimension(R.dimen.template_grid_item_padding_bottom));
            }

            Template item = (Template) getItem(position);

            if (position == mEditPosition) {
                viewHolder.optionLayout.setVisibility(View.VISIBLE);

                // Listeners are set again on every bind because holders are reused, and each
                // lambda captures this bind's item and holder.
                viewHolder.deleteBtn.setOnClickListener(view -> {
                    mEditPosition = -1;
                    viewHolder.optionLayout.setVisibility(View.GONE);

                    // built-in templates cannot be deleted
                    if (item.type == 1) {
                        showToast(R.string.tips_delete_build_in_template);
                        return;
                    }

                    // The row is deleted through the resolver first, then removed from the list by
                    // object rather than by position.
                    item.delete(getContext().getContentResolver());
                    mTemplateList.remove(item);
                    notifyDataSetChanged();

                    showToast(R.string.tips_delete_succeed);
                });

                viewHolder.cancelBtn.setOnClickListener(view -> {
                    mEditPosition = -1;
                    viewHolder.optionLayout.setVisibility(View.GONE);
                });
            } else {
                viewHolder.optionLayout.setVisibility(View.GONE);
            }

            // Worked case: a bind stamps 7 and starts a load with 7; the holder is reused and
            // stamped 8; when load 7 finishes it sees 8 and skips its bitmap.
            viewHolder.refs = mRefs++;
            if (item.thumbnail == null) {
                new TemplateLoader(viewHolder, item).execute(viewHolder.refs);
            }
            // A null thumbnail clears whatever image the reused holder showed until its load
            // finishes.
            viewHolder.thumbnail.setImageBitmap(item.thumbnail);

            if (TextUtils.isEmpty(item.name) && item.isBuildIn()) {
                // An unnamed built-in template is shown as the tab title followed by its id, for
                // example id 3 as that title plus " 3".
                viewHolder.name.setText(getString(R.string.tab_template) + " " + item.id);
            } else {
                viewHolder.name.setText(item.name);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        private final TextView name;
        private final ImageView thumbnail;
        private final View optionLayout;
        private final Button deleteBtn;
        private final Button cancelBtn;

        /**
         * Stamped by getView on every bind and compared by TemplateLoader before it sets the
         * image.
         */
        private int refs;

        private ViewHolder(View itemView) {
            name = itemView.findViewById(R.id.item_template_list_name);
            thumbnail = itemView.findViewById(R.id.item_template_list_thumbnail);
            optionLayout = itemView.findViewById(R.id.item_template_list_option_layout);
            deleteBtn = itemView.findViewById(R.id.item_template_list_option_delete);
            cancelBtn = itemView.findViewById(R.id.item_template_list_option_cancel);

            // The tag lets getView recover this holder from a recycled convertView.
            itemView.setTag(this);
        }
    }

    private class TemplateLoader extends AsyncTask<Integer, Void, Integer> {

        private final ViewHolder mHolder;

        private final Template mTemplate;

        /**
         * Taken when the load starts, since the fragment has no context once the screen is left.
         */
        private final Context mContext = getContext();

        private TemplateLoader(ViewHolder holder, Template template) {
            mHolder = holder;
            mTemplate = template;
        }

        @Override
        protected Integer doInBackground(Integer... refs) {
            // Labels are queried by template_id only when absent, so templates already carrying
            // labels skip the query; if the query returns null, labels stay null.
            if (mTemplate.labels == null) {
                Cursor labelCursor = mContext.getContentResolver().query(
                        UriFactory.buildUri("template_label"),
                        null,
                        "template_id=?",
                        new String[]{String.valueOf(mTemplate.id)},
                        null);
                if (labelCursor != null) {
                    mTemplate.labels = new ArrayList<>();
                    while (labelCursor.moveToNext()) {
                        TemplateLabel templateLabel = new TemplateLabel(labelCursor);
                        mTemplate.labels.add(templateLabel);
                    }
                    labelCursor.close();
                }
            }

            // Every thumbnail is drawn at a fixed 800 by 480 size in RGB_565 on this background
            // thread.
            Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Utils.drawTemplate(mContext, mTemplate, canvas, bitmap.getWidth(),bitmap.getHeight(), -1, true);
            // Caching the bitmap on the Template lets later binds of the same item skip the
            // loader.
            mTemplate.thumbnail = bitmap;

            // Returns the bind number given to execute so onPostExecute can compare it with the
            // holder's current stamp.
            return refs[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // only apply if the holder hasn't been reused for another item
            if (mHolder.refs == result) {
                mHolder.thumbnail.setImageBitmap(mTemplate.thumbnail);
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.tab_template;
    }
}
