package com.bellatra.app.eassistant.ui.activity;

public class SettingLanguageActivity extends BaseActivity {
}
