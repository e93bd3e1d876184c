/*
 * Shows a page whose title comes from the "html_title" extra and whose WebView loads the
 * "html_url" extra.
 */
package com.ralrano.model.admin.create;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.BaseActivity;

/** 网页查看：显示标题并加载 html_url */
public class SuperCreateHtmlSeePager extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_html_see_pager);
        ((TextView) findViewById(R.id.plain_title)).setText(getIntent().getStringExtra("html_title"));
        WebView webView = (WebView) findViewById(R.id.html_webview);
        // JavaScript is switched on so that scripted pages work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()); // 链接在本页打开
        webView.loadUrl(getIntent().getStringExtra("html_url"));
    }
}
