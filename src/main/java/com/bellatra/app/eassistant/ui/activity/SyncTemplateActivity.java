/*
 * Lets the user choose a front template (A) and a back template (B) for a group, then builds one
 * preview template per group member by copying the chosen template and filling its labels with
 * that member's label values. onCreate calls initData first, which reads the group from the
 * intent, queries the group's members and restores template ids saved for the group. Picks,
 * resets, the preview screen and the member editor all return through onClick and
 * onActivityResult, which keep the two template fields, thumbnails and preview lists in step.
 * Moving on saves the chosen ids per group and passes the group plus previews to the device
 * screen. For mirror groups only template A is offered.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.entity.MemberLabel;
import com.bellatra.app.eassistant.entity.Template;
import com.bellatra.app.eassistant.entity.TemplateLabel;
import com.bellatra.app.eassistant.entity.TemplateQrcode;
import com.bellatra.app.eassistant.utils.SpUtils;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SyncTemplateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each child screen gets its own code so onActivityResult can tell which one returned; the
     * values must stay distinct.
     */
    private static final int REQUEST_CODE_SELECT_TEMPLATE_A = 0;
    private static final int REQUEST_CODE_SELECT_TEMPLATE_B = 1;
    private static final int REQUEST_CODE_NEXT_STEP = 2;
    private static final int REQUEST_CODE_PREVIEW = 3;
    private static final int REQUEST_CODE_EDIT_GROUP = 4;

    // Data --------------------------------------------------------------------------------------
    private Group mGroup;
    /**
     * Null means no template chosen for that side; null versus non-null decides the reset button,
     * the preview layout's visibility and whether the id is saved or removed on the next step.
     */
    private Template mTemplateA;
    private Template mTemplateB;
    /**
     * Filled by initData in cursor order; loadTemplatePreviewList builds one preview per entry, so
     * preview index i belongs to member i.
     */
    private final ArrayList<Member> mMemberList = new ArrayList<>();
    /**
     * Emptied on reset and replaced wholesale when the preview screen returns edited lists.
     */
    private final ArrayList<Template> mTemplateAPreviewList = new ArrayList<>();
    private final ArrayList<Template> mTemplateBPreviewList = new ArrayList<>();

    // UI ----------------------------------------------------------------------------------------
    private TextView mNumberOfMembers;
    private ImageView mTemplateAView, mTemplateBView;
    private Button mTemplateAResetButton, mTemplateBResetButton;
    private View mTemplatePreviewLayout;
    private ImageButton mTemplatePreviewButton;

    // Life Cycle --------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the view setup below, which reads mGroup and the restored templates;
        // true makes it also load the templates saved for this group.
        initData(getIntent(), true);
        setContentView(R.layout.activity_sync_template);
        setToolbar(R.id.activity_sync_template_title, true);

        mTemplateAView = findViewById(R.id.activity_sync_template_a);
        mTemplateAView.setOnClickListener(this);
        mTemplateBView = findViewById(R.id.activity_sync_template_b);
        mTemplateBView.setOnClickListener(this);
        mTemplateAResetButton = findViewById(R.id.activity_sync_template_a_reset);
        mTemplateAResetButton.setOnClickListener(this);
        mTemplateBResetButton = findViewById(R.id.activity_sync_template_b_reset);
        mTemplateBResetButton.setOnClickListener(this);
        mTemplatePreviewButton = findViewById(R.id.activity_sync_template_preview);
        mTemplatePreviewButton.setOnClickListener(this);
        mTemplatePreviewLayout = findViewById(R.id.activity_sync_template_preview_layout);
        mTemplatePreviewLayout.setOnClickListener(this);

        // Restoring a saved selection takes the same steps as a fresh pick in onActivityResult.
        if (mTemplateA != null) {
            updateTemplateThumbnail(mTemplateA, mTemplateAView);
            mTemplateAResetButton.setVisibility(View.VISIBLE);
            mTemplatePreviewLayout.setVisibility(View.VISIBLE);
            loadTemplatePreviewList(mTemplateA, mTemplateAPreviewList, true);
        }
        if (mTemplateB != null) {
            updateTemplateThumbnail(mTemplateB, mTemplateBView);
            mTemplateBResetButton.setVisibility(View.VISIBLE);
            mTemplatePreviewLayout.setVisibility(View.VISIBLE);
            loadTemplatePreviewList(mTemplateB, mTemplateBPreviewList, false);
        }

        mNumberOfMembers = findViewById(R.id.activity_sync_template_group_member_count);
        // Shows the count carried in the parcelled group, not the size of mMemberList.
        mNumberOfMembers.setText(String.valueOf(mGroup.numberOfMembers));
        TextView groupLabels = findViewById(R.id.activity_sync_template_group_labels);
        groupLabels.setText(mGroup.getLabels(this));

        findViewById(R.id.activity_sync_template_next_step).setOnClickListener(this);
        findViewById(R.id.activity_sync_template_group_info).setOnClickListener(this);

        // A mirror group uses one template for both sides, so the B title and picker are hidden
        // and only A can be chosen.
        if (mGroup.mirror) {
            ((TextView) findViewById(R.id.activity_sync_template_a_title)).setText(R.string.both_sides_template);
            findViewById(R.id.activity_sync_template_b_title).setVisibility(View.GONE);
            findViewById(R.id.activity_sync_template_b_layout).setVisibility(View.GONE);
        }
    }

    // Interface Methods -------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Ignores taps that come too quickly after the last one, so a double tap cannot launch a
        // screen twice.
        if (isClickTooFast()) {
            return;
        }
        Intent intent;
        int id = view.getId();
        if (id == R.id.activity_sync_template_a) {
            intent = new Intent(this, TemplateListActivity.class);
            intent.setAction("Action.PICK");
            // The picker gets the group's front labels for A and its back labels for B.
            intent.putParcelableArrayListExtra("group_label_list", mGroup.frontLabels);
            startActivityForResult(intent, REQUEST_CODE_SELECT_TEMPLATE_A);
        } else if (id == R.id.activity_sync_template_b) {
            intent = new Intent(this, TemplateListActivity.class);
            intent.setAction("Action.PICK");
            intent.putParcelableArrayListExtra("group_label_list", mGroup.backLabels);
            startActivityForResult(intent, REQUEST_CODE_SELECT_TEMPLATE_B);
        } else if (id == R.id.activity_sync_template_next_step) {
            // At least one side needs a template; either side alone is accepted.
            if (mTemplateA == null && mTemplateB == null) {
                showToast(R.string.tips_template_empty); // no template selected
                return;
            }
            // Saved per group id so initData can restore the choice next time; a cleared side has
            // its stored id removed so a stale one is not restored.
            if (mTemplateA != null) {
                SpUtils.setGroupTemplateA(this, mGroup.id, mTemplateA.id);
            } else {
                SpUtils.removeGroupTemplateA(this, mGroup.id);
            }
            if (mTemplateB != null) {
                SpUtils.setGroupTemplateB(this, mGroup.id, mTemplateB.id);
            } else {
                SpUtils.removeGroupTemplateB(this, mGroup.id);
            }
            intent = new Intent(this, SyncDeviceActivity.class);
            intent.putExtra("group", mGroup);
            // Empty lists are left out, so the next screen finds no extra for a side with no
            // template.
            if (mTemplateAPreviewList.size() > 0) {
                intent.putParcelableArrayListExtra("template_a_preview_list", mTemplateAPreviewList);
            }
            if (mTemplateBPreviewList.size() > 0) {
                intent.putParcelableArrayListExtra("template_b_preview_list", mTemplateBPreviewList);
            }
            startActivityForResult(intent, REQUEST_CODE_NEXT_STEP);
        } else if (id == R.id.activity_sync_template_preview_layout || id == R.id.activity_sync_template_preview) {
            intent = new Intent(this, SyncPreviewActivity.class);
            intent.putExtra("group", mGroup);
            if (mTemplateAPreviewList.size() > 0) {
                intent.putParcelableArrayListExtra("template_a_preview_list", mTemplateAPreviewList);
            }
            if (mTemplateBPreviewList.size() > 0) {
                intent.putParcelableArrayListExtra("template_b_preview_list", mTemplateBPreviewList);
            }
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        } else if (id == R.id.activity_sync_template_a_reset) {
            // The view here is the reset button itself, so it hides itself; the preview layout
            // becomes INVISIBLE, keeping its space, only once both sides are empty.
            mTemplateA = null;
            mTemplateAView.setImageBitmap(null);
            view.setVisibility(View.GONE);
            if (mTemplateB == null) {
                mTemplatePreviewLayout.setVisibility(View.INVISIBLE);
            }
            mTemplateAPreviewList.clear();
        } else if (id == R.id.activity_sync_template_b_reset) {
            mTemplateB = null;
            mTemplateBView.setImageBitmap(null);
            view.setVisibility(View.GONE);
            if (mTemplateA == null) {
                mTemplatePreviewLayout.setVisibility(View.INVISIBLE);
            }
            mTemplateBPreviewList.clear();
        } else if (id == R.id.activity_sync_template_group_info) {
            intent = new Intent(this, MemberListActivity.class);
            intent.putExtra("group", mGroup);
            startActivityForResult(intent, REQUEST_CODE_EDIT_GROUP);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored; every handled branch reads from data.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_TEMPLATE_A) {
                mTemplateA = data.getParcelableExtra("template");
                updateTemplateThumbnail(mTemplateA, mTemplateAView);
                mTemplateAResetButton.setVisibility(View.VISIBLE);
                mTemplatePreviewLayout.setVisibility(View.VISIBLE);
                loadTemplatePreviewList(mTemplateA, mTemplateAPreviewList, true);
            } else if (requestCode == REQUEST_CODE_SELECT_TEMPLATE_B) {
                mTemplateB = data.getParcelableExtra("template");
                updateTemplateThumbnail(mTemplateB, mTemplateBView);
                mTemplateBResetButton.setVisibility(View.VISIBLE);
                mTemplatePreviewLayout.setVisibility(View.VISIBLE);
                loadTemplatePreviewList(mTemplateB, mTemplateBPreviewList, false);
            } else if (requestCode == REQUEST_CODE_PREVIEW) {
                // A list the preview screen did not return leaves the current list as it is.
                ArrayList<Template> templateAPreviewList = data.getParcelableArrayListExtra("template_a_preview_list");
                if (templateAPreviewList != null) {
                    mTemplateAPreviewList.clear();
                    mTemplateAPreviewList.addAll(templateAPreviewList);
                }
                ArrayList<Template> templateBPreviewList = data.getParcelableArrayListExtra("template_b_preview_list");
                if (templateBPreviewList != null) {
                    mTemplateBPreviewList.clear();
                    mTemplateBPreviewList.addAll(templateBPreviewList);
                }
            } else if (requestCode == REQUEST_CODE_EDIT_GROUP) {
                // false reloads the group and members from the returned intent but keeps the
                // current template choices; previews are then rebuilt so they match the new member
                // list.
                initData(data, false);
                // A group with no members left cannot be synced, so the screen closes.
                if (mGroup.numberOfMembers == 0) {
                    showToast(R.string.tips_group_member_empty);
                    finish();
                } else {
                    mNumberOfMembers.setText(String.valueOf(mGroup.numberOfMembers));
                    if (mTemplateA != null) {
                        loadTemplatePreviewList(mTemplateA, mTemplateAPreviewList, true);
                    }
                    if (mTemplateB != null) {
                        loadTemplatePreviewList(mTemplateB, mTemplateBPreviewList, false);
                    }
                }
            } else if (requestCode == REQUEST_CODE_NEXT_STEP) { // finish current page.
                // A finished device step closes this screen too.
                finish();
            }
        }
    }

    // Private Methods ---------------------------------------------------------------------------

    private void initData(Intent data, boolean needTemplateInfo) {
        // The intent must carry a group; its id selects the members.
        mGroup = data.getParcelableExtra("group");
        mMemberList.clear();
        Cursor cursor = getContentResolver().query(
                UriFactory.buildUri("member"),
                null,
                "group_id=?",
                new String[]{String.valueOf(mGroup.id)},
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Member member = new Member(cursor);
                // Each member's labels must be loaded here because loadTemplatePreviewList reads
                // frontLabels and backLabels.
                member.loadLabels(this); // load labels for preview.
                mMemberList.add(member);
            }
            cursor.close();
        }
        // Only a non-negative stored id is loaded; otherwise the field keeps its current value.
        if (needTemplateInfo) {
            long templateAId = SpUtils.getGroupTemplateA(this, mGroup.id);
            if (templateAId >= 0) {
                mTemplateA = Template.loadTemplate(this, templateAId);
            }
            long templateBId = SpUtils.getGroupTemplateB(this, mGroup.id);
            if (templateBId >= 0) {
                mTemplateB = Template.loadTemplate(this, templateBId);
            }
        }
    }

    /**
     * Builds the previews in two passes per member: first template and member labels are paired by
     * name, then the leftovers are paired by position. Only pairs with a non-empty member value
     * become labels, so unmatched template labels are dropped. Example: template [Name, Title,
     * Dept], member [Name="Ann", Phone="123"]: pass one pairs Name with Ann, leaving [Title, Dept]
     * and [Phone]; pass two pairs Title with "123"; the result is [Title(123), Name(Ann)] and Dept
     * is dropped.
     */
    private void loadTemplatePreviewList(Template sourceTemplate, List<Template> previewList, boolean isFront) {
        previewList.clear();
        for (Member member : mMemberList) {
            Template targetTemplate = new Template(sourceTemplate);
            // Starts the copy with no labels; only filled labels are added below.
            targetTemplate.labels = new ArrayList<>();
            if (sourceTemplate.qrcode != null) {
                // Gives each preview its own QR code object, so a change to one preview does not
                // reach the others or the source.
                targetTemplate.qrcode = new TemplateQrcode(sourceTemplate.qrcode);
            }
            // Working copies, so the removals below touch neither the template nor the member.
            ArrayList<TemplateLabel> sourceLabels = new ArrayList<>(sourceTemplate.labels);
            ArrayList<MemberLabel> memberLabels = new ArrayList<>(
                    isFront ? member.frontLabels : member.backLabels);
            if (memberLabels.size() > 0) {
                // Both loops run backwards so removing by index does not shift the entries still
                // to be visited.
                for (int templateLabelIndex = sourceLabels.size() - 1; templateLabelIndex >= 0; templateLabelIndex--) {
                    TemplateLabel templateLabel = sourceLabels.get(templateLabelIndex);
                    for (int memberLabelIndex = memberLabels.size() - 1; memberLabelIndex >= 0; memberLabelIndex--) {
                        MemberLabel memberLabel = memberLabels.get(memberLabelIndex);
                        if (templateLabel.name.equals(memberLabel.groupLabelName)) {
                            // A matched label with an empty value is still used up by the removals
                            // below but adds nothing to the preview.
                            if (!TextUtils.isEmpty(memberLabel.value)) {
                                TemplateLabel newTemplateLabel = new TemplateLabel(templateLabel);
                                newTemplateLabel.alias = memberLabel.value;
                                newTemplateLabel.hasAlias = true;
                                // Inserting at 0 while walking backwards keeps the name matches in
                                // the template's order.
                                targetTemplate.labels.add(0, newTemplateLabel);
                            }
                            // Removing the pair keeps it out of the positional pass and stops a
                            // member label matching twice when names repeat.
                            sourceLabels.remove(templateLabelIndex);
                            memberLabels.remove(memberLabelIndex);
                            break;
                        }
                    }
                }
            } else {
                Log.d("robin", "member is empty, continue");
            }
            // Leftover labels are paired by index up to the shorter list; extras on either side
            // are ignored.
            if (sourceLabels.size() > 0 && memberLabels.size() > 0) {
                int count = Math.min(sourceLabels.size(), memberLabels.size());
                for (int i = 0; i < count; i++) {
                    TemplateLabel templateLabel = sourceLabels.get(i);
                    MemberLabel memberLabel = memberLabels.get(i);
                    if (!TextUtils.isEmpty(memberLabel.value)) {
                        TemplateLabel newTemplateLabel = new TemplateLabel(templateLabel);
                        newTemplateLabel.alias = memberLabel.value;
                        newTemplateLabel.hasAlias = true;
                        // Inserting at 0 while walking forwards puts these labels ahead of the
                        // name matches, in reverse order.
                        targetTemplate.labels.add(0, newTemplateLabel);
                    }
                }
            }
            // Exactly one preview per member is added, even when it has no labels.
            previewList.add(targetTemplate);
        }
    }

    /**
     * Draws a new 800x480 RGB_565 bitmap of the template on each call and shows it in the given
     * view.
     */
    private void updateTemplateThumbnail(Template template, ImageView target) {
        int width = 800;
        int height = 480;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Utils.drawTemplate(this, template, canvas, width, height, -1, false);
        target.setImageBitmap(bitmap);
    }

}
