package com.weltevex.push;

/**
 * 下载状态,存入 app_download 表的 status 列
 */
final class DownloadStatus {

	static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
	static final int DOWNLOAD_STATUS_PAUSED = 2;
	static final int DOWNLOAD_STATUS_COMPLETED = 3;
}
