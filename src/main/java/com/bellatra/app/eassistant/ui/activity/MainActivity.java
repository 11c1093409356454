package com.bellatra.app.eassistant.ui.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ui.fragment.BaseFragment;
import com.bellatra.app.eassistant.ui.fragment.GroupListFragment;
import com.bellatra.app.eassistant.ui.fragment.SettingFragment;
import com.bellatra.app.eassistant.ui.fragment.SyncFragment;
import com.bellatra.app.eassistant.ui.fragment.TemplateFragment;
import com.google.android.material.tabs.TabLayout;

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
        ViewPager pager = findViewById(R.id.activity_main_pager);
        pager.setOffscreenPageLimit(fragments.length);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(fragments[position].getTitle());
            }
        });
        TabLayout tabs = findViewById(R.id.activity_main_tabs);
        tabs.setupWithViewPager(pager);
    }
}
