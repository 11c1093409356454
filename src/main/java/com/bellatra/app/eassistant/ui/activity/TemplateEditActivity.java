package com.bellatra.app.eassistant.ui.activity;

public class TemplateEditActivity extends BaseActivity {
}
