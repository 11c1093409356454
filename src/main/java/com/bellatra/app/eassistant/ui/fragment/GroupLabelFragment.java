/*
 * Lets the user pick, add, rename and delete the labels for one side of a group, shown as a grid
 * of checkboxes. The caller sets the side with setSide before the activity is created.
 * onActivityCreated then loads that side's label definitions through the content resolver, wraps
 * each in a checked GroupLabel and fills mLabels. The adapter reads mLabels directly and appends
 * an add button while fewer than 8 labels exist. That button, or a long press on a label, opens a
 * dialog that changes mLabels, and getSelectedLabels returns the labels still checked.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.LabelDef;

import java.util.ArrayList;
import java.util.List;

public class GroupLabelFragment extends BaseFragment {
    /**
     * Side values a caller can pass to setSide; the chosen value becomes the query's side filter
     * and the side of each label built here.
     */
    public static final int FRONT_SIDE = 1;
    public static final int BACK_SIDE = 2;

    private EditText mGroupNameEdit;

    private GridView mLabelGridView;
    /**
     * Shared by the adapter and the dialog callbacks; each change to it is followed by
     * notifyDataSetChanged so the grid redraws.
     */
    private final List<GroupLabel> mLabels = new ArrayList<>();
    private LabelAdapter mAdapter;

    /**
     * Stays 0 if setSide is never called, so the query then matches only rows whose side is 0.
     */
    private int mSide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_label, container, false);
        mLabelGridView = view.findViewById(R.id.fragment_group_label_grid);
        mAdapter = new LabelAdapter();
        mLabelGridView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the default projection and sort order, so labels keep the provider's row order.
        Cursor cursor = getActivity().getContentResolver().query(UriFactory.buildUri("label_def"), null, "side=?", new String[]{String.valueOf(mSide)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LabelDef labelDef = new LabelDef(cursor);
                GroupLabel label = new GroupLabel(labelDef);
                // Every loaded definition starts checked, so with no user action all of them are
                // selected.
                label.checked = true;
                label.side = mSide;
                mLabels.add(label);
            }
            cursor.close();
        }
        // The adapter was attached in onCreateView while the list was still empty, so the grid
        // must be told the rows now exist.
        mAdapter.notifyDataSetChanged();
    }

    public void setSide(int side) {
        mSide = side;
    }

    /**
     * Builds a new list holding the same GroupLabel objects, not copies, so alias and checked
     * changes made here show in the result.
     */
    public ArrayList<GroupLabel> getSelectedLabels() {
        ArrayList<GroupLabel> labels = new ArrayList<>();
        for (GroupLabel label : mLabels) {
            if (label.checked) {
                labels.add(label);
            }
        }
        return labels;
    }

    /**
     * A null label means add mode; a non-null label means edit mode, where the negative button
     * deletes that label instead of cancelling.
     */
    private void showLabelRenameDialog(final GroupLabel label) {
        FragmentActivity context = getActivity();
        if (context == null) {
            return;
        }
        final boolean isEdit = label != null;
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(isEdit ? R.string.title_edit_label : R.string.title_add_label)
                .setView(R.layout.dialog_group_label_rename)
                .create();
        // An empty-name check returns before mLabels is touched, so a rejected entry leaves the
        // list unchanged.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (d, which) -> {
            EditText nameEdit = dialog.findViewById(R.id.dialog_group_label_rename);
            String name = nameEdit.getText().toString().trim();
            // Editing accepts an empty name, which clears the alias so the row falls back to the
            // nameResId string; a label without one, such as an added label, keeps its name.
            if (isEdit) {
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(label.nameResId)) {
                    showToast(R.string.tips_content_empty);
                    return;
                }
                label.alias = name;
            } else {
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.tips_content_empty);
                    return;
                }
                GroupLabel newLabel = new GroupLabel(name);
                newLabel.checked = true;
                newLabel.side = mSide;
                mLabels.add(newLabel);
            }
            mAdapter.notifyDataSetChanged();
        });
        // In add mode this button does nothing beyond closing the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(isEdit ? R.string.delete : R.string.cancel), (d, which) -> {
            if (isEdit) {
                mLabels.remove(label);
                mAdapter.notifyDataSetChanged();
            }
        });
        // The view passed to setView as a layout id is only inflated once the dialog is shown, so
        // findViewById below must come after show().
        dialog.show();

        if (isEdit) {
            EditText nameEdit = dialog.findViewById(R.id.dialog_group_label_rename);
            // The hint shows the default name, which is the text the row falls back to when the
            // alias is cleared.
            if (!TextUtils.isEmpty(label.nameResId)) {
                nameEdit.setHint(getResources().getIdentifier(label.nameResId, "string", getActivity().getPackageName()));
            }
            nameEdit.setText(label.alias);
            // A null alias leaves the field empty, and there is no length to place the cursor at.
            if (label.alias != null) {
                nameEdit.setSelection(label.alias.length());
            }
        }
    }

    /**
     * Holds the checkbox of a label row and stores itself as the view's tag; add-button rows never
     * get one.
     */
    private static class ViewHolder {
        private final CheckBox checkbox;

        private ViewHolder(View view) {
            checkbox = view.findViewById(R.id.item_group_add_label_check);
            view.setTag(this);
        }
    }

    private class LabelAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_LABEL = 0;
        private static final int ITEM_TYPE_ADD = 1;

        @Override
        public int getCount() {
            // For example, 7 labels give 8 slots with the add button at position 7, while 8 labels
            // give 8 slots and no add button.
            int count = mLabels.size();
            // Extra slot for the add button while fewer than 8 labels exist
            if (mLabels.size() < 8) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types only while the add slot can appear, matching getCount's limit of 8.
            return mLabels.size() < 8 ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mLabels.size()) {
                return ITEM_TYPE_LABEL;
            }
            return ITEM_TYPE_ADD;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Recycled views come back by view type, so a label row always carries a ViewHolder
            // tag and the add row never needs one.
            if (view == null) {
                if (position < mLabels.size()) {
                    view = getLayoutInflater().inflate(R.layout.item_group_add_label, viewGroup, false);
                    viewHolder = new ViewHolder(view);
                } else {
                    view = getLayoutInflater().inflate(R.layout.item_group_add, viewGroup, false);
                    viewHolder = null;
                }
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The slot right after the last label is the add button, which exists only while
            // getCount counted it.
            if (position == mLabels.size()) {
                ImageButton addBtn = view.findViewById(R.id.item_group_add_btn);
                addBtn.setOnClickListener(v -> showLabelRenameDialog(null));
            } else {
                final GroupLabel label = mLabels.get(position);
                // With no alias, the text comes from the string resource named by nameResId,
                // looked up at runtime.
                if (TextUtils.isEmpty(label.alias)) {
                    viewHolder.checkbox.setText(getResources().getIdentifier(label.nameResId, "string", getActivity().getPackageName()));
                } else {
                    viewHolder.checkbox.setText(label.alias);
                }

                // The old listener is removed first; otherwise setChecked on a recycled checkbox
                // would write into the label it showed before.
                viewHolder.checkbox.setOnCheckedChangeListener(null);
                viewHolder.checkbox.setChecked(label.checked);
                viewHolder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> label.checked = isChecked);
                // Returning true consumes the long press so it does not also toggle the checkbox.
                viewHolder.checkbox.setOnLongClickListener(v -> {
                    showLabelRenameDialog(label);
                    return true;
                });
            }
            return view;
        }
    }
}
