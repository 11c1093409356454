package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.entity.Member;
import com.bellatra.app.eassistant.listener.EditListener;
import com.bellatra.app.eassistant.ui.fragment.MemberEditFragment;
import com.bellatra.app.eassistant.ui.fragment.MemberImportFragment;

/**
 * Adds members to "group" by form or by Excel import (two tabs), or with "member_id" edits that
 * member by form. Leaves with RESULT_OK and the reloaded "group".
 */
public class MemberEditActivity extends BaseActivity implements EditListener {
    private Group mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_edit);
        setToolbar(R.id.activity_member_edit_toolbar, true);
        mGroup = getIntent().getParcelableExtra("group");
        long memberId = getIntent().getLongExtra("member_id", 0);

        Member member = null;
        if (memberId > 0) {
            Cursor cursor = getContentResolver().query(UriFactory.buildUri("member", memberId), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    member = new Member(cursor);
                    member.loadLabels(this);
                }
                cursor.close();
            }
        }
        setTitle(member != null ? R.string.title_member_edit : R.string.title_member_add);

        MemberEditFragment editFragment = new MemberEditFragment();
        editFragment.setGroupAndMember(mGroup, member);
        editFragment.setEditListener(this);
        MemberImportFragment importFragment = new MemberImportFragment();
        importFragment.setGroup(mGroup);
        importFragment.setEditListener(this);
        Fragment[] fragments = member != null ? new Fragment[]{editFragment} : new Fragment[]{editFragment, importFragment};
        CharSequence[] titles = {getString(R.string.tab_member_form), getString(R.string.tab_member_import)};
        ViewPager pager = setTabs(R.id.activity_member_edit_pager, R.id.activity_member_edit_tabs, fragments, titles);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    importFragment.checkPermission();
                }
            }
        });
        if (member != null) {
            findViewById(R.id.activity_member_edit_tabs).setVisibility(View.GONE);
        }
    }

    @Override
    public void onEditDone(boolean leave) {
        if (leave) {
            setResult(RESULT_OK, new Intent().putExtra("group", mGroup.load(this)));
            finish();
        }
    }

    @Override
    public void onImportDone() {
        onEditDone(true);
    }
}
