/*
 * Builds a plain-text digest of the active kid's last NB_DAYS days and hands it to an email
 * chooser addressed to the kid's other caregivers. Depending on the sort setting, the day loop
 * walks back from today or forward from NB_DAYS-1 days ago. It writes a date header only for days
 * that have entries, and each entry line is its time and text, with notes indented below.
 */
package com.ralmelor.bc.app;

import android.app.Activity;
import android.content.Intent;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Opens the mail chooser with a summary of the active kid's entries of today and yesterday, sent
 * to the kid's other caregivers.
 */
public class BCEmailGenerator {
	/**
	 * Number of days covered, today included.
	 */
	static final int NB_DAYS = 2;

	public static void sendEmail(Activity owner) {
		BCKid kid = BCKid.getActiveKid();
		if (kid == null)
			return;
		BCKidLocalInfo kidinfo = kid.getLocalInfo();

		StringBuilder body = new StringBuilder();
		// The setting's "0" is oldest first; the day lists are kept newest first.
		boolean oldestFirst = "0".equals(BCPreferences.getStringSettings(BCPreferences.PREFS_EMAIL_SORTORDER,
				BCPreferences.PREFS_EMAIL_SORTORDER_DEFAULT));
		Calendar day = Calendar.getInstance();
		if (oldestFirst)
			day.add(Calendar.DAY_OF_MONTH, 1 - NB_DAYS);
		for (int i = 0; i < NB_DAYS; i++) {
			long dayTS = BCDateUtils.getDayTimeStampFromCalendar(day);
			ArrayList<BCStatus> entries = kidinfo.getEntriesForDay(dayTS);
			if (entries != null && entries.size() > 0) {
				if (oldestFirst) {
					// The list is copied before it is reversed, so the kid's cached day list keeps
					// its newest-first order.
					entries = new ArrayList<BCStatus>(entries);
					Collections.reverse(entries);
				}
				body.append(BCDateUtils.formatDate(day.getTime())).append("\n");
				for (BCStatus status : entries) {
					if (status == null)
						continue;
					body.append(BCDateUtils.formatTime(status.getStartTime())).append("  ")
						.append(status.text == null ? BCStatus.getCategoryLabel(status.category) : status.text).append("\n");
					if (status.notes != null && status.notes.length() > 0)
						body.append("    ").append(status.notes).append("\n");
				}
				body.append("\n");
			}
			// Moves one day in the chosen direction for the next pass.
			day.add(Calendar.DAY_OF_MONTH, oldestFirst ? 1 : -1);
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, kid.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
		// The subject is the kid's name and today's date, whichever days the body covers.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, kid.name + " - " + BCDateUtils.formatDate(Calendar.getInstance().getTime()));
		emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
		owner.startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.sendViaEmail)));
	}
}
