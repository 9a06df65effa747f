/*
 * Purchase outcome callbacks, each carrying a product index or code and optional extras.
 */
package com.pelbedor.payment;

public interface IPaymentResult {
	void onSuccess(int productIndex, Object... extra);
	void onFailure(int code, Object... extra);
	void onCancel(int productIndex, Object... extra);
	void onTimesOut(int productIndex, Object... extra);
}
