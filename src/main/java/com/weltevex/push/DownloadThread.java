/*
 * Downloads one file into downloadDir plus fileName, resuming from the bytes already on disk with
 * an HTTP Range request. run records each stage through DownloadDao: downloading first, then
 * completed or paused. It posts code 10002 progress messages carrying completed and total to the
 * handler, posts code 10001 on success, and may then open the package installer through the static
 * installContext. status is volatile because other threads poll it, and a paused download restarts
 * through resumeDownload, which runs this same object's run on a fresh Thread.
 */
package com.weltevex.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadThread extends Thread {

	/**
	 * Shared by every download; run starts the installer from it, so setContext must have been
	 * called before a download with install enabled completes.
	 */
	private static Context installContext;
	private final Context context;
	private final String downloadUrl;
	private final String downloadDir;
	private final String packageName;
	private final String fileName;
	private final Handler handler;
	private final int isSdcard;
	private volatile int status = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
	private boolean install = false;

	DownloadThread(Context context, String downloadUrl, String downloadDir, String packageName,
			String fileName, Handler handler, int isSdcard) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.downloadDir = downloadDir;
		this.packageName = packageName;
		this.fileName = fileName;
		this.handler = handler;
		this.isSdcard = isSdcard;
	}

	static void setContext(Context context) {
		installContext = context;
	}

	int getStatus() {
		return status;
	}

	void enableInstall() {
		install = true;
	}

	// 线程不能重新启动,断点续传在新线程中执行
	void resumeDownload() {
		status = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
		new Thread(this).start();
	}

	@Override
	public void run() {
		// downloadDir is joined by plain concatenation, so it must end with a separator.
		File file = new File(downloadDir + fileName);
		DownloadDao dao = new DownloadDao(context);
		long completed = 0;
		long total = 0;
		HttpURLConnection conn = null;
		try {
			new File(downloadDir).mkdirs();
			// A missing file has length 0, so a fresh download sends no Range header.
			completed = file.length();
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (completed > 0) {
				conn.setRequestProperty("Range", "bytes=" + completed + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				// 服务器不支持断点续传,从头下载
				completed = 0;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code);
			}
			// Example: 1000 bytes on disk and a 206 with Content-Length 299000 give total 300000;
			// a 200 reply has already reset completed to 0, so total is just the full length.
			total = completed + conn.getContentLengthLong();
			dao.saveRecord(packageName, downloadUrl, status, (int) completed, (int) total, isSdcard, file.getPath());

			InputStream in = conn.getInputStream();
			// Append only when resuming; after a 200 reply the old file is overwritten from the
			// start.
			OutputStream out = new FileOutputStream(file, completed > 0);
			try {
				byte[] buffer = new byte[8192];
				long last = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					completed += len;
					// Progress is posted at most about every 500 ms, but the chunk that makes
					// completed equal total is always posted, so listeners see 100%.
					if (completed == total || System.currentTimeMillis() - last > 500) {
						last = System.currentTimeMillis();
						sendProgress(completed, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A stream that ends early without an exception is still a failure; throwing here
			// routes it to the paused branch.
			if (completed < total) {
				throw new IOException("连接中断");
			}

			status = DownloadStatus.DOWNLOAD_STATUS_COMPLETED;
			dao.saveRecord(packageName, downloadUrl, status, (int) completed, (int) completed, isSdcard, file.getPath());
			handler.sendEmptyMessage(10001);
			if (install) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = DownloadStatus.DOWNLOAD_STATUS_PAUSED;
			// Saves the bytes actually on disk, so the next run's Range header starts exactly
			// where this one stopped.
			dao.saveRecord(packageName, downloadUrl, status, (int) file.length(), (int) total, isSdcard, file.getPath());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			dao.close();
		}
	}

	private void sendProgress(long completed, long total) {
		Bundle data = new Bundle();
		data.putInt("completed", (int) completed);
		data.putInt("total", (int) total);
		Message msg = handler.obtainMessage(10002);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
