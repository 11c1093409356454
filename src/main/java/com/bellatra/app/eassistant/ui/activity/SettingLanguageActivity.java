package com.bellatra.app.eassistant.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellatra.app.eassistant.R;
import com.bellatra.app.eassistant.utils.SpUtils;

import java.util.Arrays;

/**
 * Picks the app's language: English, simplified or traditional Chinese, stored as en, zh_CN or
 * zh_TW. A new pick restarts the app at MainActivity, so the tabs and every screen are built again
 * in that language (BaseActivity applies the stored one).
 */
public class SettingLanguageActivity extends BaseActivity {
    private static final String[] CODES = {"en", "zh_CN", "zh_TW"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_language);
        setToolbar(R.id.activity_setting_language_toolbar, true);
        setTitle(R.string.setting_language);

        ListView listView = findViewById(R.id.activity_setting_language_list);
        String[] names = {getString(R.string.setting_language_en), getString(R.string.setting_language_zh_ch),
                getString(R.string.setting_language_zh_tw)};
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setItemChecked(Math.max(0, Arrays.asList(CODES).indexOf(SpUtils.getLanguage(this))), true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!CODES[position].equals(SpUtils.getLanguage(this))) {
                SpUtils.setLanguage(this, CODES[position]);
                // MainActivity built its tabs in the old language and SettingFragment does not
                // handle this screen's result, so the task starts over from MainActivity.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            finish();
        });
    }
}
