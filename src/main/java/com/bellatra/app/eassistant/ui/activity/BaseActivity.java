/*
 * Gives each screen a context whose locale is the stored language, a toolbar set as the action bar
 * whose up button acts as back, tabbed fragment pages, a guard against double clicks, and short
 * toasts. Subclasses call setToolbar after setContentView, because it looks the toolbar up in the
 * shown layout.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.utils.SpUtils;
import com.bellatra.app.eassistant.utils.Utils;
import com.google.android.material.tabs.TabLayout;

/**
 * Base of every screen: shows the stored language, a toolbar as action bar with an up button, and
 * toasts.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Milliseconds that isClickTooFast waits before it accepts another click.
     */
    private static final long CLICK_INTERVAL = 500;

    protected final String TAG = getClass().getSimpleName();

    /**
     * Starts at minus the interval, so a first call even at elapsed time 0 gives 0 - (-500) = 500,
     * which is not below 500 and is accepted.
     */
    private long mLastClickTime = -CLICK_INTERVAL;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Sets the locale on a copy of the configuration, then builds a context from it before
        // super attaches it, so every resource lookup of the screen uses the stored language.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.setLocale(Utils.getLocale(SpUtils.getLanguage(newBase)));
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    protected void setToolbar(int id, boolean showBack) {
        Toolbar toolbar = findViewById(id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBack);
        }
    }

    /**
     * Shows the fragments as the pages of a ViewPager, titled in a TabLayout.
     */
    protected ViewPager setTabs(int pagerId, int tabsId, Fragment[] fragments, CharSequence[] titles) {
        ViewPager pager = findViewById(pagerId);
        // Keeps every page alive off screen, so the given fragments stay the shown ones and keep
        // their state; the behaviour flag resumes only the visible page.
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
                // titles needs at least as many entries as fragments.
                return titles[position];
            }
        });
        ((TabLayout) findViewById(tabsId)).setupWithViewPager(pager);
        return pager;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when called again within half a second of the last call that returned false.
     */
    public boolean isClickTooFast() {
        long now = SystemClock.elapsedRealtime();
        // A refused call does not move mLastClickTime, so rapid taps stay refused until half a
        // second after the last accepted one.
        if (now - mLastClickTime < CLICK_INTERVAL) {
            return true;
        }
        mLastClickTime = now;
        return false;
    }

    public void showToast(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
