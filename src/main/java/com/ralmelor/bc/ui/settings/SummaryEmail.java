/*
 * Edits when and to whom summary emails are sent. onCreate reads the settings from the child care
 * when it sends summaries itself, otherwise from the user. It locks the controls when the child
 * care setting applies or when the user has no sub and no ccl. The fields onPickup, who and at
 * hold the current choice: onClick updates them and their highlight, and onCreate replays onClick
 * to show the loaded values. onSave posts them with the device time zone as a "UserSetInfo"
 * command; on success the returned user replaces the active one and the screen closes.
 */
package com.ralmelor.bc.ui.settings;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.BCActivity;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.wheel.WheelView;
import com.ralmelor.wheel.adapters.NumericWheelAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryEmail extends BCActivity implements BCConnectAsynchResult {

	boolean				isActive;
	boolean				onPickup;
	/**
	 * 0 sends to the parent and 1 to the caregiver, as set by onClick.
	 */
	int					who;
	/**
	 * Hour of day for the daily send; the wheel covers 10 through 24, so the hour is shown as item
	 * at - 10.
	 */
	int					at;
	CheckBox			summaryEmailCheckox;
	WheelView			wheelAtTime;
	boolean				isDisabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingssummaryemails);

		// permission check
		BCChildCare childCare = BCUser.getActiveUser().getChildCare();
		if (childCare != null && childCare.isSendSummary()){
			// In this branch isDisabled and isActive are both true, because the child care's
			// summary setting takes over and cannot be edited here.
			isDisabled = childCare.isSendSummary();
			isActive = childCare.isSendSummary();
			who = childCare.getSendSummaryWho();
			at = childCare.getSendSummaryTime();
			onPickup = childCare.isSendSummaryOnPickup();
		} else {
			isDisabled = false;
			isActive = BCUser.getActiveUser().isSendSummary();
			who = BCUser.getActiveUser().getSendSummaryWho();
			at = BCUser.getActiveUser().getSendSummaryTime();
			onPickup = BCUser.getActiveUser().isSendSummaryOnPickup();
		}

		// An upgrade is needed only when the sub string is null or empty and the ccl list is null
		// or empty.
		boolean isUpgradeNeeded = ((BCUser.getActiveUser().getSub() == null || BCUser.getActiveUser().getSub().isEmpty())
				&& (BCUser.getActiveUser().getCcl() == null || BCUser.getActiveUser().getCcl().size() == 0));

		// Clickable false blocks taps on the option rows, and hiding the save button leaves no way
		// to post changes.
		if (isDisabled || isUpgradeNeeded) {
			findViewById(R.id.summaryEmailEnableCheckbox).setEnabled(false);
			findViewById(R.id.whenPickedLayout).setClickable(false);
			findViewById(R.id.eachDayLayout).setClickable(false);
			findViewById(R.id.emailToCaregiverLayout).setClickable(false);
			findViewById(R.id.emailToParentLayout).setClickable(false);

			findViewById(R.id.save_button).setVisibility(View.GONE);
		}

		if (isUpgradeNeeded) {
			findViewById(R.id.summaryEmailNoRight).setVisibility(View.GONE);
			findViewById(R.id.summaryEmailPrenium).setVisibility(View.VISIBLE);
		}

		summaryEmailCheckox = (CheckBox) findViewById(R.id.summaryEmailEnableCheckbox);
		summaryEmailCheckox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				onOnOffChange(isChecked);
			}
		});

		wheelAtTime = (WheelView) findViewById(R.id.wheelAtTime);
		wheelAtTime.setViewAdapter(new NumericWheelAdapter(this, 10, 24));
		if (at > 0) {
			// For example, at 18 selects item 8, and onSave adds 10 back to send 18; an at of 0 or
			// less leaves the wheel on its default item.
			wheelAtTime.setCurrentItem(at - 10);
		}

		summaryEmailCheckox.setChecked(isActive);
		// Called explicitly so the options layout shows even when setChecked did not change the
		// state and so did not fire the listener.
		if (isActive) {
			onOnOffChange(isActive);
		}

		// Replaying onClick applies the highlight and rewrites who and onPickup with the values
		// they already hold.
		if (who == 0) {
			onClick(findViewById(R.id.emailToParentLayout));
		} else {
			onClick(findViewById(R.id.emailToCaregiverLayout));
		}

		if (onPickup) {
			onClick(findViewById(R.id.whenPickedLayout));
		} else {
			onClick(findViewById(R.id.eachDayLayout));
		}

		if (isDisabled) {
			findViewById(R.id.summaryEmailNoRight).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.whenPickedText)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.eachDayText)).setTextColor(Color.GRAY);

			((TextView) findViewById(R.id.emailToParentText)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.emailToCaregiverText)).setTextColor(Color.GRAY);
			((TextView) findViewById(R.id.emailToCaregiverText)).setTextColor(Color.GRAY);

			((TextView) findViewById(R.id.emailEnableText)).setTextColor(Color.GRAY);

			// For a locked daily setting the hour is appended to the label instead of shown on the
			// wheel, for example "<each day label> 18".
			if (!onPickup) {
				String defaultText = BCUtils.getLabel(R.string.settingsSummaryEmailEachDay);
				defaultText += " " + String.valueOf(at);

				((TextView) findViewById(R.id.eachDayText)).setText(defaultText);
				findViewById(R.id.wheelAtTime).setVisibility(View.GONE);
			}
		}

	}

	private void onOnOffChange(final boolean isChecked) {
		if (isChecked) {
			findViewById(R.id.summaryEmailLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.summaryEmailLayout).setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	public void onSave(final View v) {
		TimeZone timezone = TimeZone.getDefault();
		String tz = timezone.getID();
		try {
			// The zone ID is URL-encoded, so a slash becomes "%2F"; if encoding fails, the raw ID
			// is sent.
			tz = URLEncoder.encode(tz, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		// emt is 1 for on-pickup, 2 for daily and 0 when summaries are off.
		if (summaryEmailCheckox.isChecked()) {
			postData.add(new BasicNameValuePair("emt", onPickup ? "1" : "2"));
		} else {
			postData.add(new BasicNameValuePair("emt", "0"));
		}

		postData.add(new BasicNameValuePair("tz", tz));

		// The hour is sent only in daily mode; on-pickup sends no emh.
		if (!onPickup) {
			int hour = wheelAtTime.getCurrentItem() + 10;
			postData.add(new BasicNameValuePair("emh", String.valueOf(hour)));
		}

		postData.add(new BasicNameValuePair("emw", String.valueOf(who)));
		
		BCConnect.asynchCommandRequest(this, R.string.pleaseWait, "UserSetInfo", this, postData);
	}

	public void onLink(final View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + BCPreferences.getUrlDomain() + "/pricing_m"));
		startActivity(browserIntent);
	}

	public void onClick(final View v) {
		// Matching is by view identity against the four option rows; any other view changes
		// nothing.
		if (v == findViewById(R.id.whenPickedLayout)) {
			onPickup = true;
			findViewById(R.id.whenPickedLayout).setBackgroundColor(Color.parseColor("#bcdcfd"));
			findViewById(R.id.eachDayLayout).setBackgroundResource(R.drawable.greyborder);
			findViewById(R.id.eachDayChecked).setVisibility(View.GONE);
			findViewById(R.id.whenPickupChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.wheelAtTime).setVisibility(View.GONE);

		} else if (v == findViewById(R.id.eachDayLayout)) {
			onPickup = false;
			findViewById(R.id.eachDayLayout).setBackgroundColor(Color.parseColor("#bcdcfd"));
			findViewById(R.id.whenPickedLayout).setBackgroundResource(R.drawable.greyborder);
			findViewById(R.id.eachDayChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.whenPickupChecked).setVisibility(View.GONE);
			findViewById(R.id.wheelAtTime).setVisibility(View.VISIBLE);

		} else if (v == findViewById(R.id.emailToParentLayout)) {
			who = 0;
			findViewById(R.id.emailToParentLayout).setBackgroundColor(Color.parseColor("#bcdcfd"));
			findViewById(R.id.emailToCaregiverLayout).setBackgroundResource(R.drawable.greyborder);
			findViewById(R.id.emailToParentChecked).setVisibility(View.VISIBLE);
			findViewById(R.id.emailToCaregiverChecked).setVisibility(View.GONE);

		} else if (v == findViewById(R.id.emailToCaregiverLayout)) {
			who = 1;
			findViewById(R.id.emailToCaregiverLayout).setBackgroundColor(Color.parseColor("#bcdcfd"));
			findViewById(R.id.emailToParentLayout).setBackgroundResource(R.drawable.greyborder);
			findViewById(R.id.emailToParentChecked).setVisibility(View.GONE);
			findViewById(R.id.emailToCaregiverChecked).setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void redirectToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	@Override
	public void onError(final String error) {
		BCUtils.showError(this, error);
	}

	@Override
	public void onSuccess(final JSONObject result) throws JSONException {
		// The server response is taken as the updated user record and saved before the screen
		// closes.
		BCUser.setAndSaveActiveUser(result);
		finish();
	}
}
