/*
 * Download life-cycle callbacks. DownloadManager calls only start, updated, success and failed,
 * all from the download's own thread.
 */
package com.pelbedor.utils.dm;

public interface DownloadListener {
	void onDownloadStart(DownloadTask task);
	void onDownloadUpdated(DownloadTask task, long downloadedLength, long totalLength);
	void onDownloadSuccessed(DownloadTask task);
	void onDownloadFailed(DownloadTask task);
	void onDownloadRetry(DownloadTask task);
	void onDownloadPaused(DownloadTask task);
	void onDownloadResumed(DownloadTask task);
	void onDownloadCanceled(DownloadTask task);
}
