/*
 * Uploads the user's full customization to the server when the dialog preference is confirmed. The
 * positive button triggers doSendCusto, which builds the customization JSON and posts it with the
 * active user's id as an asynchronous "Customization" command. On success it copies the
 * customization locally, records the server's timestamp and marks the user as synchronized. The
 * hosting context is kept for the request, the error display and the login redirect.
 */
package com.ralmelor.bc.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.CustomizationHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceCustoDialog extends DialogPreference {
	/**
	 * Must be an Activity, because the request and every callback cast it to one.
	 */
	private Context context;

	public PreferenceCustoDialog(Context oContext, AttributeSet attrs) {
		super(oContext, attrs);
		context = oContext;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button sends anything; the negative button or a dismiss leaves the
		// server untouched.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			doSendCusto();
		}
	}

	private void doSendCusto() {
		final BCUser user = BCUser.getActiveUser();
		CustomizationHelper helper = new CustomizationHelper();
		JSONObject custo = helper.buildAllCustomization();

		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		// The whole customization travels as one serialized JSON string in the "custo" field.
		postData.add(new BasicNameValuePair("custo", custo.toString()));
		postData.add(new BasicNameValuePair("forid", String.valueOf(user.userId)));
		postData.add(new BasicNameValuePair("enable", String.valueOf(true)));

		BCConnect.asynchCommandRequest((Activity) context, R.string.pleaseWait, "Customization", new BCConnectAsynchResult() {

			@Override
			public void onError(String error) {
				BCUtils.showError((Activity) context, error);
			}

			@Override
			public void redirectToLogin() {
				context.startActivity(new Intent((Activity) context, LoginActivity.class));
			}

			@Override
			public void onSuccess(JSONObject result) throws JSONException {

				if (result != null) {
					// Local state is updated only when the server returns a "lastCusto" timestamp;
					// otherwise only the server message is shown.
					if (result.has("lastCusto")) {
						BCUser user = BCUser.getActiveUser();
						CustomizationHelper helper = new CustomizationHelper();
						helper.copyAllCustomization();
						// The server's timestamp is stored per user id, next to the synch flag set
						// below.
						BCPreferences.setLastDateOfCustomization(user.userId, result.getLong("lastCusto"));
						user.setCustoSynch(true);
					}
				}
				BCUtils.showAlert((Activity) context, result.getString("Msg"));
			}
		}, postData);
	}
}
