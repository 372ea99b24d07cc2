/*
 * Starts and tracks APK downloads for one package at a time. If the package is already installed,
 * it launches the package instead. Otherwise it works out a file name and target folder, then
 * either shows a dialog when the file already exists, resumes a paused task, or starts a new
 * DownloadThread. Threads are kept in tasks, keyed by package name. The shared notification,
 * manager and handler let DownloadHandler redraw progress and drop finished tasks. The dialog
 * listeners call back into startTask and installApk, which read the apkFile, fileName, downloadDir
 * and onSdcard left by the most recent download call.
 */
package com.weltevex.push;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

public final class AppDownloader {

	/**
	 * Fixed id shared by every download, so all tasks update and cancel the same notification
	 * entry.
	 */
	int notificationId = 8888;
	/**
	 * Passed to each DownloadThread. It is built with the object, so messages are handled on the
	 * looper of the thread that constructed this downloader.
	 */
	private Handler handler = new DownloadHandler(this);
	String downloadUrl;
	String downloadDir;
	String fileName;
	/**
	 * Running or paused threads keyed by package name; DownloadHandler removes an entry when its
	 * task finishes.
	 */
	HashMap<String, DownloadThread> tasks = new HashMap<String, DownloadThread>();
	String packageName;
	String appName;
	Context context;
	boolean onSdcard = true;
	Notification notification;
	NotificationManager notificationManager;
	File apkFile;

	public AppDownloader(Context context) {
		this.context = context;
		// Any failure here is only logged and can leave notification or notificationManager null
		// for later use.
		try {
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, RemoteViews.class), 0);
			notification.contentIntent = contentIntent;
			notification.setLatestEventInfo(context, appName, "下载中...0%", contentIntent);
			// The ongoing flag keeps the progress notification from being swiped away while a
			// download runs.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void download(String packageName, String appName, String downloadUrl) {
		// Kept on the object so the dialog listeners and the handler can read them later; each
		// call overwrites the previous package's values.
		this.packageName = packageName;
		this.appName = appName;
		this.downloadUrl = downloadUrl;

		if (!AppUtils.isPackageInstalled(context, packageName)) {
			// 取得文件名称
			int lastIndex = downloadUrl.lastIndexOf("/");
			fileName = downloadUrl.substring(lastIndex + 1);
	
	
			// External storage is used only when it is mounted; otherwise files go under the app
			// cache directory.
			onSdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			String basePath;
			if (onSdcard) {
				basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}  else {
				basePath = context.getCacheDir().getPath();
			}
			downloadDir = basePath + "/download/";
			String filePath = downloadDir + fileName;
			// The existing-file dialog is only offered when no task is tracked for this package,
			// so a paused or running task never triggers it.
			if (!tasks.containsKey(packageName)) {
				apkFile = new File(filePath);
				if (apkFile.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("该文件已存在,您可以直接安装或选择重新下载!")
							.setIcon(android.R.drawable.btn_star_big_on).setTitle("温馨提示")
							.setCancelable(false)
							.setPositiveButton("安装软件", new InstallClickListener(this))
							.setNegativeButton("重新下载", new RedownloadClickListener(this));
					AlertDialog alert = builder.create();
					alert.show();
					// Nothing starts here; the dialog's install or redownload button decides what
					// happens next.
					return;
				}
			}

			// Any tracked task that is not paused counts as in progress and only produces a toast.
			if (tasks.containsKey(packageName)
					&& tasks.get(packageName).getStatus() != DownloadStatus.DOWNLOAD_STATUS_PAUSED) {
				Toast.makeText(context, "正在下载中...", Toast.LENGTH_SHORT).show();
			} else if (tasks.containsKey(packageName)
					&& tasks.get(packageName).getStatus() == DownloadStatus.DOWNLOAD_STATUS_PAUSED) {
				try {
					DownloadThread thread = tasks.get(packageName);
					if (thread != null) {
						thread.resumeDownload();
					}
					Toast.makeText(context, "开始下载,请稍候...", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Reached only when no task is tracked for this package and no file exists at the
				// path.
				startTask(downloadUrl, fileName, downloadDir, onSdcard);
			}

		} else {
			// Already installed: open its launcher activity, or do nothing if it has none.
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Passes the storage choice as 1 for external and 0 for cache, and registers the thread under
	 * the current packageName once started.
	 */
	void startTask(String downloadUrl, String fileName, String downloadDir, Boolean onSdcard) {
		DownloadThread thread = new DownloadThread(context, downloadUrl, downloadDir, packageName,
				fileName, handler, onSdcard ? 1 : 0);
		thread.enableInstall();
		// The context is also set statically on DownloadThread, so it is shared across every
		// thread.
		DownloadThread.setContext(context);
		thread.start();
		tasks.put(packageName, thread);
		Toast.makeText(context, "开始下载,请稍候...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Uses apkFile from the last download call; FLAG_ACTIVITY_NEW_TASK lets this start from a
	 * non-activity context.
	 */
	public void installApk(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
