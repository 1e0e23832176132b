/*
 * Builds the "time since last entry" text for a fixed set of category ids from a kid's running
 * timer or recent status entries, in whole minutes computed as (now - start) / 60000. The TextView
 * overload sets the label's visibility and text itself, while the String overload returns the text
 * or an empty string. For categories outside the set, neither does anything.
 */
package com.ralmelor.bc.utils;

import android.view.View;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;

public class BCKidUtils {
	/**
	 * Compares the newest entry fetched with argument 2 (the drop-off entry for category 100)
	 * against a running timer, keeping the smaller positive minute count. Example: timer started
	 * 10 minutes ago and last entry 45 minutes ago gives 10.
	 */
	public static void recalcLabelAgoForCategory(int icategory, BCKidLocalInfo currentKid, TextView labelAgoForCategory) {
		long now = System.currentTimeMillis();
		if(icategory == 300 ||
				icategory == 2700 || icategory == 350 || icategory == 200 ||
				icategory == 500 || icategory == 100 ||
				icategory == 400 || icategory == 2200 ||
				icategory == 2500  || icategory == 800 || 
				icategory == 1500 || icategory == 1400) 
		{
			// use the most recent of the running timer start and the last entry
			long diffFromTimer = 0;
			BCStatus recentStartedTimer = null;
			int idtimer = BCTimer.getTimerIdForCategory(icategory);
			BCTimer timer = currentKid.getTimer(idtimer);
			if(timer != null && timer.isStarted())
			{
				diffFromTimer = (now - timer.startDate.getTime()) / 60000;
			}

			BCStatus recentStop = (icategory == 100) ? currentKid.lastDropOffStatusToday() : 
				currentKid.lastStatusOfCategory(icategory, 2);

			long diffMn = 0;
			if(recentStop != null) {
				diffMn = (now - recentStop.getReportedDate().getTimeInMillis()) / 60000;
			}

			// diffFromTimer stays 0 when no timer runs or it started under a minute ago, and is
			// then ignored.
			if(diffFromTimer > 0 && diffFromTimer < diffMn) 
				diffMn = diffFromTimer;
			else if(diffFromTimer > 0 && diffMn < 0)
				diffMn = diffFromTimer;

			// Zero minutes hides the label, and a null TextView is left untouched.
			boolean showLabel = (diffMn > 0 && labelAgoForCategory != null);

			// hide the label when the last start entry of category 100 is of category 102
			if(recentStop != null &&  icategory == 100)
			{
				recentStartedTimer = currentKid.lastStatusOfCategory(icategory, 1);
				if(recentStartedTimer != null && recentStartedTimer.category == 102)
					showLabel = false;
			}

			if (showLabel ) {
				labelAgoForCategory.setVisibility(View.VISIBLE);
				// Above 60 minutes only the bare duration is shown; otherwise it is put into the
				// LastEntryAgo text at "%1".
				labelAgoForCategory.setText(diffMn > 60 ? BCDateUtils.formatDuration(diffMn, true)
					: BCUtils.getLabel(R.string.LastEntryAgo).replace("%1", BCDateUtils.formatDuration(diffMn, true) )); 
			} else if (labelAgoForCategory != null) {
				labelAgoForCategory.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * Get recalc Label ago for an icategory
	 * @param icategory: icategory to recalc
	 * @return String Label for this icategory
	 */
	public static String recalcLabelAgoForCategory(int icategory, BCKidLocalInfo kid) {
		String label = "";
		long now = System.currentTimeMillis();
		label = BCUtils.getLabel(R.string.LastEntryAgo);
		if(icategory == 300 ||
				icategory == 2700 || icategory == 350 || icategory == 200 ||
				icategory == 500 || icategory == 100 ||
				icategory == 400 || icategory == 2200 ||
				icategory == 2500  || icategory == 800 || 
				icategory == 1500 || icategory == 1400) 
		{
			long diffMn = 0;
			BCStatus lastStarted = null;
			boolean showLabel = false;
			int idtimer = BCTimer.getTimerIdForCategory(icategory);
			BCTimer timer = kid.getTimer(idtimer);
			if(timer != null && timer.isStarted())
			{
				diffMn = (now - timer.startDate.getTime()) / 60000;
			}
			else
			{
				lastStarted = kid.lastStatusOfCategory(icategory, 1);
				if(lastStarted != null) {
					diffMn = (now - lastStarted.getReportedDate().getTimeInMillis()) / 60000;
				}
			}

			showLabel = (diffMn > 0);

			// for category 100 the label is shown only when the last start entry is of category 101
			if(lastStarted != null && icategory == 100 && 
					lastStarted.category != 101)
			{
				showLabel = false;
			}

			if (showLabel)
			{
				label = label.replace("%1", BCDateUtils.formatDuration(diffMn, true) );
				return label;
			}
		}

		// Reached for categories outside the set, for zero minutes, or when the label is
		// suppressed.
		return "";
	}

}
