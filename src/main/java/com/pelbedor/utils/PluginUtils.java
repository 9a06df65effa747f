/*
 * Writes every SDK log line at info level under one tag.
 */
package com.pelbedor.utils;

import android.util.Log;

public class PluginUtils {
	public static final String TAG = "PelbedorSDK";

	/**
	 * The SDK's log.
	 */
	public static void println(String msg) {
		Log.i(TAG, "" + msg);
	}
}
