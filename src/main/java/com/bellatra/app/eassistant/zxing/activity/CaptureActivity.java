package com.bellatra.app.eassistant.zxing.activity;

import com.bellatra.app.eassistant.ui.activity.BaseActivity;

public class CaptureActivity extends BaseActivity {
}
