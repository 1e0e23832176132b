/*
 * Turns a finished request's response into exactly one callback: a login redirect, an error or a
 * success.
 */
package com.ralmelor.bc.utils;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.ui.enums.SynchTypeError;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a BCConnectResponse to its BCConnectAsynchResult on the UI thread, as
 * BCConnectAsynchTask.onPostExecute does for the synchronizer.
 */
public class BCConnectRunnableResult implements Runnable {
	private final BCConnectResponse result;
	private final BCConnectAsynchResult callback;

	public BCConnectRunnableResult(BCConnectResponse result, BCConnectAsynchResult callback) {
		this.result = result;
		this.callback = callback;
	}

	@Override
	public void run() {
		// With no response at all, the error reason comes from the network state; a response
		// without a body redirects to login on 401 and otherwise reports a plain sync failure.
		if (result == null || result.body == null) {
			if (result != null && result.status == 401) {
				BCUtils.log(Level.WARNING, "redirectToLogin");
				callback.redirectToLogin();
				return;
			}
			callback.onError(ErrorMessageUtils.getMessageError((result == null) ? ConnectionDetectorUtils.getSynchTypeError(BCApplication.getContext()) : SynchTypeError.SYNCH_FAILED));
			return;
		}

		try {
			BCUtils.log(Level.INFO, "Query result: " + result.body);
			JSONObject json = new JSONObject(result.body);
			// A JSON object with an Error key is a server error: the trial check runs first, then
			// its message goes to onError.
			if (json.has("Error")) {
				BCApplication.checkTrialErrorResponse(json);
				callback.onError(json.getString("Error"));
			}
			else
				callback.onSuccess(json);
		}
		catch (JSONException e) {
			// Reached both for a body that is not JSON and for a JSONException thrown by onSuccess
			// itself; both cases report the raw body.
			BCUtils.log(Level.SEVERE, "JSON Error", e);
			callback.onError(result.body);
		}
	}
}
