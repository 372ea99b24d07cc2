/*
 * Checks the ad page's permission bridge. The activity is launched with a url extra, and the
 * registered adViewJs object is fetched from the WebView shadow and called directly. Each answer
 * must come back as a javascript:hasPermission call loaded into the WebView.
 */
package com.weltevex.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdViewActivityTest {

	@Test
	public void pageIsToldWhetherPermissionIsHeld() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdViewActivity.class)
				.putExtra("url", "file:///android_asset/ad.html");
		AdViewActivity activity = Robolectric.buildActivity(AdViewActivity.class, intent).setup().get();
		ShadowWebView webView = shadowOf(activity.getWebView());
		assertEquals("file:///android_asset/ad.html", webView.getLastLoadedUrl());
		AdViewJs adViewJs = (AdViewJs) webView.getJavascriptInterface("adViewJs");

		adViewJs.checkPermission("android.permission.INTERNET");
		// Idling runs the work checkPermission posted to the main looper before the loaded URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:hasPermission('android.permission.INTERNET',true)", webView.getLastLoadedUrl());

		// CAMERA is expected to be absent from the test app's permissions, so the answer is false.
		adViewJs.checkPermission("android.permission.CAMERA");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:hasPermission('android.permission.CAMERA',false)", webView.getLastLoadedUrl());
	}
}
