/*
 * JavaScript bridge for the ad page: each checkPermission call hands the permission to a
 * PermissionJsRunnable that runs on the activity's UI thread.
 */
package com.weltevex.push;

import android.webkit.JavascriptInterface;

final class AdViewJs {

	final AdViewActivity activity;

	AdViewJs(AdViewActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void checkPermission(String permission) {
		// WebView 只能在 UI 线程中访问
		activity.runOnUiThread(new PermissionJsRunnable(this, permission));
	}
}
