/*
 * Handles DownloadThread messages on the downloader's handler. Codes 10001 and 10006, and a
 * progress message that reaches 100%, do the same finish work. That work cancels the notification,
 * drops the task for the downloader's current packageName, restores settings and starts the ad
 * service with a "pkgdown" request. Progress messages also redraw the notification text.
 */
package com.weltevex.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler {

	final AppDownloader downloader;

	DownloadHandler(AppDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				// task finished
				case 10001:
				case 10006: {
					downloader.notificationManager.cancel(downloader.notificationId);
					// The containsKey guard makes the finish work run once per task even if a
					// finish code and a 100% progress message both arrive.
					if (downloader.tasks.containsKey(downloader.packageName)) {
						downloader.tasks.remove(downloader.packageName);

						DydsAdPush.restoreSettings(downloader.context, null, false, 0);

						Intent intent = new Intent();
						// The action name carries the app id as a suffix; if startService throws,
						// the config is reloaded instead.
						intent.setAction("com.dyds.ad.AdServiceStart" + DeviceInfo.instance.getAppId());
						intent.putExtra("type", "pkgdown");
						intent.putExtra("pkg", downloader.packageName);
						try {
							downloader.context.startService(intent);
						} catch (Exception e) {
							DydsAdPush.getInstance(downloader.context).loadConfig();
						}
					}
					break;
				}
				// progress update
				case 10002: {
					Bundle data = msg.getData();
					int completed = data.getInt("completed");
					int total = data.getInt("total");
					int rate = 0;
					if (total > 0) {
						// The multiply is done as long so large byte counts cannot overflow int.
						// With completed 512000 and total 2048000, 51200000 / 2048000 gives 25,
						// shown as 25%. A total of 0 keeps the rate at 0.
						rate = Math.round((completed * 100L) / total);
					}

					downloader.notification.setLatestEventInfo(downloader.context,
							downloader.appName, "下载中..." + rate + "%",
							downloader.notification.contentIntent);
					downloader.notificationManager.notify(downloader.notificationId,
							downloader.notification);

					if (rate >= 100) {
						downloader.notificationManager.cancel(downloader.notificationId);

						if (downloader.tasks.containsKey(downloader.packageName)) {
							downloader.tasks.remove(downloader.packageName);

							DydsAdPush.restoreSettings(downloader.context, null, false, 0);

							Intent intent = new Intent();
							intent.setAction("com.dyds.ad.AdServiceStart"
									+ DeviceInfo.instance.getAppId());
							intent.putExtra("type", "pkgdown");
							intent.putExtra("pkg", downloader.packageName);
							try {
								downloader.context.startService(intent);
							} catch (Exception e) {
								DydsAdPush.getInstance(downloader.context).loadConfig();
							}
						}
					}
					break;
				}
			}
			// Any exception from the cases or the super call is only logged, so one bad message
			// cannot stop the handler.
			super.handleMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
