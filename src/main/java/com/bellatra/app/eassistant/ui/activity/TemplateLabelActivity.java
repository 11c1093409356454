package com.bellatra.app.eassistant.ui.activity;

public class TemplateLabelActivity extends BaseActivity {
}
