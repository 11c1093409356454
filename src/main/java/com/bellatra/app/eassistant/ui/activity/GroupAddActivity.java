package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.ui.fragment.GroupLabelFragment;
import com.bellatra.app.eassistant.utils.Utils;

/**
 * Creates a group: a unique name, the checked labels of each side and the mirror flag. Saving
 * goes on to add the group's members.
 */
public class GroupAddActivity extends BaseActivity implements View.OnClickListener {
    private EditText mNameEdit;
    private CompoundButton mMirrorSwitch;
    private GroupLabelFragment mFrontFragment, mBackFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);
        setToolbar(R.id.activity_group_add_toolbar, true);
        mNameEdit = findViewById(R.id.activity_group_add_name);
        mMirrorSwitch = findViewById(R.id.activity_group_add_mirror);
        findViewById(R.id.activity_group_add_save).setOnClickListener(this);

        // The side must be set before the fragment is created: it loads the label_def rows of it.
        mFrontFragment = new GroupLabelFragment();
        mFrontFragment.setSide(GroupLabelFragment.FRONT_SIDE);
        mBackFragment = new GroupLabelFragment();
        mBackFragment.setSide(GroupLabelFragment.BACK_SIDE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_group_add_front, mFrontFragment)
                .add(R.id.activity_group_add_back, mBackFragment)
                .commit();
    }

    @Override
    public void onClick(View v) {
        if (isClickTooFast()) {
            return;
        }
        String name = mNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.tips_content_empty);
            return;
        }
        if (Utils.checkDatabaseNameExists(this, "group_", name)) {
            showToast(R.string.tips_group_name_exists);
            return;
        }
        Group group = new Group();
        group.name = name;
        group.mirror = mMirrorSwitch.isChecked();
        group.frontLabels = mFrontFragment.getSelectedLabels();
        group.backLabels = mBackFragment.getSelectedLabels();
        // The member form needs at least one label to fill in.
        if (group.frontLabels.isEmpty() && group.backLabels.isEmpty()) {
            showToast(R.string.tips_group_label_empty);
            return;
        }
        group.save(getContentResolver());
        // Loaded again so that every label's alias holds its shown name.
        group.load(this);
        startActivity(new Intent(this, MemberEditActivity.class).putExtra("group", group));
        setResult(RESULT_OK);
        finish();
    }
}
