/*
 * Exercises AppDownloader end to end against a MockWebServer that serves 300000 seeded random
 * bytes. A Range request gets 206 with the bytes from the requested offset, paths containing
 * broken drop the connection mid-body, and /config answers the SDK's config reload. setUp points
 * the SDK at that server and rebuilds the singleton before creating the downloader. finish waits
 * for the download thread, then idles the main looper so its handler messages are delivered. The
 * tests cover a full download, an existing file, an installed package, a repeated request with
 * resume, record deletion and progress for large sizes.
 */
package com.weltevex.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {

	static final String PKG = "com.example.game";
	final byte[] apk = new byte[300000];
	final MockWebServer server = new MockWebServer();
	Activity host;
	AppDownloader downloader;

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same content on every run, and random bytes make any offset
		// mistake in a resumed download show up in the byte compare.
		new Random(7).nextBytes(apk);
		// 带 Range 的请求得到 206 和其余字节;broken 在正文中途断开
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().startsWith("/config")) {
					return new MockResponse().setBody("{\"interval\":60}");
				}
				String range = request.getHeader("Range");
				if (range != null) {
					// Strips every non-digit from a header such as bytes=120000- to get 120000,
					// which only works for the open-ended form the download thread sends.
					int from = Integer.parseInt(range.replaceAll("\\D", ""));
					return new MockResponse().setResponseCode(206)
							.setBody(new Buffer().write(Arrays.copyOfRange(apk, from, apk.length)));
				}
				MockResponse response = new MockResponse().setBody(new Buffer().write(apk));
				return request.getPath().contains("broken")
						? response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
			}
		});
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// Must come before getInstance, because pointServerAt clears the singleton.
		DydsAdPushTest.pointServerAt(host, server.url("/config").toString());
		DydsAdPush.getInstance(host);
		downloader = new AppDownloader(host);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	String url(String name) {
		return server.url("/" + name).toString();
	}

	void finish() throws Exception {
		// The thread is looked up before idling, because once the handler messages have run the
		// package entry is expected to be gone from tasks.
		downloader.tasks.get(PKG).join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsRecordsAndOpensInstaller() throws Exception {
		downloader.download(PKG, "游戏", url("game.apk"));
		finish();

		File file = new File(downloader.downloadDir, "game.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// The last progress message carries completed equal to total, so the text ends at 100%.
		assertEquals("下载中...100%", downloader.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification is expected to be cancelled once the download finishes.
		assertTrue(shadowOf(downloader.notificationManager).getAllNotifications().isEmpty());
		assertFalse(downloader.tasks.containsKey(PKG));

		Bundle record = new DownloadDao(host).queryRecord(PKG);
		assertEquals(DownloadStatus.DOWNLOAD_STATUS_COMPLETED, record.getInt("status"));
		assertEquals(apk.length, record.getInt("completed"));
		assertEquals(apk.length, record.getInt("total"));
		assertEquals(file.getPath(), record.getString("filepath"));

		Intent installer = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file://" + file.getAbsolutePath(), installer.getDataString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// Completion also triggers a config reload, which the dispatcher answers with its /config
		// reply.
		assertEquals("{\"interval\":60}", DydsAdPushTest.awaitConfig(host));
	}

	@Test
	public void existingFileOffersInstallOrRedownload() throws Exception {
		// 没有外部存储时,下载目录在缓存目录下
		File file = new File(host.getCacheDir(), "download/game.apk");
		file.getParentFile().mkdirs();
		// A three-byte file already at the download path makes download ask the user instead of
		// fetching.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });

		downloader.download(PKG, "游戏", url("game.apk"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button opens the installer for the existing file without starting a task.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file://" + file.getAbsolutePath(), shadowOf(host).getNextStartedActivity().getDataString());
		assertTrue(downloader.tasks.isEmpty());

		downloader.download(PKG, "游戏", url("game.apk"));
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button downloads again; the result must equal apk byte for byte, so the
		// three stale bytes must not remain.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		finish();
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void installedPackageIsLaunched() {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PKG;
		shadowOf(host.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = PKG;
		launcher.activityInfo.name = PKG + ".MainActivity";
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), launcher);

		downloader.download(PKG, "游戏", url("game.apk"));

		assertEquals(PKG + ".MainActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertTrue(downloader.tasks.isEmpty());
		// An installed package is launched without any request reaching the server.
		assertEquals(0, server.getRequestCount());

		// 已安装但没有启动界面:不启动任何界面,也不崩溃
		PackageInfo service = new PackageInfo();
		service.packageName = "com.example.service";
		shadowOf(host.getPackageManager()).installPackage(service);
		new AppDownloader(host).download("com.example.service", "服务", url("game.apk"));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void askedAgainToastsThenBrokenDownloadResumes() throws Exception {
		downloader.download(PKG, "游戏", url("broken.apk"));
		// A second call while the first is still running only shows a toast.
		downloader.download(PKG, "游戏", url("broken.apk"));
		assertEquals("正在下载中...", ShadowToast.getTextOfLatestToast());

		DownloadThread thread = downloader.tasks.get(PKG);
		thread.join(10000);
		File file = new File(downloader.downloadDir, "broken.apk");
		long saved = file.length();
		assertEquals(DownloadStatus.DOWNLOAD_STATUS_PAUSED, thread.getStatus());
		assertEquals(DownloadStatus.DOWNLOAD_STATUS_PAUSED, new DownloadDao(host).queryRecord(PKG).getInt("status"));
		assertTrue(saved > 0 && saved < apk.length);

		downloader.download(PKG, "游戏", url("broken.apk"));
		// Polls status rather than joining, because the resumed run executes on a new Thread that
		// wraps this same object, not on thread itself.
		for (int i = 0; i < 400 && thread.getStatus() == DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING; i++) {
			Thread.sleep(25);
		}
		assertEquals(DownloadStatus.DOWNLOAD_STATUS_COMPLETED, thread.getStatus());
		// Skips the interrupted first request; the next one must ask for the bytes from the saved
		// length onward.
		server.takeRequest();
		assertEquals("bytes=" + saved + "-", server.takeRequest().getHeader("Range"));
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void recordIsDeleted() {
		DownloadDao dao = new DownloadDao(host);
		// Arguments are package, url, status, completed 10, total 20, isSdcard 0 and the file
		// path.
		dao.saveRecord(PKG, url("game.apk"), DownloadStatus.DOWNLOAD_STATUS_PAUSED, 10, 20, 0, "/tmp/game.apk");
		assertEquals(10, dao.queryRecord(PKG).getInt("completed"));
		dao.deleteRecord(PKG);
		assertNull(dao.queryRecord(PKG));
		dao.close();
	}

	@Test
	public void progressOfLargeFilesStaysPositive() {
		Bundle data = new Bundle();
		// 30000000 times 100 is beyond the int range, so the expected 50% shows the percentage is
		// computed without wrapping negative.
		data.putInt("completed", 30000000);
		data.putInt("total", 60000000);
		Message msg = Message.obtain(null, 10002);
		msg.setData(data);
		new DownloadHandler(downloader).handleMessage(msg);
		assertEquals("下载中...50%", downloader.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
