/*
 * Shows stored groups in a list whose backing list is shared by onResume, the adapter and the
 * click handler. onResume refills it from the group_ provider on every resume, so a group added
 * through GroupAddActivity shows once this tab returns. The adapter is created in onViewCreated,
 * which runs before onResume, so the notify call there always has an adapter. A tap sends the
 * tapped Group object itself to SyncTemplateActivity.
 */
package com.bellatra.app.eassistant.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.db.utils.UriFactory;
import com.bellatra.app.eassistant.entity.Group;
import com.bellatra.app.eassistant.ui.activity.GroupAddActivity;
import com.bellatra.app.eassistant.ui.activity.SyncTemplateActivity;
import com.bellatra.app.eassistant.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Group sync tab: the stored groups with their member count and modified date. A tap starts
 * group sync with that group; "+" creates a group. The list is reloaded whenever the tab resumes.
 */
public class GroupListFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    /**
     * Cleared and refilled on each resume; list positions from the ListView index straight into
     * it.
     */
    private final List<Group> mGroupList = new ArrayList<>();
    /**
     * Set in onViewCreated and notified at the end of onResume.
     */
    private GroupAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.fragment_group_list);
        mAdapter = new GroupAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        Toolbar toolbar = view.findViewById(R.id.fragment_group_list_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        // The menu goes into the toolbar's own menu, not the activity's options menu, so its
        // clicks reach onMenuItemClick through the listener set above.
        getActivity().getMenuInflater().inflate(R.menu.menu_add, toolbar.getMenu());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the clear, each resume would append every group again and the list would grow
        // with duplicates.
        mGroupList.clear();
        // Sorted by the id column, so groups appear in ascending id order.
        Cursor cursor = getContext().getContentResolver().query(UriFactory.buildUri("group_"), null, null, null, "id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The value returned by load is what is stored, so load must return the group it
                // filled.
                mGroupList.add(new Group(cursor).load(getContext()));
            }
            cursor.close();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every menu click is reported as handled, even when it is dropped as too fast or is not
        // the add item.
        if (!isClickTooFast() && item.getItemId() == R.id.menu_add) {
            startActivity(new Intent(getActivity(), GroupAddActivity.class));
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isClickTooFast()) {
            return;
        }
        Intent intent = new Intent(getActivity(), SyncTemplateActivity.class);
        // The position from the click matches mGroupList because the adapter reads the same list.
        intent.putExtra("group", mGroupList.get(position));
        startActivity(intent);
    }

    @Override
    public int getTitle() {
        return R.string.tab_group;
    }

    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mGroupList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGroupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the group's id, which the ListView then passes as the id argument of
            // onItemClick.
            return mGroupList.get(position).id;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_group_list, parent, false);
            }
            Group group = mGroupList.get(position);
            ((TextView) view.findViewById(R.id.item_group_list_name)).setText(group.name);
            ((TextView) view.findViewById(R.id.item_group_list_count)).setText(getString(R.string.format_member_count, group.numberOfMembers));
            ((TextView) view.findViewById(R.id.item_group_list_time)).setText(Utils.formatTime(group.modifiedDt));
            return view;
        }
    }
}
