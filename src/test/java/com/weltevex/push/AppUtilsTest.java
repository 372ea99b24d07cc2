/*
 * Covers AppUtils helpers with Robolectric shadows and a MockWebServer. The server serves queued
 * responses in enqueue order, so each test enqueues exactly the replies its calls consume.
 */
package com.weltevex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	final MockWebServer server = new MockWebServer();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void httpGetReturnsBodyOrEmpty() {
		server.enqueue(new MockResponse().setBody("第一行\n第二行"));
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		// The body's lines come back joined without their line breaks; a 404 gives the empty
		// string rather than the error body.
		assertEquals("第一行第二行", AppUtils.httpGet(server.url("/a").toString()));
		assertEquals("", AppUtils.httpGet(server.url("/b").toString()));
	}

	@Test
	public void httpPostSendsOnlyValuedParams() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		// Pairs with an empty value, with the text null, or with no equals sign are left out of
		// the posted body.
		assertEquals("ok", AppUtils.httpPost(server.url("/post").toString(), "a=1&b=2&c=&d=null&e"));
		assertEquals("a=1&b=2", server.takeRequest().getBody().readUtf8());
	}

	@Test
	public void openStreamGivesStreamOrNull() throws Exception {
		server.enqueue(new MockResponse().setBody("data"));
		server.enqueue(new MockResponse().setResponseCode(500));
		InputStream in = AppUtils.openStream(server.url("/s").toString());
		assertEquals("data", new String(in.readAllBytes(), "UTF-8"));
		// A 500 reply gives null instead of a stream.
		assertNull(AppUtils.openStream(server.url("/s").toString()));
	}

	@Test
	public void intentsAreStarted() {
		// openUrl starts an ACTION_VIEW intent for the given address.
		AppUtils.openUrl(activity, "https://example.com/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/", intent.getDataString());

		// dial builds a tel: URI from the number.
		AppUtils.dial(activity, "10086");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:10086", intent.getDataString());

		// Message text comes first and the number second; both travel as extras on a
		// vnd.android-dir/mms-sms intent.
		AppUtils.sendSms(activity, "你好", "10086");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("10086", intent.getStringExtra("address"));
		assertEquals("你好", intent.getStringExtra("sms_body"));
		assertEquals("vnd.android-dir/mms-sms", intent.getType());
	}

	@Test
	public void packageQueriesAnswerFromPackageManager() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		info.versionCode = 3;
		info.versionName = "1.2";
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(AppUtils.isPackageInstalled(activity, "com.example.game"));
		assertFalse(AppUtils.isPackageInstalled(activity, "com.example.none"));
		// The version is reported as versionCode, a comma, then versionName; an unknown package
		// gives the empty string.
		assertEquals("3,1.2", AppUtils.getPackageVersion(activity, "com.example.game"));
		assertEquals("", AppUtils.getPackageVersion(activity, "com.example.none"));
		// Expected true or false according to whether the test app declares the permission.
		assertTrue(AppUtils.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE"));
		assertFalse(AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS"));
	}

	@Test
	public void smallHelpersFallBack() throws Exception {
		JSONObject json = new JSONObject("{\"name\":\"游戏\",\"size\":12}");
		assertEquals("游戏", AppUtils.getJsonString(json, "name"));
		assertEquals("", AppUtils.getJsonString(json, "none"));
		assertEquals(12, AppUtils.getJsonInt(json, "size"));
		// A non-numeric value gives 0 instead of throwing, just as a missing string key gives the
		// empty string.
		assertEquals(0, AppUtils.getJsonInt(json, "name"));
		// Whitespace-only text counts as blank.
		assertTrue(AppUtils.isBlank(" \t"));
		assertFalse(AppUtils.isBlank("a"));
		AppUtils.showToast(activity, "提示");
		assertEquals("提示", ShadowToast.getTextOfLatestToast());
	}
}
