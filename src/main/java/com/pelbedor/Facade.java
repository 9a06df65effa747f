/*
 * Holds the SDK's process-wide state: the started Activity, a queue of work that waits for the
 * start, and a one-shot purchase callback. onCreate loads PluginConfig, sets ready and drains the
 * queue, so queued work can use the settings, the store and the install id. The start can be
 * repeated: it reloads the settings and the store, and finds the queue empty.
 */
package com.pelbedor;

import android.app.Activity;

import com.pelbedor.payment.IPaymentResult;
import com.pelbedor.utils.PluginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import stubs.BillingStore;

/**
 * The SDK's entry point. The app calls onCreate(activity) once its Activity is created, before
 * IvyCloud.Instance().onCreate(activity); work queued with runWhenReady waits for that start.
 */
public class Facade {
	private static final Facade instance = new Facade();
	public static Facade Instance() {return instance;}
	private Facade() {}

	/**
	 * Set under the pending lock together with the drain. A listener added concurrently is either
	 * in the copied queue or sees true and runs itself, so none is lost.
	 */
	public volatile boolean ready = false;
	private final List<ICompleteListener> pending = new ArrayList<ICompleteListener>();
	private Activity activity;
	private IPaymentResult tempPaymentCallback = null;

	public interface ICompleteListener {
		void success();
	}

	public interface ICallbackListener {
		void callback(String data);
	}

	/**
	 * The SDK's start: loads the settings and the store, then runs the work queued so far.
	 */
	public void onCreate(Activity activity) {
		this.activity = activity;
		PluginConfig.init(activity);
		List<ICompleteListener> queued;
		synchronized (pending) {
			ready = true;
			queued = new ArrayList<ICompleteListener>(pending);
			pending.clear();
		}
		// Queued work runs outside the lock, on the calling thread, in the order it was queued.
		for (ICompleteListener l : queued) {
			l.success();
		}
	}

	/**
	 * Queues the work until the start; after it, runs it at once.
	 */
	public void runWhenReady(ICompleteListener listener) {
		synchronized (pending) {
			if (ready == false) {
				pending.add(listener);
				return;
			}
		}
		listener.success();
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Made once for the install and kept in the SDK's store.
	 */
	public String getUniqueIdentifier() {
		String id = PluginConfig.getDB("UNIQUE_IDENTIFIER", "");
		// When the start could not open the store, saveDB writes nothing, so the new id lives only
		// in memory.
		if (id.length() < 1) {
			id = UUID.randomUUID().toString();
			PluginConfig.putDB("UNIQUE_IDENTIFIER", id);
			PluginConfig.saveDB();
		}
		return id;
	}

	public Object getProperty(String key, Object defaultValue) {
		Object value = PluginConfig.settings().opt(key);
		// A key present with a JSON null gives JSONObject.NULL, not defaultValue.
		return value == null ? defaultValue : value;
	}

	/**
	 * The device language, with its country when it has one, e.g. "en" or "zh-CN".
	 */
	public static String getLangCode() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage() + (locale.getCountry().length() > 0 ? "-" + locale.getCountry() : "");
	}

	/**
	 * The products' settings by id.
	 */
	public JSONObject paymentInfo() {
		JSONObject payment = PluginConfig.settings().optJSONObject("payment");
		return payment == null ? new JSONObject() : payment;
	}

	/**
	 * No analytics service is linked: events go to the SDK's log.
	 */
	public void trackEvent(String category, String action, long value) {
		PluginUtils.println("trackEvent " + category + " " + action + " " + value);
	}

	/**
	 * The callback for the next purchase only.
	 */
	public void setTempPaymentCallback(IPaymentResult callback) {
		tempPaymentCallback = callback;
	}

	public void doBilling(int id) {
		// The callback is taken and cleared before buying, so it serves one purchase even if that
		// purchase fails or the callback starts another. Only onSuccess and onFailure are called
		// here.
		IPaymentResult callback = tempPaymentCallback;
		tempPaymentCallback = null;
		boolean paid = BillingStore.buy(id);
		PluginUtils.println("doBilling " + id + (paid ? " paid" : " unpaid"));
		if (callback != null) {
			if (paid) {
				callback.onSuccess(id);
			} else {
				callback.onFailure(id);
			}
		}
	}
}
