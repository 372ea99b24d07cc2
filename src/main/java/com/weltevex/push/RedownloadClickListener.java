/*
 * Negative button of the existing-file dialog: deletes the APK on disk, then starts a fresh task
 * using the values saved by the last download call, and closes the dialog.
 */
package com.weltevex.push;

import android.content.DialogInterface;

final class RedownloadClickListener implements DialogInterface.OnClickListener {

	final AppDownloader downloader;

	RedownloadClickListener(AppDownloader downloader) {
		this.downloader = downloader;
	}

	public void onClick(DialogInterface dialog, int which) {
		downloader.apkFile.delete();
		downloader.startTask(downloader.downloadUrl, downloader.fileName, downloader.downloadDir,
				downloader.onSdcard);
		dialog.cancel();
	}
}
