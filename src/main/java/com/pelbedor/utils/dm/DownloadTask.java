/*
 * Holds a download's settings, filled in by the caller, and its status, which only DownloadManager
 * in this package sets.
 */
package com.pelbedor.utils.dm;

public class DownloadTask {
	private String id;
	private String name;
	private String url;
	private String downloadSavePath;
	/**
	 * Volatile because the download thread writes it while other threads may read it.
	 */
	private volatile String status = "new";

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadSavePath() {
		return downloadSavePath;
	}

	public void setDownloadSavePath(String downloadSavePath) {
		this.downloadSavePath = downloadSavePath;
	}

	/**
	 * "new", "downloading", "success", or "failed: " and the reason.
	 */
	public String getStatus() {
		return status;
	}

	void setStatus(String status) {
		this.status = status;
	}
}
