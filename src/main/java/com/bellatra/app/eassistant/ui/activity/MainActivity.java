package com.bellatra.app.eassistant.ui.activity;

import android.os.Bundle;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ui.fragment.BaseFragment;
import com.bellatra.app.eassistant.ui.fragment.GroupListFragment;
import com.bellatra.app.eassistant.ui.fragment.SettingFragment;
import com.bellatra.app.eassistant.ui.fragment.SyncFragment;
import com.bellatra.app.eassistant.ui.fragment.TemplateFragment;

/**
 * The start: tabs Templates, Single sync, Group sync and Settings, each titled by its fragment.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BaseFragment[] fragments = {new TemplateFragment(), new SyncFragment(), new GroupListFragment(),
                new SettingFragment()};
        CharSequence[] titles = new CharSequence[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            titles[i] = getString(fragments[i].getTitle());
        }
        setTabs(R.id.activity_main_pager, R.id.activity_main_tabs, fragments, titles);
    }
}
