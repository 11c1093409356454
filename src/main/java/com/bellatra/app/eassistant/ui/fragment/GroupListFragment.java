package com.bellatra.app.eassistant.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellatra.app.eassistant.R;

/**
 * The Group sync tab: the stored groups.
 */
public class GroupListFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public int getTitle() {
        return R.string.tab_group;
    }
}
