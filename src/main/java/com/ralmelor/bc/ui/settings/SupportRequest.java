/*
 * Hands an email to the system chooser and closes at once, so the activity shows no screen of its
 * own. An intent action of the app id plus ".shareEmail" prepares a share message. Any other
 * action, or none, prepares a support request to the support address on the app's domain. That
 * request carries device, version and user details below blank space for the user's own text.
 */
package com.ralmelor.bc.ui.settings;

import android.content.Intent;
import android.os.Build;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.utils.BCUtils;

public class SupportRequest extends BCActivity {

	@Override
	public void onStart() {
		super.onStart();

		// Share
		String action = getIntent().getAction();

		Intent emailIntent = new Intent();

		// The subject and body templates carry a "%1" placeholder, which is replaced with the app
		// name or the domain.
		if (action != null && action.equals(BCPreferences.getAppID() + ".shareEmail")) {
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, BCUtils.getLabel(R.string.settingsShareEmailTitle).replace("%1", BCPreferences.getAppName()));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, BCUtils.getLabel(R.string.settingsShareEmailBody).replace("%1", BCPreferences.getUrlDomain()));

		} else {
			BCUser user = BCUser.getActiveUser();

			String[] tos = { BCPreferences.getAppName() + " Support <support@" + BCPreferences.getUrlDomain() + ">" };

			StringBuilder message = new StringBuilder();
			message.append("\n\n\n--------------------------------\n");
			message.append("Model:" + Build.MODEL + " v" + Build.VERSION.SDK_INT + "\n");
			message.append("Version: " + BCPreferences.getAppVersion() + "\n");
			// Uid is written as 0 when no user is active.
			message.append("Uid:" + (user == null ? 0 : user.userId));

			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, BCUtils.getLabel(R.string.settingsSupportEmailTitle).replace("%1", BCPreferences.getAppName()));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.toString());
		}

		emailIntent.setAction(android.content.Intent.ACTION_SEND);

		// Calling finish right after starting the chooser takes this activity off the back stack.
		startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
		finish();
	}
}
