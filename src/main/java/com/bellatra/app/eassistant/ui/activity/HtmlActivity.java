package com.bellatra.app.eassistant.ui.activity;

public class HtmlActivity extends BaseActivity {
}
