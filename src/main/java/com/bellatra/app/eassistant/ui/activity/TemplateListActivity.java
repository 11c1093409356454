package com.bellatra.app.eassistant.ui.activity;

public class TemplateListActivity extends BaseActivity {
}
