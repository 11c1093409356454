package com.bellatra.app.eassistant.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.bellatra.app.eassistant.R;

/**
 * Shows the page at "source" in a WebView, titled with the string whose id "title" carries;
 * "use_viewport" turns on the wide viewport.
 */
public class HtmlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        setToolbar(R.id.activity_html_toolbar, true);
        setTitle(getIntent().getIntExtra("title", R.string.app_name));

        WebView webView = findViewById(R.id.activity_html_web);
        webView.getSettings().setUseWideViewPort(getIntent().getBooleanExtra("use_viewport", false));
        webView.loadUrl(getIntent().getStringExtra("source"));
    }
}
