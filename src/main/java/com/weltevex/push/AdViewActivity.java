/*
 * Shows the page named by the url extra in a JavaScript-enabled WebView. It exposes an AdViewJs
 * bridge to the page as adViewJs before loading, and getWebView lets the bridge and tests reach
 * the view.
 */
package com.weltevex.push;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 广告页面,页面通过 adViewJs 接口询问权限
 */
public class AdViewActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new AdViewJs(this), "adViewJs");
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	public WebView getWebView() {
		return webView;
	}
}
