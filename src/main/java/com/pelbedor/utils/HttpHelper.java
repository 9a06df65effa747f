/*
 * Issues form-encoded HTTP requests off the caller's thread. Each request is reported once through
 * IReceiveListener, on the request thread rather than the UI thread.
 */
package com.pelbedor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpHelper {

	public interface IReceiveListener {
		void onSuccess(byte[] byteArray) throws Exception;
		void onFailure(String text);
	}

	/**
	 * Sends the key/value pairs as a form, POSTed or as a GET query, on a thread of its own. The
	 * body goes to onSuccess, an error to onFailure. A pair whose value is null is left out.
	 */
	public static void makeRequest(final boolean post, final String url, final IReceiveListener listener, final String[] pairs) {
		new Thread(new Runnable() {
			public void run() {
				byte[] body;
				try {
					body = request(post, url, pairs);
				} catch (Exception e) {
					PluginUtils.println("makeRequest " + url + " : " + e);
					listener.onFailure(e.toString());
					return;
				}
				// A throw from onSuccess is only logged, never turned into onFailure, so the
				// listener hears once.
				try {
					listener.onSuccess(body);
				} catch (Exception e) {
					PluginUtils.println("makeRequest " + url + " listener : " + e);
				}
			}
		}).start();
	}

	private static byte[] request(boolean post, String url, String[] pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// Keys and values alternate, and a trailing key without a value is skipped. For example,
		// {"a","x","b",null,"c"} gives "a=x".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
		// 15 s to connect and 15 s for each read.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status but 200 becomes an IOException, and so an onFailure whose text holds
			// "HTTP " and the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return CommonUtil.readAll(conn.getInputStream());
		} finally {
			// Runs after the body is read and on any failure.
			conn.disconnect();
		}
	}
}
