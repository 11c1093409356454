package com.bellatra.app.eassistant.ui.activity;

public class SyncDeviceActivity extends BaseDeviceActivity {
}
