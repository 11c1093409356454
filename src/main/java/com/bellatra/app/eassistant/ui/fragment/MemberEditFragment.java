/*
 * Enters or edits one member's label values for a group. setGroupAndMember must be called before
 * the activity is created, and a null member means add mode. onActivityCreated inflates one edit
 * row per group label into the front and back layouts, in the group's order, so row i, group label
 * i and member label i match by index. Saving reads the rows into MemberLabel objects and rejects
 * an all-empty entry. It saves a new member first to get its id, then saves every label with that
 * id. Edit mode reports to the EditListener; add mode offers to keep adding until the group
 * reaches Utils.GROUP_MEMBER_NUMBER_MAX members.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.GroupLabel;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.entity.MemberLabel;
import com.bellatra.app.eassistant.listener.EditListener;
import com.bellatra.app.eassistant.ui.widget.MemberLabelEditView;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MemberEditFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout mFrontLayout, mBackLayout;
    private TextView mFrontTitle, mBackTitle;
    private Group mGroup;
    private Member mMember;
    /**
     * The dialog currently on screen, if any; it is dismissed before a new one is built and
     * cleared by its dismiss listener.
     */
    private AlertDialog mAlertDialog;
    /**
     * Set once by setGroupAndMember and unchanged while add mode later creates and clears mMember
     * on each save.
     */
    private boolean mIsEditAction;

    /**
     * Called with no null check after a save and from the dialog buttons, so it must be set before
     * the user can save.
     */
    private EditListener mEditListener;

    public void setEditListener(EditListener listener) {
        mEditListener = listener;
    }

    public void setGroupAndMember(Group group, Member member) {
        mGroup = group;
        mMember = member;
        mIsEditAction = mMember != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member_edit, container, false);
        mFrontLayout = view.findViewById(R.id.fragment_member_edit_front_layout);
        mBackLayout = view.findViewById(R.id.fragment_member_edit_back_layout);
        mFrontTitle = view.findViewById(R.id.fragment_member_edit_front_title);
        mBackTitle = view.findViewById(R.id.fragment_member_edit_back_title);
        view.findViewById(R.id.fragment_member_edit_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When mirror is set, the front labels apply to both sides, so the title says so.
        if (mGroup.frontLabels != null && mGroup.frontLabels.size() > 0) {
            for (int i = 0; i < mGroup.frontLabels.size(); i++) {
                GroupLabel label = mGroup.frontLabels.get(i);
                // In edit mode this assumes the member's front list holds at least as many entries
                // as the group's, paired by index.
                MemberLabel result = mMember != null ? mMember.frontLabels.get(i) : null;
                addMemberLabelEditRow(mFrontLayout, label, result);
            }
            if (mGroup.mirror) {
                mFrontTitle.setText(R.string.both_sides);
            }
        } else {
            mFrontTitle.setVisibility(View.GONE);
        }

        if (mGroup.backLabels != null && mGroup.backLabels.size() > 0) {
            for (int i = 0; i < mGroup.backLabels.size(); i++) {
                GroupLabel label = mGroup.backLabels.get(i);
                MemberLabel result = mMember != null ? mMember.backLabels.get(i) : null;
                addMemberLabelEditRow(mBackLayout, label, result);
            }
        } else {
            mBackTitle.setVisibility(View.GONE);
        }

    }

    private void addMemberLabelEditRow(ViewGroup parent, GroupLabel label, MemberLabel result) {
        MemberLabelEditView view = (MemberLabelEditView) getLayoutInflater().inflate(R.layout.item_member_add_label, parent, false);
        view.init(label, result);
        parent.addView(view);
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_member_edit_save) {
            List<MemberLabel> memberFrontLabels;
            List<MemberLabel> memberBackLabels;
            // The new member is created only on save and holds the group id; its label lists are
            // the ones filled below.
            if (mMember == null) {
                mMember = new Member(mGroup.id);
                memberFrontLabels = new ArrayList<>();
                memberBackLabels = new ArrayList<>();
                mMember.frontLabels = memberFrontLabels;
                mMember.backLabels = memberBackLabels;
            } else {
                memberFrontLabels = mMember.frontLabels;
                memberBackLabels = mMember.backLabels;
            }
            // Stays true unless some row, front or back, has a non-empty value; for example 3
            // blank front and 2 blank back rows leave it true and nothing is saved.
            boolean dataEmpty = true;
            if (mGroup.frontLabels != null && mGroup.frontLabels.size() > 0) {
                for (int i = 0; i < mGroup.frontLabels.size(); i++) {
                    GroupLabel fLabel = mGroup.frontLabels.get(i);
                    // Child i is the row for group label i because onActivityCreated added exactly
                    // these rows in this order.
                    MemberLabelEditView view = (MemberLabelEditView) mFrontLayout.getChildAt(i);
                    MemberLabel memberLabel;
                    // Edit mode updates the member's existing labels in place, while add mode
                    // appends a new label per group label.
                    if (mIsEditAction) {
                        memberLabel = memberFrontLabels.get(i);
                    } else {
                        memberLabel = new MemberLabel(fLabel.id);
                        memberFrontLabels.add(memberLabel);
                    }
                    memberLabel.value = view.getValue();
                    if (!TextUtils.isEmpty(memberLabel.value)) {
                        dataEmpty = false;
                    }
                }
            }

            if (mGroup.backLabels != null && mGroup.backLabels.size() > 0) {
                for (int i = 0; i < mGroup.backLabels.size(); i++) {
                    GroupLabel bLabel = mGroup.backLabels.get(i);
                    MemberLabelEditView view = (MemberLabelEditView) mBackLayout.getChildAt(i);
                    MemberLabel memberLabel;
                    if (mIsEditAction) {
                        memberLabel = memberBackLabels.get(i);
                    } else {
                        memberLabel = new MemberLabel(bLabel.id);
                        memberBackLabels.add(memberLabel);
                    }
                    memberLabel.value = view.getValue();
                    if (!TextUtils.isEmpty(memberLabel.value)) {
                        dataEmpty = false;
                    }
                }
            }

            if (dataEmpty) {
                if (!mIsEditAction) {
                    // Discard the unsaved member so its labels are not added twice on the next attempt
                    mMember = null;
                }
                showToast(R.string.tips_content_empty);
                return;
            }
            // Only a new member is saved here, to obtain the id the labels need; the in-memory
            // member count grows to match.
            if (!mIsEditAction) {
                mMember.save(getContext().getContentResolver());
                mGroup.numberOfMembers++;
            }
            // Every label is saved, including ones whose value is empty, each tied to the member's
            // id.
            for (MemberLabel label : memberFrontLabels) {
                label.memberId = mMember.id;
                label.save(getContext().getContentResolver());
            }
            for (MemberLabel label : memberBackLabels) {
                label.memberId = mMember.id;
                label.save(getContext().getContentResolver());
            }
            if (mIsEditAction) {
                mEditListener.onEditDone(true);
            } else {
                // Cleared so the next save in this form creates another member rather than reusing
                // this one.
                mMember = null;
                showSavedDialog();
            }
        }
    }

    private void showSavedDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        String message = getString(R.string.tips_member_added);
        // Once numberOfMembers reaches the maximum, the dialog offers only Exit.
        boolean canContinue = mGroup.numberOfMembers < Utils.GROUP_MEMBER_NUMBER_MAX;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips)
                .setMessage(message)
                .setPositiveButton(canContinue ? R.string.contine : R.string.exit, (dialog, which) -> {
                    if (canContinue) {

                        // Empties every row so the same form can take the next member.
                        if (mGroup.frontLabels != null) {
                            for (int i = 0; i < mGroup.frontLabels.size(); i++) {
                                MemberLabelEditView labelEditView = (MemberLabelEditView) mFrontLayout.getChildAt(i);
                                labelEditView.cleanValue();
                            }
                        }
                        if (mGroup.backLabels != null) {
                            for (int i = 0; i < mGroup.backLabels.size(); i++) {
                                MemberLabelEditView labelEditView = (MemberLabelEditView) mBackLayout.getChildAt(i);
                                labelEditView.cleanValue();
                            }
                        }
                        // Focus goes to the first front row, or to the first back row when the
                        // group has no front labels.
                        if (mGroup.frontLabels != null && mGroup.frontLabels.size() > 0) {
                            mFrontLayout.getChildAt(0).requestFocus();
                        } else {
                            mBackLayout.getChildAt(0).requestFocus();
                        }
                        // false reports that the user continues adding; true reports the user is
                        // finished.
                        mEditListener.onEditDone(false);
                    } else {
                        mEditListener.onEditDone(true);
                    }
                })
                .setOnDismissListener(dialog -> mAlertDialog = null);
        if (canContinue) {
            // A separate Exit button is needed only when the positive button says Continue;
            // otherwise the positive button is already Exit.
            builder.setNegativeButton(R.string.exit, (dialog, which) -> mEditListener.onEditDone(true));
        }
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
