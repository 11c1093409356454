package com.bellatra.app.eassistant;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnFourTabsAndShowsBuiltInTemplates() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = activity.findViewById(R.id.activity_main_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Templates", tabs.getTabAt(0).getText().toString());
        assertEquals("Single sync", tabs.getTabAt(1).getText().toString());
        assertEquals("Group sync", tabs.getTabAt(2).getText().toString());
        assertEquals("Settings", tabs.getTabAt(3).getText().toString());
        GridView grid = activity.findViewById(R.id.fragment_template_grid);
        assertEquals(26, grid.getAdapter().getCount());
    }
}
