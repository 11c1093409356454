package com.bellatra.app.eassistant.ui.activity;

public class AboutActivity extends BaseActivity {
}
