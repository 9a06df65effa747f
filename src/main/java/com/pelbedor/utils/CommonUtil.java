/*
 * Small shared helpers: a connectivity check, an MD5 hex digest, a toast posted to the started
 * Activity's UI thread, gzip plus Base64 for text, and a stream reader that drains and closes.
 */
package com.pelbedor.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.pelbedor.Facade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CommonUtil {

	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null ? null : cm.getActiveNetworkInfo());
		// A missing ConnectivityManager and no active network both mean offline.
		return info != null && info.isConnected();
	}

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// %02x on a Byte prints two unsigned hex digits even for negative bytes, so the
				// digest is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are required on every Java platform, so the checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shows the text on the started SDK's activity; callable from any thread.
	 */
	public static void Toast(final String text) {
		final Activity activity = Facade.Instance().getActivity();
		// Before Facade.onCreate there is no activity, and the text is dropped.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Gzip, then Base64: text that travels as a form value. decompress is its inverse.
	 */
	public static String compress(String text) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			gzip.write(text.getBytes("UTF-8"));
			// close writes the gzip trailer; the bytes are complete only after it.
			gzip.close();
			// NO_WRAP keeps the Base64 on one line, and decompress's DEFAULT mode reads that as
			// well.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decompress(String text) throws IOException {
		return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))), "UTF-8");
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
