/*
 * When the screen starts, it shows a multi-choice dialog with one entry per notification category,
 * checked according to the active user's current settings. OK writes every shown choice to the
 * user and sends the resulting flags with the "UserSetInfo" command. The activity then finishes
 * when that command succeeds or fails. Cancel just finishes. The static count set in onStart also
 * limits which categories getEnabledLabels reports.
 */
package com.ralmelor.bc.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetails extends BCActivity implements BCConnectAsynchResult
{
	/**
	 * Stays 0 until onStart runs, so getEnabledLabels returns an empty string before the dialog
	 * has been shown once.
	 */
	private static int nrOfCategories = 0;

	/**
	 * The order matters: the trailing entries are hidden by cutting the count in onStart rather
	 * than by removing ids.
	 */
	public static int[] categoryId = new int[] {
			300,
			400,
			500,
			600,
			700,
			800,
			1100,
			1300,
			100,
			1000,
			900,
			2900,
			3000,
			3100,
			3200 };


	public static String getTitleForNotification(int index) {
		// Some entries show combined titles. For example index 1 (id 400) shows the diaper label,
		// "/", then the label of category 2500. Id 800 shows the label of 2300 instead of its own.
		return categoryId[index] == 400 ?
				BCPreferences.getDiaperLabel(true, false)+"/"+BCStatus.getCategoryLabel(2500) :
					categoryId[index] == 1000 ?
							BCStatus.getCategoryLabel(1000)+"/"+BCStatus.getCategoryLabel(2600)+"/"+BCStatus.getCategoryLabel(2800) :
							categoryId[index] == 300 ?
									BCStatus.getCategoryLabel(300)+"/"+BCStatus.getCategoryLabel(2700) :
										categoryId[index] == 800 ?
												BCStatus.getCategoryLabel(2300)
												:
												BCStatus.getCategoryLabel(categoryId[index]);
	}

	public static String getEnabledLabels() {
		String sResult = "";
		BCUser activeUser = BCUser.getActiveUser();

		for (int k = 0; k < nrOfCategories; k++) {
			if (activeUser.isNotificationEnabled(categoryId[k])) {
				if (sResult.length() > 0)
					sResult += ", ";
				sResult += getTitleForNotification(k);
			}
		}
		return sResult;
	}

	@Override
    public void onStart() {
		super.onStart();

		// With both features on, all 15 ids are shown. With new categories but no assessment, 14
		// are shown and 3200 is dropped. Without new categories, 11 are shown and 2900, 3000, 3100
		// and 3200 are dropped.
		nrOfCategories = BCPreferences.isNewCategoriesFeatureAvailable() ? (BCPreferences.isAssessmentFeatureAvailable() ? categoryId.length : categoryId.length-1) : categoryId.length-4;
		final String[] titles = new String[nrOfCategories];
		final boolean[] checked = new boolean[nrOfCategories];

		final BCUser activeUser = BCUser.getActiveUser();
		for (int k=0;k<titles.length;k++) {
			titles[k] = getTitleForNotification(k);
			checked[k] = activeUser.isNotificationEnabled(categoryId[k]);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prefNotificationsTitle);
		builder.setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				// Toggles only change this local array. Nothing is applied until OK.
				checked[which] = isChecked;
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				finish();
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				BCUser user = BCUser.getActiveUser();
				for (int k=0;k<titles.length;k++) {
					// Every shown category is written, so unchecked ones are turned off.
					// Categories hidden by the count are left as they were.
					user.enableNotification(categoryId[k], checked[k]);
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// notificationFlags is read after the loop, so it already holds the new choices.
				params.add(new BasicNameValuePair("notifflags", user.notificationFlags));
				BCConnect.asynchCommandRequest(NotificationDetails.this, R.string.pleaseWait, "UserSetInfo", NotificationDetails.this, params);
			}
		});
		

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void redirectToLogin() {
	   finish();
	   startActivity( new Intent(NotificationDetails.this,  LoginActivity.class));
	}
	
	@Override
	public void onError(String errorMsg) {
		finish();		
		BCUtils.showError(NotificationDetails.this, errorMsg);
	}
	
	@Override
	public void onSuccess(JSONObject result) throws JSONException {
		finish();
		// The user object returned by the server replaces and saves the active user.
		BCUser.setAndSaveActiveUser(result);
	}
}
