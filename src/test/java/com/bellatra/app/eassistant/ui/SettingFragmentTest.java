/*
 * Robolectric tests for the Settings page of MainActivity and for `Utils.getLocale`. `start`
 * builds MainActivity, turns its pager to page 3 and runs pending main-thread work. `tap` clicks a
 * row and takes the activity that click started. The language test chains these steps: tap, build
 * SettingLanguageActivity, pick a row, then restart MainActivity from the intent the picker sent.
 * The other tests check texts, visibility and the started intents.
 */
package com.bellatra.app.eassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.ui.activity.DeviceFirmwareUpdateActivity;
import com.bellatra.app.eassistant.ui.activity.HtmlActivity;
import com.bellatra.app.eassistant.ui.activity.MainActivity;
import com.bellatra.app.eassistant.ui.activity.SettingLanguageActivity;
import com.bellatra.app.eassistant.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /** The app's start, on the Settings tab. */
    static MainActivity start(Intent intent) {
        // `setup()` takes the activity through create, start and resume; tests pass null for a
        // plain launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((ViewPager) main.findViewById(R.id.activity_main_pager)).setCurrentItem(3);
        // Runs work posted to the main thread so that the page's views are filled in before tests
        // read them.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps a settings row and returns the screen it starts. */
    static Intent tap(MainActivity main, int id) {
        // Moves the simulated clock one second before each click, so consecutive taps in a test
        // are always a second apart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        main.findViewById(id).performClick();
        // Takes the intent off the shadow's started-activity queue; it is null if the click
        // started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionAndHidesTermsAndPrivacy() {
        MainActivity main = start(null);
        assertEquals("1.0.0", text(main, R.id.fragment_setting_app_update_version));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_setting_user_agreement).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_setting_privacy_policy).getVisibility());
    }

    /** Picks a language row and returns the MainActivity it restarts with. */
    private static MainActivity pickLanguage(MainActivity main, int row) {
        // The language row starts SettingLanguageActivity, which is built from that same intent.
        Intent intent = tap(main, R.id.fragment_setting_language);
        SettingLanguageActivity language = Robolectric.buildActivity(SettingLanguageActivity.class, intent).setup().get();
        // Row 1 yields Simplified Chinese and row 0 English, as the language test shows.
        shadowOf((ListView) language.findViewById(R.id.activity_setting_language_list)).performItemClick(row);
        assertTrue(language.isFinishing());
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masks out the CLEAR_TASK bit, so any other flags on the restart intent do not matter.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Restarts through `start`, so the new MainActivity also opens on the Settings page.
        return start(restart);
    }

    private static void assertShows(MainActivity main, String tab, String device, String language) {
        TabLayout tabs = main.findViewById(R.id.activity_main_tabs);
        // Tab index 3 matches the page that `start` selects.
        assertEquals(tab, tabs.getTabAt(3).getText().toString());
        assertEquals(device, text(main, R.id.fragment_setting_device));
        assertEquals(language, text(main, R.id.fragment_setting_language_value));
    }

    @Test
    public void languagePickShowsTheAppInIt() {
        MainActivity main = pickLanguage(start(null), 1);
        // After picking row 1, the Settings tab, the device row and the language value all show
        // Chinese text.
        assertShows(main, "设置", "设备分组", "简体中文");
        assertEquals("模板", ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(0).getText().toString());
        // A fresh launch with no intent still shows Chinese, so the choice outlives the restart
        // intent.
        assertShows(start(null), "设置", "设备分组", "简体中文");
        // Picking row 0 turns the same texts back to English.
        assertShows(pickLanguage(main, 0), "Settings", "Device groups", "English");
    }

    @Test
    public void introductionsOpensTheGuide() throws Exception {
        Intent intent = tap(start(null), R.id.fragment_setting_introductions);
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        assertEquals("Introductions", ((Toolbar) html.findViewById(R.id.activity_html_toolbar)).getTitle().toString());
        WebView web = html.findViewById(R.id.activity_html_web);
        // The guide is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/guide.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUseWideViewPort());
        // `open` throws if guide.html is missing from assets, which fails the test; the stream is
        // only closed.
        html.getAssets().open("guide.html").close();
    }

    @Test
    public void deviceUpdateRowOpensFirmwareUpdate() {
        Intent intent = tap(start(null), R.id.fragment_setting_device_update);
        assertEquals(DeviceFirmwareUpdateActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void localeMapping() {
        // Only the exact strings "zh_CN" and "zh_TW" map to Chinese locales.
        assertEquals(Locale.CHINA, Utils.getLocale("zh_CN"));
        assertEquals(Locale.TAIWAN, Utils.getLocale("zh_TW"));
        // Case matters: "zh_cn" falls back to English, as "en" does.
        assertEquals(Locale.ENGLISH, Utils.getLocale("zh_cn"));
        assertEquals(Locale.ENGLISH, Utils.getLocale("en"));
    }
}
