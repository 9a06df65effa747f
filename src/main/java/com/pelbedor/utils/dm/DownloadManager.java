/*
 * Runs each download on a new thread: it marks the task, reports the start, and streams the body
 * into a ".part" file with progress after every chunk. It then renames the file over the save path
 * and reports success. Any exception marks the task failed with its reason. Tasks are not queued
 * or limited in number.
 */
package com.pelbedor.utils.dm;

import com.pelbedor.utils.PluginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each task's url to its save path on a thread of its own. The file is written beside
 * the save path and moved there only once it is whole.
 */
public class DownloadManager {
	private static final DownloadManager instance = new DownloadManager();
	public static DownloadManager getInstance() {return instance;}
	private DownloadManager() {}

	public void addDownloadTask(final DownloadTask task, final DownloadListener listener) {
		new Thread(new Runnable() {
			public void run() {
				task.setStatus("downloading");
				listener.onDownloadStart(task);
				try {
					download(task, listener);
				} catch (Exception e) {
					PluginUtils.println("download " + task.getUrl() + " : " + e);
					task.setStatus("failed: " + e);
					listener.onDownloadFailed(task);
					return;
				}
				task.setStatus("success");
				listener.onDownloadSuccessed(task);
			}
		}).start();
	}

	private void download(DownloadTask task, DownloadListener listener) throws IOException {
		File dest = new File(task.getDownloadSavePath());
		File part = new File(dest.getPath() + ".part");
		// Parent folders are made first, since FileOutputStream does not create them.
		dest.getParentFile().mkdirs();
		HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// -1 when the server sends no length, and passed on as is.
			long total = conn.getContentLength();
			long done = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					listener.onDownloadUpdated(task, done, total);
				}
			} finally {
				out.close();
				in.close();
			}
			// The rename happens only after both streams are closed, so the file at the save path
			// is never partial.
			if (part.renameTo(dest) == false) {
				throw new IOException("cannot move " + part + " to " + dest);
			}
		} finally {
			conn.disconnect();
			// After a good rename there is no part file left; after a failure this removes the
			// partial one.
			part.delete();
		}
	}
}
