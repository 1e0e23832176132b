/*
 * Outcomes of a request, chosen by BCConnectRunnableResult.
 */
package com.ralmelor.bc.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback of BCConnect.asynchCommandRequest/asynchUploadRequest, called on the UI thread.
 */
public interface BCConnectAsynchResult {
	/**
	 * A JSONException thrown here ends in onError with the raw body.
	 */
	void onSuccess(JSONObject result) throws JSONException;

	void onError(String error);

	void redirectToLogin();
}
