/*
 * Manual end-to-end run: a Robolectric host activity initialises the SDK and downloads the APK
 * given by the url system property. It then prints the saved file, the stored download record, the
 * installer intent and the SDK preferences.
 */
package com.weltevex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例:以宿主应用的身份下载一个应用,见 README
 * mvn -q test -Dtest=AdPushExample -Durl=... [-Dpkg=...] [-Dname=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AdPushExample {

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		String pkg = System.getProperty("pkg", "com.example.demo");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		DydsAdPush.getInstance(host);
		AppDownloader downloader = new AppDownloader(host);
		downloader.download(pkg, System.getProperty("name", "示例应用"), url);

		// 运行主线程消息循环,直到下载任务结束,最多等 60 秒
		long end = System.currentTimeMillis() + 60000;
		// The main looper is idled every 100 ms so the downloader's handler messages run; the loop
		// ends when the package leaves tasks or after 60 seconds.
		while (downloader.tasks.containsKey(pkg) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		File file = new File(downloader.downloadDir, downloader.fileName);
		System.out.println("文件: " + file + " (" + file.length() + " 字节)");
		DownloadDao dao = new DownloadDao(host);
		System.out.println("下载记录: " + dao.queryRecord(pkg));
		dao.close();
		// Null if no activity was started, for example when the download did not complete.
		Intent installer = shadowOf(host).getNextStartedActivity();
		System.out.println("安装界面: " + installer + " " + (installer == null ? "" : installer.getDataString()));
		// loadConfig 在后台线程中运行
		Thread.sleep(2000);
		System.out.println("SDK 设置: " + host.getSharedPreferences("dyds_ad_push", Context.MODE_PRIVATE).getAll());
	}
}
