/*
 * Callbacks JSONHttpRequest invokes when a queued request finishes, fails or is cancelled.
 */
package com.zennobex.android.dcpurchase;

/**
 * HTTP job callback
 */
public interface JSONHttpRequestListener {
	void OnJSONRequestDone(JSONHttpRequestStub request);
	void OnJSONRequestCancel(JSONHttpRequestStub request);
	/**
	 * error is 0 for a non-200 status, -1 after an exception.
	 */
	void OnJSONRequestError(JSONHttpRequestStub request, int error);
}
