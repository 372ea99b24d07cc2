/*
 * Tests SDK setup and settings storage, and provides helpers that AppDownloaderTest reuses.
 * pointServerAt redirects the DYDS_SERVER meta-data and clears the singleton, and awaitConfig
 * waits for the background config write. setUp clears the singleton so each test rebuilds
 * DeviceInfo from the manifest.
 */
package com.weltevex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DydsAdPushTest {

	Context context = RuntimeEnvironment.getApplication();

	/** 测试中把清单的 DYDS_SERVER 指向本地对端,并让 SDK 重新初始化 */
	static void pointServerAt(Context context, String url) {
		// Edits Robolectric's stored package info in place, so the next meta-data read sees the
		// new URL.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("DYDS_SERVER", url);
		// Cleared so the next getInstance builds a fresh instance and a fresh DeviceInfo.
		DydsAdPush.instance = null;
	}

	static String awaitConfig(Context context) throws InterruptedException {
		SharedPreferences prefs = context.getSharedPreferences("dyds_ad_push", Context.MODE_PRIVATE);
		// Polls up to 200 times at 25 ms, about 5 seconds, because loadConfig writes from its own
		// thread; null means nothing was stored in time.
		for (int i = 0; i < 200 && !prefs.contains("config"); i++) {
			Thread.sleep(25);
		}
		return prefs.getString("config", null);
	}

	@Before
	public void setUp() {
		DydsAdPush.instance = null;
	}

	@Test
	public void appIdComesFromManifest() {
		DydsAdPush.getInstance(context);
		// demo_app is expected from the test manifest's DYDS_APPID meta-data.
		assertEquals("demo_app", DeviceInfo.instance.getAppId());
	}

	@Test
	public void finishedDownloadReloadsConfig() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("{\"interval\":120,\"ads\":[]}"));
		pointServerAt(context, server.url("/config").toString());
		DydsAdPush.getInstance(context);
		AppDownloader downloader = new AppDownloader(context);
		// Fills in only the state the completion handler uses, so no download runs.
		downloader.packageName = "com.example.game";
		downloader.tasks.put("com.example.game", null);

		// 10001 is the code DownloadThread sends when a download completes.
		new DownloadHandler(downloader).handleMessage(Message.obtain(null, 10001));

		assertEquals("{\"interval\":120,\"ads\":[]}", awaitConfig(context));
		// The app id is sent as the appid query parameter.
		assertEquals("/config?appid=demo_app", server.takeRequest().getPath());
		SharedPreferences prefs = context.getSharedPreferences("dyds_ad_push", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("enabled", false));
		assertEquals(120, prefs.getInt("interval", 0));
		server.shutdown();
	}

	@Test
	public void nullConfigClearsStoredOne() throws Exception {
		DydsAdPush.restoreSettings(context, new JSONObject("{\"interval\":5}"), true, 5);
		// A null config removes the stored one, and enabled and interval are overwritten.
		DydsAdPush.restoreSettings(context, null, false, 0);
		SharedPreferences prefs = context.getSharedPreferences("dyds_ad_push", Context.MODE_PRIVATE);
		assertFalse(prefs.contains("config"));
		assertFalse(prefs.getBoolean("enabled", true));
	}
}
