/*
 * Reports to the page's JavaScript whether the app holds a permission by calling
 * hasPermission(name, true or false) in the activity's WebView.
 */
package com.weltevex.push;

final class PermissionJsRunnable implements Runnable {

	final AdViewJs adViewJs;
	private final String permission;

	PermissionJsRunnable(AdViewJs adViewJs, String permission) {
		this.adViewJs = adViewJs;
		this.permission = permission;
	}

	public void run() {
		boolean hasPermission = AppUtils.hasPermission(adViewJs.activity, permission);
		adViewJs.activity.getWebView().loadUrl("javascript:hasPermission('" + permission + "'," + hasPermission + ")"); 
	}
}
