package com.bellatra.app.eassistant.ui.activity;

public class SyncNfcActivity extends BaseActivity {
}
