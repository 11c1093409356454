/*
 * Shows the installed app's version name under a toolbar with an up button; if the package lookup
 * fails, the version text stays as the layout has it.
 */
package com.bellatra.app.eassistant.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.app.eassistant.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setToolbar(R.id.activity_about_toolbar, true);
        setTitle(R.string.setting_about);

        TextView version = findViewById(R.id.activity_about_version);
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version_format, name));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
