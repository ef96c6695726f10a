/*
 * Shows the terms of service by loading a fixed web page into the FAQ layout's WebView. JavaScript
 * and zoom are enabled, and the action bar shows an up button.
 */
package com.obrodor.lifelineEDU.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obrodor.lifelineEDU.R;

public class TermsOfServiceActivity extends BaseActivity {

	Activity mActivity;
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq2);
		mActivity = this;
		setTitle("Terms of Service");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.faq_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.loadUrl("http://company.example/eula");

	}

}
