/*
 * Pushes a screen-view event and a help-viewed interaction to the Tag Manager data layer, then
 * loads the remote FAQ page into a WebView, with an up arrow shown in the action bar.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.obrodor.lifelineEDU.R;

public class FAQActivity extends BaseActivity {

    WebView webView;
    Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq2);

        mActivity = this;

        // Both events go to the same data layer on each creation, so a rotation that recreates the
        // activity reports them again.
        TagManager tagManager = TagManager.getInstance(this);
        tagManager.getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", "faqs"));
        tagManager.getDataLayer().pushEvent("interaction", DataLayer.mapOf(
                "eCategory", "help viewed",
                "eAction", "faq"));

        setTitle("FAQ");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView =(WebView) findViewById(R.id.faq_webview);
        // JavaScript is enabled so the remote page's scripts run, and zoom support is allowed for
        // the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.loadUrl("http://safety-portal.example/faqs");
    }
}
