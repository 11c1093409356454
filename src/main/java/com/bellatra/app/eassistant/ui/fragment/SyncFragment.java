/*
 * Lets the user pick up to two templates, slot A and slot B, and then opens SyncLabelActivity with
 * them. The chosen template ids are kept through SpUtils, and onActivityCreated reloads them with
 * initData, so the views bound in onCreateView must already exist when thumbnails and buttons are
 * updated. Each slot opens TemplateListActivity for a result, and the request code tells
 * onActivityResult which slot to fill. The mirror switch hides slot B and keeps B out of the next
 * step, while the in-memory B selection survives so that switching mirror off brings it back.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.ui.activity.SyncLabelActivity;
import com.bellatra.app.eassistant.ui.activity.TemplateListActivity;
import com.bellatra.app.eassistant.utils.SpUtils;
import com.bellatra.app.eassistant.utils.Utils;

public class SyncFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes sent with the picker intent and read back in onActivityResult to decide which
     * slot the returned template fills.
     */
    private static final int REQUEST_CODE_SELECT_TEMPLATE_A = 0;
    private static final int REQUEST_CODE_SELECT_TEMPLATE_B = 1;

    private View mNextStepBtn;
    private Template mTemplateA;
    private Template mTemplateB;

    private ImageView mTemplateAView;
    private ImageView mTemplateBView;

    private Button mTemplateAResetButton;
    private Button mTemplateBResetButton;

    private TextView mTemplateTitleA;
    private TextView mTemplateTitleB;

    private View mTemplateLayoutB;

    /**
     * Mirrors the switch state; while true, slot B is hidden and is not passed to the next step
     * even if one is selected.
     */
    private boolean mMirror = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view and listener is bound here, and onActivityCreated and the click handlers
        // depend on these fields being set.
        View view = inflater.inflate(R.layout.fragment_sync, container, false);

        mNextStepBtn = view.findViewById(R.id.fragment_sync_next_step);
        mNextStepBtn.setOnClickListener(this);

        mTemplateAView = view.findViewById(R.id.fragment_sync_template_a);
        mTemplateAView.setOnClickListener(this);

        mTemplateBView = view.findViewById(R.id.fragment_sync_template_b);
        mTemplateBView.setOnClickListener(this);

        mTemplateAResetButton = view.findViewById(R.id.fragment_sync_template_a_reset);
        mTemplateAResetButton.setOnClickListener(this);

        mTemplateBResetButton = view.findViewById(R.id.fragment_sync_template_b_reset);
        mTemplateBResetButton.setOnClickListener(this);

        mTemplateTitleA = view.findViewById(R.id.fragment_sync_template_title_a);
        mTemplateTitleB = view.findViewById(R.id.fragment_sync_template_title_b);

        mTemplateLayoutB = view.findViewById(R.id.fragment_sync_template_layout_b);

        SwitchMaterial switchMaterial = view.findViewById(R.id.sync_mirror);
        switchMaterial.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the checks below, because it fills mTemplateA and mTemplateB from the
        // stored ids.
        initData();

        if (mTemplateA != null) {
            Utils.updateTemplateThumbnail(getActivity(), mTemplateA, mTemplateAView);
            mTemplateAResetButton.setVisibility(View.VISIBLE);
        } else {
            mTemplateAResetButton.setVisibility(View.GONE);
        }

        if (mTemplateB != null) {
            Utils.updateTemplateThumbnail(getActivity(), mTemplateB, mTemplateBView);
            mTemplateBResetButton.setVisibility(View.VISIBLE);
        } else {
            mTemplateBResetButton.setVisibility(View.GONE);
        }

        // The next step is offered as soon as at least one slot holds a template.
        if (mTemplateA == null && mTemplateB == null) {
            mNextStepBtn.setVisibility(View.GONE);
        } else {
            mNextStepBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves both slots and the stored ids untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_TEMPLATE_A) {
                Template template = data.getParcelableExtra("template");
                // The stored id is replaced and the slot's stored content removed only when the
                // pick differs from the current template. Example: slot A holds id 5; picking 5
                // again keeps the saved content, while picking 7 stores 7 and clears A's content.
                if (mTemplateA == null || mTemplateA.id != template.id) {
                    SpUtils.setSingleTemplateA(getActivity(), template.id);
                    SpUtils.removeSingleTemplateAContent(getActivity());
                }
                mTemplateA = template;
                Utils.updateTemplateThumbnail(getActivity(), mTemplateA, mTemplateAView);

                mTemplateAResetButton.setVisibility(View.VISIBLE);
                mNextStepBtn.setVisibility(View.VISIBLE);
            } else if (requestCode == REQUEST_CODE_SELECT_TEMPLATE_B) {
                Template template = data.getParcelableExtra("template");
                if (mTemplateB == null || mTemplateB.id != template.id) {
                    SpUtils.setSingleTemplateB(getActivity(), template.id);
                    SpUtils.removeSingleTemplateBContent(getActivity());
                }
                mTemplateB = template;
                Utils.updateTemplateThumbnail(getActivity(), mTemplateB, mTemplateBView);

                mTemplateBResetButton.setVisibility(View.VISIBLE);
                mNextStepBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (isClickTooFast()) {
            return;
        }

        int id = v.getId();

        if (id == R.id.fragment_sync_next_step) {
            Intent intent = new Intent(getActivity(), SyncLabelActivity.class);
            // Each template extra is added only when its slot is filled, so the started activity
            // may get neither, one or both keys; under mirror, B is left out and the mirror flag
            // is sent instead.
            if (mTemplateA != null) {
                intent.putExtra("template_a", mTemplateA);
            }
            if (mTemplateB != null && !mMirror) {
                intent.putExtra("template_b", mTemplateB);
            }
            intent.putExtra("mirror", mMirror);
            startActivity(intent);
        } else if (id == R.id.fragment_sync_template_a) {
            Intent intent = new Intent(getActivity(), TemplateListActivity.class);
            // Both slots open the same picker with the same action, and only the request code
            // tells the results apart.
            intent.setAction("Action.PICK");
            startActivityForResult(intent, REQUEST_CODE_SELECT_TEMPLATE_A);
        } else if (id == R.id.fragment_sync_template_b) {
            Intent intent = new Intent(getActivity(), TemplateListActivity.class);
            intent.setAction("Action.PICK");
            startActivityForResult(intent, REQUEST_CODE_SELECT_TEMPLATE_B);
        } else if (id == R.id.fragment_sync_template_a_reset) {
            mTemplateA = null;
            // Clearing the bitmap removes the old thumbnail, since the view keeps its image
            // otherwise.
            mTemplateAView.setImageBitmap(null);
            mTemplateAResetButton.setVisibility(View.GONE);
            // Next step hides only if the other slot is also empty, or left out under mirror.
            if (mTemplateB == null || mMirror) {
                mNextStepBtn.setVisibility(View.GONE);
            }
            // Removing the stored id stops initData from loading this template again the next time
            // the screen is built.
            SpUtils.removeSingleTemplateA(getActivity());
        } else if (id == R.id.fragment_sync_template_b_reset) {
            mTemplateB = null;
            mTemplateBView.setImageBitmap(null);
            mTemplateBResetButton.setVisibility(View.GONE);
            // The B reset button is hidden while mirror is on, so when it can be clicked only slot
            // A decides whether anything is left to send.
            if (mTemplateA == null) {
                mNextStepBtn.setVisibility(View.GONE);
            }
            SpUtils.removeSingleTemplateB(getActivity());
        }
    }

    private void initData() {
        FragmentActivity activity = getActivity();

        // Only ids of 0 or more are loaded; a negative stored id leaves the field as it was, which
        // is null on first creation.
        long templateIdA = SpUtils.getSingleTemplateA(activity);
        if (templateIdA >= 0) {
            mTemplateA = Template.loadTemplate(activity, templateIdA);
        }

        long templateIdB = SpUtils.getSingleTemplateB(activity);
        if (templateIdB >= 0) {
            mTemplateB = Template.loadTemplate(activity, templateIdB);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning mirror on relabels slot A as the template for both sides and hides every slot B
        // control.
        mMirror = isChecked;
        if (isChecked) {
            mTemplateTitleA.setText(R.string.both_sides_template);

            mTemplateTitleB.setVisibility(View.GONE);
            mTemplateLayoutB.setVisibility(View.GONE);
            mTemplateBResetButton.setVisibility(View.GONE);
            // Switching mirror on removes the stored B id, but mTemplateB itself is kept, and is
            // stored again when mirror is switched off.
            SpUtils.removeSingleTemplateB(getActivity());
            // With B no longer counting, the next step stays only if A is filled.
            if (mTemplateA == null) {
                mNextStepBtn.setVisibility(View.GONE);
            }
        } else {
            mTemplateTitleA.setText(R.string.sync_template_a);

            // Switching off rebuilds slot B's controls from the kept mTemplateB, since the reset
            // button was hidden when mirror went on.
            mTemplateBResetButton.setVisibility(mTemplateB != null ? View.VISIBLE : View.GONE);
            mTemplateTitleB.setVisibility(View.VISIBLE);
            mTemplateLayoutB.setVisibility(View.VISIBLE);
            if (mTemplateB != null) {
                // Stores the B id again so a later initData finds it.
                SpUtils.setSingleTemplateB(getActivity(), mTemplateB.id);
                mNextStepBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.title_sync_single;
    }
}
