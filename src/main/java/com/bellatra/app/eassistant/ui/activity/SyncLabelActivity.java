package com.bellatra.app.eassistant.ui.activity;

public class SyncLabelActivity extends BaseActivity {
}
