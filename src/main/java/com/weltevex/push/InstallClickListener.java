/*
 * Positive button of the existing-file dialog: installs the APK already on disk through
 * installApk, then closes the dialog.
 */
package com.weltevex.push;

import android.content.DialogInterface;

final class InstallClickListener implements DialogInterface.OnClickListener {

	final AppDownloader downloader;

	InstallClickListener(AppDownloader downloader) {
		this.downloader = downloader;
	}

	public void onClick(DialogInterface dialog, int which) {
		downloader.installApk(downloader.context);
		dialog.cancel();
	}
}
