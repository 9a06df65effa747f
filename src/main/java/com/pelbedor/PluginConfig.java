/*
 * Keeps two JSON objects in static fields: read-only settings parsed from the assets, and a
 * key/value store loaded from the files directory on init. saveDB rewrites that store whole. Every
 * public store call holds the class lock, so all threads see one store. Values put before saveDB
 * exist only in memory, and a later init rereads the file over them.
 */
package com.pelbedor;

import android.content.Context;

import com.pelbedor.utils.CommonUtil;
import com.pelbedor.utils.PluginUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * The SDK's settings (assets/sdk_settings.json) and its persistent store: getDB and putDB work in
 * memory, saveDB writes the store to the app's files.
 */
public class PluginConfig {
	/**
	 * Overwritten from the settings on each successful init, so a value set before Facade.onCreate
	 * is replaced.
	 */
	public static String CONF_APPID = null;
	public static String CLOUD_API_URL = null;

	private static JSONObject settings = null;
	private static JSONObject db = new JSONObject();
	private static File dbFile = null;

	public static synchronized void init(Context context) {
		try {
			settings = new JSONObject(new String(CommonUtil.readAll(context.getAssets().open("sdk_settings.json")), "UTF-8"));
			CONF_APPID = settings.optString("appid");
			CLOUD_API_URL = settings.optString("cloud_api_url");
			dbFile = new File(context.getFilesDir(), "sdk_db.json");
			db = dbFile.exists() ? new JSONObject(new String(CommonUtil.readAll(new FileInputStream(dbFile)), "UTF-8")) : new JSONObject();
		} catch (Exception e) {
			PluginUtils.println("PluginConfig.init : " + e);
		}
	}

	public static boolean hasInit() {
		return settings != null;
	}

	static JSONObject settings() {
		return settings == null ? new JSONObject() : settings;
	}

	public static synchronized long getDB(String key, long defaultValue) {
		return db.optLong(key, defaultValue);
	}

	public static synchronized String getDB(String key, String defaultValue) {
		return db.optString(key, defaultValue);
	}

	public static synchronized boolean getDB(String key, boolean defaultValue) {
		return db.optBoolean(key, defaultValue);
	}

	public static synchronized void putDB(String key, long value) {
		put(key, value);
	}

	public static synchronized void putDB(String key, String value) {
		put(key, value);
	}

	public static synchronized void putDB(String key, boolean value) {
		put(key, value);
	}

	/**
	 * Unlocked, but only reached from the synchronized putDB overloads.
	 */
	private static void put(String key, Object value) {
		try {
			db.put(key, value);
		} catch (Exception e) {
			PluginUtils.println("PluginConfig.putDB : " + e);
		}
	}

	public static synchronized void saveDB() {
		if (dbFile == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(dbFile);
			try {
				out.write(db.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			PluginUtils.println("PluginConfig.saveDB : " + e);
		}
	}
}
