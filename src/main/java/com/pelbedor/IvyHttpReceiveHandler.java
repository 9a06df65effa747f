/*
 * Adapts HttpHelper's raw callbacks to a cloud listener and runs on HttpHelper's request thread.
 * With a null listener both callbacks do nothing.
 */
package com.pelbedor;

import com.pelbedor.utils.HttpHelper;

/**
 * Hands a response to an OnDataLoadedListener: the trimmed body text, "10003" for an empty body,
 * "10002" for a network failure.
 */
public class IvyHttpReceiveHandler implements HttpHelper.IReceiveListener {
	private final IMyCloud.OnDataLoadedListener listener;

	public IvyHttpReceiveHandler(IMyCloud.OnDataLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSuccess(byte[] byteArray) throws Exception {
		// A null body and a body of only whitespace both count as empty.
		String result = (byteArray == null ? "" : new String(byteArray, "UTF-8").trim());
		if (listener != null) {
			if (result.length() > 0) {
				listener.onSuccess(result);
			} else {
				listener.onFailure("10003"); // error
			}
		}
	}

	@Override
	public void onFailure(String text) {
		if (listener != null) {
			listener.onFailure("10002"); //network
		}
	}
}
